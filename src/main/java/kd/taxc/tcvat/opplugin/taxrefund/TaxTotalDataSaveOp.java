/*
 * Adds an inline validator to the save operation for cumulative tax totals. For each entity, the
 * month field must parse to an integer from 1 to 12; otherwise an error is added and the amount
 * check is skipped. The amount check adds up three input-tax figures. It requires that sum to be
 * non-negative and the cumulative deducted input tax to be at least that sum.
 */
package kd.taxc.tcvat.opplugin.taxrefund;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.math.NumberUtils;

public class TaxTotalDataSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    String month = (String) dataEntity.getValue("totalmonth");

                    // NumberUtils.toInt returns 0 for null or non-integer text, so "3.5" becomes 0
                    // and is rejected. "13" parses but is above 12 and is also rejected.
                    int totalmonth = NumberUtils.toInt(month);
                    if (totalmonth < 1 || totalmonth > 12) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请输入整数。", "TaxTotalDataSaveOp_0", "taxc-tcvat"));
                        continue;
                    }

                    BigDecimal zzszyfpse = (BigDecimal) dataEntity.getValue("zzszyfpse");
                    BigDecimal hgzyjksse = (BigDecimal) dataEntity.getValue("hgzyjksse");
                    BigDecimal ljdkjjkwspzse = (BigDecimal) dataEntity.getValue("ljdkjjkwspzse");

                    BigDecimal ljdkse = (BigDecimal) dataEntity.getValue("ljdkjxse");
                    BigDecimal sumSe = zzszyfpse.add(hgzyjksse).add(ljdkjjkwspzse);
                    // For example, 100 + 20 + 30 gives a sum of 150, so a deducted total of 140 is
                    // rejected while 150 or more passes. A negative sum is rejected whatever the
                    // deducted total is.
                    if (sumSe.compareTo(BigDecimal.ZERO) < 0 || ljdkse.compareTo(sumSe) < 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请检查“累计已抵扣的全部进项税额”值是否正确。", "TaxTotalDataSaveOp_1", "taxc-tcvat"));
                    }
                }
            }
        });
    }
}
