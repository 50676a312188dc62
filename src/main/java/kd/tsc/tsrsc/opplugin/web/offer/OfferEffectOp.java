/*
 * Puts offers into effect and, where salary adjustment is enabled, commits salary adjustment data
 * in stages. Before the transaction, child data is parsed once from the operation option if any
 * entity qualifies. Inside the transaction, each offer gets billstatus H and its org's offervis
 * parameter as approvecontent. At the end, all offers are flagged islatest in one bulk call, and
 * qualifying offers have the parsed data saved through the TCC service. pendingChildData carries
 * the parsed data between these stages.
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
import kd.tsc.tsrsc.opplugin.validator.offer.OfferSaveValidator;
import kd.tsc.tsrsc.opplugin.validator.offer.PositionAndJobValidator;

/**
 * 生效
 */
public final class OfferEffectOp extends HRCoreBaseBillOp {
  private static final Log LOG = LogFactory.getLog(OfferEffectOp.class);

  /**
   * Filled at most once in beforeExecuteOperationTransaction and read in endOperationTransaction;
   * stays null when no entity enables salary adjustment.
   */
  private Map<String, String> pendingChildData;

  @Override
  public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
    addValidatorsEventArgs.addValidator(new PositionAndJobValidator());
    addValidatorsEventArgs.addValidator(new OfferSaveValidator());
    addValidatorsEventArgs.addValidator(new DecAdjTempValidator());
  }

  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    DynamicObject[] dataEntities = e.getDataEntities();
    if (dataEntities == null || dataEntities.length == 0) {
      return;
    }
    for (DynamicObject dataEntity : dataEntities) {
      // Because of the null check, parseChildData runs only for the first qualifying entity, and
      // later entities reuse the same map.
      if (pendingChildData == null && isDecAdjTempEnabled(dataEntity)) {
        pendingChildData = IDecAdjTempTccApplicationService.getInstance().parseChildData(getOption());
      }
    }
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    DynamicObject[] dataEntities = args.getDataEntities();
    for (DynamicObject dataEntity : dataEntities) {
      // 录用单生效，更新状态为生效
      dataEntity.set("billstatus", "H");

      //生效时取offervis参数值
      Long orgId = dataEntity.getLong("org.id");
      // The org's offervis application parameter is cast to String and copied as is, so a null
      // parameter clears approvecontent.
      String offervisParam = (String) AppConfigUtil.getTsrscAppParam("offervis", orgId);
      dataEntity.set("approvecontent",offervisParam);
    }
  }

  /**
   * 更新islatest并提交薪资调整数据
   *
   * @param e 服务端参数
   */
  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    DynamicObject[] dataEntities = e.getDataEntities();
    Arrays.stream(dataEntities).forEach(dataEntity -> {
      dataEntity.set("islatest", Boolean.TRUE);
    });
    // 批量更新 is_latest字段
    IOfferApplicationService.getInstance().updateIslatest(dataEntities);
    // Nothing is committed when no data was parsed or the parsed map is empty, even for qualifying
    // offers.
    if (pendingChildData != null && !pendingChildData.isEmpty()) {
      for (DynamicObject dataEntity : dataEntities) {
        if (isDecAdjTempEnabled(dataEntity)) {
          // TCC最终提交阶段
          IDecAdjTempTccApplicationService.getInstance().saveTcc(pendingChildData
              , dataEntity, getOption(), e.getOperationKey());
        }
      }
    }
  }

  /**
   * A non-empty entity-level salaryparam decides alone: "0" or "true" in any case enables, and any
   * other text disables; for example, "1" gives false without checking the org. Otherwise the
   * org's salary parameter decides: a Boolean is used as is, a String follows the same rule, and
   * null or any other type gives false.
   */
  private boolean isDecAdjTempEnabled(DynamicObject dataEntity) {
    String salaryparam = dataEntity.getString("salaryparam");
    // 只有0和true才支持薪调提交
    if (HRStringUtils.isNotEmpty(salaryparam)) {
      return "0".equals(salaryparam) || Boolean.TRUE.toString().equalsIgnoreCase(salaryparam);
    }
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
