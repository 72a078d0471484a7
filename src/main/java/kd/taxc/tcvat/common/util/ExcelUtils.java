/*
 * Writes lists of annotated row objects into a POI workbook, one sheet per map key. exportExcel
 * walks each sheet's blocks in order. buildSheetContent turns one block into optional bold title
 * rows, header rows built from each column's header names with equal neighbours merged, and data
 * rows read through getters, with child rows nested and grouped under their parent. Each step
 * returns the next free row index, and the caller carries it into the following block, so blocks
 * stack downward without overlapping. Column widths are fitted once per sheet, after all of its
 * blocks are written.
 */
package kd.taxc.tcvat.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.sdk.kingscript.util.Tuple;
import kd.taxc.tcvat.common.annotation.Child;
import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.dto.TcvatDraftExportListDto;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelUtils {



    public static Workbook exportExcel(Workbook workbook, Map<String, List<TcvatDraftExportListDto>> sheetMap) {
        // One header style serves every sheet of this workbook; data cells get their own styles
        // later because each needs its own alignment.
        CellStyle cellStyle = ExcelUtils.getDefaultCellStyle(workbook);
        for (Map.Entry<String, List<TcvatDraftExportListDto>> entry : sheetMap.entrySet()) {
                Sheet sheet = createSheet(workbook, entry.getKey());
                List<TcvatDraftExportListDto> list = entry.getValue();
                int sheetColumnNum = 0;
                int startRowIndex = 0;
                for (TcvatDraftExportListDto tcvatDraftExportListDto : list) {
                    // getEmptyRow leaves that many blank rows before the block; if the last block
                    // left next free row 7 and getEmptyRow is 2, rows 7 and 8 stay blank and this
                    // block starts at 9.
                    startRowIndex += tcvatDraftExportListDto.getEmptyRow();
                    Tuple<Integer, Integer> rowIndexColumnIndexTuple = buildSheetContent(sheet, tcvatDraftExportListDto, startRowIndex, cellStyle);
                    int columnSize = rowIndexColumnIndexTuple.getValue();
                    // Blocks of one sheet may have different column counts, so the widest block
                    // decides how many columns are auto-sized.
                    if (sheetColumnNum < columnSize) {
                        sheetColumnNum = columnSize;
                    }
                    // The tuple key is the row after the block's last written row, so the next
                    // block starts below it.
                    startRowIndex = rowIndexColumnIndexTuple.getKey();
                }
            // Sizing runs after all blocks so each column fits the widest content from every block
            // of the sheet.
            for (int i = 0; i < sheetColumnNum; i++) {
                sheet.autoSizeColumn(i);
            }
            }
        return workbook;
    }

    public static Sheet createSheet(Workbook workbook,String sheetName) {
        // 创建 sheet
        return workbook.createSheet(sheetName);

    }
    /**
     * Writes one block from startRowIndex down and returns the next free row as key and the
     * visible column count as value.
     */
    private static Tuple<Integer, Integer> buildSheetContent(Sheet sheet, TcvatDraftExportListDto draftExportList, int startRowIndex, CellStyle cellStyle) {
        Class clazz = draftExportList.getClazz();
        Field[] declaredFields = clazz.getDeclaredFields();
        List<Field> exportFields = new ArrayList<>(16);
        List<ExcelProperty> headers = new ArrayList<>(16);

        int index = 0;
        List<Integer> hiddenColumnIndexes = draftExportList.getHiddenColumnIndexes();
        for (Field declaredField : declaredFields) {
            if (declaredField.isAnnotationPresent(ExcelProperty.class)) {
                ExcelProperty excelProperty = declaredField.getAnnotation(ExcelProperty.class);
                // A field whose columnIndex is in the hidden list gets no header, no data cell and
                // no column.
                if (CollectionUtils.isNotEmpty(hiddenColumnIndexes) &&
                        hiddenColumnIndexes.contains(excelProperty.columnIndex())) {
                    continue;
                }
                // index stays 0, so only a negative columnIndex lands here; such fields go to the
                // front, the later-met one first, while all others keep getDeclaredFields order,
                // and that order is the column order.
                if (excelProperty.columnIndex() < index) {
                    exportFields.add(0, declaredField);
                    headers.add(0, excelProperty);
                    continue;
                }
                exportFields.add(declaredField);
                headers.add(excelProperty);
            }
        }
        // 特殊行标题
        CellStyle exclusiveRowCellStyle = sheet.getWorkbook().createCellStyle();
        // One bold style is shared by every title row of this block.
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        exclusiveRowCellStyle.setFont(font);
        for (Object value : draftExportList.getExclusiveRows()) {
            Row row = sheet.createRow(startRowIndex++);
            Cell cell = row.createCell(0);
            cell.setCellValue(value.toString());
            cell.setCellStyle(exclusiveRowCellStyle);
            // startRowIndex was already advanced, so startRowIndex - 1 is the row just created;
            // the merge spans every visible column so the title reads across the block's width.
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex - 1, startRowIndex - 1, 0, headers.size() - 1));
        }


        // startIndex keeps the first header row, because the ranges from getMergeHeadRow are
        // offset from it to land on the right sheet rows.
        int startIndex = startRowIndex;
        List<String[]> excelHeaderRows = getExcelHeaderRows(headers);
        for (String[] excelHeaderRow : excelHeaderRows) {
            Row row = sheet.createRow(startRowIndex++);
            for (int j = 0; j < excelHeaderRow.length; j++) {
                Cell cell = row.createCell(j);
                cell.setCellValue(excelHeaderRow[j]);
                cell.setCellStyle(cellStyle);
            }
        }
        List<CellRangeAddress> mergeHeadRow = getMergeHeadRow(excelHeaderRows, startIndex);
        if (CollectionUtils.isNotEmpty(mergeHeadRow)) {
            for (CellRangeAddress cellRangeAddress : mergeHeadRow) {
                sheet.addMergedRegion(cellRangeAddress);
            }
        }
        // Data rows start right under the last header row; the returned value is the row after the
        // last data or child row.
        int actualRows = new ExcelUtils().createSheetContentRow(sheet, draftExportList.getDataList(),
                draftExportList.getClazz(), exportFields, headers, startRowIndex);
        return new Tuple(actualRows, headers.size());
    }

    private static List<String[]> getExcelHeaderRows(List<ExcelProperty> headers) {
        // The header depth is the shortest header-name list among the columns, so deeper columns
        // lose their extra levels and get(i) never runs past a list's end; with no columns the
        // depth is 0 and no header row is made.
        Optional<ExcelProperty> min = headers.stream().min(Comparator.comparingInt(o -> o.name().getExcelHeader().size()));
        AtomicInteger row = new AtomicInteger();
        min.ifPresent(excelProperty -> row.set(excelProperty.name().getExcelHeader().size()));
        List<String[]> headRows = new ArrayList<>(row.get());
        // Row i holds the i-th name of each column; columns named [Tax, Amount] and [Tax, Rate]
        // give rows [Tax, Tax] and [Amount, Rate].
        for (int i = 0; i < row.get(); i++) {
            int index = 0;
            String[] headerNames = new String[headers.size()];
            for (ExcelProperty header : headers) {
                List<String> columnHeaderNames = header.name().getExcelHeader();
                headerNames[index++] = columnHeaderNames.get(i);
            }
            headRows.add(headerNames);
        }
        return headRows;
    }

    /**
     * 合并表头行
     */
    private static List<CellRangeAddress> getMergeHeadRow(List<String[]> headRows, int startRowIndex) {
        List<CellRangeAddress> cellRangeAddressList = new ArrayList<>(16);
        for (int i = 0; i < headRows.size(); i++) {
            for (int j = 0; j < headRows.get(i).length; j++) {
                int endColumnIndex = j;
                int endRowIndex = i;
                String curValue = headRows.get(i)[j];
                // Extend right along row i while the value repeats, then down column j while it
                // repeats; the range covers rows i to endRowIndex and columns j to endColumnIndex.
                for (int k = j + 1; k < headRows.get(i).length; k++) {
                    if (curValue.equals(headRows.get(i)[k])) endColumnIndex = k;
                    else break;
                }
                for (int k = i + 1; k < headRows.size(); k++) {
                    if (curValue.equals(headRows.get(k)[j])) endRowIndex = k;
                    else break;
                }
                // Only spans larger than one cell become merges; for rows [Tax, Tax] and [Amount,
                // Rate] this yields one range over the first header row, columns 0 to 1.
                if (endColumnIndex > j || endRowIndex > i) {
                    int firstRow = startRowIndex + i;
                    int lastRow = startRowIndex + endRowIndex;
                    int firstColumn = j;
                    int lastColumn = endColumnIndex;
                    // A candidate that intersects an earlier range is dropped: in a row [A, A, A]
                    // the pass at column 0 takes columns 0 to 2, and the passes at columns 1 and 2
                    // would otherwise add ranges inside it, which POI rejects as overlapping
                    // merged regions.
                    if (!cellRangeAddressList.stream().anyMatch(p -> p.getFirstRow() <= lastRow && p.getLastRow() >= firstRow && p.getFirstColumn() <= lastColumn && p.getLastColumn() >= firstColumn)) {
                        cellRangeAddressList.add(new CellRangeAddress(startRowIndex + i, startRowIndex + endRowIndex, j, endColumnIndex));
                    }
                }
            }
        }
        return cellRangeAddressList;
    }

    /**
     * Writes one row per item, then that item's children recursively right below it, and returns
     * the row after the last one written.
     */
    private <T> int createSheetContentRow(Sheet sheet, List<T> dataList, Class<T> clazz, List<Field> exportFields, List<ExcelProperty> headers, int startRowIndex) {
        // Getters are found by name among clazz's own declared methods, so inherited getters are
        // not seen, and two methods sharing one name make toMap throw IllegalStateException.
        Map<String, Method> methodMap = Arrays.stream(clazz.getDeclaredMethods()).collect(Collectors.toMap(Method::getName, v -> v));
        // Only the first @Child field is followed, and its list is written with the same clazz,
        // fields and headers, so children must be of the parent's type.
        Field childField = Arrays.stream(clazz.getDeclaredFields()).filter(p -> p.getAnnotation(Child.class) != null).findFirst().orElse(null);
        for (int i = 0; i < dataList.size(); i++) {
            Row row = sheet.createRow(startRowIndex++);
            T data = dataList.get(i);
            int contentColumnIndex = 0;
            for (int j = 0; j < exportFields.size(); j++) {
                ExcelProperty excelProperty = headers.get(j);
                Cell cell = row.createCell(contentColumnIndex++);
                // A fresh style per cell lets each column replace the default centring with the
                // horizontal alignment from its annotation.
                CellStyle cellStyle = ExcelUtils.getDefaultCellStyle(sheet.getWorkbook());
                cellStyle.setAlignment(excelProperty.horizontalAlignment());
                cell.setCellStyle(cellStyle);
                // The getter name is get plus the field name with its first letter upper-cased, so
                // taxAmount gives getTaxAmount; with no such method the cell stays empty but
                // styled.
                String methodName = "get" + exportFields.get(j).getName().substring(0, 1).toUpperCase() + exportFields.get(j).getName().substring(1);
                Method method = methodMap.get(methodName);
                if (method != null) {
                    String value;
                    try {
                        // Every value is written as text via toString; a null getter result fails
                        // here and surfaces as a RuntimeException.
                        value = method.invoke(data).toString();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    cell.setCellValue(value);
                }
            }
            if (childField != null) {
                String methodName = "get" + childField.getName().substring(0, 1).toUpperCase() + childField.getName().substring(1);
                List<T> childData;
                try {
                    childData = (List<T>) methodMap.get(methodName).invoke(data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // An empty child list adds no rows and no group.
                if (!childData.isEmpty()) {
                    int childEndRowIndex = createSheetContentRow(sheet, childData, clazz, exportFields, headers, startRowIndex);
                    // Children start right under their parent: a parent at row 5 with two children
                    // writes rows 6 and 7 and gets 8 back, so rows 6 to 7 are grouped, collapsed
                    // unless the annotation's open is true.
                    sheet.groupRow(startRowIndex, childEndRowIndex - 1);
                    sheet.setRowGroupCollapsed(startRowIndex, !childField.getAnnotation(Child.class).open());
                    startRowIndex = childEndRowIndex;
                }
            }
        }
        // This is one past the last parent or child row written at this level.
        return startRowIndex;
    }

    /**
     * Builds a new style on every call, with thin black borders on all four sides, centred text
     * and the text data format, so cells keep string content as text.
     */
    public static CellStyle getDefaultCellStyle(Workbook workbook) {
        // 创建单元格格式对象
        CellStyle cellStyle = workbook.createCellStyle();
        // 设置边框
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = workbook.createDataFormat();
        // 设定单元格文本格式
        cellStyle.setDataFormat(format.getFormat("@"));
        return cellStyle;
    }

}
