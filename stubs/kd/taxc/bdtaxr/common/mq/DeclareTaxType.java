// Stand-in for the shared tax library's declared tax types (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.mq;

/** A declared tax and the id of its base tax category (VAT is category 1). */
public enum DeclareTaxType {
    ZZS(1L);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
