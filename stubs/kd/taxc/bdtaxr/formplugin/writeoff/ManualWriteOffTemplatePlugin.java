// Stand-in for the shared tax library's manual write-off form plugin base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.formplugin.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.tctb.writeoff.WfBusiness;
import kd.taxc.bdtaxr.common.dto.writeoff.WfRecordConfMapingDto;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeFiledDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

/**
 * A manual write-off form: bill lists of the two sides (getBillTypeMap: "1" e.g. vouchers, "2" e.g. invoices; lists
 * "billlistap1", "billlistap2") of the write-off type that the form's scene (wfscene) gives each bill (tctb_wf_type),
 * each list filtered by its type's condition and the user's filter (field "userfiltervalue1"/"2", a condition JSON).
 * Totals of the amount not yet written off and counts are shown for the selected rows, or for all rows passing the
 * filters. The operation "writeoff" writes the selected rows off against each other, in the order selected: each
 * entry row of the write-off record (getWfRecordNumber) pairs a row of each side with the amount written off (the
 * smaller of what both have left), the bills' written-off amounts grow by it, and the subclass hears of the record
 * (afterRefreshWfRecordCards) and of the end (wholeWfSuccessCall, with the number of side-"1" bills written off).
 */
public abstract class ManualWriteOffTemplatePlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    private static final String LIST = "billlistap";

    private final WfBusiness wfBusiness = new WfBusiness();

    /** The bill of each side: "1" and "2" to the entity. */
    protected abstract Map<String, String> getBillTypeMap();

    /** The write-off record entity, e.g. "tcvat_wfrecord_out". */
    protected abstract String getWfRecordNumber();

    /** Shows the write-off records just written. */
    protected void afterRefreshWfRecordCards(DynamicObject[] wfRecords) {
    }

    /** Called when the write-off is done, with the number of side-"1" bills written off. */
    protected void wholeWfSuccessCall(Object finished) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : getBillTypeMap().keySet()) {
            BillList list = getControl(LIST + key);
            if (list != null) {
                list.addSelectRowsListener(this);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindLists();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("wfscene".equals(name)) {
            bindLists();
        } else if (name.startsWith("userfiltervalue")) {
            bindList(name.substring("userfiltervalue".length()));
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        BillList list = (BillList) evt.getSource();
        String key = list.getKey().substring(LIST.length());
        String entityId = getBillTypeMap().get(key);
        WfTypeDto wfTypeDto = entityId == null ? null : getWfTypeDto(entityId);
        if (wfTypeDto != null) {
            afterSelectRowCalc(entityId, list.getSelectedRows(), wfTypeDto, getUserFilterValue(key));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("writeoff".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            writeOff();
        }
    }

    /** Totals of the selected rows of a list (all rows passing the filters when none is selected). */
    public void afterSelectRowCalc(String entityId, ListSelectedRowCollection selectedRows, WfTypeDto wfTypeDto, String userfiltervalue) {
    }

    /** Totals of all rows of a list passing the write-off type's and the user's filters. */
    public void afterListBindDataCalc(String entityId, WfTypeDto wfTypeDto, String userfiltervalue) {
    }

    /** The caption of a write-off field type ("writeoff", "unwriteoff", "curwfamount"; else the type). */
    protected String getDynamicFieldName(String wffieldtype) {
        if ("writeoff".equals(wffieldtype)) {
            return "已核销";
        } else if ("unwriteoff".equals(wffieldtype)) {
            return "未核销";
        } else if ("curwfamount".equals(wffieldtype)) {
            return "本次可核销";
        }
        return wffieldtype;
    }

    /** The user's list filter (condition JSON) on the entity as filters (none when it gives none). */
    protected List<QFilter> convertQfilter(String userfiltervalue, String entityId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = FilterBuilderUtils.buildFilter(userfiltervalue, entityId);
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    /** The ids (as text) picked in a multi-select field of the form (one row picked: its id). */
    protected List<String> getMultiCollectionIdsStr(String field) {
        List<String> ids = new ArrayList<>();
        Object value = getModel().getValue(field);
        if (value instanceof DynamicObject) {
            ids.add(String.valueOf(((DynamicObject) value).getPkValue()));
        } else if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                Object item = row;
                if (row instanceof DynamicObject && ((DynamicObject) row).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) row).get("fbasedataid");
                }
                if (item instanceof DynamicObject) {
                    item = ((DynamicObject) item).getPkValue();
                }
                if (item != null) {
                    ids.add(String.valueOf(item));
                }
            }
        }
        return ids;
    }

    /** How many different values of the field the rows passing the filters have. */
    protected Integer queryCountNowriteoff(String entityId, String field, QFilter[] filters) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, field, filters)) {
            if (row.get(field) != null) {
                values.add(row.get(field));
            }
        }
        return values.size();
    }

    /**
     * The total not yet written off of the rows passing the filters: the write-off type's "unwriteoff" field of the
     * bill, or its expression (the field "nowriteoff" when the type names none).
     */
    protected BigDecimal querySumNowriteoff(String entityId, WfTypeDto wfTypeDto, QFilter[] filters) {
        BigDecimal total = BigDecimal.ZERO;
        for (WfRow row : queryWfRows(entityId, wfTypeDto, filters, false)) {
            total = total.add(row.left);
        }
        return total;
    }

    /** Sets the caption of a list's panel (e.g. "凭证（3）"). */
    protected void setBillPanelName(String text, String panelKey) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("text", text);
        getView().updateControlMetadata(panelKey, metadata);
    }

    private void bindLists() {
        for (String key : getBillTypeMap().keySet()) {
            bindList(key);
        }
    }

    /** Shows the side's bills passing its write-off type's and the user's filters (none without a type), and their totals. */
    private void bindList(String key) {
        BillList list = getControl(LIST + key);
        String entityId = getBillTypeMap().get(key);
        WfTypeDto wfTypeDto = entityId == null ? null : getWfTypeDto(entityId);
        if (list == null || wfTypeDto == null) {
            return;
        }
        String userfiltervalue = getUserFilterValue(key);
        QFilter filter = wfTypeDto.getqFilter();
        for (QFilter userFilter : convertQfilter(userfiltervalue, entityId)) {
            filter = filter == null ? userFilter : filter.and(userFilter);
        }
        list.setEntityId(entityId);
        list.setFilter(filter);
        list.clearSelection();
        afterListBindDataCalc(entityId, wfTypeDto, userfiltervalue);
    }

    /** The write-off type the form's scene gives the bill, or null. */
    private WfTypeDto getWfTypeDto(String entityId) {
        DynamicObject wfscene = (DynamicObject) getModel().getValue("wfscene");
        return wfscene == null ? null : wfBusiness.queryWfTypByWfSceneId(wfscene.getLong("id"), entityId);
    }

    private String getUserFilterValue(String key) {
        Object value = getModel().getValue("userfiltervalue" + key);
        return value == null ? null : value.toString();
    }

    /** A selected bill (or bill entry row: entryId is its id, else the bill's own) with what it has left to write off. */
    private static final class WfRow {
        private final DynamicObject data;
        private final long entryId;
        private BigDecimal left;
        private BigDecimal written = BigDecimal.ZERO;

        private WfRow(DynamicObject data, long entryId, BigDecimal left) {
            this.data = data;
            this.entryId = entryId;
            this.left = left;
        }
    }

    private void writeOff() {
        String billEntity = getBillTypeMap().get("1");
        String assEntity = getBillTypeMap().get("2");
        WfTypeDto billType = getWfTypeDto(billEntity);
        WfTypeDto assType = getWfTypeDto(assEntity);
        if (billType == null || assType == null) {
            getView().showTipNotification("请先选择核销场景。");
            return;
        }
        List<WfRow> bills = getWfRows(billEntity, billType, getSelectedIds("1"));
        List<WfRow> assBills = getWfRows(assEntity, assType, getSelectedIds("2"));
        List<WfRecordConfMapingDto> billMapping = wfBusiness.queryWfRecordConfVoByWfTypeId(billType.getWfTypeId(), billEntity);
        List<WfRecordConfMapingDto> assMapping = wfBusiness.queryWfRecordConfVoByWfTypeId(assType.getWfTypeId(), assEntity);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(getWfRecordNumber());
        int b = 0;
        int a = 0;
        while (b < bills.size() && a < assBills.size()) {
            WfRow bill = bills.get(b);
            WfRow ass = assBills.get(a);
            BigDecimal amount = bill.left.min(ass.left);
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("billtype", billEntity);
            entry.set("billid", bill.data.getLong("id"));
            entry.set("billentryid", bill.entryId);
            entry.set("wfamount", amount);
            entry.set("assbilltype", assEntity);
            entry.set("assbillid", ass.data.getLong("id"));
            entry.set("assbillentryid", ass.entryId);
            entry.set("asswfamount", amount);
            setMappedFields(record, entry, bill.data, billMapping);
            setMappedFields(record, entry, ass.data, assMapping);
            for (WfRow row : new WfRow[]{bill, ass}) {
                row.left = row.left.subtract(amount);
                row.written = row.written.add(amount);
            }
            b += bill.left.signum() == 0 ? 1 : 0;
            a += ass.left.signum() == 0 ? 1 : 0;
        }
        if (record.getDynamicObjectCollection("entry").isEmpty()) {
            getView().showTipNotification("请选择要核销的两方单据。");
            return;
        }
        List<String> orgs = getMultiCollectionIdsStr("orgs");
        record.set("taxorg", orgs.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(orgs.get(0)), "bos_org"));
        record.set("wfscene", getModel().getValue("wfscene"));
        record.set("createtime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("wfnumber", "WF" + System.currentTimeMillis());
        DynamicObject[] saved = SaveServiceHelper.save(new DynamicObject[]{record});
        Set<Object> finished = new LinkedHashSet<>();
        for (WfRow bill : bills) {
            if (bill.written.signum() != 0) {
                finished.add(bill.data.get("id"));
            }
        }
        addWrittenOff(billEntity, billType, bills);
        addWrittenOff(assEntity, assType, assBills);
        afterRefreshWfRecordCards(saved);
        bindLists();
        wholeWfSuccessCall(finished.size());
    }

    private List<Object> getSelectedIds(String key) {
        List<Object> ids = new ArrayList<>();
        BillList list = getControl(LIST + key);
        if (list != null) {
            for (ListSelectedRow row : list.getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        return ids;
    }

    /** The write-off type's field of this kind ("writeoff", "unwriteoff"), or null. */
    private static WfTypeFiledDto getWfField(WfTypeDto wfTypeDto, String wffieldtype) {
        for (WfTypeFiledDto dto : wfTypeDto.getWfTypeFiledDto()) {
            if (wffieldtype.equals(dto.getWffieldtype())) {
                return dto;
            }
        }
        return null;
    }

    /** The entry of the bill that holds the field, or null when the bill's head holds it (or it is unknown). */
    private static String getEntryOf(MainEntityType type, String field) {
        IDataEntityProperty property = type.findProperty(field);
        return property == null || property.getParent() == null || property.getParent() == type ? null : property.getParent().getName();
    }

    /** The selected bills, in the order selected, with what each (or each of its entry rows) has left to write off, when something. */
    private List<WfRow> getWfRows(String entityId, WfTypeDto wfTypeDto, List<Object> ids) {
        List<WfRow> rows = new ArrayList<>();
        if (ids.isEmpty()) {
            return rows;
        }
        List<WfRow> found = queryWfRows(entityId, wfTypeDto, new QFilter[]{new QFilter("id", "in", ids)}, true);
        for (Object id : ids) {
            for (WfRow row : found) {
                if (String.valueOf(id).equals(row.data.getString("id")) && row.left.signum() > 0) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The rows passing the filters with what each has left to write off: the type's "unwriteoff" field (its
     * expression over the bill's fields when it has one; the field "nowriteoff" when the type names none). When that
     * field is on an entry of the bill, each entry row is one row. With the record mapping's source fields if asked.
     */
    private List<WfRow> queryWfRows(String entityId, WfTypeDto wfTypeDto, QFilter[] filters, boolean withMapping) {
        WfTypeFiledDto unwriteoff = wfTypeDto == null ? null : getWfField(wfTypeDto, "unwriteoff");
        String expression = unwriteoff == null ? null : unwriteoff.getExpression();
        boolean hasExpression = expression != null && !expression.trim().isEmpty();
        Set<String> fields = new LinkedHashSet<>();
        if (hasExpression) {
            fields.addAll(new BOSExpression(expression).getVars());
        } else {
            fields.add(unwriteoff == null || unwriteoff.getWffieldkey() == null ? "nowriteoff" : unwriteoff.getWffieldkey());
        }
        Set<String> amountFields = new LinkedHashSet<>(fields);
        if (withMapping) {
            for (WfRecordConfMapingDto mapping : wfBusiness.queryWfRecordConfVoByWfTypeId(wfTypeDto.getWfTypeId(), entityId)) {
                fields.add(mapping.getSourcebillcol());
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String entry = null;
        for (String field : amountFields) {
            entry = entry == null ? getEntryOf(type, field) : entry;
        }
        StringBuilder select = new StringBuilder("id");
        if (entry != null) {
            select.append(',').append(entry).append(".id as entryid");
        }
        for (String field : fields) {
            String at = getEntryOf(type, field);
            select.append(',').append(at == null ? field : at + "." + field + " as " + field);
        }
        List<WfRow> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityId, select.toString(), filters)) {
            BigDecimal left;
            if (hasExpression) {
                Map<String, Object> ctx = new HashMap<>();
                for (String field : amountFields) {
                    ctx.put(field, row.get(field) == null ? BigDecimal.ZERO : row.get(field));
                }
                left = new BigDecimal(String.valueOf(FormulaEngine.execExcelFormula(expression, ctx, null)));
            } else {
                left = row.get(amountFields.iterator().next()) == null ? BigDecimal.ZERO : row.getBigDecimal(amountFields.iterator().next());
            }
            rows.add(new WfRow(row, row.getLong(entry == null ? "id" : "entryid"), left));
        }
        return rows;
    }

    /** Copies the bill's fields into the record as the record configuration maps them ("entry.x" to the entry row). */
    private static void setMappedFields(DynamicObject record, DynamicObject entry, DynamicObject bill, List<WfRecordConfMapingDto> mappings) {
        for (WfRecordConfMapingDto mapping : mappings) {
            String target = mapping.getTargetobjcol();
            if (target == null || !bill.containsProperty(mapping.getSourcebillcol())) {
                continue;
            }
            Object value = bill.get(mapping.getSourcebillcol());
            if (target.startsWith("entry.")) {
                entry.set(target.substring("entry.".length()), value);
            } else {
                record.set(target, value);
            }
        }
    }

    /** The bills' (or entry rows') written-off amount ("writeoff" field) grows, and a stored "unwriteoff" field shrinks, by what was written off. */
    private static void addWrittenOff(String entityId, WfTypeDto wfTypeDto, List<WfRow> rows) {
        WfTypeFiledDto writeoff = getWfField(wfTypeDto, "writeoff");
        WfTypeFiledDto unwriteoff = getWfField(wfTypeDto, "unwriteoff");
        String unwriteoffKey = unwriteoff == null ? "nowriteoff"
                : unwriteoff.getExpression() != null && !unwriteoff.getExpression().trim().isEmpty() ? null : unwriteoff.getWffieldkey();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (WfRow row : rows) {
            if (row.written.signum() == 0) {
                continue;
            }
            DynamicObject bill = bills.computeIfAbsent(row.data.get("id"), id -> BusinessDataServiceHelper.loadSingle(id, entityId));
            for (String key : new String[]{writeoff == null ? null : writeoff.getWffieldkey(), unwriteoffKey}) {
                if (key == null) {
                    continue;
                }
                DynamicObject target = bill;
                String entry = getEntryOf(type, key);
                if (entry != null) {
                    for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                        target = entryRow.getLong("id") == row.entryId ? entryRow : target;
                    }
                }
                BigDecimal old = target.get(key) == null ? BigDecimal.ZERO : target.getBigDecimal(key);
                target.set(key, key.equals(unwriteoffKey) ? old.subtract(row.written) : old.add(row.written));
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }
}
