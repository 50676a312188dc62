/*
 * Turns each incoming entity into one data-sync record per application id and retires matching
 * older ones. For every entity, the "applicantionid" text is split into ids, existing
 * tsrsc_datasync records of the same partner tenant and ids with status "10" or "50" are looked
 * up, and a new record with status "10" is built per id. All new records are saved in one "save"
 * call, and only if that call succeeds are the looked-up records of every entity set to status
 * "40" and updated; a failed save fails the operation.
 */
package kd.tsc.tsrsc.opplugin.web.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrsc.business.domain.datasync.service.IDataSyncDomainService;
import kd.tsc.tsrsc.opplugin.validator.datasync.CheckParamValidator;

public final class GetSyncResumeSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        evt.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckParamValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        DynamicObjectCollection dys = new DynamicObjectCollection();
        List<DynamicObject> existsDataSyncArr = new ArrayList<>();
        CommonDomain tsrscDatasyncDomain = new CommonDomain("tsrsc_datasync");
        for (DynamicObject dynamicObject : dataEntities) {
            List<String> applicantionList = splitApplicantionId(dynamicObject.getString("applicantionid"));
            // The lookup runs before the new records are built, so the freshly created status "10"
            // records are never among those later set to "40".
            existsDataSyncArr.addAll(Arrays.asList(tsrscDatasyncDomain.query("syncstatus",
                    new QFilter[]{new QFilter("partnertenant", "=", dynamicObject.getLong("partnertenant.id")),
                            new QFilter("applicantionid", "in", applicantionList),
                            new QFilter("syncstatus", "in", Lists.newArrayList("10", "50"))})));
            // An entity whose id list is empty adds no records; the other entities go on.
            if (CollectionUtils.isEmpty(applicantionList)) {
                continue;
            }
            applicantionList.forEach(applicantionId -> {
                DynamicObject dataSyncDy = IDataSyncDomainService.getInstance().generateEmptyDynamicObject();
                // Each record gets its own number from the tsrsc_datasync code rule, generated
                // from the still mostly empty object.
                String number = CodeRuleServiceHelper.getNumber("tsrsc_datasync", dataSyncDy, null);
                dataSyncDy.set("applicantionid", applicantionId);
                dataSyncDy.set("number", number);
                // The creator is the user of the current request, and the partner tenant id is
                // copied from the incoming entity.
                dataSyncDy.set("creator", RequestContext.get().getCurrUserId());
                dataSyncDy.set("syncstatus", "10");
                dataSyncDy.set("partnertenant", dynamicObject.getLong("partnertenant.id"));
                dys.add(dataSyncDy);
            });
        }
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        OperationResult result = operationService.localInvokeOperation("save", dys.toArray(new DynamicObject[0]), option);
        // The status change depends on the save result; existsDataSyncArr holds the lookups of
        // every loop pass.
        if (!result.isSuccess()) {
            throw new KDBizException(new ErrorCode("beginOperationTransaction", result.getMessage()));
        }
        if (!existsDataSyncArr.isEmpty()){
            existsDataSyncArr.forEach(dynamicObject -> {
                dynamicObject.set("syncstatus","40");
            });
            tsrscDatasyncDomain.update(existsDataSyncArr.toArray(new DynamicObject[0]));
        }
    }

    private List<String> splitApplicantionId(String applicantionid) {
        List<String> list = new ArrayList<>(10);
        // Null, empty or whitespace-only input yields an empty list.
        if (applicantionid == null || applicantionid.trim().isEmpty()) {
            return list;
        }
        // Splits on ASCII ';' or full-width '；'; limit -1 keeps trailing empty pieces, which the
        // emptiness check then drops, so "A; B；;C;" yields [A, B, C].
        String[] rawArray = applicantionid.split("[;；]", -1);
        for (String s : rawArray) {
            String trimStr = s.trim();
            if (!trimStr.isEmpty()) {
                list.add(trimStr);
            }
        }
        return list;
    }
}
