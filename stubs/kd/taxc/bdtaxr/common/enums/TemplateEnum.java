// Stand-in for the shared tax library's draft templates (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums;

/**
 * Draft templates: the draft template type, the declaration type it feeds (none for accrual
 * drafts) and the entity that lists drafts of the template.
 */
public enum TemplateEnum {
    DRAFT_ZZSYBNSR("draft_zzsybnsr", "zzsybnsr", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_MULTI("draft_zzsybnsr_multi", "zzsybnsr", "tctb_draft_main"),
    DRAFT_ZZSXGMNSR("draft_zzsxgmnsr", "zzsxgmnsr", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_YBHZ("draft_zzsybnsr_ybhz", "zzsybnsr_ybhz", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_HZ_ZJG("draft_zzsybnsr_hz_zjg", "zzsybnsr_hz_zjg", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_HZ_FZJG("draft_zzsybnsr_hz_fzjg", "zzsybnsr_hz_fzjg", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_YZ_ZJG("draft_zzsybnsr_yz_zjg", "zzsybnsr_yz_zjg", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_YZ_FZJG("draft_zzsybnsr_yz_fzjg", "zzsybnsr_yz_fzjg", "tctb_draft_main"),
    DRAFT_ZZSYBNSR_SJJT("draft_zzsybnsr_sjjt", null, "tcvat_sjjt_draft_query"),
    DRAFT_ZZSYBNSR_SJJT_MULTI("draft_zzsybnsr_sjjt_multi", null, "tcvat_sjjt_draft_query"),
    DRAFT_ZZSXGMNSR_SJJT("draft_zzsxgmnsr_sjjt", null, "tcvat_sjjt_draft_query"),
    DRAFT_ZZSYBNSR_YBHZ_SJJT("draft_zzsybnsr_ybhz_sjjt", null, "tcvat_sjjt_draft_query"),
    DRAFT_ZZSYBNSR_HZ_ZJG_SJJT("draft_zzsybnsr_hz_zjg_sjjt", null, "tcvat_sjjt_draft_query"),
    DRAFT_ZZSYBNSR_YZ_ZJG_SJJT("draft_zzsybnsr_yz_zjg_sjjt", null, "tcvat_sjjt_draft_query"),
    VAT_RTA("VAT_RTA", null, "tcvat_rta_query"),
    VAT_RTA_HZ("VAT_RTA_HZ", null, "tcvat_rta_query");

    private final String draftType;
    private final String declareType;
    private final String draftQueryPage;

    TemplateEnum(String draftType, String declareType, String draftQueryPage) {
        this.draftType = draftType;
        this.declareType = declareType;
        this.draftQueryPage = draftQueryPage;
    }

    /** The declaration type the draft feeds, or null. */
    public String getDeclareType() {
        return declareType;
    }

    /** The entity that lists drafts of this template. */
    public String getDraftQueryPage() {
        return draftQueryPage;
    }

    /** The template of this draft type, or null. */
    public static TemplateEnum getEnumByDraftType(String draftType) {
        for (TemplateEnum t : values()) {
            if (t.draftType.equals(draftType)) {
                return t;
            }
        }
        return null;
    }
}
