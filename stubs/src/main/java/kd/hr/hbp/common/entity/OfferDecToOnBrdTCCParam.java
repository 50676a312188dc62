/*
 * Stand-in for the host platform's payload of the offer-to-onboarding salary sync (a TCC try):
 * a serializable bean.
 */
package kd.hr.hbp.common.entity;

import java.io.Serializable;

public class OfferDecToOnBrdTCCParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceId;

    private Long targetId;

    private String bizEntity;

    private long transactionId;

    private String bizNumber;

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public void setBizEntity(String bizEntity) {
        this.bizEntity = bizEntity;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }
}
