/*
 * Allows deletion only of records whose latest induction bill exists and is still in bill status
 * A. All selected ids are queried in a single call. The results are indexed by application file id
 * so that each record is matched without another query.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * @Description 入职协同--批量删除校验器
 */
public class InductionBeforeDeleteValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {
    @Override
    public void validate() {
        super.validate();
        // 1. 获取单据数据里面候选人档案ID
        List<Long> appFileIds = Arrays.stream(this.getDataEntities()).map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // 2. 查询最新的入职协同单
        DynamicObject[] inductionObjs = IinductionDomainService.getInstance().query("id,appfile,billstatus", new QFilter[]{
                new QFilter("appfile", "in", appFileIds),
                new QFilter("islatest", "=", "1")
        });
        // If several latest bills share one application file, the merge function keeps the later
        // one in query order, so toMap never throws on a duplicate key.
        Map<Long, DynamicObject> inductionMap = Arrays.stream(inductionObjs).collect(Collectors.toMap(k -> k.getLong("appfile.id"), v -> v, (k1, k2) -> k2));
        // 3. 校验数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long appFileId = dataEntity.getDataEntity().getLong("id");
            DynamicObject inductionObj = inductionMap.get(appFileId);
            // A record without a latest bill fails here. The status check below requires a
            // non-null bill, so each record gets at most one message.
            if (inductionObj == null) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("入职协同单数据不存在。", "InductionBeforeDeleteValidator_0", "tsc-tsrsc-opplugin"));
            }
            if (inductionObj != null && !"A".equals(inductionObj.getString("billstatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“暂存”的入职协同单进行删除。", "InductionBeforeDeleteValidator_1", "tsc-tsrsc-opplugin"));
            }
        }
    }
}
