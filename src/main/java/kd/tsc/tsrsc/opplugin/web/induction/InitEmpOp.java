/*
 * Starts onboarding for each selected bill by creating an onboarding collaboration bill
 * (hom_onbrdinfo) from configured field mappings and linking it back. Before the transaction each
 * bill is marked INITEMPING and saved. Inside it HomBillBuilder creates the hom bill, the bill is
 * marked INITEMPSUC with onbrdinfo set, and a salary sync may be registered in a global session.
 * On any failure every bill of the batch is saved as INITEMPFAIL and the hom bills made so far are
 * deleted, each in its own transaction so they survive the outer rollback, and the exception is
 * rethrown.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.entity.OfferDecToOnBrdTCCParam;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.enums.FieldSceneEnum;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;
import kd.tsc.tsrsc.opplugin.validator.induction.InitEmpValidator;

/**
 * @description: 发起入职操作插件
 */
public final class InitEmpOp extends HRDataBaseOp implements InductionConstants, HRBaseConstants {

    private static final Log LOG = LogFactory.getLog(InitEmpOp.class);

    /** 字段映射配置 */
    private InductionOpHelper.FieldMappingResult mappingResult;

    // TCC服务ID
    private static final String TCC_SERVICE_ID = "OfferDecToOnBrdTCCService";
    // TCC事务代码
    private static final String TCC_TX_CODE = "offer_dec_to_onbrd_save";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field is loaded because the whole bill is passed to HomBillBuilder and saved again
        // later.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InitEmpValidator());
    }

    /**
     * 在事务前把入职单状态设置成“发起入职中”并持久化到数据库
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Status is written and saved before the operation transaction, so the in-progress state
        // is persisted; all entities are saved in one call through a CommonDomain built from the
        // first entity.
        Arrays.stream(e.getDataEntities()).forEach(entity -> entity.set("inductionstatus", InductionStatusEnum.INITEMPING.getValue()));
        new CommonDomain(e.getDataEntities()[0]).save(e.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // After the parent step, the TOHOM mapping is loaded once into the field for the whole
        // batch; loadFieldMappingConfig throws if none is enabled, failing the operation before
        // any bill is touched.
        super.beginOperationTransaction(e);

        // 加载字段映射配置（一次性加载, 避免循环内重复查询）
        this.mappingResult = InductionOpHelper.loadFieldMappingConfig(FieldSceneEnum.TOHOM);

        // Bills are processed one by one; an exception rethrown for one bill stops the loop and
        // rolls the whole batch back, so later bills are not started and earlier ones are undone.
        for(DynamicObject dataEntity : e.getDataEntities()) {
            Long appFileId = dataEntity.getLong("appfile.id");
            Long hcfCandidateId = dataEntity.getLong("precandidate.id");
            // Stays null until buildAndSaveHomBill returns, so a failure inside the builder leaves
            // no id and no deletion is attempted.
            Long homId = null;
            try {
                homId = HomBillBuilder.buildAndSaveHomBill(this.mappingResult, dataEntity, appFileId, hcfCandidateId, false);
                dataEntity.set("inductionstatus", InductionStatusEnum.INITEMPSUC.getValue());
                dataEntity.set("onbrdinfo", homId);

                // 处理薪酬定薪数据同步入职逻辑（通过TCC事务包裹）
                handleSyncToInduction(dataEntity, homId);
            } catch(Exception ex) {
                LOG.error("发起入职失败, appFileId:{}, 入职协同单单据编号：{} ", appFileId, dataEntity.getString("billno"), ex);
                // The failure status is saved in a separate transaction first, so it is kept when
                // the rethrow below fails the operation and its transaction is rolled back.
                saveFailStatusInNewTx(dataEntity);
                // 清理已创建的 hom 单据，确保主事务回滚后不会残留入职协同单
                if (homId != null && homId > 0L) {
                    deleteHomBillInNewTx(homId);
                }
                // The other bills of the batch fail with it: earlier ones, already marked
                // INITEMPSUC, lose their hom bills too, and none is left in INITEMPING.
                for (DynamicObject other : e.getDataEntities()) {
                    if (other != dataEntity) {
                        if (InductionStatusEnum.INITEMPSUC.getValue().equals(other.getString("inductionstatus"))) {
                            deleteHomBillInNewTx(other.getLong("onbrdinfo"));
                        }
                        saveFailStatusInNewTx(other);
                    }
                }
                throw ex;
            }
        }
    }

    /**
     * 处理薪酬定薪数据同步入职逻辑
     *
     * @param dataEntity 入职单对象
     * @param homId 入职协同单ID
     */
    private void handleSyncToInduction(DynamicObject dataEntity, Long homId) {

        // Any exception in this method, including the one built for a failed Try, is rewrapped as
        // a KDBizException with its message, which beginOperationTransaction then treats as an
        // onboarding failure.
        try {
            // 获取入职单的组织ID
            long orgId = dataEntity.getLong("org.id");
            // 获取薪酬参数
            Object salaryParam = AppConfigUtil.getTsrscAppParam("salary", orgId);
            // 获取是否同步入职参数
            Object synctoinductionParam = AppConfigUtil.getTsrscAppParam("synctoinduction", orgId);

            String salary = salaryParam != null ? String.valueOf(salaryParam) : null;
            // The sync flag is true only when the parameter's text parses as true ignoring case;
            // null or any other text gives false.
            boolean synctoinduction = synctoinductionParam != null &&
                    Boolean.parseBoolean(String.valueOf(synctoinductionParam));
            // 判断条件：salary=0 且 synctoinduction=true
            if (!"0".equals(salary) || !synctoinduction) {
                // Sync runs only when salary is the text "0" and synctoinduction is true, e.g.
                // salary "1" or a null parameter returns here with nothing registered.
                LOG.info("Onboarding sync conditions not satisfied, salary:{}, synctoinduction:{}",
                        salary, synctoinduction);
                return;
            }

            // 获取录用单ID
            Long offerId = dataEntity.getLong("offer");
            // A missing or non-positive offer id means no linked offer, so there is nothing to
            // sync.
            if (offerId == null || offerId <= 0) {
                LOG.info("Onboarding order not linked to employment application, inductionId:{}",
                        dataEntity.getLong("id"));
                return;
            }

            // 查询录用单状态
            DynamicObject offerObj = new CommonDomain("tsrsc_offer")
                    .queryOne("id,billstatus", new QFilter[]{new QFilter("id", "=", offerId)});
            if (offerObj == null) {
                LOG.warn("not found offer, offerId:{}", offerId);
                return;
            }

            String billStatus = offerObj.getString("billstatus");
            // Only offers in status C or H continue; any other status returns without syncing.
            boolean isValidStatus = "C".equals(billStatus)
                    || "H".equals(billStatus);
            if (!isValidStatus) {
                LOG.info("tsrsc_offer status condition not met, offerId:{}, billStatus:{}",
                        offerId, billStatus);
                return;
            }
            // 查询入职协同单编号
            DynamicObject onbrdinfo = new CommonDomain("hom_onbrdinfo")
                    .queryOne("billno", new QFilter[]{new QFilter("id", "=", homId)});
            // 所有条件满足，执行TCC事务包裹的数据同步
            LOG.info("Onboarding sync conditions satisfied, offerId:{}, homId:{}", offerId, homId);
            // The source is the offer and the target the new hom bill; the transaction id is a
            // fresh id generated for hom_onbrdinfo, and the business number is the hom bill number
            // queried above.
            OfferDecToOnBrdTCCParam param = new OfferDecToOnBrdTCCParam();
            param.setSourceId(offerId);
            param.setTargetId(homId);
            param.setBizEntity("hom_onbrdinfo");
            param.setTransactionId(ORM.create().genLongId("hom_onbrdinfo"));
            param.setBizNumber(onbrdinfo.getString("billno"));
            // 使用TCC事务执行业务逻辑
            try {
                // 获取当前入职单的实体名称
                String entityName = dataEntity.getDataEntityType().getName();
                // 获取实体数据所在的数据库路由
                String dbRouteKey = ORM.create().getDataEntityType(entityName).getDBRouteKey();
                // The global session is opened on the database route of the bill's own entity
                // type, and Try is then called with the parameter built above.
                DBRoute dbRoute = new DBRoute(dbRouteKey);
                // 开启TCC全局事务
                TCCGlobalSession.begin(TCC_TX_CODE, dbRoute, false);
                // 调用 TCC 校验
                TCCGlobalSession.Try("swc", "hcdm", TCC_SERVICE_ID, param, null);

            } catch (TCCTryException e) {
                // A failed Try becomes a KDBizException with a localized message, which the outer
                // catch wraps again.
                LOG.error("TCC Try failed for offerId={}, homId={}", offerId, homId, e);
                throw new KDBizException(new ErrorCode("InitEmpOp handleSyncToInduction",
                        ResManager.loadKDString("薪酬定薪数据同步入职TCC校验失败:", "InitEmpOp_0",
                                "tsc-tsrsc-business")));
            }
        } catch (Exception ex) {
            LOG.error("处理数据同步入职逻辑异常", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 在新事务中保存失败状态，避免受外层事务回滚影响
     */
    private void saveFailStatusInNewTx(DynamicObject dataEntity) {
        // TX.requiresNew runs the save apart from the operation transaction; a save error is
        // logged and only this inner transaction is rolled back, so the original failure still
        // propagates.
        try (final TXHandle h = TX.requiresNew()) {
            try {
                dataEntity.set("inductionstatus", InductionStatusEnum.INITEMPFAIL.getValue());
                new CommonDomain(dataEntity).save(dataEntity);
            } catch(Exception ex) {
                LOG.error("保存发起入职失败状态异常", ex);
                h.markRollback();
            }
        }
    }

    /**
     * 在新事务中删除已创建的入职协同单, 用于发起入职失败后的清理
     */
    private void deleteHomBillInNewTx(Long homId) {
        try (final TXHandle h = TX.requiresNew()) {
            try {
                // Querying first makes the delete a no-op when the bill no longer exists.
                DynamicObject homObj = new CommonDomain("hom_onbrdinfo")
                        .queryOne("id", new QFilter[]{new QFilter("id", "=", homId)});
                if(homObj != null) {
                    // A failed delete throws from executeBatchOperate and lands in the catch
                    // below, so a cleanup error never replaces the original exception.
                    InductionOpHelper.executeBatchOperate("hom_onbrdinfo", new DynamicObject[]{homObj}, "delete");
                    LOG.info("deleteHomBillInNewTx: delete, homId={}", homId);
                }
            } catch(Exception ex) {
                LOG.error("deleteHomBillInNewTx: delete fail, homId={}", homId, ex);
                h.markRollback();
            }
        }
    }

    /**
     * 操作执行后设置错误消息和状态
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        OperationResult operationResult = e.getOperationResult();
        Map<String, String> variables = getOption().getVariables();
        // A non-empty user_error_msg option variable both replaces the message and marks the
        // result as failed, even if the operation itself completed.
        if (HRMapUtils.isNotEmpty(variables)) {
            String msg = variables.get("user_error_msg");
            if (HRStringUtils.isNotEmpty(msg)) {
                operationResult.setMessage(msg);
                operationResult.setSuccess(Boolean.FALSE);
            }
        }
    }
}
