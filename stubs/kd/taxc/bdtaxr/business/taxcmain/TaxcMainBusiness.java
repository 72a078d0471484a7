// Stand-in for the shared tax library's tax main data business rules (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaxcMainBusiness {

    /**
     * The tax org ids of the given tax main data rows whose VAT card (categoryentryentity) names
     * a general taxpayer (taxpayertype "ybnsr"), without repeats.
     */
    public static List<Long> queryTaxcMainByIsYbnsr(List<DynamicObject> taxMains) {
        List<Long> ids = new ArrayList<>();
        if (taxMains == null) {
            return ids;
        }
        for (DynamicObject main : taxMains) {
            DynamicObjectCollection cards = main.getDynamicObjectCollection("categoryentryentity");
            if (cards == null) {
                continue;
            }
            for (DynamicObject card : cards) {
                if ("ybnsr".equals(card.getString("taxpayertype"))) {
                    Long id = main.getLong("taxorg.id");
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                    break;
                }
            }
        }
        return ids;
    }
}
