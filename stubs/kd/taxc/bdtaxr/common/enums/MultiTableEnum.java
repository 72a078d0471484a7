// Stand-in for the shared tax library's multi-table report models (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Multi-table report models: the model number and the report's main table. TSCOO1 is the VAT
 * overview (ZLB) report, TSD001 the accrual/refund draft report. A model's id is the id of its
 * row (by number) in MODEL_ENTITY.
 */
public enum MultiTableEnum {
    TSCOO1("TSC001", "tcvat_declare_main_tsc", "tpo_declare_detail_tsc"),
    TSD001("TSD001", "tpo_declare_main_tsd", "tpo_declare_detail_tsd");

    /** The report model entity (number, name). */
    public static final String MODEL_ENTITY = "tpo_declare_model";

    private final String model;
    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(String model, String declareMainTable, String declareDetailTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    /** The report's cell table (rows: entryid = report id, cellnumber, dynrowno, index, value). */
    public String getDeclareDetailTabled() {
        return declareDetailTable;
    }

    /** The model with this number, or null. */
    public static MultiTableEnum getMultiTableByModelNumber(String number) {
        for (MultiTableEnum table : values()) {
            if (table.model.equals(number)) {
                return table;
            }
        }
        return null;
    }

    /** The model with this id, or null. */
    public static MultiTableEnum getByModelId(Long modelId) {
        for (MultiTableEnum table : values()) {
            if (modelId != null && modelId.equals(table.getModelId())) {
                return table;
            }
        }
        return null;
    }

    /** The model whose main table holds the report with this id, or null. */
    public static MultiTableEnum getByReportId(Long id) {
        for (MultiTableEnum table : values()) {
            if (id != null && QueryServiceHelper.exists(table.declareMainTable, new QFilter[]{new QFilter("id", "=", id)})) {
                return table;
            }
        }
        return null;
    }

    public Long getModelId() {
        return getModelIdByNumber(model);
    }

    /** The id of the report model with this number, or null when there is none. */
    public static Long getModelIdByNumber(String number) {
        DynamicObject row = QueryServiceHelper.queryOne(MODEL_ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.getLong("id");
    }
}
