// Stand-in for the shared tax library's VAT template constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TcvatTemplateConstant {

    /**
     * Declaration templates whose surcharge table (fb5) has no column for the VAT limit relief
     * amount, so the relief is counted in the general VAT base. The summary-filing template that
     * takes its tax from the allocation table is one of them.
     */
    public static final Set<Long> FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID =
            Collections.unmodifiableSet(new HashSet<>(Collections.singletonList(1421817293482273792L)));
}
