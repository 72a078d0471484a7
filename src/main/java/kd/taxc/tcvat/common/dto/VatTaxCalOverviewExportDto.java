/*
 * Represents one line of the tax calculation overview sheet with five text columns. They are an
 * untitled type column, the item name, the row number, and two right-aligned amount columns for
 * general and immediate-refund items. Unlike the allocation rows, every field has a setter. A line
 * built by the constructor can therefore be edited afterwards, for example by clearing its row to
 * keep it out of the export.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.tcvat.common.annotation.ExcelProperty;
import kd.taxc.tcvat.common.enums.ExcelHeaderEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * @description: 税额计算总览表的一行（类别、项目名称、行次、一般项目、即征即退项目）
 */
public class VatTaxCalOverviewExportDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 类别（表头为空）
     */
    @ExcelProperty(name = ExcelHeaderEnum.EMPTY, columnIndex = 0)
    private String type;
    /**
     * 项目名称
     */
    @ExcelProperty(name = ExcelHeaderEnum.PROJECT_NAME, columnIndex = 1)
    private String projectName;
    /**
     * 行次
     */
    @ExcelProperty(name = ExcelHeaderEnum.ROW, columnIndex = 2)
    private String row;
    /**
     * 一般项目
     */
    @ExcelProperty(name = ExcelHeaderEnum.GENERAL_PROJECT, columnIndex = 3, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String generalProject;
    /**
     * 即征即退项目
     */
    @ExcelProperty(name = ExcelHeaderEnum.IMMEDIATE_RETURN_PROJECT, columnIndex = 4, horizontalAlignment = HorizontalAlignment.RIGHT)
    private String immediateReturnProject;

    /**
     * Argument order equals column order 0 to 4. All five are Strings, so a swap compiles and puts
     * values in the wrong columns. The amounts arrive as finished text. The row may be changed or
     * cleared later: a null or empty row marks a line that is not exported.
     */
    public VatTaxCalOverviewExportDto(String type,
                                      String projectName,
                                      String row,
                                      String generalProject,
                                      String immediateReturnProject) {
        this.type = type;
        this.projectName = projectName;
        this.row = row;
        this.generalProject = generalProject;
        this.immediateReturnProject = immediateReturnProject;
    }

    public String getType() {
        return type;
    }

    /**
     * Column 0 has the EMPTY header, so the text set here appears in a column whose heading
     * carries no title.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getRow() {
        return row;
    }

    /**
     * The setter does not validate, so a null or empty row marks the line as not exported, and any
     * non-empty text keeps it.
     */
    public void setRow(String row) {
        this.row = row;
    }

    public String getGeneralProject() {
        return generalProject;
    }

    /**
     * The amounts are plain text, so any rounding or separators must be applied by the caller
     * before this setter stores the value unchanged.
     */
    public void setGeneralProject(String generalProject) {
        this.generalProject = generalProject;
    }

    public String getImmediateReturnProject() {
        return immediateReturnProject;
    }

    public void setImmediateReturnProject(String immediateReturnProject) {
        this.immediateReturnProject = immediateReturnProject;
    }

}
