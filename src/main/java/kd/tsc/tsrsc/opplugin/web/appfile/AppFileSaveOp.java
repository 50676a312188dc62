/*
 * Fills in and syncs application-file records around their save operation. When the save comes
 * through the open API, onAddValidators copies organisation, admin org, recruitment type and
 * manager from the applied job position into any of those fields left empty. Inside the
 * transaction, beginOperationTransaction copies each file's name onto its already linked
 * candidate. endOperationTransaction creates a candidate, a contact-info record and an
 * interview-evaluation record for every file that has no candidate, then links the new candidate
 * back to the file. Both transaction steps are skipped when the option "isaddfromcandidate" is
 * set, the second also when "isfrombatch" is set, and any failed nested save throws
 * KDBizException.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.business.application.service.IJobPositionApplicationService;

public final class AppFileSaveOp extends HRDataBaseOp {
    private final static Log LOG = LogFactory.getLog(AppFileSaveOp.class);

    private final ICandidateApplicationService candidateServiceHelper = ICandidateApplicationService.getInstance();


    private final IAppfileApplicationService appfileApplicationService = IAppfileApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every field of the entity so the transaction steps and the job-position fill can
        // read and set any property without further loading.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The fill runs only for data marked by the option variable "webapitag_of_datasource"
        // holding the string "true"; any other value, or no variable at all, returns without
        // changes, and no validator is registered here.
        final RefObject<String> isFromOpenAPI = new RefObject<>();
        final OperateOption option = getOption();
        option.tryGetVariableValue("webapitag_of_datasource", isFromOpenAPI);
        if (!"true".equals(isFromOpenAPI.getValue())) {
            return;
        }
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Collects distinct positive job-position ids so one query serves the whole batch; for
        // example ids 5, 5, 0 and null give [5].
        final List<Long> jobPositionIds = Arrays.stream(dataEntities).map(entity -> (Long) entity.get("applposition_id"))
                .filter(id -> id != null && id > 0L).distinct().collect(Collectors.toList());
        if (jobPositionIds.isEmpty()) {
            return;
        }
        final DynamicObject[] jobPositions = IJobPositionApplicationService.getInstance().query("org,adminorg,recrtype,manager",
                new QFilter[]{
                        new QFilter("id", "in", jobPositionIds)
                });
        // The merge keeps the first row, so a repeated id does not make toMap throw
        // IllegalStateException.
        final Map<Long, DynamicObject> jobPositionMap = Arrays.stream(jobPositions)
                .collect(Collectors.toMap(jp -> jp.getLong("id"), jp -> jp, (o, n) -> o));
        // Every entity is passed, including those whose position was filtered out above, because
        // fillFromJobPosition repeats the null and non-positive checks itself.
        for (final DynamicObject entity : dataEntities) {
            this.fillFromJobPosition(entity, jobPositionMap);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) return;
        // Runs only when "isaddfromcandidate" is empty, so a save that was started from the
        // candidate side does not write back to the candidates.
        if (HRStringUtils.isEmpty(getOption().getVariableValue("isaddfromcandidate", ""))) {

            // Files without a linked candidate are skipped here; endOperationTransaction creates
            // their candidates after the save.
            List<Long> candidateIds = Arrays.stream(dataEntities)
                .filter(data -> data.getDynamicObject("candidate") != null)
                .map(data -> data.getLong("candidate.id"))
                .collect(Collectors.toList());
            LOG.info("AppfileSaveOp beginOperationTransaction {}" + candidateIds);
            DynamicObject[] candidates = candidateServiceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", candidateIds)}
            );
            Map<Long, DynamicObject> map = Arrays.stream(candidates)
                .collect(Collectors.toMap(
                    data -> data.getLong("id"),
                    data -> data,
                    (oldValue, newValue) -> newValue // 如果有重复的key，使用新的值覆盖旧的值
                ));
            for (DynamicObject dataEntity : dataEntities) {
                if (dataEntity.getDynamicObject("candidate") != null) {
                    Long candidateId = dataEntity.getLong("candidate.id");
                    LOG.info("AppfileSaveOp beginOperationTransaction candidateId {}" + candidateId);
                    // A candidate id that the query did not return is skipped without error.
                    if (map.get(candidateId) != null) {
                        DynamicObject candidate = map.get(candidateId);
                        // Only the name is copied; the candidates are changed in memory and
                        // written by the single save below.
                        candidate.set("name", dataEntity.getString("name"));
                    }
                }
            }
            OperationServiceImpl operationService = new OperationServiceImpl();
            OperateOption option = OperateOption.create();
            // ishasright is passed as "true" on the nested save, and isaddfromappfile tags that
            // save as started from an application-file save.
            option.setVariableValue("ishasright", Boolean.TRUE.toString());
            option.setVariableValue("isaddfromappfile", Boolean.TRUE.toString());
            LOG.info("AppfileSaveOp beginOperationTransaction candidateId {}" + map.keySet());
            OperationResult result = operationService.localInvokeOperation("save", map.values().toArray(new DynamicObject[0]), option);
            if (!result.isSuccess()) {
                // A failed candidate save throws with the result's message, which stops the
                // application-file save as well.
                throw new KDBizException(
                    new ErrorCode("IGNORE_CHECK_OTHER-023", result.getMessage()));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) return;
        LOG.info("AppfileSaveOp endOperationTransaction values {},keys{}" + getOption().getVariables().values(), getOption().getVariables().keySet());
        // Skipped for batch saves and for saves started from a candidate, so candidates are
        // created here only by a direct file save.
        if (HRStringUtils.isEmpty(getOption().getVariableValue("isfrombatch", "")) && HRStringUtils.isEmpty(getOption().getVariableValue("isaddfromcandidate", ""))) {

            // Ids are read at the end of the transaction, so newly saved files already have them;
            // the files are reloaded to get full objects that can be saved again.
            List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("id"))
                .filter(Objects::nonNull).collect(Collectors.toList());
            QFilter appFileqfilter = new QFilter("id", "in", ids);
            DynamicObject[] appfileList = appfileApplicationService.loadDynamicObjectArray(
                new QFilter[]{appFileqfilter}
            );
            Map<Long, DynamicObject> map = Arrays.stream(appfileList)
                .collect(Collectors.toMap(
                    data -> data.getLong("id"),
                    dynamicObject -> dynamicObject,
                    (oldValue, newValue) -> newValue // 如果有重复的key，使用新的值覆盖旧的值
                ));
            // Only files without a candidate need one; if every file already has one, the method
            // returns with nothing else done.
            List<DynamicObject> needCreateDataEntries = Arrays.stream(dataEntities)
                .filter(dataEntry -> dataEntry.getDynamicObject("candidate") == null)
                .collect(Collectors.toList());
            int needCreateCount = needCreateDataEntries.size();
            if (needCreateCount == 0) {
                return;
            }
            // Ids are reserved up front so each file can point at its new candidate before any
            // record is saved; index i pairs needCreateDataEntries.get(i) with candidateIds[i], so
            // two files without a candidate get ids[0] and ids[1] in list order.
            long[] candidateIds = DB.genGlobalLongIds(needCreateCount);
            List<DynamicObject> candidateAddList = new ArrayList<>(needCreateCount);
            List<DynamicObject> candidateInfoList = new ArrayList<>(needCreateCount);
            List<DynamicObject> interviewevalList = new ArrayList<>(needCreateCount);
            for (int i = 0; i < needCreateCount; i++) {
                long id = candidateIds[i];
                DynamicObject dataEntry = needCreateDataEntries.get(i);
                Long appFileId = dataEntry.getLong("id");
                // The reloaded file is found by the same id; setting its candidate only changes
                // memory until the final save.
                DynamicObject appfile = map.get(appFileId);
                appfile.set("candidate", id);
                DynamicObject candidate = candidateServiceHelper.generateEmptyDynamicObject();
                candidate.set("id", id);
                candidate.set("name", dataEntry.getString("name"));
                // The candidate stores the file id as appfileid, the contact record points at the
                // new candidate id, and the interview evaluation points at the file id.
                candidate.set("appfileid", dataEntry.getLong("id"));
                DynamicObject candidateInfo = candidateServiceHelper.getCancontactInfoDomainService().generateEmptyDynamicObject();
                candidateInfo.set("candidate", id);
                DynamicObject intervieweval = candidateServiceHelper.getInterviewevalDomainService().generateEmptyDynamicObject();
                intervieweval.set("appfile", dataEntry.getLong("id"));
                interviewevalList.add(intervieweval);
                candidateAddList.add(candidate);
                candidateInfoList.add(candidateInfo);
            }

            OperationServiceImpl operationService = new OperationServiceImpl();
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", Boolean.TRUE.toString());

            // 收集所有操作结果
            List<OperationResult> operationResults = new ArrayList<>();
            // The three saves run in order (candidates, contact records, interview evaluations);
            // all three run even when an earlier one fails, and only the first failure is
            // reported.
            operationResults.add(operationService.localInvokeOperation("save", candidateAddList.toArray(new DynamicObject[0]), option));
            operationResults.add(operationService.localInvokeOperation("save", candidateInfoList.toArray(new DynamicObject[0]), option));
            operationResults.add(operationService.localInvokeOperation("save", interviewevalList.toArray(new DynamicObject[0]), option));

            // 找出第一个失败的操作（如果有的话）
            OperationResult firstFailure = null;
            for (OperationResult result : operationResults) {
                if (!result.isSuccess()) {
                    firstFailure = result;
                    break;
                }
            }

            // 如果有失败的操作，抛出异常
            if (firstFailure != null) {
                List<IOperateInfo> errors = firstFailure.getAllErrorOrValidateInfo();
                // Reports the first error or validation message of that failure, or a fixed text
                // when the result carries none.
                String errorMessage = errors.isEmpty() ? "Operation failed with unknown error" : errors.get(0).getMessage();
                throw new KDBizException(new ErrorCode("endOperationTransaction", errorMessage));
            }

            // 只有在所有操作都成功后才保存候选人关联
            appfileApplicationService.save(appfileList);
        }
    }


    /**
     * 当字段为空时，填入关联申请职位的字段，包括 {招聘组织、行政组织、招聘类型、招聘负责人}
     *
     * @param entity         简历实体
     * @param jobPositionMap 申请职位
     */
    private void fillFromJobPosition(final DynamicObject entity, final Map<Long, DynamicObject> jobPositionMap) {
        final Object applposition_id = entity.get("applposition_id");
        // Null and non-positive ids return without changes, matching the filter used to build the
        // job-position query.
        if (applposition_id == null) {
            return;
        }
        final Long jobPositionId = (Long) applposition_id;
        if (jobPositionId <= 0L) {
            return;
        }
        final DynamicObject jobPosition = jobPositionMap.get(jobPositionId);
        if (jobPosition == null) {
            // A position id that the query did not return is logged as a warning and the file is
            // left unchanged.
            LOG.warn("no found jobposition, jobPositionId:{}", jobPositionId);
            return;
        }
        // Each field is filled only when empty, so values sent with the request are kept; org and
        // recrtype are copied as DynamicObject, adminorg and manager as raw values.
        if (entity.get("org") == null) {
            entity.set("org", jobPosition.getDynamicObject("org"));
        }
        if (entity.get("adminorg") == null) {
            entity.set("adminorg", jobPosition.get("adminorg"));
        }
        if (entity.get("recrtype") == null) {
            entity.set("recrtype", jobPosition.getDynamicObject("recrtype"));
        }
        if (entity.get("manager") == null) {
            entity.set("manager", jobPosition.get("manager"));
        }
    }

}
