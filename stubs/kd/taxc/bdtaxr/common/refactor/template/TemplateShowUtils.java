// Stand-in for the shared tax library's report export helper (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.refactor.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;

public class TemplateShowUtils {
    /** Keeps the workbook as a temporary file (fileName.xlsx, 5000 s) and returns its download URL. */
    public static String saveExcelToRedisServer(XSSFWorkbook workbook, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store the workbook " + fileName, e);
        }
    }
}
