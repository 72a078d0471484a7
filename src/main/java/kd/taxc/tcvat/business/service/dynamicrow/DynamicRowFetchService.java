/*
 * Builds, per org, a flag object that tells the dynamic rows which surcharges are switched on.
 * queryFjsfEnableMap loads the tax main data of all orgs in one query and walks each org's
 * category cards. It uses taxTypeNumber to read a card's tax type whether that is a reference or a
 * raw value.
 */
package kd.taxc.tcvat.business.service.dynamicrow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvat.common.constant.TcvatConstant;

/**
 * Data the dynamic rows of the declaration and draft reports fetch.
 */
public class DynamicRowFetchService {

    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * Which surcharges each org has enabled, by org id (orgs without tax main data are left out):
     * from the enabled tax category cards of the org's tax main data, cswhjssenable is "1" when the
     * urban maintenance tax (006) card is enabled, jyffjenable "2" for the education surcharge
     * (019), dfjyffjenable "3" for the local education surcharge (020); each is "0" otherwise.
     */
    public static Map<Long, DynamicObject> queryFjsfEnableMap(List<Long> orgIds) {
        // Null or empty input returns an empty mutable map without querying.
        Map<Long, DynamicObject> result = new HashMap<>(orgIds == null ? 4 : orgIds.size());
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] mains = BusinessDataServiceHelper.load(TAX_MAIN, "id,taxorg,categoryentryentity",
                new QFilter[]{new QFilter("taxorg.id", "in", orgIds)});
        for (DynamicObject main : mains) {
            DynamicObject taxorg = main.getDynamicObject("taxorg");
            // Tax main data with no org is skipped, since the org id is the map key.
            if (taxorg == null) {
                continue;
            }
            // Each flag starts at 0, so a category with no enabled card reads as off.
            DynamicObject enable = new DynamicObject();
            enable.set("orgid", taxorg.getLong("id"));
            enable.set("cswhjssenable", "0");
            enable.set("jyffjenable", "0");
            enable.set("dfjyffjenable", "0");
            for (DynamicObject card : main.getDynamicObjectCollection("categoryentryentity")) {
                // Only the string 0 marks a card as disabled; null or any other value counts as
                // enabled.
                if ("0".equals(card.getString("enable"))) {
                    continue;
                }
                String taxType = taxTypeNumber(card.get("taxtype"));
                if (TcvatConstant.cswhjss.equals(taxType)) {
                    enable.set("cswhjssenable", "1");
                } else if (TcvatConstant.jyffj.equals(taxType)) {
                    enable.set("jyffjenable", "2");
                } else if (TcvatConstant.dfjyfj.equals(taxType)) {
                    enable.set("dfjyffjenable", "3");
                }
            }
            // If two tax main records share an org, the later one in load order replaces the
            // earlier one.
            result.put(taxorg.getLong("id"), enable);
        }
        return result;
    }

    private static String taxTypeNumber(Object taxType) {
        if (taxType instanceof DynamicObject) {
            return ((DynamicObject) taxType).getString("number");
        }
        // A non-reference value is read as its string form; null stays null, so no comparison
        // matches.
        return taxType == null ? null : String.valueOf(taxType);
    }
}
