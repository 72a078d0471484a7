// Stand-in for the shared tax library's dynamic row model (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of one dynamic row group of a declaration template: the template, the group number
 * (e.g. "tcvat_ybnsr_jsxm#2") and one map per row from "table#field" keys to cell text.
 */
public class DynamicRowModel implements Serializable {
    private Long templateId;
    private String dynRowNo;
    private List<Map<String, String>> rowList = new ArrayList<>();

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
