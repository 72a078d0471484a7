// Stand-in for the shared tax library's Excel export helper (kd.taxc.bdtaxr): working replacement written from the project's callers (Apache POI).
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class ExportExcelUtils {

    /**
     * Writes each sheet's rows to one .xlsx file (a temporary file): the header row holds the last
     * header text of each @ExcelProperty field, columns ordered by index then declaration order.
     * Null when there are no sheets or writing fails.
     */
    public static File exportExcelWithMultipleSheet(List<MultipleSheetPropety> sheets, String fileName) {
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        try (Workbook book = new XSSFWorkbook()) {
            for (MultipleSheetPropety sheetData : sheets) {
                String name = sheetData.getSheet() != null && sheetData.getSheet().getSheetName() != null
                        ? sheetData.getSheet().getSheetName() : "Sheet" + (book.getNumberOfSheets() + 1);
                Sheet sheet = book.createSheet(name);
                List<? extends BaseRowModel> rows = sheetData.getData();
                if (rows == null || rows.isEmpty()) {
                    continue;
                }
                List<Field> columns = columns(rows.get(0).getClass());
                Row header = sheet.createRow(0);
                for (int c = 0; c < columns.size(); c++) {
                    String[] titles = columns.get(c).getAnnotation(ExcelProperty.class).value();
                    header.createCell(c).setCellValue(titles.length == 0 ? columns.get(c).getName() : titles[titles.length - 1]);
                }
                int r = 1;
                for (BaseRowModel bean : rows) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < columns.size(); c++) {
                        Field f = columns.get(c);
                        f.setAccessible(true);
                        setCell(row.createCell(c), f.get(bean));
                    }
                }
            }
            File file = File.createTempFile(fileName == null ? "export" : fileName, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            return file;
        } catch (IOException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Exports what the view's list ("billlistap") shows: the rows of its entity that pass its
     * filters, all fields, to "fileName.xlsx", and opens the file's download address in the view.
     */
    public static void exportList(IFormView view, String fileName) {
        BillList list = view.getControl("billlistap");
        if (list == null || list.getEntityId() == null) {
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        if (list.getFilter() != null) {
            filters.add(list.getFilter());
        }
        if (list.getFilterParameter() != null && list.getFilterParameter().getQFilters() != null) {
            filters.addAll(list.getFilterParameter().getQFilters());
        }
        String fields = MetadataUtil.getAllFieldToQuery(list.getEntityId());
        DynamicObjectCollection rows = QueryServiceHelper.query(list.getEntityId(), fields, filters.toArray(new QFilter[0]));
        List<String> names = new ArrayList<>(Arrays.asList(fields.split(",")));
        names.removeIf(String::isEmpty);
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet("Sheet1");
            Row header = sheet.createRow(0);
            for (int c = 0; c < names.size(); c++) {
                header.createCell(c).setCellValue(names.get(c));
            }
            int r = 1;
            for (DynamicObject data : rows) {
                Row row = sheet.createRow(r++);
                for (int c = 0; c < names.size(); c++) {
                    setCell(row.createCell(c), data.get(names.get(c)));
                }
            }
            view.openUrl(TemplateShowUtils.saveExcelToRedisServer(book, fileName));
        } catch (IOException e) {
            throw new IllegalStateException("Export failed: " + e.getMessage(), e);
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(ExcelProperty.class)) {
                    fields.add(f);
                }
            }
        }
        List<Field> ordered = new ArrayList<>(fields);
        ordered.sort(Comparator.comparingInt(f -> {
            int index = f.getAnnotation(ExcelProperty.class).index();
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        return ordered;
    }

    private static void setCell(Cell cell, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            value = d.containsProperty("name") ? d.get("name") : d.getPkValue();
        }
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).longValue());
        } else if (value instanceof Date) {
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }
}
