/*
 * Runs the offer submit operation. It loads every bill field and registers the position/job,
 * workflow-commit, save and salary-adjustment validators. Before the transaction it parses the
 * salary-adjustment child data once into pendingChildData. Inside the transaction it copies each
 * organization's "offervis" parameter into approvecontent. At the end it flags every offer
 * islatest, runs the batch update, and calls the TCC save for offers with salary adjustment
 * enabled. The before hook must fill pendingChildData before the end hook reads it.
 */
package kd.tsc.tsrsc.opplugin.web.offer;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrsc.business.application.service.IDecAdjTempTccApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offer.DecAdjTempValidator;
import kd.tsc.tsrsc.opplugin.validator.offer.OfferCommitWorkFlowValidator;
import kd.tsc.tsrsc.opplugin.validator.offer.OfferSaveValidator;
import kd.tsc.tsrsc.opplugin.validator.offer.PositionAndJobValidator;

public final class OfferSubmitOp extends HRCoreBaseBillOp {

    private static final Log LOG = LogFactory.getLog(OfferSubmitOp.class);

    /**
     * Parsed child data kept from the before hook to the end hook. Null means not parsed, and
     * empty means nothing to save.
     */
    private Map<String, String> pendingChildData;

    /**
     * 属性计算
     * 可以选择附加查询一些额外的属性参与事务字段的计算
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //属性计算，一定要选择全部要参与事务计算的属性
        //如果忽略该步骤，则整张表只能计算selector等设置的字段
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        //调整单位、岗位校验规则
        eventArgs.addValidator(new PositionAndJobValidator());
        //提交工作流校验规则
        eventArgs.addValidator(new OfferCommitWorkFlowValidator());
        //保存校验规则
        eventArgs.addValidator(new OfferSaveValidator());
        //调薪embedded页面check
        eventArgs.addValidator(new DecAdjTempValidator());
    }

    /**
     * 操作事务开始前执行
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty or null batch leaves pendingChildData null, so no TCC save happens later.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 解析调薪分录数据
        for (DynamicObject dataEntity : dataEntities) {
            // Parsing happens at most once: the first enabled offer triggers it and the rest of
            // the batch shares the result.
            if (pendingChildData == null && isDecAdjTempEnabled(dataEntity)) {
                pendingChildData = IDecAdjTempTccApplicationService.getInstance().parseChildData(getOption());
            }
        }
    }

    /**
     * 在操作事务开始后执行
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();
        // The value is read per entity because each offer can belong to a different organization
        // with its own "offervis" setting.
        Arrays.stream(dataEntities)
                .forEach(dataEntity -> {
                    Long orgId = dataEntity.getLong("org.id");
                    // The cast expects the parameter to be stored as a String. A null parameter
                    // writes null into approvecontent.
                    String offervisParam = (String) AppConfigUtil.getTsrscAppParam("offervis", orgId);
                    dataEntity.set("approvecontent", offervisParam);
                });

    }

    /**
     * 操作事务提交前执行(数据已保存)
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //操作的数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        Arrays.stream(dataEntities)
                .forEach(dataEntity -> {
                    // Every submitted offer is marked latest in memory before the whole array is
                    // passed to updateIslatest.
                    dataEntity.set("islatest", Boolean.TRUE);
                });
        //调用applicationService批量更新
        IOfferApplicationService.getInstance().updateIslatest(dataEntities);

        // 保存调薪分录子表数据（TCC 事务）
        if (pendingChildData != null && !pendingChildData.isEmpty()) {
            for (DynamicObject dataEntity : dataEntities) {
                // The check is repeated per offer, so only offers whose own salaryparam or org
                // config enables salary adjustment receive the batch data.
                if (isDecAdjTempEnabled(dataEntity)) {
                    IDecAdjTempTccApplicationService.getInstance()
                            .saveTcc(pendingChildData, dataEntity, getOption(), e.getOperationKey());
                }
            }
        }
    }

    /**
     * 判断调薪是否已启用（salaryparam 本地字段或调薪配置 true/0）
     */
    private boolean isDecAdjTempEnabled(DynamicObject dataEntity) {
        // A non-empty bill value overrides the org config. "0" or a case-insensitive "true"
        // enables it, and any other text such as "1" disables it.
        String salaryparam = dataEntity.getString("salaryparam");
        if (HRStringUtils.isNotEmpty(salaryparam)) {
            return "0".equals(salaryparam)
                    || Boolean.TRUE.toString().equalsIgnoreCase(salaryparam);
        }
        // Org fallback: a Boolean is used directly, a String follows the "0"/"true" rule, and null
        // or other types give false.
        long orgId = dataEntity.getLong("org.id");
        Object param = AppConfigUtil.getTsrscAppParam("salary", orgId);
        if (param == null) {
            return false;
        }
        if (param instanceof Boolean) {
            return (Boolean) param;
        }
        if (param instanceof String) {
            return "0".equals(param) || Boolean.TRUE.toString().equalsIgnoreCase((String) param);
        }
        return false;
    }

}
