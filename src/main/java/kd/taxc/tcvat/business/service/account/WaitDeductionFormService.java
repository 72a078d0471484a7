/*
 * Validates an edit on the wait-deduction page by scanning its rows for a negative value; an empty
 * collection passes.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Checks of the wait-deduction draft page (待抵扣).
 */
public class WaitDeductionFormService {

    /**
     * True when no row of the edited deduction type holds a negative value in the edited field
     * (count, amount or tax amount). Rows of other types and non-numeric fields are not checked.
     */
    public boolean validateChange(DynamicObjectCollection rows, String propertyName, String deductionType) {
        for (DynamicObject row : rows) {
            // A null deduction type checks every row.
            if (deductionType != null && !deductionType.equals(row.getString("deductiontype"))) {
                continue;
            }
            Object value = row.get(propertyName);
            // Only Number values are compared, through their text. For example, -0.01 fails the
            // check, while null or the string "-3" is skipped.
            if (value instanceof Number && new BigDecimal(value.toString()).signum() < 0) {
                return false;
            }
        }
        return true;
    }
}
