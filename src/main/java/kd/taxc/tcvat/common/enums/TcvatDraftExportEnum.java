/*
 * Binds each draft overview form identifier to the export service that writes that form. Each
 * service instance is created once, when the enum class initializes, and is shared by every
 * caller. getByFormId is the entry point: it resolves a form id to its constant, and
 * getExportService then supplies the service.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.business.service.draft.export.ExportService;
import kd.taxc.tcvat.business.service.draft.export.GeneralTaxpayerOverviewTableExportServiceImpl;
import kd.taxc.tcvat.business.service.draft.export.SmallScaleTaxpayerOverviewExportServiceImpl;
import kd.taxc.tcvat.business.service.draft.export.SummaryVatOverviewTableExportServiceImpl;

public enum TcvatDraftExportEnum {

    // 一般纳税人
    TCVAT_ZLB_ZZSYBNSR("tcvat_zlb_zzsybnsr", new GeneralTaxpayerOverviewTableExportServiceImpl()),
    // 汇总纳税人
    TCVAT_ZLB_ZZSYBNSR_HZYB("tcvat_zlb_zzsybnsr_hzyb", new SummaryVatOverviewTableExportServiceImpl()),
    // 小规模纳税人
    TCVAT_ZLB_ZZSXGMMNSR("tcvat_zlb_zzsxgmnsr", new SmallScaleTaxpayerOverviewExportServiceImpl());

    private final String formId;

    private final ExportService exportService;

    TcvatDraftExportEnum(String formId, ExportService exportService) {
        this.formId = formId;
        this.exportService = exportService;
    }

    public ExportService getExportService() {
        return exportService;
    }

    /**
     * Does a linear match on the form id string, not on the constant name. It returns null for an
     * unknown or null id, so callers must check the result before calling getExportService.
     */
    public static TcvatDraftExportEnum getByFormId(String formId) {
        for (TcvatDraftExportEnum draftExportEnum : TcvatDraftExportEnum.values()) {
            if (draftExportEnum.formId.equals(formId)) {
                return draftExportEnum;
            }
        }
        return null;
    }
}
