/*
 * Stand-in for the host platform's operation result: success, summary message, custom data, the
 * validation errors by validator, the primary keys of the records the operation handled, and a
 * pending confirmation raised during validation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;

    private String message;

    private final Map<String, String> customData = new LinkedHashMap<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    private InteractionContext interactionContext;

    private String sponsor;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setInteraction(String sponsor, InteractionContext interactionContext) {
        this.sponsor = sponsor;
        this.interactionContext = interactionContext;
    }
}
