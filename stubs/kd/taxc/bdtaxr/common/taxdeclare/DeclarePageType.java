// Stand-in for the shared tax library's declaration step pages (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

/** A page (form) shown for one step of a draft or declaration wizard. */
public enum DeclarePageType {
    TCVAT_YBNSR_PAGE1("tcvat_policy_confirm"),
    TCVAT_YBNSR_PAGE2("tcvat_account_tree"),
    TCVAT_YBNSR_PAGE2_ACCOUNT_TAB("tcvat_account_select_tab"),
    TCVAT_YBNSR_PAGE3("tcvat_zlb_zzsybnsr"),
    TCVAT_XGMNSR_PAGE1("tcvat_xgm_policy_confirm"),
    TCVAT_XGMNSR_PAGE2("tcvat_xgm_account_tree"),
    TCVAT_XGMNSR_PAGE3("tcvat_zlb_zzsxgmnsr"),
    TCVAT_YBHZ_PAGE1("tcvat_ybhz_policy_confirm"),
    TCVAT_YBHZ_PAGE2("tcvat_hz_account_tree"),
    TCVAT_YBHZ_PAGE3("tcvat_zlb_zzsybnsr_hzyb"),
    TCVAT_PREPAY_PAGE1("tcvat_project_account"),
    TCVAT_PREPAY_PAGE2("bdtaxr_declare_old");

    private final String entity;

    DeclarePageType(String entity) {
        this.entity = entity;
    }

    /** The form id of the page. */
    public String getEntity() {
        return entity;
    }
}
