/*
 * Maps each input-invoice entity name to a prebuilt QFilter and to the comma-separated key fields
 * that identify one invoice of that kind. Callers resolve an entry from the entity name with
 * getInvoiceTypeEnum, then query with getFilter and read the key fields from getInvoicepkids.
 * Every filter is built once when the enum class initialises, and getFilter hands back that same
 * instance on every call.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

public enum InputInvoiceFilterEnum {

    /**
     * Special, toll and motor invoices share one set of conditions: deduction purpose "1",
     * authenticate flag "2" or "3", invoice status "0", and a non-null tax period.
     */
    RIM_INV_SPECIAL("rim_inv_special", new QFilter("deduction_purpose", "=", "1")
            .and(new QFilter("authenticate_flag", "in", Arrays.asList("2", "3"))).and(new QFilter("invoice_status", "=", "0")).and(new QFilter("tax_period", "is not null", null)), "invoice_code,invoice_no"),

        RIM_INV_TOLL("rim_inv_toll", new QFilter("deduction_purpose", "=", "1")
                .and(new QFilter("authenticate_flag", "in", Arrays.asList("2", "3"))).and(new QFilter("invoice_status", "=", "0")).and(new QFilter("tax_period", "is not null", null)), "invoice_code,invoice_no"),

    RIM_INV_MOTOR("rim_inv_motor", new QFilter("deduction_purpose", "=", "1")
            .and(new QFilter("authenticate_flag", "in", Arrays.asList("2", "3"))).and(new QFilter("invoice_status", "=", "0")).and(new QFilter("tax_period", "is not null", null)), "invoice_code,invoice_no"),

    /**
     * Status "0" and a non-null tax period are required first, then a nested filter admits type
     * ELECTRIC_27 rows through the authenticate and deduction fields, or ELECTRIC_26 rows through
     * transport_deduction alone.
     */
    RIM_INV_ELECTRIC("rim_inv_electric", new QFilter("invoice_status", "=", "0")
            .and("tax_period", "is not null", null)
            .and(new QFilter("invoice_type", "=", InvoiceTypeEnum.ELECTRIC_27.getInvoiceId())
            .and("authenticate_flag", "in", Arrays.asList("2", "3")).and("deduction_purpose", "=", "1")
            .or(new QFilter("invoice_type", "=", InvoiceTypeEnum.ELECTRIC_26.getInvoiceId())
                    .and("transport_deduction","=","1"))), "invoice_no"),
    /**
     * Train, air and paper transport tickets check only transport_deduction and tax period, with
     * no invoice status condition.
     */
    RIM_INV_TRAIN("rim_inv_train", new QFilter("transport_deduction", "=", "1").and(new QFilter("tax_period", "is not null", null)), "train_num,sequence_no"),
    RIM_INV_AIR("rim_inv_air", new QFilter("transport_deduction", "=", "1").and(new QFilter("tax_period", "is not null", null)), "eticket_no"),
    RIM_INV_TRANSPORT("rim_inv_transport", new QFilter("transport_deduction", "=", "1").and(new QFilter("tax_period", "is not null", null)), "invoice_code,invoice_no"),
    /**
     * Customs entries need authenticate flag exactly "2", and a declaration number that contains
     * "L" anywhere, because "like" is used with "%L%".
     */
    RIM_INV_CUSTOM("rim_inv_custom", new QFilter("authenticate_flag", "=", "2").and(new QFilter("deduction_purpose", "=", "1"))
            .and(new QFilter("tax_period", "is not null", null).and(new QFilter("custom_declaration_no", "like", "%L%"))), "custom_declaration_no"),
    RIM_INV_ORDINARY("rim_inv_ordinary", new QFilter("invoice_type", "=", InvoiceTypeEnum.ORDINARY1.getInvoiceId()).and("invoice_status", "=", "0")
            .and("transport_deduction", "=","1")
            .and("tax_period", "is not null", null), "invoice_code,invoice_no"),
    /**
     * The electronic air, train and toll entries filter only on status "0" and a non-null tax
     * period.
     */
    RIM_INV_AIR_ELE("rim_inv_air_ele", new QFilter("invoice_status", "=", "0")
            .and(new QFilter("tax_period", "is not null", null)), "invoice_no"),
    RIM_INV_TRAIN_ELE("rim_inv_train_ele", new QFilter("invoice_status", "=", "0")
            .and(new QFilter("tax_period", "is not null", null)), "invoice_no"),
    RIM_INV_TOLL_ELE_NEW("rim_inv_toll_ele_new", new QFilter("invoice_status", "=", "0")
            .and(new QFilter("tax_period", "is not null", null)), "invoice_no"),
    RIM_INV_MOTOR_ELE("rim_inv_motor_ele", new QFilter("invoice_status", "=", "0")
            .and(new QFilter("authenticate_flag", "in", Arrays.asList("2", "3")))
            .and(new QFilter("tax_period", "is not null", null)), "invoice_no");

    private String invoiceNumber;
    private QFilter filter;
    private String invoicepkid;

    InputInvoiceFilterEnum(String invoiceNumber, QFilter filter, String invoicepkid) {
        this.invoiceNumber = invoiceNumber;
        this.filter = filter;
        this.invoicepkid = invoicepkid;
    }

    /**
     * Linear scan in declaration order, returning the first entry whose entity name matches. An
     * unknown or null name returns null, so callers must check the result.
     */
    public static InputInvoiceFilterEnum getInvoiceTypeEnum(String invoiceNumber) {
        for (InputInvoiceFilterEnum invoiceType : InputInvoiceFilterEnum.values()) {
            if (invoiceType.getInvoiceNumber().equals(invoiceNumber)) {
                return invoiceType;
            }
        }
        return null;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public QFilter getFilter() {
        return filter;
    }

    public String getInvoicepkid() {
        return invoicepkid;
    }

    /**
     * For example, "invoice_code,invoice_no" yields two field names, and "invoice_no" yields one.
     */
    public String[] getInvoicepkids() {
        return invoicepkid.split(",");
    }

}
