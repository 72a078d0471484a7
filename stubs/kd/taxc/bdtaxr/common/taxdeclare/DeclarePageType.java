// Stand-in for the shared tax library's declaration step pages (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

/** A page (form) shown for one step of a draft or declaration wizard. */
public enum DeclarePageType {
    TCVAT_YBNSR_PAGE1("tcvat_policy_confirm", "政策确认"),
    TCVAT_YBNSR_PAGE2("tcvat_account_tree", "计税台账"),
    TCVAT_YBNSR_PAGE2_ACCOUNT_TAB("tcvat_account_select_tab", "计税台账明细"),
    TCVAT_YBNSR_PAGE3("tcvat_zlb_zzsybnsr", "纳税总览表"),
    TCVAT_XGMNSR_PAGE1("tcvat_xgm_policy_confirm", "政策确认"),
    TCVAT_XGMNSR_PAGE2("tcvat_xgm_account_tree", "计税台账"),
    TCVAT_XGMNSR_PAGE3("tcvat_zlb_zzsxgmnsr", "纳税总览表"),
    TCVAT_YBHZ_PAGE1("tcvat_ybhz_policy_confirm", "政策确认"),
    TCVAT_YBHZ_PAGE2("tcvat_hz_account_tree", "计税台账"),
    TCVAT_YBHZ_PAGE3("tcvat_zlb_zzsybnsr_hzyb", "纳税总览表"),
    TCVAT_PREPAY_PAGE1("tcvat_project_account", "预缴台账"),
    TCVAT_PREPAY_PAGE2("bdtaxr_declare_old", "预缴申报表");

    private final String entity;
    private final String name;

    DeclarePageType(String entity, String name) {
        this.entity = entity;
        this.name = name;
    }

    /** The form id of the page. */
    public String getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }
}
