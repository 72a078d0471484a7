/*
 * Rebuilds a small-scale current-payment draft for one org and period. The template type is chosen
 * from the deadline and the draft purpose, and the formula service computes that template's cell
 * values. The resulting cell map is then written to a table.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;

/**
 * Small-scale current-payment draft (tcvat_xgm_current_payment / _jt): recalculates the cells of
 * the account template (monthly or quarterly, nssb or sjjt) from the current summaries and saves
 * them, the same way the current-payment page saves an edited cell.
 */
public class SmallScaleCurrentPaymentEngine {

    private static final Log logger = LogFactory.getLog(SmallScaleCurrentPaymentEngine.class);

    public void createDraft(String orgId, String skssqq, String skssqz, String deadLine, String draftPurpose, IPageCache pageCache) {
        String templateType = TaxDeclareHelper.getXgmTemplateType(deadLine, draftPurpose);
        Map<String, String> data = FormulaService.query(pageCache, templateType, orgId, skssqq, skssqz, true);
        // A null or empty result means there is nothing to write, so the method logs and returns
        // without touching the table.
        if (data == null || data.isEmpty()) {
            logger.info("no current payment data for org " + orgId + " " + skssqq + "~" + skssqz);
            return;
        }
        DataSaveService.mapToTable("tcvat_nsrxx", data);
    }
}
