// Stand-in for the shared tax library's rule entry / VAT-rate field map (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.impt;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/** One entry grid of a fetch rule: its key, its data-type field and its VAT-rate field. */
public enum TcvatEntryEntityVatRateEnum {
    INCOME_INVOICE("invoiceentity", "datatype12", "vatrate12", "专用发票不含税收入"),
    INCOME_INVOICE_TAX("entryentity2", "datatype2", "vatrate2", "专用发票税额"),
    INCOME_OTHER("entryentity1", "datatype1", "vatrate1", "其他发票不含税收入"),
    INCOME_OTHER_TAX("entryentity11", "datatype11", "vatrate11", "其他发票税额"),
    ENTRY("entryentity", "datatype", "vatrate", "规则明细"),
    ENTRY1("entryentity1", "datatype1", "vatrate1", "规则明细");

    private final String entryEntity;
    private final String dataTypeField;
    private final String vatRateField;
    private final String name;

    TcvatEntryEntityVatRateEnum(String entryEntity, String dataTypeField, String vatRateField, String name) {
        this.entryEntity = entryEntity;
        this.dataTypeField = dataTypeField;
        this.vatRateField = vatRateField;
        this.name = name;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public String getDataTypeField() {
        return dataTypeField;
    }

    public String getVatRateField() {
        return vatRateField;
    }

    public MultiLangEnumBridge getEntryEntityName() {
        return new MultiLangEnumBridge(name, "TcvatEntryEntityVatRateEnum_" + ordinal(), "taxc-bdtaxr-common");
    }
}
