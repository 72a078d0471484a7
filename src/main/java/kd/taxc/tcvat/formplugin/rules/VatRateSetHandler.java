/*
 * Every rate-bearing entry of the rule kind is walked row by row, and the rates are written
 * through the model by row index so the page sees them. The header rate is read once and only for
 * income rules, so other rule kinds only get the zero on direct-fetch rows.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.impt.TcvatEntryEntityVatRateEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;

/**
 * Sets the VAT rates of a fetch rule's entry rows before the rule is saved. A direct-fetch row
 * (data type "zjqs") takes the amount as it is, so no rate applies to it and its rate is set to
 * zero; the advanced-config page, the only place a rate is entered, is refused for such rows.
 * An income rule's rows that convert by rate and have none yet take the header tax rate
 * (number "9%" gives 0.09), as IncomeRuleEntrySimUpgradeService fills them for old rules.
 */
public class VatRateSetHandler {

    public static void doSetVatRateWhileZJQS(IDataModel model, TcvatRuleEntryEntityEnum ruleEntryEnum) {
        DynamicObject headRate = ruleEntryEnum == TcvatRuleEntryEntityEnum.TCVAT_RULE_INCOME ? (DynamicObject) model.getValue("taxrate") : null;
        for (TcvatEntryEntityVatRateEnum entry : ruleEntryEnum.getEntryList()) {
            DynamicObjectCollection rows = model.getEntryEntity(entry.getEntryEntity());
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                String dataType = row.getString(entry.getDataTypeField());
                if (DataType.ZJQS.getCode().equals(dataType)) {
                    // Direct-fetch rows are always set to zero, overwriting any rate they had.
                    model.setValue(entry.getVatRateField(), BigDecimal.ZERO, i);
                } else if (headRate != null && dataType != null && !dataType.isEmpty()
                        && row.getBigDecimal(entry.getVatRateField()).signum() == 0) {
                    // Rows that already have a nonzero rate, and rows with a blank data type, are
                    // left alone. The percent sign is stripped and the rest divided by 100, so 13%
                    // gives 0.13.
                    BigDecimal rate = new BigDecimal(headRate.getString("number").replace("%", "")).divide(BigDecimal.valueOf(100));
                    model.setValue(entry.getVatRateField(), rate, i);
                }
            }
        }
    }
}
