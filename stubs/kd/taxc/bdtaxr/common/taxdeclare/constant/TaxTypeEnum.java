// Stand-in for the shared tax library's tax types with their declaration templates (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.constant;

/** A tax with the template types (tcvat_nsrxx "type") of its returns. */
public enum TaxTypeEnum {
    /** VAT returns: general taxpayer, small-scale and the group (summary) filing variants; not prepayment. */
    TCVAT("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_hz_fzjg", "zzsybnsr_yz_zjg",
            "zzsybnsr_yz_fzjg");

    private final String[] templates;

    TaxTypeEnum(String... templates) {
        this.templates = templates;
    }

    public String[] getTemplates() {
        return templates.clone();
    }
}
