/*
 * Loads edit records as full objects through BusinessDataServiceHelper, with only the id, draft
 * number and refresh-modify flag, so callers can change them and save them back.
 */
package kd.taxc.tcvat.business.dao.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * The cell edits made on draft pages (tcvat_draft_edit).
 */
public class DraftEditDao {

    /** The full edit records matching the filters, ready to be changed and saved. */
    public DynamicObject[] loadAllDraft(List<QFilter> filters) {
        return BusinessDataServiceHelper.load(DraftConstant.TCVAT_DRAFT_EDIT,
                "id,draftnumber,isrefreshmodify", filters.toArray(new QFilter[0]));
    }
}
