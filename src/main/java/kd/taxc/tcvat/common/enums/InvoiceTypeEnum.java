/*
 * Three fixed invoice-type constants, each holding one immutable Long id that the constructor sets
 * and getInvoiceId returns; the enum has no other state or lookup.
 */
package kd.taxc.tcvat.common.enums;

/**
 * Input invoice types that the deductible-invoice filters name. The invoice id is the id of the
 * invoice type (bd_invoicetype), which is its type number.
 */
public enum InvoiceTypeEnum {

    ORDINARY1(1L),
    ELECTRIC_26(26L),
    ELECTRIC_27(27L);

    private final Long invoiceId;

    InvoiceTypeEnum(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }
}
