/*
 * Saves and queries the add-deduction draft rows of a tax period. save copies edited grid values
 * onto the stored rows. In one transaction, it persists them and sets the policy-confirmation
 * status for the org and month. The two query methods read the add-deduction draft by org, period
 * and deadline, and the JjdjJxse draft by sbbid.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

public class AddDeductionService {

    public static void save(Map<String, Object> customParams, DynamicObjectCollection entryentity) {
        // An empty entry collection saves nothing and leaves the status unchanged.
        if (!entryentity.isEmpty()) {
            Object orgid = customParams.get("orgid");
            // The month is the first seven characters of skssqq, so a date in YYYY-MM-DD form
            // yields YYYY-MM.
            Object taxperiod = ((String) customParams.get("skssqq")).substring(0, 7);
            DraftMetaDataDTO addDeductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            // Only rows whose ids already exist in storage are loaded, so a grid row without a
            // stored record is not written.
            DynamicObject[] load = BusinessDataServiceHelper.load(entryentity.stream().map(o -> o.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(addDeductionMetaData.getAddDeduction().getAccountMetaDataName()));
            // Grid rows are keyed by id; when ids repeat, the first row wins.
            Map<Long, DynamicObject> updateMap = entryentity.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
            for (DynamicObject dObj : load) {
                DynamicObject dynamicObject = updateMap.get(dObj.getLong("id"));
                // org comes from the parameters, and the other fields come from the matching grid
                // row.
                dObj.set("org",orgid);
                dObj.set("servicetype",dynamicObject.get("servicetype"));
                dObj.set("currentamount",dynamicObject.get("currentamount"));
                dObj.set("currentdecrease",dynamicObject.get("currentdecrease"));
                dObj.set("rowno",dynamicObject.get("rowno"));
                dObj.set("taxperiod",dynamicObject.get("taxperiod"));
            }
            try (TXHandle txHandle = TX.required()) {
                // Any failure in the save or the status update marks the transaction for rollback
                // and is rethrown, so rows and status change together or not at all.
                try {
                    SaveServiceHelper.save(load);
                    // orgid must be a String here; status 2 is written to the policy-confirmation
                    // record for this draft purpose.
                    StatusService.updateStatus((String) orgid, (String) taxperiod, "2", addDeductionMetaData.getPolicyConfirm().getAccountMetaDataName(), addDeductionMetaData.getDraftPurpose());
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            }


        }
    }

    public DynamicObjectCollection queryAddDeductionDraft(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO, String deadLine) {
        String accountMetaDataName = draftMetaDataDTO.getAddDeduction().getAccountMetaDataName();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // Matches every period PeriodService lists between skssqq and skssqz, together with the
        // exact org and deadline.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName, MetadataUtil.getAllSubFieldString(accountMetaDataName), new QFilter[] { orgFilter, taxPeriodFilter, deadLineFilter });
        return draftCollection;
    }

    public DynamicObjectCollection queryJjdjJxseDraft(DraftMetaDataDTO draftMetaDataDTO, String sbbid) {
        String accountMetaDataName = draftMetaDataDTO.getJjdjJxse().getAccountMetaDataName();
        QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
        // Rows are ordered by taxperiod, servicetype and jjdj ascending, then by calcjjdj
        // descending.
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName, MetadataUtil.getAllSubFieldString(accountMetaDataName), new QFilter[] { sbbidFilter },"taxperiod,servicetype,jjdj,calcjjdj desc");
        return draftCollection;
    }
}
