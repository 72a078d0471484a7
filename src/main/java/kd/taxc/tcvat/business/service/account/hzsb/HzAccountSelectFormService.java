/*
 * Lists the assigned orgs of a head org's summary policy confirmation with one query built from
 * the draft's org, period and purpose.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * Data of the group (summary) draft's account selection page.
 */
public class HzAccountSelectFormService {

    /**
     * The orgs of the head org's group policy confirmation (tcvat_ybhz_policy_confirm) inside the
     * draft's period, one row per assigned org: orgid (the assigned org) and hzdeclaretype.
     */
    public DynamicObjectCollection queryYbhzPolicyConfirm(DraftDto draftDto) {
        // Each field the draft has set adds a condition; a null period bound or purpose is simply
        // not filtered on.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("orgid", "=", draftDto.getOrgId()));
        if (draftDto.getStartDate() != null) {
            // The confirmation must lie inside the draft period, starting on or after its start
            // and ending on or before its end. A confirmation that extends beyond the period is
            // not found.
            filters.add(new QFilter("startdate", ">=", draftDto.getStartDate()));
        }
        if (draftDto.getEndDate() != null) {
            filters.add(new QFilter("enddate", "<=", draftDto.getEndDate()));
        }
        if (draftDto.getDraftPurpose() != null) {
            filters.add(new QFilter("draftpurpose", "=", draftDto.getDraftPurpose()));
        }
        // Entry fields are aliased so that each row is one entry. A confirmation with several
        // entries gives several rows, and orgid then holds the assigned org, not the head org that
        // was filtered on.
        return QueryServiceHelper.query(DraftConstant.YBHZ_HZ_POLICY_CONFIRM,
                "hzentryentity.assignorg as orgid,hzentryentity.hzdeclaretype as hzdeclaretype",
                filters.toArray(new QFilter[0]));
    }
}
