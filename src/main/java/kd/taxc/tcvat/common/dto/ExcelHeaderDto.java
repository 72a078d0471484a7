/*
 * Node of a multi-row spreadsheet header. Each node has a name, column and row merge counts, and a
 * list of the headers in the row below, so a full header forms a tree.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: Excel表头信息
 */
public class ExcelHeaderDto implements Serializable {

    /**
     * 表头名称
     */
    private String name;
    /**
     * 跨列数
     */
    private Integer mergeColumnCount = 0;
    /**
     * 跨行数
     */
    private Integer mergeRowCount = 0;
    /**
     * 下一行的表头列表
     */
    private List<ExcelHeaderDto> nextRowHeaders = new ArrayList<>(16);

    /**
     * Passing null for a count stores null and replaces the default 0.
     */
    public ExcelHeaderDto(String name, Integer mergeColumnCount, Integer mergeRowCount) {
        this.name = name;
        this.mergeColumnCount = mergeColumnCount;
        this.mergeRowCount = mergeRowCount;
    }

    /**
     * Leaves both merge counts at their default of 0 and the child list empty.
     */
    public ExcelHeaderDto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMergeColumnCount() {
        return mergeColumnCount;
    }

    public void setMergeColumnCount(Integer mergeColumnCount) {
        this.mergeColumnCount = mergeColumnCount;
    }

    public Integer getMergeRowCount() {
        return mergeRowCount;
    }

    public void setMergeRowCount(Integer mergeRowCount) {
        this.mergeRowCount = mergeRowCount;
    }

    public List<ExcelHeaderDto> getNextRowHeaders() {
        return nextRowHeaders;
    }

    /**
     * Replaces the child list as a whole; the list passed in is stored, not copied.
     */
    public void setNextRowHeaders(List<ExcelHeaderDto> nextRowHeaders) {
        this.nextRowHeaders = nextRowHeaders;
    }
}
