/*
 * Writes draft edit history. The full overload copies a TcvatDraftEditRecordEntity into a new edit
 * record, adds the creator, the time and fixed status flags, and saves it at once. The short
 * overload builds such an entity for a manual cell edit and delegates to the full one. Each call
 * performs its own save.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * Records the edits made on draft pages as tcvat_draft_edit rows (the draft's edit history, which
 * a refetch of the draft re-applies).
 */
public class RecordDraftModifyDataService {

    /** Saves one edit record. */
    public static void recordModify(TcvatDraftEditRecordEntity entity) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
        record.set("adjusttype", entity.getAdjustType());
        // The status is always DraftDynamicRowDTO.FINAL, whatever the entity carries.
        record.set("datastatus", DraftDynamicRowDTO.FINAL);
        record.set("itemname", entity.getItemName());
        record.set("taxorg", entity.getTaxOrg());
        // Missing before and after values are stored as 0, so a cell edited from empty to 5
        // records 0 and then 5.
        record.set("tzszq", entity.getTzszq() == null ? BigDecimal.ZERO : entity.getTzszq());
        record.set("tzszh", entity.getTzszh() == null ? BigDecimal.ZERO : entity.getTzszh());
        record.set("tzsm", entity.getTzsm());
        record.set("draftid", entity.getDraftId());
        record.set("drafttype", entity.getDraftType());
        record.set("rowcode", entity.getRowCode());
        record.set("draftnumber", entity.getDraftNumber());
        // The creator is the user of the current request context, so these methods need one to be
        // set.
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", new Date());
        // New records start with isrefreshmodify false. DraftEditDao loads this flag together with
        // the draft number for callers that change it.
        record.set("isrefreshmodify", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Records a manual edit of a draft cell (no row id or field known) from the old to the new value. */
    public static void recordModify(String taxOrg, BigDecimal oldValue, BigDecimal newValue, String draftId,
            String draftType, String draftNumber) {
        // Fixed values ("2", "--" and two empty strings) fill the slots a manual edit has no data
        // for. The argument order must match the TcvatDraftEditRecordEntity constructor.
        recordModify(new TcvatDraftEditRecordEntity("2", "--", taxOrg, oldValue, newValue, "", draftId, draftType,
                "", draftNumber));
    }
}
