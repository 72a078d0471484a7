/*
 * Maps four income-rule entry kinds to their database tables and to the column names that hold
 * each entry's source table, filter text, condition JSON, difference-invoice flag, VAT rate and
 * data type. The getters expose each name, and toString prints all seven fields.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

public enum IncomeRuleEntryEnum {

    /**
     * invoiceentity and entryentity2 use column names with the suffixes 12 and 2. entryentity1 and
     * entryentity11 share the same unsuffixed names but point at different tables.
     */
    invoiceentity("t_tcvat_income_entry", "ftable12", "ffiltercondition", "fconditionjson",
            "fdifferenceinvoice", "fvatrate12", "fdatatype12"),
    entryentity2("t_tcvat_income_tax_entry", "ftable2", "ffiltercondition2", "fconditionjson2",
            "fdifferenceinvoice2", "fvatrate2", "fdatatype2"),
    entryentity1("t_tcvat_rule_inc_qtbhs", "ftable", "ffiltercondition", "fconditionjson",
            "fdifferenceinvoice", "fvatrate", "fdatatype"),
    entryentity11("t_tcvat_rule_inc_qtse", "ftable", "ffiltercondition", "fconditionjson",
            "fdifferenceinvoice", "fvatrate","fdatatype");

    private final String table;
    private final String tableField;
    private final String txtField;
    private final String jsonField;
    private final String differenceinvoiceField;
    private final String rateField;
    private final String dataTypeField;

    /**
     * The arguments are positional strings, so swapping two of them silently maps the wrong
     * column.
     */
    IncomeRuleEntryEnum(String table, String tableField,String txtField, String jsonField, String differenceinvoiceField, String rateField,String dataTypeField) {
        this.table = table;
        this.tableField = tableField;
        this.txtField = txtField;
        this.jsonField = jsonField;
        this.differenceinvoiceField = differenceinvoiceField;
        this.rateField = rateField;
        this.dataTypeField = dataTypeField;
    }

    public String getDifferenceinvoiceField() {
        return differenceinvoiceField;
    }

    public String getTable() {
        return table;
    }

    public String getTxtField() {
        return txtField;
    }

    public String getJsonField() {
        return jsonField;
    }

    public String getTableField() {
        return tableField;
    }

    public String getDataTypeField() {
        return dataTypeField;
    }

    public String getRateField() {
        return rateField;
    }

    /**
     * The output is labelled CustomEnum and lists the fields in a different order from the
     * constructor.
     */
    @Override
    public String toString() {
        return "CustomEnum{" +
                "table='" + table + '\'' +
                ", txtField='" + txtField + '\'' +
                ", jsonField='" + jsonField + '\'' +
                ", tableField='" + tableField + '\'' +
                ", differenceinvoiceField='" + differenceinvoiceField + '\'' +
                ", rateField='" + rateField + '\'' +
                ", dataTypeField='" + dataTypeField + '\'' +
                '}';
    }
}
