// Stand-in for the shared tax library's adjustment dialog checks (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TzDialogValidHelper {

    /**
     * Every adjusted row of the entry (total amount differs from the original amount) must give an
     * adjustment note. Shows which row lacks one and returns false; true when all rows are fine.
     */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String entryKey, String tzsmField,
                                             String totalAmountField, String originAmountField) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(entryKey);
        if (rows == null) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal total = row.getBigDecimal(totalAmountField);
            BigDecimal origin = row.getBigDecimal(originAmountField);
            String note = row.getString(tzsmField);
            boolean adjusted = (total == null ? BigDecimal.ZERO : total).compareTo(origin == null ? BigDecimal.ZERO : origin) != 0;
            if (adjusted && (note == null || note.trim().isEmpty())) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行已调整金额，请填写调整说明。",
                        "TzDialogValidHelper_0", "taxc-bdtaxr-common"), i + 1));
                return false;
            }
        }
        return true;
    }
}
