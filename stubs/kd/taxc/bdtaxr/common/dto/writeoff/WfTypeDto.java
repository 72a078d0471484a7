// Stand-in for the shared tax library's write-off type configuration (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto.writeoff;

import kd.bos.dataentity.entity.DynamicObject;

/** One write-off type (tctb_wf_type) as configured for one bill: the type and its row of wfbillentry for that bill. */
public class WfTypeDto {
    private final DynamicObject wfType;
    private final DynamicObject billEntry;

    public WfTypeDto(DynamicObject wfType, DynamicObject billEntry) {
        this.wfType = wfType;
        this.billEntry = billEntry;
    }
}
