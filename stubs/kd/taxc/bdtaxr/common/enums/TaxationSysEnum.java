// Stand-in for the shared tax library's taxation systems (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationSysEnum {
    /** Mainland China; the project uses id 1L for it. */
    CHAIN_MAINLAND(1L);

    private final Long id;

    TaxationSysEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
