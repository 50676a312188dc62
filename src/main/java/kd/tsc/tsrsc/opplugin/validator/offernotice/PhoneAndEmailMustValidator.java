/*
 * Requires at least one recipient in each enabled notice entry row, using the same header flags
 * and noticetype rule as the format check. shortMsg rows need a non-empty SMS recipient list.
 * Other rows need a non-empty email recipient list, and the cc list is not required. Errors are
 * non-fatal and share one message text.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 校验收件人不能为空
 */
public class PhoneAndEmailMustValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for(ExtendedDataEntity dataEntity: this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");

            boolean noticecopiedperson = dynamicObject.getBoolean("noticecopiedperson");
            boolean noticecheckinperson = dynamicObject.getBoolean("noticecheckinperson");

            // The loop ends at the first enabled row with no recipients, so a bill gets at most
            // one message. Example: rows [shortMsg with two numbers, email with none, shortMsg
            // with none] give one message from the second row, and the third row is never
            // examined.
            for (DynamicObject dy : entry) {
                String category = dy.getString("category");
                String noticetype = dy.getString("noticetype");

                boolean flag;
                if (noticetype.equals("1")) {
                    flag = noticecopiedperson;
                } else {
                    flag = noticecheckinperson;
                }
                if (!flag) {
                    continue;
                } //未勾选不校验


                if (category.equals("shortMsg")) {
                    DynamicObjectCollection smsrecipiententry = dy.getDynamicObjectCollection("smsrecipiententry");
                    // A filled list moves straight on to the next row, so the error and the break
                    // below are reached only for an empty list.
                    if (!CollectionUtils.isEmpty(smsrecipiententry)) {
                        continue;
                    }
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“收件人”", "OfferNewValidator_0", "tsc-tsrsc-opplugin"));

                } else {
                    DynamicObjectCollection emailrecentry = dy.getDynamicObjectCollection("emailrecentry");
                    if (!CollectionUtils.isEmpty(emailrecentry)) {
                        continue;
                    }
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“收件人”", "OfferNewValidator_0", "tsc-tsrsc-opplugin"));
                }
                //同一单据只提示一次
                break;
            }
        }
    }
}
