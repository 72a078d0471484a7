// Stand-in for the shared tax library's rule fetch period and filters (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class RuleTimeFilterDto implements java.io.Serializable {
    private String entryentityconf;
    private Date startdate;
    private Date enddate;
    private List<QFilter> filterList;
    private String fieldsubname;
    private Map<String, String> fieldMap;
    private String entryName;

    public RuleTimeFilterDto(String entryentityconf, Date startdate, Date enddate, List<QFilter> filterList,
            String fieldsubname, Map<String, String> fieldMap, String entryName) {
        this.entryentityconf = entryentityconf;
        this.startdate = startdate;
        this.enddate = enddate;
        this.filterList = filterList;
        this.fieldsubname = fieldsubname;
        this.fieldMap = fieldMap;
        this.entryName = entryName;
    }

    public String getEntryentityconf() {
        return entryentityconf;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
