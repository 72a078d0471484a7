// Stand-in for the shared tax library's wizard step lists (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

/** The pages of each wizard by step number ("1", "2", ...). */
public class TaxStepsConstant {

    /** General taxpayer VAT draft: policy confirmation, tax accounts, overview table. */
    public static Map<String, DeclarePageType> getTcvatDraftYbnsr() {
        return steps(DeclarePageType.TCVAT_YBNSR_PAGE1, DeclarePageType.TCVAT_YBNSR_PAGE2, DeclarePageType.TCVAT_YBNSR_PAGE3);
    }

    /** Small-scale taxpayer VAT draft. */
    public static Map<String, DeclarePageType> getTcvatXgmnsr() {
        return steps(DeclarePageType.TCVAT_XGMNSR_PAGE1, DeclarePageType.TCVAT_XGMNSR_PAGE2, DeclarePageType.TCVAT_XGMNSR_PAGE3);
    }

    /** Group (summary) filing VAT draft. */
    public static Map<String, DeclarePageType> getTcvatYbnsrYBHz() {
        return steps(DeclarePageType.TCVAT_YBHZ_PAGE1, DeclarePageType.TCVAT_YBHZ_PAGE2, DeclarePageType.TCVAT_YBHZ_PAGE3);
    }

    /** Prepayment declaration: project account sheet, prepayment return. */
    public static Map<String, DeclarePageType> getTcvatPrepay() {
        return steps(DeclarePageType.TCVAT_PREPAY_PAGE1, DeclarePageType.TCVAT_PREPAY_PAGE2);
    }

    private static Map<String, DeclarePageType> steps(DeclarePageType... pages) {
        Map<String, DeclarePageType> map = new LinkedHashMap<>();
        for (int i = 0; i < pages.length; i++) {
            map.put(String.valueOf(i + 1), pages[i]);
        }
        return map;
    }
}
