/*
 * Registers the share-plan validator on the save operation, so every plan being saved goes through
 * its organization and taxpayer-type checks.
 */
package kd.taxc.tcvat.opplugin.rule.shareplan;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 税务组织共享方案保存
 */
public class SbxSharePlanFormSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SbxSharePlanVaLidator());
    }
}
