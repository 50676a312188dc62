/*
 * Loads enabled field-mapping configurations into lookup maps and runs bill operations through
 * OperationServiceHelper with a fixed set of option variables. loadFieldMappingConfig produces a
 * FieldMappingResult whose maps are keyed by the joined source and target object ids.
 * buildFieldValues reads one of those maps to turn a source object into target field values. The
 * executeOperate overloads build or take one DynamicObject, and all of them funnel into
 * doExecuteOperate. That method throws KDBizException with the text from extractErrorDetail
 * whenever the operation fails, so callers never get a failed result back; no state is held and
 * every member is static.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tsc.tsrbd.business.domain.fieldmap.FieldMappingDomainService;
import kd.tsc.tsrbd.common.enums.FieldSceneEnum;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * @description: InductionOpHelper, 录用管理类单据操作辅助类
 */
public final class InductionOpHelper implements InductionConstants, HRBaseConstants {

    private static final Log LOG = LogFactory.getLog(InductionOpHelper.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private InductionOpHelper() {
    }

    /**
     * 字段映射配置查询结果封装。
     * <p>
     * 包含三种映射结构:
     * 1. tsrscFieldMap: key为源实体ID与目标实体ID拼接的映射key, value为逗号分隔的源字段编码
     * 2. thirdToTsrscFieldMap: key为同上的映射key, value为[目标字段→源字段]
     * 3. subEntityPairs: 子单据映射对列表, 每个元素为[源单据编码, 目标单据编码]
     * </p>
     */
    public static class FieldMappingResult {
        /** 字段映射: key=映射key, value=逗号分隔的源字段编码 */
        private final Map<String, String> tsrscFieldMap;
        /** 字段映射: key=映射key, value=[目标字段→源字段] */
        private final Map<String, Map<String, String>> thirdToTsrscFieldMap;
        /** 子单据映射对: [源单据编码, 目标单据编码] */
        private final List<String[]> subEntityPairs;

        /**
         * Stores the three given collections as they are; the getters return the same instances,
         * so changes made later by a caller are visible through this object.
         */
        public FieldMappingResult(Map<String, String> tsrscFieldMap,
                                  Map<String, Map<String, String>> thirdToTsrscFieldMap,
                                  List<String[]> subEntityPairs) {
            this.tsrscFieldMap = tsrscFieldMap;
            this.thirdToTsrscFieldMap = thirdToTsrscFieldMap;
            this.subEntityPairs = subEntityPairs;
        }

        public Map<String, String> getTsrscFieldMap() {
            return tsrscFieldMap;
        }

        public Map<String, Map<String, String>> getThirdToTsrscFieldMap() {
            return thirdToTsrscFieldMap;
        }

        public List<String[]> getSubEntityPairs() {
            return subEntityPairs;
        }
    }

    /**
     * 加载字段映射配置信息
     * <p>
     * 查询条件根据场景(scene) + 启用状态(enable=1) + 行启用(isenable=true)进行过滤,
     * 仅加载启用的映射配置及其下启用的字段行。
     * 仅当首个场景为 TOHRC 时收集非主单据的子单据映射对。
     * </p>
     *
     * @param scenes 场景枚举(FieldSceneEnum)列表
     * @return 字段映射配置查询结果
     * @throws KDBizException 如果查询不到字段映射配置时抛出
     */
    public static FieldMappingResult loadFieldMappingConfig(FieldSceneEnum... scenes) {
        // Each scene contributes its combined key, and the keys become the values of the in filter
        // on scene.
        List<String> sceneKeys = Lists.newArrayList();
        for (FieldSceneEnum scene : scenes) {
            sceneKeys.add(scene.getCombKey());
        }

        QFilter sceneFilter = new QFilter("scene", "in", sceneKeys);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Together these filters load only mappings whose scene matches, whose enable flag is the
        // string "1" and whose rows include an enabled one.
        QFilter entryEnableFilter = new QFilter("entryentity.isenable", "=", Boolean.TRUE);

        DynamicObject[] fieldMappings = FieldMappingDomainService.getInstance().loadDynamicObjectArray(sceneFilter, enableFilter, entryEnableFilter);

        // An empty or null result is treated as a configuration error, so callers never receive an
        // empty FieldMappingResult from a query that matched nothing.
        if(HRArrayUtils.isEmpty(fieldMappings)) {
            throw new KDBizException("fieldMappings is empty");
        }

        Map<String, String> tsrscFieldMap = new HashMap<>();
        Map<String, Map<String, String>> thirdToTsrscFieldMap = new HashMap<>();
        List<String[]> subEntityPairs = new ArrayList<>();

        for (DynamicObject mapping : fieldMappings) {
            // Both maps use this joined source-object id and target-object id as their key, so
            // lookups in buildFieldValues must use a key joined the same way.
            String mappingKey = StringUtil.appendStr(new String[]{mapping.getString("sourceobj.id"), mapping.getString("targetobj.id")});

            // 仅保留启用的字段行
            List<DynamicObject> entries = mapping.getDynamicObjectCollection("entryentity").stream().filter(entry -> entry.getBoolean("isenable")).collect(Collectors.toList());
            // A mapping with no enabled rows is skipped entirely, so its key is absent from both
            // maps and buildFieldValues returns an empty map for it.
            if (entries.isEmpty()) {
                continue;
            }
            // Source field codes are joined in row order, e.g. rows with source fields a and b
            // give "a,b"; duplicate codes are kept here.
            tsrscFieldMap.put(mappingKey, entries.stream().map(entry -> entry.getString("sourcefield")).collect(Collectors.joining(",")));

            // Keyed by target field; if two rows share a target field the first row wins, e.g.
            // rows x from a and x from c give {x=a}, while the joined string above is still "a,c".
            thirdToTsrscFieldMap.put(mappingKey, entries.stream().collect(Collectors.toMap(
                    entry -> entry.getString("targetfield"),
                    entry -> entry.getString("sourcefield"),
                    (existing, replacement) -> existing
            )));

            // 过滤掉主单据，获取子单据映射对
            if (!mapping.getBoolean("ismainentity") && FieldSceneEnum.TOHRC.equals(scenes[0])) {
                // Sub-entity pairs are collected only for mappings not flagged as main entity, and
                // only when the first scene passed in is TOHRC; for any other first scene the list
                // stays empty.
                String sourceNumber = mapping.getString("sourceobj.number");
                String targetNumber = mapping.getString("targetobj.number");
                subEntityPairs.add(new String[]{sourceNumber, targetNumber});
            }
        }
        return new FieldMappingResult(tsrscFieldMap, thirdToTsrscFieldMap, subEntityPairs);
    }

    /**
     * 根据字段映射构建目标对象的字段-值Map, 主要用于创单时赋初值
     *
     * @param thirdToTsrscFieldMap 字段映射(key=映射key, value=[目标字段编码→源字段编码])
     * @param mappingKey           映射关系key
     * @param sourceObj            源数据对象
     * @return 目标字段编码→字段值的Map
     */
    public static Map<String, Object> buildFieldValues(
            Map<String, Map<String, String>> thirdToTsrscFieldMap,
            String mappingKey, DynamicObject sourceObj) {
        // A missing key gives a new empty map rather than null, so callers can iterate the result
        // without a null check.
        Map<String, String> fieldMapping = thirdToTsrscFieldMap.get(mappingKey);
        if (fieldMapping == null) {
            return new HashMap<>(0);
        }
        // Each value is read from sourceObj by its source field code and put as is, e.g. mapping
        // {x=a} with field a holding 5 yields {x=5}.
        Map<String, Object> fieldValues = new HashMap<>(fieldMapping.size());
        // targetField为目标字段编码，sourceField为源字段编码
        fieldMapping.forEach((targetField, sourceField) ->
                fieldValues.put(targetField, sourceObj.get(sourceField))
        );
        return fieldValues;
    }

    // ==================== executeOperate 相关方法 ====================

    /**
     * 通过 Map 构造 DynamicObject 并执行单据操作(不只做校验)
     *
     * @param entityName  实体编码
     * @param fieldValues 字段-值映射(字段编码 → 字段值)
     * @param opName      操作名(如 OPERATION_SAVE)
     * @return 保存后的数据包 ID
     */
    public static Long executeOperate(String entityName, Map<String, Object> fieldValues, String opName) {
        // Delegates with onlyValidate false, so the bill is actually saved and its id returned.
        return executeOperate(entityName, fieldValues, opName, false);
    }

    /**
     * 通过 Map 构造 DynamicObject 并执行单据操作
     *
     * @param entityName   实体编码
     * @param fieldValues  字段-值映射(字段编码 → 字段值)
     * @param opName       操作名(如 OPERATION_SAVE)
     * @param onlyValidate 是否只做校验, 不执行保存
     * @return 保存后的数据包 ID, 只做校验时返回 0
     */
    public static Long executeOperate(String entityName, Map<String, Object> fieldValues, String opName, boolean onlyValidate) {
        // 新建一个DataEntity
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName, true, null);
        // 将字段值放入dataEntity
        fieldValues.forEach(dynamicObject::set);
        return executeOperate(entityName, dynamicObject, opName, onlyValidate);
    }

    /**
     * 根据参数执行单据操作(不只做校验)
     *
     * @param entityName    实体编码
     * @param dynamicObject dynamicObject
     * @param opName        操作名(如 OPERATION_SAVE)
     * @return 保存后的数据包 ID
     */
    public static Long executeOperate(String entityName, DynamicObject dynamicObject, String opName) {
        // Same as the map-based overload but with an object the caller has already built.
        return executeOperate(entityName, dynamicObject, opName, false);
    }

    /**
     * 根据参数执行单据操作
     *
     * @param entityName    实体编码
     * @param dynamicObject dynamicObject
     * @param opName        操作名(如 OPERATION_SAVE)
     * @param onlyValidate  是否只做校验, 不执行保存
     * @return 保存后的数据包 ID, 只做校验时返回 0
     */
    public static Long executeOperate(String entityName, DynamicObject dynamicObject, String opName, boolean onlyValidate) {
        // 执行单据操作
        OperationResult opResult = doExecuteOperate(opName, entityName, new DynamicObject[]{dynamicObject}, onlyValidate);
        if (!opResult.isSuccess()) {
            return 0L;
        }

        // In validation-only mode nothing is saved, so 0 is returned; otherwise the first success
        // primary key, the only one since a single object was submitted, is converted to Long
        // through its string form.
        if (onlyValidate) {
            return 0L;
        }
        // 获取保存后的数据包ID
        return Long.parseLong(opResult.getSuccessPkIds().get(0).toString());
    }

    // ==================== executeBatchOperate 相关方法 ====================

    /**
     * 批量执行单据操作
     * <p>
     * 操作失败时抛出 KDBizException
     * </p>
     *
     * @param entityName     实体编码
     * @param dynamicObjects 待操作的数据对象数组
     * @param opName         操作名(如 OPERATION_SAVE)
     */
    public static void executeBatchOperate(String entityName, DynamicObject[] dynamicObjects, String opName) {
        // All objects go through one operation call; the result is discarded because failure
        // surfaces as the KDBizException thrown by doExecuteOperate.
        doExecuteOperate(opName, entityName, dynamicObjects, false);
    }

    /**
     * 调用 OperationServiceHelper 执行操作, 失败时记录日志并抛出 KDBizException
     *
     * @param opName        操作名(如 OPERATION_SAVE)
     * @param entityName    实体编码
     * @param dynamicObject dynamicObject
     * @param onlyValidate  是否只做校验, 不执行保存
     */
    public static OperationResult doExecuteOperate(String opName, String entityName, DynamicObject[] dynamicObject, boolean onlyValidate) {
        // 选项参数
        OperateOption operateOption = OperateOption.create();
        // Option variables are set as strings, so each flag here is the text "true".
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        // 跳过数据权限校验
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        operateOption.setVariableValue("webapitag_of_datasource", String.valueOf(true));
        // 是否只做校验, 不执行保存
        if (onlyValidate) {
            // The variable is added only in validation mode; otherwise it is absent rather than
            // set to "false".
            operateOption.setVariableValue("onlyvalidate", "true");
        }

        // 执行单据操作
        OperationResult opResult = OperationServiceHelper.executeOperate(opName, entityName, dynamicObject, operateOption);

        // On failure the detail is logged together with the platform message and then thrown, so
        // any result returned from here is successful.
        if (!opResult.isSuccess()) {
            String errorDetail = extractErrorDetail(opResult);
            LOG.error("executeOperate failed, entityName: {}, opName: {}, message: {}, detail: {}", entityName, opName, opResult.getMessage(), errorDetail);
            throw new KDBizException(errorDetail);
        }

        return opResult;
    }

    /**
     * 提取 OperationResult 中的详细错误信息
     */
    public static String extractErrorDetail(OperationResult opResult) {
        // Falls back to the overall message at each level where detail is missing: no validate
        // result, no validate errors, or no error info.
        ValidateResultCollection validateResult = opResult.getValidateResult();
        if (validateResult == null) {
            return opResult.getMessage();
        }
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        if (HRCollUtil.isEmpty(validateErrors)) {
            return opResult.getMessage();
        }
        // Only the first ValidateResult is read; errors from later entries are not included.
        List<OperateErrorInfo> allErrorInfo = validateErrors.get(0).getAllErrorInfo();
        if (HRCollUtil.isEmpty(allErrorInfo)) {
            return opResult.getMessage();
        }
        // Messages are joined with "; ", e.g. two errors A and B give "A; B".
        return allErrorInfo.stream().map(OperateInfo::getMessage).collect(Collectors.joining("; "));
    }

}
