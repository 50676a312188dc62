/*
 * Collects confirmation prompts for application files whose latest offer application has status E,
 * the case the class comment calls an unapproved offer. It does not fail the record. Instead it
 * appends a localized question with the offer's bill number to a list kept Base64-serialized in
 * the option's user_error_msg variable, so all prompts can be shown together.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.offer.service.IOfferDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * 录用申请，审批未通过，点击确认，弹出二次确认框
 */
public class OfferConfirmCheckStatusValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long appFileId = dataEntity.getDataEntity().getLong("id");
            DynamicObject offerObj = IOfferDomainService.getInstance().queryOne(
                    "billstatus,billno",
                    new QFilter[]{new QFilter("appfile", "=", appFileId),
                            new QFilter("islatest", "=", "1")});
            if (!HRObjectUtils.isEmpty(offerObj)) {
                String billno = offerObj.getString("billno");
                String offerStatus = offerObj.getString("billstatus");
                // Only status E triggers a prompt. Any other status, or a missing offer, adds
                // nothing.
                if (StringUtil.anyMatchStr(offerStatus,
                        new String[]{"E"})) {
                    String errorMsg = ResManager.loadKDString("候选人录用审批未通过（编号：{0}），确认发起入职协同申请吗？",
                            "OfferConfirmCheckStatusValidator_0", "tsc-tsrsc-opplugin", new Object[]{billno});
                    // When the variable is absent, a new one-element list is serialized. Otherwise
                    // the stored value is deserialized as a List<String>, the question is appended
                    // and the list is serialized again. For example, two files with unapproved
                    // offers leave a two-element list behind.
                    if (variables.get("user_error_msg") == null) {
                        option.setVariableValue("user_error_msg", SerializationUtils.serializeToBase64(Lists.newArrayList(new String[]{errorMsg})));
                    } else {
                        List<String> list = (List<String>) SerializationUtils.deSerializeFromBase64(variables.get("user_error_msg"));
                        list.add(errorMsg);
                        option.setVariableValue("user_error_msg", SerializationUtils.serializeToBase64(list));
                    }
                }
            }
        }
    }
}
