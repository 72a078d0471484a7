// Stand-in for the shared tax library's default declaration report export (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportexport.service.impl;

import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.taxc.bdtaxr.business.constant.ExportHiddenFlagEnum;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareExportTemplate;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;

/**
 * Exports a stored multi-column report as an Excel file for the import template, and gives the
 * temporary file's download url. Extensions override it for their own layouts.
 */
public class DefaultDeclareReportExportServiceImpl {

    /** The url of the exported report billId; "" when no report has that id. */
    public String getExcelDataURLForImpTemplateByType(String type, Long billId) {
        MultiTableEnum table = MultiTableEnum.getByReportId(billId);
        if (table == null) {
            return "";
        }
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            new MultiDeclareExportTemplate().createExcelSheet(book, table.getModelId(), billId, ExportHiddenFlagEnum.ALL_EXIST);
            return TemplateShowUtils.saveExcelToRedisServer(book, type + "_" + billId);
        } catch (IOException e) {
            throw new IllegalStateException("Export of report " + billId + " failed", e);
        }
    }
}
