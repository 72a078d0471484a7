// Stand-in for the shared tax library's write-off type configuration (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.dto.writeoff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

/** One write-off type (tctb_wf_type) as configured for one bill: the type and its row of wfbillentry for that bill. */
public class WfTypeDto {
    private final DynamicObject wfType;
    private final DynamicObject billEntry;

    public WfTypeDto(DynamicObject wfType, DynamicObject billEntry) {
        this.wfType = wfType;
        this.billEntry = billEntry;
    }

    /** The write-off type's id. */
    public Long getWfTypeId() {
        return wfType == null ? null : wfType.getLong("id");
    }

    /** The bill's date field used by write-off (datefieldkey of the bill row). */
    public String getDatefieldkey() {
        return billEntry == null ? null : billEntry.getString("datefieldkey");
    }

    /**
     * The filter the write-off type puts on the bill: the saved condition of the bill row
     * (filterconditiondesc_tag, JSON with a "filterCondition" part); null when there is none.
     */
    public QFilter getqFilter() {
        if (billEntry == null || wfType == null) {
            return null;
        }
        DynamicObject bill = billEntry.getDynamicObject("wfbill");
        return FilterBuilderUtils.buildFilter(billEntry.getString("filterconditiondesc_tag"),
                bill == null ? null : bill.getString("number"));
    }

    /**
     * The write-off fields of the bill row (its entry wffieldentry: wffieldkey, wffieldtype,
     * expression); empty when it has none.
     */
    public List<WfTypeFiledDto> getWfTypeFiledDto() {
        List<WfTypeFiledDto> fields = new ArrayList<>();
        if (billEntry == null || !billEntry.containsProperty("wffieldentry")) {
            return fields;
        }
        for (DynamicObject row : billEntry.getDynamicObjectCollection("wffieldentry")) {
            WfTypeFiledDto field = new WfTypeFiledDto();
            field.setWffieldkey(row.getString("wffieldkey"));
            field.setWffieldtype(row.getString("wffieldtype"));
            field.setExpression(row.getString("expression"));
            fields.add(field);
        }
        return fields;
    }
}
