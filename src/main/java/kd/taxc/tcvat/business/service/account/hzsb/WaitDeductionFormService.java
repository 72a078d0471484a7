/*
 * Maps a wait-deduction field name to its localized column caption.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import kd.bos.dataentity.resource.ResManager;

/**
 * Captions of the group (summary) wait-deduction draft page (待抵扣).
 */
public class WaitDeductionFormService {

    /** The caption of a column of the page: count, amount or tax amount; empty for any other. */
    public String getCellName(String fieldName) {
        // Null is handled first, because a switch on a null string throws NullPointerException.
        if (fieldName == null) {
            return "";
        }
        switch (fieldName) {
            case "count":
                // Captions are loaded by resource key from the taxc-tcvat resources, with the
                // given Chinese text as the default.
                return ResManager.loadKDString("份数", "WaitDeductionFormService_0", "taxc-tcvat", new Object[0]);
            case "amount":
                return ResManager.loadKDString("金额", "WaitDeductionFormService_1", "taxc-tcvat", new Object[0]);
            case "taxamount":
                return ResManager.loadKDString("税额", "WaitDeductionFormService_2", "taxc-tcvat", new Object[0]);
            default:
                return "";
        }
    }
}
