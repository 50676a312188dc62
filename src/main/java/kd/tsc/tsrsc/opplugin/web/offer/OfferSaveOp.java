/*
 * Runs the offer save operation. It widens the loaded fields to every field on the bill and
 * registers the position/job, save and salary-adjustment validators. Before the transaction it
 * parses the embedded salary-adjustment child data from the operation options, once, into
 * pendingChildData. After saving, it flags each offer as islatest, runs the batch islatest update,
 * and passes the parsed data to the TCC save for each offer whose salary adjustment is enabled.
 * pendingChildData is the only state that carries over between hooks, so the before hook must run
 * before the end hook.
 */
package kd.tsc.tsrsc.opplugin.web.offer;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrsc.business.application.service.IDecAdjTempTccApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offer.DecAdjTempValidator;
import kd.tsc.tsrsc.opplugin.validator.offer.OfferSaveValidator;
import kd.tsc.tsrsc.opplugin.validator.offer.PositionAndJobValidator;

public final class OfferSaveOp extends HRCoreBaseBillOp {

    private static final Log LOG = LogFactory.getLog(OfferSaveOp.class);

    /**
     * Child data parsed from the operation options and shared by the whole batch. Null means it
     * was never parsed; an empty map means it was parsed but has nothing to save.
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
        // With no entities, pendingChildData stays null, so the end hook also skips the TCC save.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 解析调薪分录数据
            if (pendingChildData == null && isDecAdjTempEnabled(dataEntity)) {
                pendingChildData = IDecAdjTempTccApplicationService.getInstance().parseChildData(getOption());
                if (!pendingChildData.isEmpty()) {
                    LOG.info("OfferSaveOp: received decadjtemp embedded page data for processing");
                }
            }
        }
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
                    // The flag is set on every in-memory entity before updateIslatest receives the
                    // whole array.
                    dataEntity.set("islatest", Boolean.TRUE);
                });
        //调用applicationService批量更新
        IOfferApplicationService.getInstance().updateIslatest(dataEntities);

        // 保存调薪分录子表数据（TCC 事务）
        if (pendingChildData != null && !pendingChildData.isEmpty()) {
            for (DynamicObject dataEntity : dataEntities) {
                // The check is repeated per offer because the map was parsed on the first enabled
                // offer only, so offers with salary adjustment disabled in the same batch get no
                // TCC save.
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
        // A non-empty salaryparam on the bill decides the result without reading the org config.
        // Only "0" or "true" in any case enables it: "TRUE" gives true, "1" gives false.
        String salaryparam = dataEntity.getString("salaryparam");
        if (HRStringUtils.isNotEmpty(salaryparam)) {
            return "0".equals(salaryparam)
                    || Boolean.TRUE.toString().equalsIgnoreCase(salaryparam);
        }
        // Falls back to the "salary" app parameter of the offer's organization. A Boolean is
        // returned as is, a String follows the same "0"/"true" rule, and null or any other type
        // means disabled.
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
