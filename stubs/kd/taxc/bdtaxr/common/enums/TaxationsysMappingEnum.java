// Stand-in for the shared tax library's taxation system mapping (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    /** China; the project uses id 1L for it. */
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
