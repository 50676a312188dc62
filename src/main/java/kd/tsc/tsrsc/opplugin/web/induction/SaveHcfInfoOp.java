/*
 * Operation plugin that, inside the operation transaction, copies each induction bill's recruiting
 * data into the HR middle-platform candidate (hcf_candidate), its resume sub-tables, and then a
 * HOM induction bill. beginOperationTransaction loads the field mappings into mappingResult first;
 * the save and rollback helpers all read that field, so they work only after it is set. For each
 * bill, the candidate is saved and its id written back to the bill's precandidate field, the
 * resume sub-tables are replaced, and HomBillBuilder is called. If that last step throws, the bill
 * either gets a failure status in a separate transaction or, when the bill is not stored, the
 * candidate rows are deleted; the operation then fails with a KDBizException.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.enums.FieldSceneEnum;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.appfile.service.IAppfileDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICandidateDomainService;
import kd.tsc.tsrsc.common.constants.TSRSCMetaDataConstants;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * 同步HCF信息
 */
public final class SaveHcfInfoOp extends HRDataBaseOp implements HRBaseConstants,
        InductionConstants, TSRSCMetaDataConstants {

    private static final Log LOG = LogFactory.getLog(SaveHcfInfoOp.class);

    /**
     * 初始化加载的字段映射配置
     */
    private InductionOpHelper.FieldMappingResult mappingResult;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The appfile reference is loaded so appfile.id can be read from each bill.
        e.getFieldKeys().addAll(Lists.newArrayList("appfile"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 加载招聘到HCF的字段映射配置
        this.mappingResult = InductionOpHelper.loadFieldMappingConfig(FieldSceneEnum.TOHRC);

        // 加载招聘到HOM的字段映射配置，供人力中台写入前预校验复用
        InductionOpHelper.FieldMappingResult homMappingResult =
                InductionOpHelper.loadFieldMappingConfig(FieldSceneEnum.TOHOM);

        // The TOHRC mapping is loaded once per operation and shared by all bills in this loop; the
        // TOHOM mapping is only passed to HomBillBuilder.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            Long appFileId = dataEntity.getLong("appfile.id");
            // 把 招聘 的管理信息-待入职人员-候选人人员数据 放入 人力中台HCF--
            Long hcfCandidateId = this.saveCandidateFromAppFile(dataEntity);

            // 获取HCF个人信息的【id】，简历信息的入库需要用到
            if (hcfCandidateId > 0L) {
                // 职业经历、教育经历、特长、荣誉奖励单独写一下
                this.saveCandidateResumeInfo(appFileId, hcfCandidateId);
            }

            // 把 候选人-个人信息-基本信息 存入人力中台HOM
            try {
                // By the time this call runs, the candidate and sub-tables for this bill have
                // already been written. Any exception it throws, whatever its type, goes into the
                // failure branch below.
                HomBillBuilder.buildAndSaveHomBill(
                        homMappingResult, dataEntity, appFileId, hcfCandidateId, true);
            } catch (Exception ex) {
                // 人力中台入职单写入预校验失败
                Long inductionId = dataEntity.getLong("id");
                LOG.error("SaveHcfInfoOp: buildAndSaveHomBill precheck failed, "
                        + "inductionId={}", inductionId, ex);
                // 重新从数据库查询报到单，判断是否已被删除
                DynamicObject inductionInDb = new CommonDomain("tsrsc_induction")
                        .queryOne("", new QFilter[]{new QFilter("id", "=", inductionId)});
                // Null means no stored bill has this id. In that case nothing holds the
                // precandidate link, so the candidate data is removed instead of recording a
                // status.
                if (inductionInDb != null) {
                    // 报到单未删除：保存失败状态到独立事务，确保 RollbackOnly 不影响状态写入
                    inductionInDb.set("precandidate", hcfCandidateId);
                    // Saving in its own transaction lets the failure status persist even if the
                    // surrounding operation transaction rolls back after the exception thrown
                    // below.
                    this.saveFailStatusInNewTx(inductionInDb);
                } else {
                    // 报到单已被删除：回滚 hcf_candidate 主表及所有从表数据
                    this.rollbackCandidateData(hcfCandidateId);
                    LOG.info("SaveHcfInfoOp: induction bill [{}] not found in db, "
                            + "rolled back precandidate [{}]", inductionId, hcfCandidateId);
                }
                String errMsg = ex.getMessage();
                if (errMsg == null) {
                    // This is the fallback when the exception has no message; for example, a
                    // NullPointerException gives "NullPointerException occurred during induction
                    // precheck".
                    errMsg = ex.getClass().getSimpleName() + " occurred during induction precheck";
                }
                // Throwing stops the loop, so later bills in the same batch are not processed.
                throw new KDBizException(errMsg);
            }
        }
    }

    /**
     * 在独立新事务中保存入职单数据（失败时回滚该事务）
     * @param dataEntity 入职单动态数据对象
     */
    private void saveFailStatusInNewTx(DynamicObject dataEntity) {
        // TX.requiresNew opens a transaction independent of the operation's, and closing the
        // handle ends it.
        try (TXHandle h = TX.requiresNew()) {
            try {
                new CommonDomain(dataEntity).save(new DynamicObject[]{dataEntity});
            } catch (Exception saveEx) {
                // A save failure is logged and only this inner transaction is marked for rollback.
                // The exception is not rethrown, so the caller still throws the original precheck
                // error.
                LOG.error("保存发起入职失败状态异常", saveEx);
                h.markRollback();
            }
        }
    }

    /**
     * 回滚 hcf_candidate 主表及所有映射的从表数据
     * @param hcfCandidateId HCF候选人ID
     */
    private void rollbackCandidateData(Long hcfCandidateId) {
        // 1. 回滚从表（遍历所有期望变动字段的从表映射）
        for (String[] pair : this.mappingResult.getSubEntityPairs()) {
            // Each pair is source entity then HCF entity. Only the HCF side matters here, and
            // every row whose candidate field points at this candidate is deleted.
            String hcfEntity = pair[1];
            DynamicObject[] subObjs = new CommonDomain(hcfEntity)
                    .query("id", new QFilter[]{new QFilter("candidate", "=", hcfCandidateId)});
            if (!HRArrayUtils.isEmpty(subObjs)) {
                InductionOpHelper.executeBatchOperate(hcfEntity, subObjs, "delete");
            }
        }
        // 2. 回滚主表
        DynamicObject hcfObj = BusinessDataServiceHelper.loadSingle(hcfCandidateId, "hcf_candidate");
        // A candidate that cannot be loaded is skipped rather than treated as an error.
        if (hcfObj != null) {
            InductionOpHelper.executeBatchOperate("hcf_candidate", new DynamicObject[]{hcfObj}, "delete");
        }
    }

    /**
     * 保存人力中台appfile信息
     */
    private Long saveCandidateFromAppFile(DynamicObject dataEntity) {
        // 获取管理信息服务实例
        IAppfileDomainService appfileService = IAppfileDomainService.getInstance();
        Map<String, String> tsrscFieldMap = this.mappingResult.getTsrscFieldMap();
        Map<String, Map<String, String>> thirdToTsrscFieldMap = this.mappingResult.getThirdToTsrscFieldMap();

        // 查询招聘管理信息
        String appfileToHcfKey = StringUtil.appendStr("tsrsc_appfilesocial", "hcf_candidate");
        // Mapping keys are the source and target entity names combined by StringUtil.appendStr;
        // the value is the select list of source fields to read.
        String sourceAppFileField = tsrscFieldMap.get(appfileToHcfKey);
        DynamicObject appFileObj = appfileService.queryOne(sourceAppFileField, new QFilter[]{
                new QFilter("id", "=", dataEntity.getLong("appfile.id"))
        });
        // Without the application file there is nothing to copy, so the whole operation fails.
        if (HRObjectUtils.isEmpty(appFileObj)) {
            throw new KDBizException("tsrscAppFileObj is empty");
        }

        // 根据报到前候选人是否有数据，判断是保存还是更新
        Long inductionId = dataEntity.getLong("id");
        DynamicObject inductionInDb = new CommonDomain("tsrsc_induction")
                .queryOne("", new QFilter[]{new QFilter("id", "=", inductionId)});
        DynamicObject hcfCandidate = null;
        // A bill not yet in the database gets a new candidate. A stored bill reuses its
        // precandidate when its status is SUBMIT or REJECTTOSUBMIT, or when it already has a
        // positive precandidate id; otherwise a new candidate is made. For example, a stored bill
        // in another status with precandidate id 12 loads candidate 12.
        if (HRObjectUtils.isEmpty(inductionInDb)) {
            // 新建
            hcfCandidate = BusinessDataServiceHelper.newDynamicObject("hcf_candidate", true, null);
        } else {
            Long existingHcfId = inductionInDb.getLong("precandidate.id");
            String inductionStatus = inductionInDb.getString("inductionstatus");
            if (StringUtil.anyMatchStr(inductionStatus,
                    new String[]{InductionStatusEnum.SUBMIT.getValue(), InductionStatusEnum.REJECTTOSUBMIT.getValue()})
                    || existingHcfId > 0L) {
                // 更新
                hcfCandidate = BusinessDataServiceHelper.loadSingle(existingHcfId, "hcf_candidate");
            } else {
                // 新建
                hcfCandidate = BusinessDataServiceHelper.newDynamicObject("hcf_candidate", true, null);
            }
        }
        // A submitted bill with no candidate linked yet, or whose candidate is gone, gets a new one
        if (HRObjectUtils.isEmpty(hcfCandidate)) {
            hcfCandidate = BusinessDataServiceHelper.newDynamicObject("hcf_candidate", true, null);
        }

        // 组装招聘管理信息数据
        Map<String, Object> hcfFieldValues = InductionOpHelper.buildFieldValues(
                thirdToTsrscFieldMap, appfileToHcfKey, appFileObj);

        // 组装候选人数据
        String candidateToHcfKey = StringUtil.appendStr("tsrsc_candidate", "hcf_candidate");
        DynamicObject candidateObj = ICandidateDomainService.getInstance().queryOne(
                tsrscFieldMap.get(candidateToHcfKey),
                new QFilter[]{
                        new QFilter("appfileid", "=", dataEntity.getLong("appfile.id"))
                });
        // 候选人存在时才组装
        if (!HRObjectUtils.isEmpty(candidateObj)) {
            // Candidate values are merged after the application-file values, so when both map to
            // the same HCF field the candidate's value wins.
            Map<String, Object> candidateFieldValues = InductionOpHelper.buildFieldValues(
                    thirdToTsrscFieldMap, candidateToHcfKey, candidateObj);
            // 存放至需要保存的对象中
            hcfFieldValues.putAll(candidateFieldValues);
        }

        // 赋值
        hcfFieldValues.forEach(hcfCandidate::set);
        // 保存数据
        Long hcfCandidateId = InductionOpHelper.executeOperate("hcf_candidate", hcfCandidate, "save");
        // A non-positive id is treated as a failed save and aborts the operation.
        if (hcfCandidateId > 0L) {
            // 预候选人数据回写
            dataEntity.set("precandidate", hcfCandidateId);
            // 返回id
            return hcfCandidateId;
        }
        throw new KDBizException("save hcf_candidate error");
    }

    /**
     * 保存简历相关信息，按配置的从表映射逐一同步到人力中台
     */
    private void saveCandidateResumeInfo(Long appFileId, Long hcfCandidateId) {
        // 通过 appfileid 查人力中台的候选人对象
        ICandidateDomainService candidateService = ICandidateDomainService.getInstance();
        // The recruiting candidate is found by application file. If there is none, no sub-table is
        // touched and existing HCF resume rows remain.
        DynamicObject candidateObj = candidateService.queryOne(
                "id",
                new QFilter[]{new QFilter("appfileid", "=", appFileId)}
        );
        if (HRObjectUtils.isEmpty(candidateObj)) {
            return;
        }
        Long candidateId = candidateObj.getLong("id");

        // 遍历所有期望变动字段的从表映射，统一处理（先删后同步）
        Map<String, String> tsrscFieldMap = this.mappingResult.getTsrscFieldMap();
        // Each configured pair is handled by saveResumeSubEntity with its own select list from
        // tsrscFieldMap.
        for (String[] pair : this.mappingResult.getSubEntityPairs()) {
            String tsrscEntity = pair[0];
            String hcfEntity = pair[1];
            String key = StringUtil.appendStr(tsrscEntity, hcfEntity);
            this.saveResumeSubEntity(candidateId, hcfCandidateId,
                    tsrscEntity, hcfEntity, tsrscFieldMap.get(key));
        }
    }

    /**
     * 通用方法：将某个简历从表数据同步到人力中台对应表
     *
     * @param candidateId        招聘候选人 ID
     * @param hcfCandidateId     人力中台候选人 ID
     * @param tsrscEntityName    招聘源表编码
     * @param hcfEntityName      人力中台目标表编码
     * @param sourceFields       需要查询的源字段字符串
     */
    private void saveResumeSubEntity(Long candidateId, Long hcfCandidateId,
                                     String tsrscEntityName, String hcfEntityName, String sourceFields) {
        // 先查询人力中台对应从表数据，如果存在则删掉数据
        DynamicObject[] existingObjs = new CommonDomain(hcfEntityName)
                .query("id", new QFilter[]{new QFilter("candidate", "=", hcfCandidateId)});
        if (!HRArrayUtils.isEmpty(existingObjs)) {
            InductionOpHelper.executeBatchOperate(hcfEntityName, existingObjs, "delete");
        }

        // 根据映射的源字段配置拼接 select 字段
        String selectFields = StringUtil.appendStr(sourceFields, ",", "creator,createtime,modifier,modifytime");

        DynamicObject[] sourceObjs = new CommonDomain(tsrscEntityName)
                .query(selectFields, new QFilter[]{new QFilter("candidate", "=", candidateId)});

        if (HRArrayUtils.isEmpty(sourceObjs)) {
            return;
        }

        // The mapping goes from target field to source field and is applied to each source row.
        Map<String, String> fieldMapping = this.mappingResult.getThirdToTsrscFieldMap()
                .get(StringUtil.appendStr(tsrscEntityName, hcfEntityName));

        for (DynamicObject sourceObj : sourceObjs) {
            Map<String, Object> fieldValues = new HashMap<>(16);
            fieldMapping.forEach((targetField, sourceField) -> {
                fieldValues.put(targetField, sourceObj.get(sourceField));
            });
            // The candidate link is set after the mapped fields, so it points at the HCF candidate
            // even if the mapping also fills candidate.
            fieldValues.put("candidate", hcfCandidateId);
            // There is one save call per source row.
            InductionOpHelper.executeOperate(hcfEntityName, fieldValues, "save");
        }
    }
}
