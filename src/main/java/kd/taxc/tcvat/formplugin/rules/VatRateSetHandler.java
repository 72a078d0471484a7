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
 */
public class VatRateSetHandler {

    public static void doSetVatRateWhileZJQS(IDataModel model, TcvatRuleEntryEntityEnum ruleEntryEnum) {
        for (TcvatEntryEntityVatRateEnum entry : ruleEntryEnum.getEntryList()) {
            DynamicObjectCollection rows = model.getEntryEntity(entry.getEntryEntity());
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (DataType.ZJQS.getCode().equals(row.getString(entry.getDataTypeField()))) {
                    model.setValue(entry.getVatRateField(), BigDecimal.ZERO, i);
                }
            }
        }
    }
}
