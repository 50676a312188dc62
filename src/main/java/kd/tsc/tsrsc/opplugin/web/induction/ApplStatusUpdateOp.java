/*
 * Keeps each application file's applstatus in step with whether any induction, offer or offer
 * notice still references it, after the operation's transaction ends. The entity type of the first
 * data entity decides how file ids are read: a tsrsc_appfilesocial supplies its own id, and the
 * three bill types supply their appfile reference. Save and submit keys move files to "2" when a
 * bill exists. Delete keys move files back to "1" when none remains. Changed files get the current
 * user and time and are saved in one batch.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.appfile.service.IAppfileDomainService;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;
import kd.tsc.tsrsc.business.domain.offer.service.IOfferDomainService;
import kd.tsc.tsrsc.business.domain.offernotice.service.IOfferNoticeDomainService;
import kd.tsc.tsrsc.common.constants.TSRSCMetaDataConstants;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

public final class ApplStatusUpdateOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants, TSRSCMetaDataConstants {
    private static Log LOG = LogFactory.getLog(ApplStatusUpdateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the appfile reference so that "appfile.id" can be read from bill entities at the
        // end of the transaction.
        e.getFieldKeys().addAll(Lists.newArrayList("appfile"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // The type is read from the first entity only, so every entity in the batch is handled as
        // that type.
        String name = e.getDataEntities()[0].getDataEntityType().getName();
        // Stays null for any entity type not named below, and the next guard then ends the run.
        List<Long> appFileIdList = null;
        LOG.info("ApplStatusUpdateOp name is:{}", name);
        if (name.equals("tsrsc_appfilesocial")) {
            appFileIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        }
        if (StringUtil.anyMatchStr(name, "tsrsc_induction", "tsrsc_offer", "tsrsc_offernotice")) {
            appFileIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("appfile.id")).collect(Collectors.toList());
        }
        if (HRCollUtil.isEmpty(appFileIdList)) {
            return;
        }
        // These three flags cover the whole id list, so they only gate the save branch; hasBill
        // repeats the check for each file.
        QFilter filter = new QFilter("appfile", "in", appFileIdList);
        Boolean hasInduction = IinductionDomainService.getInstance().isExists(filter);
        Boolean hasOffer = IOfferDomainService.getInstance().isExists(filter);
        Boolean hasOfferNotice = IOfferNoticeDomainService.getInstance().isExists(filter);
        // Only applstatus, modifier and modifytime are asked for, because only these fields are
        // changed before saving.
        DynamicObject[] appFileObjs = IAppfileDomainService.getInstance().query("applstatus,modifier,modifytime", new QFilter[]{new QFilter("id", "in", appFileIdList)});
        if (HRArrayUtils.isEmpty(appFileObjs)) {
            return;
        }
        LOG.info("ApplStatusUpdateOp appFileObjs.size is:{},hasOffer:{},hasOfferNotice:{}", appFileObjs.length, hasOffer, hasOfferNotice);
        String operationKey = e.getOperationKey();
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObjectCollection dealList = new DynamicObjectCollection();
        // For example, files A and B are saved and only A has an offer: hasOffer is true, and A
        // moves to "2" unless it is already there. B fails hasBill and is left unchanged.
        if (StringUtil.anyMatchStr(operationKey, "save", "submit", "submiteffect") && (hasInduction || hasOffer || hasOfferNotice)) {
            LOG.info("ApplStatusUpdateOp save");
            Arrays.stream(appFileObjs).forEach(appFileObj -> {
                if (!"2".equals(appFileObj.getString("applstatus")) && hasBill(appFileObj.getLong("id"))) {
                    appFileObj.set("applstatus", "2");
                    appFileObj.set("modifier", currUserId);
                    appFileObj.set("modifytime", now);
                    dealList.add(appFileObj);
                }
            });
        }
        // For example, a file at "2" whose only offer was just deleted finds no bill in hasBill,
        // so it goes back to "1". A file that still has a notice keeps "2".
        if (StringUtil.anyMatchStr(operationKey, "delete", "deleteinduction", "deletenotice", "deleteoffer")) {
            LOG.info("ApplStatusUpdateOp delete");
            Arrays.stream(appFileObjs).forEach(appFileObj -> {
                if (!"1".equals(appFileObj.getString("applstatus")) && !hasBill(appFileObj.getLong("id"))) {
                    appFileObj.set("applstatus", "1");
                    appFileObj.set("modifier", currUserId);
                    appFileObj.set("modifytime", now);
                    dealList.add(appFileObj);
                }
            });
        }
        // Skips the save call when no file changed status.
        if (dealList.size() > 0) {
            IAppfileDomainService.getInstance().save(dealList);
        }
    }

    /** Whether the application file has an induction, an offer or an offer notice. */
    private boolean hasBill(long appFileId) {
        // Uses "=" on one file id, unlike the batch-wide "in" filter, so the result is exact for
        // each file.
        QFilter filter = new QFilter("appfile", "=", appFileId);
        return IinductionDomainService.getInstance().isExists(filter) || IOfferDomainService.getInstance().isExists(filter)
                || IOfferNoticeDomainService.getInstance().isExists(filter);
    }
}
