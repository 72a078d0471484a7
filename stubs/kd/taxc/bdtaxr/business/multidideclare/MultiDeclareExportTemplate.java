// Stand-in for the shared tax library's multi-column report export (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.taxc.bdtaxr.business.constant.ExportHiddenFlagEnum;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class MultiDeclareExportTemplate {

    /**
     * Adds one sheet for the stored multi-column report: a header row, then one line per static
     * cell (cell key, value) in key order, then for each dynamic row group one line per row
     * (group, then "column=value" pairs). Nothing is added when the report cannot be read.
     */
    public void createExcelSheet(Workbook book, Long modelId, Long id, ExportHiddenFlagEnum hiddenFlag) {
        TaxResult<DeclareResponseModel> result = DeclareDataServiceHelper.queryDeclareData(modelId, id);
        if (!result.isSuccess() || result.getData() == null) {
            return;
        }
        String name = "multi_" + id;
        Sheet sheet = book.getSheet(name) != null ? book.getSheet(name) : book.createSheet(name);
        int r = 0;
        Row header = sheet.createRow(r++);
        header.createCell(0).setCellValue("cell");
        header.createCell(1).setCellValue("value");
        List<String> keys = new ArrayList<>(result.getData().getData().keySet());
        keys.sort(String::compareTo);
        for (String key : keys) {
            Row row = sheet.createRow(r++);
            row.createCell(0).setCellValue(key);
            row.createCell(1).setCellValue(result.getData().getData().get(key));
        }
        for (DynamicRowModel dyn : result.getData().getDynRowList()) {
            for (Map<String, String> values : dyn.getRowList()) {
                Row row = sheet.createRow(r++);
                row.createCell(0).setCellValue(dyn.getDynRowNo());
                int c = 1;
                for (Map.Entry<String, String> e : values.entrySet()) {
                    row.createCell(c++).setCellValue(e.getKey() + "=" + e.getValue());
                }
            }
        }
    }
}
