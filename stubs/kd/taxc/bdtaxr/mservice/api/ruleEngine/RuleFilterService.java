// Stand-in for the shared tax library's rule filter service (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.mservice.api.ruleEngine;

import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

public interface RuleFilterService {

    /** Sets the fetch period of a cumulative (settlement) rule row from its advanced configuration. */
    void setQueryDateByAdvanceConf(RuleTimeFilterDto dto);
}
