/*
 * Stand-in for the host platform's message-centre message: a plain bean.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds the fields that MessageCenterServiceHelper copies into a msg_message record; each setter
 * keeps the given reference as it is, and toString lists every field.
 */
public class MessageInfo {

    private String type;

    private List<Long> userIds;

    private long senderId;

    private Date sendTime;

    private LocaleString messageTag;

    private String pubaccNumber;

    private String templateNumber;

    private String entityNumber;

    private long bizDataId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

    @Override
    public String toString() {
        return "MessageInfo{type=" + type + ", userIds=" + userIds + ", senderId=" + senderId + ", sendTime=" + sendTime
                + ", messageTag=" + messageTag + ", pubaccNumber=" + pubaccNumber + ", templateNumber=" + templateNumber
                + ", entityNumber=" + entityNumber + ", bizDataId=" + bizDataId + "}";
    }
}
