/*
 * Operation plugin for submitting a new induction bill. It loads the same status fields as the
 * plain check and adds the two offer-confirmation validators. When the operation returns, it
 * replaces the result message with text carried in the user_error_msg option variable. That
 * variable holds a Base64 string of a serialized list of messages. deSerializeMessageList turns it
 * back into objects under a class filter, and the entries are joined into one message.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.opplugin.validator.induction.OfferConfirmCheckStatusValidator;
import kd.tsc.tsrsc.opplugin.validator.induction.OfferConfirmNoticeCheckStatusValidator;

/**
 * 新建报到单-提交校验
 */
public final class NewInductionConfirmCheckOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Lists.newArrayList("applstatus", "billno", "inductionstatus", "billstatus"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OfferConfirmCheckStatusValidator());
        e.addValidator(new OfferConfirmNoticeCheckStatusValidator());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        OperationResult operationResult = e.getOperationResult();
        Map<String, String> variables = this.getOption().getVariables();

        if (HRMapUtils.isNotEmpty(variables)) {
            if (HRStringUtils.isNotEmpty(variables.get("user_error_msg"))) {
                // Base64 序列化的提示信息列表
                String msg = variables.get("user_error_msg");
                // 反序列化
                List<String> confirmMsgList = (List<String>) deSerializeMessageList(msg);
                // Entries are joined with CRLF, so a list of "A" and "B" becomes the two-line
                // message "A\r\nB", and an empty list yields an empty message.
                String confirmMsg = confirmMsgList.stream().collect(Collectors.joining("\r\n"));
                operationResult.setMessage(confirmMsg);
            }
        }
    }

    /**
     * 反序列化 Base64 编码的提示信息列表，仅接受字符串及 java.util 集合类型
     */
    private static Object deSerializeMessageList(String base64) {
        // The MIME decoder ignores characters outside the Base64 alphabet, including line breaks,
        // so wrapped Base64 text still decodes.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // The name check runs before super.resolveClass, so classes outside the java.
                // packages (other than array descriptors) are rejected without being loaded.
                if (!name.startsWith("java.") && !name.startsWith("[")) {
                    throw new InvalidClassException(name, "Unexpected class in message list");
                }
                Class<?> cls = super.resolveClass(desc);
                Class<?> type = cls;
                // Array classes are unwrapped to their innermost component, so String[][] is
                // checked as String.
                while (type.isArray()) {
                    type = type.getComponentType();
                }
                // Accepted types are String, Object and java.util collections such as ArrayList.
                // Anything else stops the read, for example java.lang.Integer, which passes the
                // name check above but fails here.
                if (type == String.class || type == Object.class
                        || (Collection.class.isAssignableFrom(type) && type.getName().startsWith("java.util."))) {
                    return cls;
                }
                throw new InvalidClassException(name, "Unexpected class in message list");
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            // Decoding and class-filter failures surface as IllegalArgumentException, which
            // propagates out of onReturnOperation.
            throw new IllegalArgumentException(ex);
        }
    }
}
