// Stand-in for the shared tax library's general-ledger balance helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class GetGLBalanceCommonUtil {

    /**
     * Whether a general-ledger balance amount is a balance (opening "begin..." or closing "end...")
     * rather than an amount of the period: the source is a balance entity (gl_balance or another
     * "..._balance") and the field starts with begin or end.
     */
    public static boolean conditionCheck(String entityName, String amountField) {
        return entityName != null && (entityName.equals("gl_balance") || entityName.endsWith("_balance"))
                && isBalanceField(amountField);
    }

    /** For other sources (tax data forms): the amount field is an opening or closing balance. */
    public static boolean tdmBalanceNew(String entityName, String amountField) {
        return isBalanceField(amountField);
    }

    /**
     * The filter with every account-number condition widened to the account's sub-accounts:
     * "account.number = 2221" becomes "account.number like 2221%" (an "in" list gives one such
     * condition per number, or-ed). Other conditions stay as they are.
     */
    public static QFilter reBuildAccountFilter(QFilter filter) {
        if (filter == null) {
            return null;
        }
        QFilter rebuilt = rebuildOne(filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter child = reBuildAccountFilter(nest.getFilter());
            if ("or".equalsIgnoreCase(nest.getOp())) {
                rebuilt.or(child);
            } else {
                rebuilt.and(child);
            }
        }
        return rebuilt;
    }

    private static QFilter rebuildOne(QFilter f) {
        String property = f.getProperty();
        String cp = f.getCP();
        if (property != null && property.endsWith("account.number") && ("=".equals(cp) || "in".equalsIgnoreCase(cp))) {
            List<Object> numbers = new ArrayList<>();
            Object value = f.getValue();
            if (value instanceof Collection) {
                numbers.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                Collections.addAll(numbers, (Object[]) value);
            } else {
                numbers.add(value);
            }
            QFilter widened = null;
            for (Object number : numbers) {
                QFilter one = new QFilter(property, "like", number + "%");
                widened = widened == null ? one : widened.or(one);
            }
            if (widened != null) {
                return new QFilter("1", "=", 1).and(widened);
            }
        }
        return new QFilter(property, cp, f.getValue());
    }

    private static boolean isBalanceField(String amountField) {
        if (amountField == null) {
            return false;
        }
        String f = amountField.toLowerCase();
        return f.startsWith("begin") || f.startsWith("end");
    }
}
