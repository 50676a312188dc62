/*
 * Prepares job position records during save. When the operation comes from the open API, entities
 * with no org get the HR business unit of their admin org, or the root org if none is found. When
 * the istrimhtmltag option is "1", creator and modifier are filled in and posrespon is reduced to
 * plain text capped at 2000 characters. A non-zero modifier id seen in that step is stored on the
 * shared OperateOption under IS_MOKAMODIFIER and the entity's index in the batch, and after the
 * transaction it is written to that entity's modifier column with SQL. beginOperationTransaction
 * must therefore record the option before endOperationTransaction reads it.
 */
package kd.tsc.tsrsc.opplugin.web.jobposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.business.infrastructure.client.org.service.IBizOrgUnitService;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class JobpositionSaveOp extends HRDataBaseOp implements HRBaseConstants {

    private static final Log LOG = LogFactory.getLog(JobpositionSaveOp.class);
    /**
     * Option variable that turns on creator and modifier defaulting and HTML stripping in
     * beginOperationTransaction; only the value "1" enables it, and the default is "0".
     */
    private static final String IS_TRIM_HTML_TAG = "istrimhtmltag";
    /**
     * Prefix of the option variables, one per entity index, that carry a modifier id from
     * beginOperationTransaction to endOperationTransaction on the same OperateOption; an empty
     * value or "0" means there is nothing to write.
     */
    private static final String IS_MOKAMODIFIER = "mokaModifier";// 莫卡接口修改人

    /**
     * Fields whose string values are reduced to plain text; a key is skipped for entity types that
     * have no such property.
     */
    private static final String[] HTML_FIELDS = new String[]{"posrespon"};

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        RefObject<String> isFromOpenAPI = new RefObject<>();
        // The flag is read as a string, and only the exact value "true" triggers org defaulting
        // before validators run.
        getOption().tryGetVariableValue("webapitag_of_datasource", isFromOpenAPI);
        if ("true".equals(isFromOpenAPI.getValue())) {
            initFieldValue(e.getDataEntities());
        }
    }

    /**
     * 初始化职位组织字段
     */
    private void initFieldValue(DynamicObject[] dataEntities) {
        // Returns early on null or empty input, so neither pass below runs.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            LOG.info("billDys is null or empty");
            return;
        }
        Long peadminorgId = 0L;
        List<Long> adminOrgIds = new ArrayList<>();

        /**
         * org为空时，根据adminorg_id获取对应的bu组织
         */
        for (DynamicObject dataEntity : dataEntities) {
            Object ov = dataEntity.get("org");

            if (ov == null) {
                Object av = dataEntity.get("adminorg_id");
                LOG.error("adminOrgValue  before={}", av);

                if (av != null) {
                    Long adminOrgId = (Long) av;
                    peadminorgId = adminOrgId;
                    if (adminOrgId != null && adminOrgId > 0) {
                        LOG.error("adminOrgIds  add={}", adminOrgId);
                        adminOrgIds.add(adminOrgId);
                    }
                }

            }
        }

        Map<Long, Long> adminOrgId2BuOrgId = new HashMap<>();
        if (!adminOrgIds.isEmpty()) {
            try {
                // A single batch call maps each admin org to its HR business unit; entries missing
                // either id are skipped.
                List<Map<String, Long>> buList = IBizOrgUnitService.getInstance().getHrBuByBusinessType(adminOrgIds);

                if (buList != null && !buList.isEmpty()) {
                    for (Map<String, Long> buMap : buList) {
                        Long orgId = buMap.get("adminOrgId");
                        Long buOrgId = buMap.get("hrBuId");
                        LOG.error("buList  adminOrgId={}", orgId);
                        LOG.error("buList  buOrgId={}", buOrgId);

                       if (orgId == null || buOrgId == null) {
                          continue;
                          }
                        adminOrgId2BuOrgId.put(orgId, buOrgId);

                    }
                } else {
                    LOG.error("buList is empty");
                }
            } catch (Exception ex) {
                LOG.warn("get org relation bu exception, adminOrgIds={}", adminOrgIds, ex);
                // Any lookup failure aborts the save as a KDException carrying the cause's
                // message.
                throw new KDException(ex, new ErrorCode("", ex.getMessage()));
            }
        }

        Long rootOrgId = null;
        // The second pass sets org_id only on entities still lacking org. For example, adminorg_id
        // 100 mapped to unit 200 gets org_id 200, while an unmapped or absent admin org gets the
        // root org.
        for (DynamicObject dataEntity : dataEntities) {
            Object ov = dataEntity.get("org");

            if (ov != null) {
                continue;
            }
            Long targetOrgId = null;
            Object av = dataEntity.get("adminorg_id");
            LOG.error("adminOrgValue  after={}", av);

            if (av != null) {
                Long adminOrgId = (Long) av;
                if (adminOrgId != null && adminOrgId > 0) {
                    targetOrgId = adminOrgId2BuOrgId.get(adminOrgId);
                }
            }
            LOG.error("targetOrgId={}", targetOrgId);

            if (targetOrgId == null) {
                // The root org is fetched lazily, at most once per batch, and reused for every
                // entity without a mapping.
                if (rootOrgId == null) {
                    rootOrgId = IBizOrgUnitService.getInstance().getRootOrgId();
                }
                targetOrgId = rootOrgId;
            }

            dataEntity.set("org_id", targetOrgId);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        OperateOption option = this.getOption();
        // 是否去除html标签
        String trimFlag = option.getVariableValue(IS_TRIM_HTML_TAG, "0");
        // Any other value, including the default "0", leaves entities untouched and
        // IS_MOKAMODIFIER unset, so endOperationTransaction does nothing.
        if (!"1".equals(trimFlag)) {
            return;
        }
        LOG.info("JobpositionSaveOp: istrimhtmltag=1，removeHTMLtag");
        DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 查询已存在的职位数据
        Set<Long> existsIds = new HashSet<>();
        // Id 0 marks an unsaved entity and is excluded; the remaining ids are checked against
        // stored positions, so creator is defaulted only for records not yet in the database.
        List<Long> ids =
            Arrays.stream(dataEntities).filter(d -> d.getLong("id") != 0).map(d -> d.getLong("id")).collect(Collectors.toList());
        LOG.info("JobpositionSaveOp: ids= {}", ids);
        if (HRCollUtil.isNotEmpty(ids)) {
            CommonDomain commonDomain = new CommonDomain("tsrsc_jobposition");
            DynamicObject[] existsJobPosition = commonDomain.query("id", new QFilter[] {new QFilter("id", "in", ids)});
            existsIds = Arrays.stream(existsJobPosition).map(d -> d.getLong("id")).collect(Collectors.toSet());
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject entity = dataEntities[i];
            // Creator gets the current user only when it is empty and the id is not already
            // stored, so a new record with a preset id still gets a creator.
            if (entity.get("creator") == null && !existsIds.contains(entity.getLong("id"))) {
                entity.set("creator", RequestContext.get().getCurrUserId());
            }
            // An empty modifier becomes the current user. A supplied modifier reference instead
            // has its id put on the option, so endOperationTransaction can write it to the table
            // after the save.
            if (entity.get("modifier") == null) {
                entity.set("modifier", RequestContext.get().getCurrUserId());
            }else {
                Object modifierObj = entity.get("modifier");
                long modifierId = 0L;
                if (modifierObj instanceof DynamicObject) {
                    modifierId = ((DynamicObject)modifierObj).getLong("id");
                }
                LOG.info("JobpositionSaveOp: MODIFIER id= {}", modifierId);
                if (modifierId != 0L){
                    // Each entity writes its own option variable, keyed by its index.
                    option.setVariableValue(IS_MOKAMODIFIER + i, String.valueOf(modifierId));

                }
            }
            for (String fieldKey : HTML_FIELDS) {
                if (entity.getDataEntityType().getProperties().containsKey(fieldKey)) {
                    Object value = entity.get(fieldKey);
                    if (value instanceof String) {
                        String original = (String) value;
                        String cleaned = this.stripHtmlTags(original);
                        // After stripping, posrespon is cut to its first 2000 characters; for
                        // example, 2500 characters of text keep characters 0 to 1999.
                        if ("posrespon".equals(fieldKey) && cleaned.length() > 2000) {
                            cleaned = cleaned.substring(0, 2000);
                        }
                        entity.set(fieldKey, cleaned);
                    }
                }
            }
        }
    }

    /**
     * Parses the string with Jsoup and returns only the document's text, dropping tags; null and
     * empty strings are returned unchanged.
     */
    private String stripHtmlTags(final String html) {
        if (html != null && !html.isEmpty()) {
            Document document = Jsoup.parse(html);
            return document.text();
        }
        return html;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption option = this.getOption();
        DynamicObject[] dataEntries = e.getDataEntities();
        for (int i = 0; i < dataEntries.length; i++) {
            String mokaModifier = option.getVariableValue(IS_MOKAMODIFIER + i, "0");

            // Runs only when beginOperationTransaction stored a non-zero modifier id for this
            // entity; the parsed id overwrites fmodifierid on this entity's row.
            if (!HRStringUtils.isEmpty(mokaModifier) && !"0".equals(mokaModifier)) {
                DynamicObject dynamicObject = dataEntries[i];
                //获取单据id
                long id = dynamicObject.getLong("id");
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE t_tsrsc_jobposition SET fmodifierid = ? WHERE fid = ?");
                // The route key comes from the tsrsc_jobposition entity metadata, so the statement
                // runs on the database that holds that entity's table.
                String dbRouteKey = ORM.create().getDataEntityType("tsrsc_jobposition").getDBRouteKey();
                DBRoute dbRoute = new DBRoute(dbRouteKey);
                Object[] params = new Object[] {Long.parseLong(mokaModifier) , id};
                HRDBUtil.execute(dbRoute, sql.toString(), params);
            }
        }
    }
}
