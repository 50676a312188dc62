/*
 * Stand-in for the host platform's message centre. A sent message is kept as a store record of
 * entity "msg_message" (type, userids, senderid, sendtime, messagetag, pubaccnumber,
 * templatenumber, entitynumber, bizdataid); the result is the record's id.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static long sendMessage(MessageInfo info) {
        DynamicObject message = new DynamicObject("msg_message");
        message.set("type", info.getType());
        message.set("userids", new ArrayList<>(info.getUserIds()));
        message.set("senderid", info.getSenderId());
        message.set("sendtime", info.getSendTime());
        message.set("messagetag", info.getMessageTag().toString());
        message.set("pubaccnumber", info.getPubaccNumber());
        message.set("templatenumber", info.getTemplateNumber());
        message.set("entitynumber", info.getEntityNumber());
        message.set("bizdataid", info.getBizDataId());
        DataStore.put(message);
        return message.getLong("id");
    }
}
