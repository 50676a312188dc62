/*
 * Cancels employment for induction bills by acting on each bill's linked hom_onbrdinfo record. The
 * action depends on that record's enrollstatus: status "1" deletes the onboarding record, and
 * status "2" runs breakupext with a termination type, reason and remarks from the option
 * variables. Only when that operation succeeds is the bill marked CANCLEEMP and its candidate link
 * checked. On return, a user_error_msg variable is copied into the result and marks the operation
 * failed.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;
import kd.tsc.tsrsc.opplugin.validator.induction.CancleEmpValidator;

public final class CancelEmpOp extends HRDataBaseOp implements InductionConstants, HRBaseConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields are loaded because the validator and the steps below read onbrdinfo,
        // precandidate and inductionstatus.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CancleEmpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        Map<String, String> variables = this.getOption().getVariables();
        for (DynamicObject dataEntity : dataEntities) {
            long onbrdInfoId = dataEntity.getLong("onbrdinfo");
            // Zero means no onboarding record is linked, so the bill is skipped and keeps its
            // status.
            if (onbrdInfoId != 0L) {
                DynamicObject onbrdInfoObj = new CommonDomain("hom_onbrdinfo")
                        .queryOne("", new QFilter[]{new QFilter("id", "=", onbrdInfoId)});
                if (!HRObjectUtils.isEmpty(onbrdInfoObj)) {
                    String enRollStatus = onbrdInfoObj.getString("enrollstatus");
                    // Stays false for any status other than "1" or "2", and for status "2" without
                    // a terminateMsg, so such bills are not marked cancelled.
                    Boolean execFlag = Boolean.FALSE;
                    if ("1".equals(enRollStatus)) {
                        OperationResult result = InductionOpHelper.doExecuteOperate("delete", "hom_onbrdinfo",
                                new DynamicObject[]{onbrdInfoObj}, false);
                        execFlag = result.isSuccess();
                    } else if ("2".equals(enRollStatus)) {
                        String terminateMsgStr = variables.get("terminateMsg");
                        if (HRStringUtils.isNotEmpty(terminateMsgStr)) {
                            // terminateMsg is a Base64-serialized map holding breakuptype and
                            // breakupreason ids and breakupremarks text. Each id is resolved to
                            // its record before being set on the onboarding record.
                            Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(terminateMsgStr);
                            onbrdInfoObj.set("breakuptype", new CommonDomain("hbss_onbrdbreakuptype")
                                    .queryOne("", new QFilter[]{new QFilter("id", "=", map.get("breakuptype"))}));
                            onbrdInfoObj.set("breakupreason", new CommonDomain("hbss_onbrdbreakupreason")
                                    .queryOne("", new QFilter[]{new QFilter("id", "=", map.get("breakupreason"))}));
                            onbrdInfoObj.set("breakupremarks", map.get("breakupremarks"));
                            OperationResult result = InductionOpHelper.doExecuteOperate("breakupext", "hom_onbrdinfo",
                                    new DynamicObject[]{onbrdInfoObj}, false);
                            execFlag = result.isSuccess();
                        }
                    }
                    // A failed delete or breakupext leaves the bill unchanged, so a bill is never
                    // marked cancelled while its onboarding record is still active.
                    if (execFlag) {
                        dataEntity.set("inductionstatus", InductionStatusEnum.CANCLEEMP.getValue());
                        Long candidateId = dataEntity.getLong("precandidate.id");
                        DynamicObject candidateObj = new CommonDomain("hcf_candidate")
                                .queryOne("id", new QFilter[]{new QFilter("id", "=", candidateId)});
                        // If the referenced candidate record no longer exists, the reference is
                        // cleared so the bill does not point to a missing row.
                        if (HRObjectUtils.isEmpty(candidateObj)) {
                            dataEntity.set("precandidate", null);
                        }
                    }
                }

            }
        }

    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        OperateOption option = this.getOption();
        OperationResult operationResult = e.getOperationResult();
        Map<String, String> variables = option.getVariables();
        // Any user_error_msg, for example one set by the validator, turns the whole result into a
        // failure carrying that message and all option variables.
        if (HRMapUtils.isNotEmpty(variables) && HRStringUtils.isNotEmpty(variables.get("user_error_msg"))) {
            String msg = variables.get("user_error_msg");
            operationResult.setMessage(HRStringUtils.isNotEmpty(msg) ? msg : null);
            operationResult.getCustomData().putAll(variables);
            operationResult.setSuccess(Boolean.FALSE);
        }
    }
}
