// Stand-in for the shared tax library's declaration plugin service (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class TaxDeclarePluginService {
    /** Form of one tax-risk scan result (tctrc_risk_result). */
    static final String TCTRC_RESULT_FORM = "tctrc_risk_result";

    /** A fresh declaration id for the declaration main table (any table when null). */
    public static Long generateSBBId(String declareMainTable) {
        return DB.genLongId(declareMainTable == null ? "" : declareMainTable);
    }

    /** The parameter that opens one tax-risk scan result in a new tab, or null without an id. */
    public static FormShowParameter jumpToTctrcRiskParam(String tctrcResultId) {
        if (tctrcResultId == null || tctrcResultId.trim().isEmpty()) {
            return null;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(TCTRC_RESULT_FORM);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("id", tctrcResultId);
        return param;
    }
}
