/*
 * Assembles the field values of an onboarding information bill (hom_onbrdinfo) into one map and
 * submits them through a save operation. buildAndSaveHomBill runs the fill steps in a fixed order
 * over one shared map, and a later put replaces an earlier value for the same key. Each source's
 * query fields and source-to-target field mapping come from the FieldMappingResult, looked up by a
 * key built from the source entity name and hom_onbrdinfo. The credential step records in
 * thread-local storage whether the candidate is a former employee, and the change-operation step
 * and the view type read that flag, so that step must run before them. The thread-local values are
 * cleared when the build ends, whether it returns or throws.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hom.business.helper.onbrd.HOMServiceHelper;
import kd.sdk.hr.hom.common.enums.ViewTypeEnum;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrbd.common.util.ThreadLocalUtil;
import kd.tsc.tsrsc.business.domain.offer.service.IOfferDomainService;
import kd.tsc.tsrsc.business.domain.resume.service.ICandidateDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * HOM入职信息单构建器
 * <p>
 * 按字段映射关系收集入职信息单字段值并执行保存操作。
 * 参数 {@code onlyValidate} 为 true 时不填充薪资配置字段，并以仅校验方式执行操作。
 * </p>
 */
public final class HomBillBuilder implements InductionConstants, HRBaseConstants {

    private static final Log LOG = LogFactory.getLog(HomBillBuilder.class);

    /** ThreadLocal key：是否为原雇员 */
    private static final String TL_IS_FORMER_EMPLOYEE = "isFormerEmployee";
    /** ThreadLocal key：命中的原雇员证件类型：数据类型id */
    private static final String TL_HIT_CRE_TYPE_ID = "hitCreTypeId";
    /** ThreadLocal key：命中的原雇员证件类型：证件号码 */
    private static final String TL_HIT_CRE_NUMBER = "hitCreNumber";
    /** 入职单未上班变动操作编码 */
    private static final String ONBRD_AGAIN_CODE = "103010_S";
    /** 变动类别字段标识 */
    private static final String KEY_CHGCATEGORY = "chgcategory";
    /** 数据来源字段标识 */
    private static final String KEY_DATASOURCE = "datasource";
    /** 视图类型字段标识 */
    private static final String KEY_VIEWTYPE = "viewtype";

    /**
     * Only static methods are used, so instances are never created.
     */
    private HomBillBuilder() {
    }

    /**
     * 构建并保存 HOM 入职信息单
     *
     * <p>从录用表、候选人、应聘档案/渠道、联系方式表、证件表中查询字段值，
     * 按映射关系填充到入职单，然后执行保存操作。</p>
     *
     * @param mappingResult  统一字段映射结果（含 tsrscFieldMap 和 thirdToTsrscFieldMap）
     * @param inductionObj   录用表数据
     * @param appFileId      应聘档案ID
     * @param hcfCandidateId 候选人ID
     * @param onlyValidate   true 表示仅校验；false 表示完整保存
     * @return HOM入职信息单ID
     */
    public static Long buildAndSaveHomBill(InductionOpHelper.FieldMappingResult mappingResult,
                                           DynamicObject inductionObj,
                                           Long appFileId,
                                           Long hcfCandidateId,
                                           boolean onlyValidate) {
        // Keys are hom_onbrdinfo field names; values are whatever each step read from its source.
        Map<String, Object> homFieldValues = new HashMap<>(16);
        try {
            // Offer, induction and job fields go first, so any later step that maps the same
            // target field replaces their value.
            fillOfferFields(homFieldValues, inductionObj, mappingResult);
            fillInductionFields(homFieldValues, inductionObj, mappingResult);
            fillJobScmField(homFieldValues, inductionObj);
            fillAppFileFields(homFieldValues, appFileId, mappingResult);
            fillAppFileToInductionFields(homFieldValues, appFileId, mappingResult);
            fillContactAndCertFields(homFieldValues, appFileId, mappingResult);
            // Must follow the mapping steps, which supply ba_e_laborreltype and
            // ba_e_laborrelstatus, and fillContactAndCertFields, which sets the former-employee
            // flag; fillBillNoField likewise reads ba_e_laborreltype.
            fillAffActionField(homFieldValues);
            fillBillNoField(homFieldValues);

            // Only the salary flags are skipped in validate-only mode; the bill number and change
            // operation are still generated.
            if (!onlyValidate) {
                fillSalaryConfigFields(homFieldValues);
            }
            // candidate, datasource and viewtype are put after all mapped fields, so they take
            // precedence over any mapping that targets the same keys.
            homFieldValues.put("candidate"
                    , new CommonDomain("hcf_candidate").queryOne("", new QFilter[]{new QFilter("id", "=", hcfCandidateId)}));
            // 数据来源
            homFieldValues.put(KEY_DATASOURCE, "1");
            // Null when fillCanCreFields returned before setting it because there were no
            // credential rows; Boolean.TRUE.equals then treats null as not a former employee,
            // which gives the routine view type.
            Boolean isOnbrdAgain = (Boolean) ThreadLocalUtil.get(TL_IS_FORMER_EMPLOYEE);
            homFieldValues.put(KEY_VIEWTYPE, Boolean.TRUE.equals(isOnbrdAgain) ? ViewTypeEnum.AGAIN.getCode() : ViewTypeEnum.ROUTINE.getCode());
            return InductionOpHelper.executeOperate("hom_onbrdinfo", homFieldValues, "save", onlyValidate);
        } finally {
            // Runs even when a fill step throws, such as the KDBizException from
            // fillAffActionField, so the former-employee values are not left on the thread for its
            // next task.
            ThreadLocalUtil.clear();
        }
    }

    /**
     * 操作结果封装
     */
    public static class OperateResult {
        /**
         * Both fields are set only in the constructor and never change afterwards.
         */
        private final Long pkId;
        private final boolean success;

        public OperateResult(Long pkId, boolean success) {
            this.pkId = pkId;
            this.success = success;
        }

        public Long getPkId() { return pkId; }
        public boolean isSuccess() { return success; }
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 从录用表中查询 offer 字段值，填入入职单
     */
    private static void fillOfferFields(Map<String, Object> homFieldValues,
                                        DynamicObject inductionObj,
                                        InductionOpHelper.FieldMappingResult mappingResult) {
        // The same key selects the fields to query from tsrscFieldMap and the field mapping from
        // thirdToTsrscFieldMap; the offer is found by the id held in the induction's offer field.
        String key = StringUtil.appendStr("tsrsc_offer", "hom_onbrdinfo");
        // 查询录用表
        DynamicObject offerObj = IOfferDomainService.getInstance()
                .queryOne(mappingResult.getTsrscFieldMap().get(key), new QFilter[]{new QFilter("id", "=", inductionObj.getLong("offer"))});
        // When no offer row is found, no offer fields are filled and the build continues.
        if (!HRObjectUtils.isEmpty(offerObj)) {
            homFieldValues.putAll(InductionOpHelper.buildFieldValues(mappingResult.getThirdToTsrscFieldMap(), key, offerObj));
        }
    }

    /**
     * 从录用表自身填充字段
     */
    private static void fillInductionFields(Map<String, Object> homFieldValues,
                                            DynamicObject inductionObj,
                                            InductionOpHelper.FieldMappingResult mappingResult) {
        String key = StringUtil.appendStr("tsrsc_induction", "hom_onbrdinfo");
        // The induction object is already loaded, so it is mapped directly without a query.
        homFieldValues.putAll(InductionOpHelper.buildFieldValues(mappingResult.getThirdToTsrscFieldMap(), key, inductionObj));
    }

    /**
     * Puts the first job classification of the induction's job into ajobscm, but only when that
     * job has at least two classifications; a missing job, id, classification or loaded record
     * ends the step without a value.
     */
    private static void fillJobScmField(Map<String, Object> homFieldValues, DynamicObject inductionObj) {
        DynamicObject job = inductionObj.getDynamicObject("job");
        if (HRObjectUtils.isEmpty(job)) {
            return;
        }

        Long jobId = job.getLong("id");
        if (jobId == null || jobId <= 0) {
            return;
        }

        // Loads only the jobscm property of the hbjm_jobhr record.
        DynamicObject jobData = BusinessDataServiceHelper.loadSingle(jobId, "hbjm_jobhr", "jobscm");
        if (jobData == null) {
            return;
        }

        DynamicObjectCollection jobScmList = jobData.getDynamicObjectCollection("jobscm");
        if (jobScmList == null || jobScmList.isEmpty()) {
            LOG.info("fillJobScmField: jobId={} has no jobscm, skip ajobscm", jobId);
            return;
        }
        // 只有一条职位分类时不填充
        if (jobScmList.size() == 1) {
            LOG.info("fillJobScmField: jobId={} has no jobscm, skip ajobscm", jobId);
            return;
        }
        // Example: a job with classifications [5, 8] gives firstJobScmId 5; a job with [5] alone
        // has already returned above.
        Long firstJobScmId = jobScmList.get(0).getLong("fbasedataid_id");
        if (firstJobScmId == null || firstJobScmId <= 0) {
            return;
        }

        // Loads the hbjm_jobscmhr record with only its id, so the map holds a DynamicObject
        // instead of a raw id.
        DynamicObject jobScmData = BusinessDataServiceHelper.loadSingle(firstJobScmId, "hbjm_jobscmhr", "id");
        if (jobScmData == null) {
            return;
        }

        homFieldValues.put("ajobscm", jobScmData);
        LOG.info("fillJobScmField: jobId={}, jobScmCount={}, put ajobscm={}",
                jobId, jobScmList.size(), firstJobScmId);
    }

    /**
     * 从应聘档案查询字段，包含招聘渠道查询
     */
    private static void fillAppFileFields(Map<String, Object> homFieldValues,
                                          Long appFileId,
                                          InductionOpHelper.FieldMappingResult mappingResult) {
        String key = StringUtil.appendStr("tsrsc_appfilesocial", "hom_onbrdinfo");
        DynamicObject appFile = new CommonDomain("tsrsc_appfilesocial")
                .queryOne(mappingResult.getTsrscFieldMap().get(key), new QFilter[]{new QFilter("id", "=", appFileId)});

        // Without an application file, neither recruitsource nor any mapped application-file field
        // is set.
        if (HRObjectUtils.isEmpty(appFile)) {
            LOG.warn("fillAppFileFields: appFile not found, appFileId={}, skip", appFileId);
            return;
        }

        // 招聘渠道：appFile的applchannel → tsrbd_recruchnlnm → resacqmthd
        Long channelId = appFile.getLong("applchannel.id");
        if (channelId != null && channelId > 0) {
            DynamicObject channelObj = new CommonDomain("tsrbd_recruchnlnm")
                    .queryOne(null, new QFilter[]{new QFilter("id", "=", channelId)});
            if (!HRObjectUtils.isEmpty(channelObj)) {
                homFieldValues.put("recruitsource", channelObj.get("resacqmthd"));
            } else {
                LOG.warn("fillAppFileFields: channel not found, channelId={}, skip recruitsource", channelId);
            }
        }

        // recruitsource已单独处理，移除避免覆盖
        Map<String, String> appFileFieldMap = mappingResult.getThirdToTsrscFieldMap().get(key);
        if (appFileFieldMap != null) {
            appFileFieldMap.remove("recruitsource");
            // Values are copied straight from appFile by source field name, without passing
            // through InductionOpHelper.buildFieldValues as the other sources do.
            appFileFieldMap.forEach((targetField, sourceField) ->
                    homFieldValues.put(targetField, appFile.get(sourceField)));
        }
    }

    /**
     * 从候选人表查询字段（通过appfileid过滤）
     */
    private static void fillAppFileToInductionFields(Map<String, Object> homFieldValues,
                                                     Long appFileId,
                                                     InductionOpHelper.FieldMappingResult mappingResult) {
        String key = StringUtil.appendStr("tsrsc_candidate", "hom_onbrdinfo");
        String selectFields = mappingResult.getTsrscFieldMap().get(key);
        // No configured query fields for tsrsc_candidate means there is nothing to map, so the
        // query is skipped.
        if (HRStringUtils.isEmpty(selectFields)) {
            return;
        }
        DynamicObject candidate = new CommonDomain("tsrsc_candidate")
                .queryOne(selectFields, new QFilter[]{new QFilter("appfileid", "=", appFileId)});
        if (!HRObjectUtils.isEmpty(candidate)) {
            homFieldValues.putAll(InductionOpHelper.buildFieldValues(mappingResult.getThirdToTsrscFieldMap(), key, candidate));
        }
    }

    /**
     * 从联系方式表和证件表查询字段（通过候选人ID过滤）
     */
    private static void fillContactAndCertFields(Map<String, Object> homFieldValues,
                                                 Long appFileId,
                                                 InductionOpHelper.FieldMappingResult mappingResult) {
        // 查询候选人ID
        DynamicObject candidateObj = ICandidateDomainService.getInstance().queryOne("id"
                , new QFilter[]{new QFilter("appfileid", "=", appFileId)});
        // Without a candidate row, neither contact nor credential fields are filled, and the
        // former-employee flag is never set.
        if (HRObjectUtils.isEmpty(candidateObj)) {
            return;
        }
        Long candidateId = candidateObj.getLong("id");

        // Both sub-tables are filtered by the same candidate id, so it is looked up once here.
        fillCancontactInfoFields(homFieldValues, "tsrsc_cancontactinfo", candidateId, mappingResult);
        fillCanCreFields(homFieldValues, "tsrsc_cancre", candidateId, mappingResult);
    }

    private static void fillCancontactInfoFields(Map<String, Object> homFieldValues,
                                                 String tsrscEntityName,
                                                 Long candidateId,
                                                 InductionOpHelper.FieldMappingResult mappingResult) {
        String key = StringUtil.appendStr(tsrscEntityName, "hom_onbrdinfo");
        DynamicObject subObj = new CommonDomain(tsrscEntityName)
                .queryOne(mappingResult.getTsrscFieldMap().get(key), new QFilter[]{new QFilter("candidate", "=", candidateId)});
        if (!HRObjectUtils.isEmpty(subObj)) {
            homFieldValues.putAll(InductionOpHelper.buildFieldValues(mappingResult.getThirdToTsrscFieldMap(), key, subObj));
        }
    }

    /**
     * 从证件表查询字段（通过候选人ID过滤，优先取证件类型和号码非空的行）
     */
    private static void fillCanCreFields(Map<String, Object> homFieldValues,
                                         String tsrscEntityName,
                                         Long candidateId,
                                         InductionOpHelper.FieldMappingResult mappingResult) {
        String key = StringUtil.appendStr(tsrscEntityName, "hom_onbrdinfo");
        // 证件表直接加载所有数据
        DynamicObject[] canCreObjs = new CommonDomain(tsrscEntityName)
                .query(mappingResult.getTsrscFieldMap().get(key), new QFilter[]{new QFilter("candidate", "=", candidateId)});
        // Returns before any thread-local value is set, so a candidate with no credential rows is
        // treated as not a former employee.
        if (HRArrayUtils.isEmpty(canCreObjs)) {
            return;
        }
        // 1. 先按 credentialstype_id 分组，收集每个类型下的所有证件号
        Map<Long, Set<String>> typeAndNumberMap = Arrays.stream(canCreObjs)
                .filter(dy -> dy.get("credentialstype") != null && HRStringUtils.isNotEmpty(dy.getString("number")))
                .collect(Collectors.groupingBy(
                        dy -> dy.getLong("credentialstype_id"),
                        Collectors.mapping(dy -> dy.getString("number"), Collectors.toSet())
                ));

        // 2. 分组判断，一次性聚合结果
        Map<String, Map<String, Object>> allResultMap = new HashMap<>();
        // The HOM check runs once per credential type with that type's distinct numbers, and its
        // results are merged by credential number; when the same number appears under two types,
        // the entry from the type processed later is kept.
        typeAndNumberMap.forEach((typeId, numbers) -> {
            Map<String, Map<String, Object>> resultMap = HOMServiceHelper.isFormerEmployeeByCreNumberAndCreType(new ArrayList<>(numbers), typeId);
            allResultMap.putAll(resultMap);
        });
        // 3. 找到命中任意原雇员的证件行
        boolean isFormerEmployee = false;
        DynamicObject subObj = null;
        // Scans rows in query order and stops at the first whose number has a non-empty entry in
        // the merged result. Example: rows (type 1, X) and (type 2, Y) with a result holding only
        // Y pick the Y row and set the flag to true.
        for (DynamicObject dy : canCreObjs) {
            String number = dy.getString("number");
            if (HRStringUtils.isNotEmpty(number) && allResultMap.containsKey(number)) {
                Map<String, Object> formerInfo = allResultMap.get(number);
                if (HRMapUtils.isNotEmpty(formerInfo)) {
                    subObj = dy;
                    isFormerEmployee = true;
                    break;
                }
            }
        }

        // 写入 ThreadLocal，供变动操作和视图类型判断使用
        ThreadLocalUtil.set(TL_IS_FORMER_EMPLOYEE, isFormerEmployee);
        // The hit's type id and number are stored only on a hit, while the flag itself is stored
        // in both cases.
        if (isFormerEmployee && subObj != null) {
            ThreadLocalUtil.set(TL_HIT_CRE_TYPE_ID, subObj.getLong("credentialstype_id"));
            ThreadLocalUtil.set(TL_HIT_CRE_NUMBER, subObj.getString("number"));
        }

        // 4. 映射字段取命中原雇员的证件行，否则取第一条有有效证件的行，都没有则取第一条
        if (subObj == null) {
            // Fallback when nothing matched: the first row with both a type and a number, or else
            // the first row even if it is incomplete.
            subObj = Arrays.stream(canCreObjs)
                    .filter(dy -> dy.get("credentialstype") != null && HRStringUtils.isNotEmpty(dy.getString("number")))
                    .findFirst()
                    .orElse(canCreObjs[0]);
        }
        if (!HRObjectUtils.isEmpty(subObj)) {
            homFieldValues.putAll(InductionOpHelper.buildFieldValues(mappingResult.getThirdToTsrscFieldMap(), key, subObj));
        }
    }

    /**
     * 填充HOM入职信息单上的变动操作 affaction 字段
     * <p>
     *     调用入职提供的接口，根据入职信息单上的劳动关系类型和劳动关系状态查询变动操作集合，
     *     再按是否原雇员选取变动操作。
     * </p>
     *
     */
    @SuppressWarnings("unchecked")
    private static void fillAffActionField(Map<String, Object> homFieldValues) {
        // Both values come from the mapping steps above; if either is missing, affaction is left
        // unset and the build continues.
        DynamicObject laborTypeObj = (DynamicObject) homFieldValues.get("ba_e_laborreltype");
        DynamicObject laborstatusObj = (DynamicObject) homFieldValues.get("ba_e_laborrelstatus");
        if (laborTypeObj == null || laborstatusObj == null) {
            LOG.warn("fillAffActionField: laborTypeObj or laborstatusObj is null, laborType={}, laborStatus={}, skip",
                    laborTypeObj, laborstatusObj);
            return;
        }

        // Asks the hpfs service for the change operations allowed for this labor relation type and
        // status id pair; the list is read from the data entry of the returned map.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "hr", "hpfs", "IHPFSNewChgService", "queryOnbrdChangeOperateByLabTypeAndLabStatus",
                new Object[] {laborTypeObj.getLong("id"), laborstatusObj.getLong("id")});

        List<DynamicObject> listObj = (List<DynamicObject>) result.get("data");
        // An empty list aborts the whole build with a business error, which the caller sees as an
        // exception.
        if (HRCollUtil.isEmpty(listObj)) {
            String emptyStr = ResManager.loadKDString("没有匹配的“变动操作”，请联系入职管理员维护。",
                    "HomBillBuilder_0", "tsc-tsrsc-opplugin");
            throw new KDBizException(emptyStr);
        }
        List<Long> chgactionIds = listObj.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        LOG.info("调用入职提供的接口，获取变动操作：{}", chgactionIds.toString());
        // 按是否原雇员选取“变动操作”赋给入职单上变动操作affaction字段
        Boolean isFormerEmployee = (Boolean) ThreadLocalUtil.get(TL_IS_FORMER_EMPLOYEE);
        // 原雇员保留“未上班再入职”类别的变动操作，非原雇员保留其他类别的变动操作
        List<DynamicObject> filteredList = listObj.stream().filter(dy -> {
            // Example: with operations [a (category 103010_S), b (other category)], a former
            // employee keeps [a] and anyone else keeps [b].
            DynamicObject chgCategory = dy.getDynamicObject(KEY_CHGCATEGORY);
            // 是否是原雇员的变动操作
            boolean isReEntryType = chgCategory != null && ONBRD_AGAIN_CODE.equals(chgCategory.getString("number"));
            // 是原雇员，且是原雇员的变动类型 || 不是原雇员，且不是原雇员的变动类型
            return Boolean.TRUE.equals(isFormerEmployee) == isReEntryType;
        }).collect(Collectors.toList());
        // 过滤结果不为空取其第一条，否则取全部结果的第一条
        DynamicObject affActionObj = HRCollUtil.isNotEmpty(filteredList) ? filteredList.get(0) : listObj.get(0);
        // When the filter leaves nothing, for example a former employee with no 103010_S
        // operation, the first operation of the unfiltered list is used.
        LOG.info("往入职单传递的变动操作信息为：{}", affActionObj.getLong("id"));
        homFieldValues.put("affaction", affActionObj);
    }

    /**
     * 查询该组织是否启用薪资，有启用就是是
     */
    @SuppressWarnings("unchecked")
    private static void fillSalaryConfigFields(Map<String, Object> homFieldValues) {
        // Any exception from the service call or from reading its result is logged and swallowed,
        // so the save goes ahead without the salary fields.
        try {
            // 当前组织id
            long orgId = RequestContext.get().getOrgId();
            // Parameters are looked up for the organization of the current request context.
            Map<String, Boolean> result = (Map<String, Boolean>) DispatchServiceHelper.invokeBizService("hr", "hpfs",
                    "IHPFSAppConfigService", "querySalaryMaintainParams",
                    new Object[]{orgId});
            if (HRMapUtils.isNotEmpty(result)) {
                Boolean compOnbrd = result.get("salary_comp_onbrd");
                Boolean nocompOnbrd = result.get("salary_nocomp_onbrd");
                // Example: salary_comp_onbrd false and salary_nocomp_onbrd true give true, so
                // isshowsalary and ishandlesalary are both set to true.
                boolean salaryEnabled = compOnbrd || nocompOnbrd;
                // When both flags are false, the two fields are left out of the map instead of
                // being set to false.
                if (salaryEnabled) {
                    homFieldValues.put("isshowsalary", salaryEnabled);
                    homFieldValues.put("ishandlesalary", salaryEnabled);
                }
                LOG.info("fillSalaryConfigFields orgId={}, salary_comp_onbrd={}, salary_nocomp_onbrd={}, enabled={}",
                        orgId, compOnbrd, nocompOnbrd, salaryEnabled);
            } else {
                LOG.warn("fillSalaryConfigFields querySalaryMaintainParams result is empty, orgId={}", orgId);
            }
        } catch (Exception e) {
            LOG.error("fillSalaryConfigFields invokeBizService error", e);
        }
    }

    /**
     * 按工号编码规则生成入职单单据编号
     */
    private static void fillBillNoField(Map<String, Object> homFieldValues) {
        // 构造带劳动关系类型的入职单
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hom_onbrdbillbase");
        // An empty bill base that carries only the labor relation type serves as context for the
        // code rule; the type is null if no mapping supplied it.
        DynamicObject onbrdbillbase = serviceHelper.generateEmptyDynamicObject();
        onbrdbillbase.set("ba_e_laborreltype", homFieldValues.get("ba_e_laborreltype"));
        // 按 hom_employeeno 编码规则取号
        HRBaseServiceHelper employeenoHelper = new HRBaseServiceHelper("hom_employeeno");
        DynamicObject employeenoObj = employeenoHelper.generateEmptyDynamicObject();
        employeenoObj.set("onbrdbill", onbrdbillbase);
        // The rule is fetched and numbered against the hom_employeeno object, not hom_onbrdinfo,
        // so the bill number follows the employee number rule.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hom_employeeno", employeenoObj, null);
        String billno = CodeRuleServiceHelper.getNumber(codeRule, employeenoObj);

        homFieldValues.put("billno", billno);
    }
}
