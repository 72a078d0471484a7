// Stand-in for the shared tax library's rule filter service (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.mservice.ruleEngine;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;

public class RuleFilterServiceImpl implements RuleFilterService {

    /**
     * A cumulative row fetches from the start of the year of the period end (or of its quarter,
     * when the advanced configuration JSON says {"cumulate": "season"}) to the period end. The
     * start date of the dto moves there, and so does any lower bound (">=") on the source's date
     * field (fieldMap "datastate") in its filters.
     */
    @Override
    public void setQueryDateByAdvanceConf(RuleTimeFilterDto dto) {
        if (dto == null || dto.getEnddate() == null) {
            return;
        }
        String conf = dto.getEntryentityconf();
        boolean season = false;
        if (conf != null && conf.trim().startsWith("{")) {
            JSONObject json = JSON.parseObject(conf);
            season = "season".equals(json.getString("cumulate"));
        }
        Date start = season ? DateUtils.getFirstDateOfSeason(dto.getEnddate()) : DateUtils.getFirstDateOfYear(dto.getEnddate());
        dto.setStartdate(start);
        String dateField = dto.getFieldMap() == null ? null : dto.getFieldMap().get("datastate");
        if (dateField != null && dto.getFilterList() != null) {
            for (QFilter filter : dto.getFilterList()) {
                if (dateField.equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
                    filter.__setValue(start);
                }
            }
        }
    }
}
