// Stand-in for the shared tax library's declaration sheet export (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;

public class TemplateShowUtils {
    /**
     * Adds one sheet per table of the declaration (tcvat_nsrxx id sbbid): a header row with the
     * field names, then one row per table row (values as text). A missing declaration adds nothing.
     */
    public static void createExcelSheet(XSSFWorkbook book, Long sbbid) {
        if (book == null || sbbid == null) {
            return;
        }
        DynamicObject declare = YbnsrServiceHelper.queryYbnsrWithId(String.valueOf(sbbid));
        if (declare == null) {
            return;
        }
        Map<String, DynamicObjectCollection> tables = YbnsrService.queryYbnsrTable(declare.getString("type"),
                declare.getString("id"), declare.getString("org"), null);
        for (Map.Entry<String, DynamicObjectCollection> table : tables.entrySet()) {
            String name = table.getKey().length() > 31 ? table.getKey().substring(0, 31) : table.getKey();
            if (book.getSheet(name) != null) {
                continue;
            }
            Sheet sheet = book.createSheet(name);
            List<String> fields = new ArrayList<>();
            for (DynamicObject row : table.getValue()) {
                for (String key : row.values().keySet()) {
                    if (!fields.contains(key)) {
                        fields.add(key);
                    }
                }
            }
            Collections.sort(fields);
            Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            int r = 1;
            for (DynamicObject row : table.getValue()) {
                Row line = sheet.createRow(r++);
                for (int c = 0; c < fields.size(); c++) {
                    Object value = row.get(fields.get(c));
                    line.createCell(c).setCellValue(value == null ? "" : String.valueOf(
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
                }
            }
        }
    }
}
