/*
 * A mutable block description: the row list and row class are fixed at construction, while
 * spacing, hidden columns and title rows are adjusted afterwards through setters or the live
 * lists.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One block of rows on an export sheet. The row class decides the columns through its
 * ExcelProperty fields; ExcelUtils writes, in order, the blank separator rows, the bold title rows
 * (exclusiveRows), the header rows and then the data rows.
 *
 * @param <T> 行数据类型
 */
public class TcvatDraftExportListDto<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 行数据
     */
    private List<T> dataList;
    /**
     * 行数据类型
     */
    private Class<T> clazz;
    /**
     * 本块前空出的行数，默认0
     */
    private int emptyRow = 0;
    /**
     * 隐藏列（按ExcelProperty的columnIndex）；starts empty and may be added to
     */
    private List<Integer> hiddenColumnIndexes = new ArrayList<>(8);
    /**
     * 表头上方的标题行，每个元素一行；starts empty
     */
    private List<String> exclusiveRows = new ArrayList<>(2);

    /**
     * Class<T> ties the row class to the list type at compile time: new
     * TcvatDraftExportListDto<>(rows, HoBranchAllocatedListDto.class) only compiles when rows is a
     * List<HoBranchAllocatedListDto>. The list is stored, not copied.
     */
    public TcvatDraftExportListDto(List<T> dataList, Class<T> clazz) {
        this.dataList = dataList;
        this.clazz = clazz;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public int getEmptyRow() {
        return emptyRow;
    }

    /**
     * Stored without a range check.
     */
    public void setEmptyRow(int emptyRow) {
        this.emptyRow = emptyRow;
    }

    /**
     * The live list. A list passed to the setter replaces it as is, so an immutable list set there
     * can no longer be added to.
     */
    public List<Integer> getHiddenColumnIndexes() {
        return hiddenColumnIndexes;
    }

    public void setHiddenColumnIndexes(List<Integer> hiddenColumnIndexes) {
        this.hiddenColumnIndexes = hiddenColumnIndexes;
    }

    public List<String> getExclusiveRows() {
        return exclusiveRows;
    }

    /**
     * Replaces the default list by reference, like setHiddenColumnIndexes, so later changes made
     * through the caller's list show up here.
     */
    public void setExclusiveRows(List<String> exclusiveRows) {
        this.exclusiveRows = exclusiveRows;
    }
}
