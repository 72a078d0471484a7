// Stand-in for the shared tax library's fetch-rule template service (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;

/** Opens the advanced configuration (tax rate, exchange rate) page of a fetch-rule row. */
public class RuleTemplateService {
    static final String ADVANCE_CONFIG_FORM = "tcvat_advance_config";

    /**
     * The "set advanced configuration" button of a rule row: opens the page for the focused row of
     * the grid; the page's result comes back to the plugin under the DTO's key.
     */
    public static void operationConfigClick(AdvanceConfDto dto, AfterDoOperationEventArgs args, EntryGrid entryGrid,
            DynamicObject amountField, Long tableId, IFormView view, int focusRow, String entryKey, Object plugin) {
        String amountFieldKey = amountField == null ? "" : amountField.getString("number");
        openAdvancedConfPage(dto, view, focusRow, tableId, entryKey, dto.getAdvanceconfKey(), plugin, amountFieldKey);
    }

    /**
     * Opens the advanced configuration page as a modal with the row's data type, VAT rate, data
     * source (table number and id), exchange-rate JSON and read-only flag; closing it calls back
     * the plugin with actionId.
     */
    public static void openAdvancedConfPage(AdvanceConfDto dto, IFormView view, int focusRow, Long tableId, String entryKey,
            String actionId, Object plugin, String amountField) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADVANCE_CONFIG_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setCustomParam("datatype", dto.getDatatype());
        parameter.setCustomParam("vatrate", dto.getVatrate() == null ? null : dto.getVatrate().toPlainString());
        parameter.setCustomParam("tablenumber", dto.getTableNumber());
        parameter.setCustomParam("tableid", tableId);
        parameter.setCustomParam("exratejson", dto.getConvertExrateJson());
        parameter.setCustomParam("onlyread", dto.isOnlyRead());
        parameter.setCustomParam("focusrow", focusRow);
        parameter.setCustomParam("entrykey", entryKey);
        parameter.setCustomParam("amountfield", amountField);
        view.showForm(parameter);
    }
}
