// Stand-in for the shared tax library's tax base data reader (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;

/**
 * Reads an org's tax main data (tctb_tax_main, by taxorg) and its tax category cards
 * (categoryentryentity: taxtype, taxpayertype, deadline, enable, and optionally startdate/enddate).
 */
public class TaxBaseDataUtils {
    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * The org's category card of the tax type (e.g. "zzs"; matched on the card's taxtype number,
     * or its text), with the tax main data as its parent; null when there is none.
     */
    public static DynamicObject queryCategoryByTaxtype(Long orgId, String taxType) {
        if (orgId == null) {
            return null;
        }
        for (DynamicObject main : BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,categoryentryentity",
                new QFilter[]{new QFilter("taxorg.id", "=", orgId)})) {
            for (DynamicObject card : main.getDynamicObjectCollection("categoryentryentity")) {
                if (isTaxType(card.get("taxtype"), taxType)) {
                    card.setParent(main);
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * The filing deadline code (e.g. "aysb", "ajsb") of the org's enabled card of the tax type in
     * force on the date: for VAT the card's registration record in force then (tctb_tax_change_record),
     * else the card's own; null when there is none.
     */
    public static String getDeadLine(Long orgId, String taxType, Date date) {
        DynamicObject card = queryCategoryByTaxtype(orgId, taxType);
        if (card == null || "0".equals(card.getString("enable"))) {
            return null;
        }
        DynamicObject record = date == null || !"zzs".equals(taxType) ? null : OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgId), date);
        if (record != null) {
            return record.getString("deadline");
        }
        if (date != null) {
            Date start = card.containsProperty("startdate") ? card.getDate("startdate") : null;
            Date end = card.containsProperty("enddate") ? card.getDate("enddate") : null;
            if ((start != null && date.before(start)) || (end != null && date.after(end))) {
                return null;
            }
        }
        return card.getString("deadline");
    }

    /**
     * The relief policy type (e.g. "gtgsh" for individual businesses) of the org's tax main data,
     * read from its field reliefpolicytype; null when not set. The period and flag do not change
     * the answer here.
     */
    public static String getReliefPolicyType(Long orgId, Date startDate, Date endDate, boolean flag) {
        DynamicObject card = queryCategoryByTaxtype(orgId, "zzs");
        DynamicObject main = card == null ? null : (DynamicObject) card.getParent();
        if (main == null) {
            DynamicObject[] mains = BusinessDataServiceHelper.load(TAX_MAIN, "id,reliefpolicytype",
                    new QFilter[]{new QFilter("taxorg.id", "=", orgId)});
            main = mains.length == 0 ? null : mains[0];
        }
        return main == null || !main.containsProperty("reliefpolicytype") ? null : main.getString("reliefpolicytype");
    }

    /** Whether a card's taxtype (a tax type row, its id, or its number) is the tax type (e.g. "zzs"). */
    public static boolean isTaxType(Object value, String taxType) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return taxType.equals(d.getString("number")) || ("zzs".equals(taxType) && Long.valueOf(1L).equals(d.getPkValue()));
        }
        if (value instanceof Number) {
            return "zzs".equals(taxType) && ((Number) value).longValue() == 1L;
        }
        return value != null && taxType.equals(String.valueOf(value));
    }
}
