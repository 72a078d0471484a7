// Stand-in for the write-off application's manual write-off record form plugin: working replacement written from the IWfManualExtService plugins it calls.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The record form's "query": the bills of the two sides of the form's write-off type (writeofftype, its wfbillentry
 * rows in order: entry_a, then entry_b) are read with the filters the form's IWfManualExtService plugins add, and fill
 * the entry; a column "FIELD_a" of entry_a takes the bill's FIELD (likewise "_b"). The plugins then set the values of
 * their business fields (dealFieldsValueByBiz) before the rows are shown.
 */
public class WfManualEditPlugin extends AbstractFormPlugin {

    private static final String[] ENTRIES = {"entry_a", "entry_b"};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"query".equals(args.getOperateKey()) || args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject wfType = (DynamicObject) getModel().getValue("writeofftype");
        if (wfType == null) {
            getView().showTipNotification("请选择核销类型。");
            return;
        }
        DynamicObjectCollection bills = wfType.getDynamicObjectCollection("wfbillentry");
        for (int i = 0; i < ENTRIES.length && i < bills.size(); i++) {
            DynamicObject bill = bills.get(i).getDynamicObject("wfbill");
            if (bill != null) {
                fillEntry(ENTRIES[i], bill.getString("number"));
            }
        }
    }

    private void fillEntry(String entryKey, String entityNumber) {
        IDataModel model = getModel();
        Map<String, Object> pageDataMap = new HashMap<>();
        pageDataMap.put("model", model);
        List<IWfManualExtService> services = new ArrayList<>();
        for (IFormPlugin plugin : getView().getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof IWfManualExtService) {
                services.add((IWfManualExtService) plugin);
            }
        }
        List<QFilter> billFilters = new ArrayList<>();
        for (IWfManualExtService service : services) {
            service.addBillFilter(entryKey, entityNumber, billFilters, pageDataMap);
        }
        // the entry's columns, and the bill field each takes (a field of one of the bill's entries is read per entry row)
        String suffix = entryKey.substring(entryKey.length() - 2);
        MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> columns = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty column : model.getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
            String name = column.getName();
            String field = name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : null;
            IDataEntityProperty source = field == null || billType.isEntry(field) ? null : billType.findProperty(field);
            columns.add(name);
            sources.add(source == null ? null : field);
            if (source != null) {
                boolean inEntry = source.getParent() != null && source.getParent() != billType;
                fields.append(',').append(inEntry ? source.getParent().getName() + "." + field + " as " + field : field);
            }
        }
        TableValueSetter rows = new TableValueSetter(columns.toArray(new String[0]));
        for (DynamicObject bill : QueryServiceHelper.query(entityNumber, fields.toString(), billFilters.toArray(new QFilter[0]))) {
            Object[] values = new Object[columns.size()];
            for (int c = 0; c < values.length; c++) {
                values[c] = sources.get(c) == null ? null : bill.get(sources.get(c));
            }
            rows.addRow(values);
        }
        for (IWfManualExtService service : services) {
            service.dealFieldsValueByBiz(rows, entryKey);
        }
        model.beginInit();
        model.deleteEntryData(entryKey);
        for (int r = 0; r < rows.getCount(); r++) {
            int index = model.createNewEntryRow(entryKey);
            for (String column : columns) {
                model.setValue(column, rows.get(column, r), index);
            }
        }
        model.endInit();
        getView().updateView(entryKey);
    }
}
