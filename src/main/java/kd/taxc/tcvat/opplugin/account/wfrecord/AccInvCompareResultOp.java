/*
 * Operation plugin that registers AccInvCompareResultOpValidator, so its empty-entry and
 * overlapping-period checks run for this operation.
 */
package kd.taxc.tcvat.opplugin.account.wfrecord;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.taxc.tcvat.opplugin.account.validator.AccInvCompareResultOpValidator;

public class AccInvCompareResultOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

        args.addValidator(new AccInvCompareResultOpValidator());
    }
}
