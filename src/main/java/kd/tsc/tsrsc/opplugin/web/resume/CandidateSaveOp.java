/*
 * When a candidate is saved, copies each candidate's name onto its application files and saves
 * those files through a nested save in the begin-transaction step; that save carries the
 * isaddfromcandidate option, so AppFileSaveOp does not sync back. The op skips the sync when the
 * isaddfromappfile option is non-empty, i.e. when the candidate save was started by an
 * application-file, education or work-experience save. A failed nested save throws, so the
 * candidate save fails with the nested result's message.
 */
package kd.tsc.tsrsc.opplugin.web.resume;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;

/**<p>
 *     应聘人员保存
 * <ul>
 *     <li>保存时将姓名同步到应聘档案</li>
 *     <li>由应聘人员保存触发的保存不再同步</li>
 * </ul>
 * <p/>
 */
public final class CandidateSaveOp extends HRDataBaseOp {

    private final IAppfileApplicationService appfileApplicationService = IAppfileApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before the option check and before any query.
        if(dataEntities.length == 0) {
            return;
        }

        if (HRStringUtils.isEmpty(this.getOption().getVariableValue("isaddfromappfile", ""))) {
            List<Long> candidateIds = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
            DynamicObject[] appfiles = this.appfileApplicationService.loadDynamicObjectArray(new QFilter[]{new QFilter("candidate.id", "in", candidateIds)});

            // A candidate's application files are grouped, so each of its files gets the new name
            // and is saved.
            Map<Long, List<DynamicObject>> map = Arrays.stream(appfiles)
                    .collect(Collectors.groupingBy(data -> data.getLong("candidate.id")));

            for (DynamicObject dataEntity : dataEntities) {
                Long candidateId = dataEntity.getLong("id");
                if (map.get(candidateId) != null) {
                    map.get(candidateId).forEach(appFile -> appFile.set("name", dataEntity.getString("name")));
                }
            }

            OperationServiceImpl operationService = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            // 注意不要修改一下的内容，有可能会引起循环调用
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            // Both options are passed as the string "true"; the guard above only checks that the
            // value is non-empty.
            operateOption.setVariableValue("isaddfromcandidate", Boolean.TRUE.toString());
            OperationResult result = operationService.localInvokeOperation("save", appfiles, operateOption);
            if (!result.isSuccess()) {
                throw new KDBizException(new ErrorCode("IGNORE_CHECK_OTHER-023", result.getMessage()));
            }
        }
    }
}
