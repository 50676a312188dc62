/*
 * Stand-in for the host platform's operation service: it runs an operation as the platform does.
 * Which plug-ins serve which entity's operation, and what the platform itself does there, comes
 * from the registry file operations.properties on the classpath, one line per operation:
 *   <entity>.<operation key> = <kind>[, <plug-in class>...]
 * where kind is store, delete, submit (billstatus B and a running workflow process where one is
 * defined for the entity), discard (billstatus F) or none.
 * Order: onPreparePropertys, onAddValidators, the validators in the order added (records with
 * errors are left out), before, then in a transaction begin, the operation's own write and end,
 * then after and, on every call, onReturnOperation. Each call gets fresh plug-in instances.
 * onlyvalidate="true" validates without writing. An exception rolls the transaction back and
 * fails the result; it is never thrown to the caller.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * Reads the registry once, when the class loads, and answers each call from it: the first entry of
 * a registered line picks the branch taken in write, and the rest name plug-in classes built
 * through their no-argument constructors and initialized with a MainEntityType whose keys are
 * gathered from every record passed in. A key that is not registered fails even for an empty
 * array, while a registered key with no records succeeds at once without loading any plug-in. A
 * validator that throws KDInteractionException marks the result failed, and execute is skipped
 * whenever the result then holds an interaction context. Success ids are added only after the
 * transaction block has closed without an exception.
 */
public class OperationServiceHelper {

    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            REGISTRY.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read operations.properties", e);
        }
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        String registered = REGISTRY.getProperty(entity + "." + operationKey);
        if (registered == null) {
            return fail(result, "operation " + operationKey + " is not registered on " + entity);
        }
        if (dataEntities.length == 0) {
            return result;
        }
        List<String> parts = Arrays.stream(registered.split(",")).map(String::trim).collect(Collectors.toList());
        List<String> keys = new ArrayList<>();
        Arrays.stream(dataEntities).forEach(obj -> keys.addAll(obj.getValues().keySet()));
        MainEntityType entityType = new MainEntityType(entity, keys);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        try {
            for (String className : parts.subList(1, parts.size())) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugIn.initialize(entityType, option);
                plugIns.add(plugIn);
            }
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
            DynamicObject[] valid = validate(plugIns, entity, dataEntities, option, result);
            boolean onlyValidate = "true".equals(option.getVariableValue("onlyvalidate", "false"));
            if (valid.length > 0 && !onlyValidate && result.getInteractionContext() == null) {
                execute(plugIns, parts.get(0), operationKey, entity, valid, result);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        plugIns.forEach(plugIn -> plugIn.onReturnOperation(new ReturnOperationArgs(result)));
        return result;
    }

    /** Runs the validators and returns the records that passed. */
    private static DynamicObject[] validate(List<AbstractOperationServicePlugIn> plugIns, String entity,
            DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        ExtendedDataEntity[] extended = Arrays.stream(validatorArgs.getDataEntities())
                .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            ValidateResult validateResult = new ValidateResult();
            validator.initialize(extended, option, entity, validateResult, failed);
            try {
                validator.validate();
            } catch (KDInteractionException e) {
                result.setInteraction(e.getSponsor(), e.getInteractionContext());
                result.setSuccess(false);
            }
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validateResult);
                result.getAllErrorOrValidateInfo().addAll(validateResult.getAllErrorInfo());
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage())
                    .collect(Collectors.joining("; ")));
        }
        return Arrays.stream(extended).filter(ext -> !failed.contains(ext))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    private static void execute(List<AbstractOperationServicePlugIn> plugIns, String kind, String operationKey,
            String entity, DynamicObject[] valid, OperationResult result) {
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, valid)));
        try (TXHandle tx = TX.required()) {
            try {
                plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(
                        new BeginOperationTransactionArgs(operationKey, valid)));
                write(kind, entity, valid);
                plugIns.forEach(plugIn -> plugIn.endOperationTransaction(
                        new EndOperationTransactionArgs(operationKey, valid)));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        Arrays.stream(valid).forEach(obj -> result.getSuccessPkIds().add(obj.get("id")));
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, valid)));
    }

    /** The platform's own work for the operation kind. */
    private static void write(String kind, String entity, DynamicObject[] valid) {
        for (DynamicObject obj : valid) {
            switch (kind) {
                case "store":
                    DataStore.put(obj);
                    break;
                case "delete":
                    DataStore.remove(entity, obj.getLong("id"));
                    break;
                case "submit":
                    obj.set("billstatus", "B");
                    DataStore.put(obj);
                    if (WorkflowServiceHelper.existProcDefByEntityNumber(entity)) {
                        WorkflowServiceHelper.startProcess(entity, obj.getString("id"));
                    }
                    break;
                case "discard":
                    obj.set("billstatus", "F");
                    DataStore.put(obj);
                    break;
                case "none":
                    break;
                default:
                    throw new IllegalStateException("unknown operation kind " + kind);
            }
        }
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(message));
        return result;
    }
}
