/*
 * Checks the format of phone numbers and email addresses in each notice entry row whose notice
 * type is switched on at header level. A row with noticetype "1" follows noticecopiedperson, and
 * every other value follows noticecheckinperson. shortMsg rows check SMS recipients, and all other
 * categories check email recipients and cc persons. Failures are non-fatal error messages, one per
 * bad value.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 校验手机号、邮箱格式
 */
public class PhoneAndEmailFormatValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();
        for(ExtendedDataEntity dataEntity : this.getDataEntities()){
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            boolean noticecopiedperson = dynamicObject.getBoolean("noticecopiedperson");
            boolean noticecheckinperson = dynamicObject.getBoolean("noticecheckinperson");
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");

            for(DynamicObject dy : entry){
                String category = dy.getString("category");
                String noticetype = dy.getString("noticetype");

                boolean flag;
                // Example: with noticecopiedperson true and noticecheckinperson false, a row of
                // type "1" is checked and a row of any other type is skipped.
                if(noticetype.equals("1")){
                    flag = noticecopiedperson;
                }else{
                    flag = noticecheckinperson;
                }

                if(!flag){ continue; } //未勾选不校验

                //短信
                if(category.equals("shortMsg")){
                    DynamicObjectCollection smsrecipiententry = dy.getDynamicObjectCollection("smsrecipiententry");
                    for(DynamicObject smsrecipient : smsrecipiententry){
                        String phone = smsrecipient.getString("smsrecipient");
                        // The raw phone text is passed with true as the second argument. Only a
                        // non-blank error message from the validator counts as a failure, and that
                        // text is reported unchanged.
                        PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(phone,true);
                        String err = phoneNewValidator.getErrorMsg();
                        if(StringUtils.isNotBlank(err)){
                            this.addErrorMessage(dataEntity,err);
                        }
                    }

                }else{
                    //邮箱收件人校验
                    DynamicObjectCollection emailrecentry = dy.getDynamicObjectCollection("emailrecentry");

                    for(DynamicObject emailrecipient : emailrecentry){
                        String email = emailrecipient.getString("emailrecipient");
                        // Each failing address adds its own copy of message M00016, so two bad
                        // recipients in one row give two identical messages.
                        if(!UserOperationUtils.isEmail(email)){
                            this.addErrorMessage(dataEntity, UserMessage.getMessage("M00016"));
                        }
                    }
                    //邮箱抄送人校验
                    DynamicObjectCollection emailccpersonentry = dy.getDynamicObjectCollection("emailccpersonentry");

                    // Cc persons get the same check and message as recipients. An empty cc list
                    // adds nothing.
                    for(DynamicObject emailccperson : emailccpersonentry){
                        String email = emailccperson.getString("emailccperson");
                        if(!UserOperationUtils.isEmail(email)){
                            this.addErrorMessage(dataEntity, UserMessage.getMessage("M00016"));
                        }
                    }
                }

            }
        }
    }
}
