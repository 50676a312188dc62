/*
 * Works like the offer confirmation check but against the latest offer notice. For each
 * application file whose notice status is a key of map, it builds a confirmation question
 * combining that status's localized reason with the notice bill number. The question is appended
 * to the Base64-serialized list in user_error_msg. No error is added to the entity, so these
 * notice states call for a confirmation rather than a block.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import kd.tsc.tsrsc.business.domain.offernotice.service.IOfferNoticeDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * 录用通知未回复、拒绝接受、审批未通过或已失效时，点击确认，弹出二次确认框
 */
public class OfferConfirmNoticeCheckStatusValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    /**
     * Maps the four notice statuses that need a prompt to the reason text placed in the question;
     * its key set is the only test used below. The Guava-built entries are copied into a
     * ConcurrentHashMap and wrapped as unmodifiable, so the content cannot change after the
     * validator is made. Each operation makes its own validator, so the reason texts are resolved
     * for each request, in its language.
     */
    private final Map<String, String> map = Collections.unmodifiableMap(new ConcurrentHashMap<>(new ImmutableMap.Builder<String, String>()
            .put("I",
                    ResManager.loadKDString("未回复录用通知", "OfferConfirmNoticeCheckStatusValidator_0", "tsc-tsrsc-opplugin"))
            .put("K",
                    ResManager.loadKDString("回复拒绝接受录用", "OfferConfirmNoticeCheckStatusValidator_1", "tsc-tsrsc-opplugin"))
            .put("E",
                    ResManager.loadKDString("录用通知审批未通过", "OfferConfirmNoticeCheckStatusValidator_2", "tsc-tsrsc-opplugin"))
            .put("L",
                    ResManager.loadKDString("录用通知单已失效", "OfferConfirmNoticeCheckStatusValidator_3", "tsc-tsrsc-opplugin"))
            .build()));

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long appFileId = dataEntity.getDataEntity().getLong("id");
            DynamicObject offerNoticeObj = IOfferNoticeDomainService.getInstance().queryOne(
                    "billstatus,billno",
                    new QFilter[]{new QFilter("appfile", "=", appFileId),
                            new QFilter("islatest", "=", "1")});
            if (!HRObjectUtils.isEmpty(offerNoticeObj)) {
                String billno = offerNoticeObj.getString("billno");
                String offerNoticeStatus = offerNoticeObj.getString("billstatus");
                // Statuses outside the four keys, and application files with no latest notice, add
                // no prompt.
                if (map.containsKey(offerNoticeStatus)) {
                    // For example, a notice with status K and bill number N yields the question
                    // with the K reason text in place {0} and N in place {1}.
                    String errorMsg = ResManager.loadKDString("候选人{0}（编号：{1}），确认发起入职协同申请吗？",
                            "OfferConfirmNoticeCheckStatusValidator_4", "tsc-tsrsc-opplugin", new Object[]{map.get(offerNoticeStatus), billno});
                    // This uses the same key and list format as OfferConfirmCheckStatusValidator.
                    // When both run on the same option, one list collects the questions from both
                    // validators in the order they ran.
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
