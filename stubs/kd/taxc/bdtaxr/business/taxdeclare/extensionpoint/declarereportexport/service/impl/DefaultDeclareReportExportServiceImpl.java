// Stand-in for the shared tax library's default declaration report export (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportexport.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.constant.ExportHiddenFlagEnum;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareExportTemplate;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Exports a stored multi-column report as an Excel file for the import template, and gives the
 * temporary file's download url. Extensions override it for their own layouts.
 */
public class DefaultDeclareReportExportServiceImpl {

    /** The url of the exported report billId; "" when no report has that id. */
    public String getExcelDataURLForImpTemplateByType(String type, Long billId) {
        for (MultiTableEnum table : MultiTableEnum.values()) {
            if (billId != null && QueryServiceHelper.exists(table.getDeclareMainTable(), new QFilter[]{new QFilter("id", "=", billId)})) {
                try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    new MultiDeclareExportTemplate().createExcelSheet(book, table.getModelId(), billId, ExportHiddenFlagEnum.ALL_EXIST);
                    book.write(out);
                    return CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(type + "_" + billId + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
                } catch (IOException e) {
                    throw new IllegalStateException("Export of report " + billId + " failed", e);
                }
            }
        }
        return "";
    }
}
