/*
 * Adds a save validator that checks three sales-amount entry tables on each record. Each table is
 * guarded by its own isfromdraft flag. When the flag is false, an empty table adds an error. Each
 * row whose data type is not "zjqs" must also have a nonzero tax rate in its confjson field, or it
 * gets a fatal error naming the row's seq. The three blocks run independently with the same logic
 * on different field suffixes (1, 11, 12), so one record can collect messages from all of them.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ApportionTzRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is anonymous and keeps no state; it reads only the dataEntities handed to
        // the save operation.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity data : dataEntities) {

                    // 1、当期全部销售额 数据没有来自草稿时 需要输入数据才能保存
                    Boolean isfromdraft1 = (Boolean) data.getValue("isfromdraft1");
                    // The flag is cast to Boolean and unboxed; when it is true the whole table is
                    // skipped, since its data comes from a draft.
                    if (!isfromdraft1) {
                        DynamicObjectCollection entryentity1 = data.getDataEntity().getDynamicObjectCollection("entryentity1");
                        // An empty table gets this plain error, and the row loop below then has
                        // nothing to check.
                        if (entryentity1 == null || entryentity1.isEmpty()) {
                            addErrorMessage(data, ResManager.loadKDString("请填写“当期全部销售额”。", "ApportionTzRuleSaveOp_0", "taxc-tcvat"));
                        }
                        for (DynamicObject entry : entryentity1) {
                            String datatype = entry.getString("datatype1");
                            // Rows of data type "zjqs" are exempt from the rate check.
                            if ("zjqs".equals(datatype)) {
                                continue;
                            }
                            //所示税率/征收率="0"时提示： “当期全部销售额”的第XX行“增值税税率/预征率”需大于0。
                            BigDecimal vatRate = entry.getBigDecimal("entryentity1confjson");
                            // compareTo ignores scale, so both 0 and 0.00 count as zero, which
                            // equals would not do.
                            if (BigDecimal.ZERO.compareTo(vatRate) == 0) {
                                // The row's seq fills %1$s, so a zero rate on row 3 produces a
                                // message naming row 3.
                                addFatalErrorMessage(data, String.format(ResManager.loadKDString("“当期全部销售额”的第%1$s行“增值税税率/预征率”需大于0。", "ApportionTzRuleSaveOp_3", "taxc-tcvat")
                                        , entry.getString("seq")));
                            }

                        }

                    }

                    // 2、当期简易计税方法计税项目销售额 数据没有来自草稿时 需要输入数据才能保存
                    Boolean isfromdraft11 = (Boolean) data.getValue("isfromdraft11");
                    // Same draft guard as the first table, using its own flag, so the first
                    // table's flag has no effect here.
                    if (!isfromdraft11) {
                        DynamicObjectCollection  entryentity11 = data.getDataEntity().getDynamicObjectCollection("entryentity11");
                        if (entryentity11 == null || entryentity11.isEmpty()) {
                            addErrorMessage(data, ResManager.loadKDString("请填写“当期简易计税方法计税项目销售额”。", "ApportionTzRuleSaveOp_1", "taxc-tcvat"));
                        }
                        for (DynamicObject entry : entryentity11) {
                            String datatype = entry.getString("datatype11");
                            // Same "zjqs" exemption as the first table, read from the datatype11
                            // field.
                            if ("zjqs".equals(datatype)) {
                                continue;
                            }
                            //所示税率/征收率="0"时提示： 【当期简易计税方法计税项目销售额】的第XX行【增值税税率/预征率】需大于0。
                            BigDecimal vatRate = entry.getBigDecimal("entryentity11confjson");
                            // Rate read from entryentity11confjson, compared with compareTo so any
                            // scale of zero fails.
                            if (BigDecimal.ZERO.compareTo(vatRate) == 0) {
                                addFatalErrorMessage(data, String.format(ResManager.loadKDString("【当期简易计税方法计税项目销售额】的第%1$s行【增值税税率/预征率】需大于0。", "ApportionTzRuleSaveOp_4", "taxc-tcvat")
                                        , entry.getString("seq")));
                            }
                        }
                    }

                    // 3、当期免税项目销售额 数据没有来自草稿时 需要输入数据才能保存
                    Boolean isfromdraft12 = (Boolean) data.getValue("isfromdraft12");
                    // Third independent block; messages from earlier blocks do not stop it.
                    if (!isfromdraft12) {
                        DynamicObjectCollection  entryentity12 = data.getDataEntity().getDynamicObjectCollection("entryentity12");
                        if (entryentity12 == null || entryentity12.isEmpty()) {
                            addErrorMessage(data, ResManager.loadKDString("请填写“当期免税项目销售额”。", "ApportionTzRuleSaveOp_2", "taxc-tcvat"));
                        }
                        for (DynamicObject entry : entryentity12) {
                            String datatype = entry.getString("datatype12");
                            // Rows of type "zjqs" skip the rate check here too.
                            if ("zjqs".equals(datatype)) {
                                continue;
                            }
                            //所示税率/征收率="0"时提示： “当期免税项目销售额”的第XX行“增值税税率/预征率”需大于0。
                            BigDecimal vatRate = entry.getBigDecimal("entryentity12confjson");
                            // Zero rate in entryentity12confjson adds a fatal error citing the row
                            // seq, as in the other two tables.
                            if (BigDecimal.ZERO.compareTo(vatRate) == 0) {
                                addFatalErrorMessage(data, String.format(ResManager.loadKDString("“当期免税项目销售额”的第%1$s行“增值税税率/预征率”需大于0。", "ApportionTzRuleSaveOp_5", "taxc-tcvat")
                                        , entry.getString("seq")));
                            }

                        }

                    }



                }
            }
        });
    }
}
