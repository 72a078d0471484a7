/*
 * Reads drafts through QueryServiceHelper with fixed field lists. The single and list lookups run
 * the caller's filters against the declaration draft entity, and only the single lookup falls back
 * to the accrual draft entity. The accrual list builds its own filter from org, template types and
 * an overlapping period. A last query finds the unfinished schedule tasks of a job. The methods
 * share only the constant entity names and field lists, and each one runs one or two independent
 * queries.
 */
package kd.taxc.tcvat.business.dao.draft;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * Queries of VAT drafts: declaration drafts (tctb_draft_main), accrual drafts
 * (tpo_declare_main_tsd) and the schedule tasks running a draft's engines.
 */
public class DraftDao {

    private static final String DRAFT_MAIN = "tctb_draft_main";
    private static final String SJJT_DRAFT_MAIN = "tpo_declare_main_tsd";
    /**
     * The same field list is sent to both entities in queryOneDraft, so a field added here must
     * exist on both.
     */
    private static final String DRAFT_FIELDS = "id,billno,org,templatetype,draftpurpose,startdate,enddate,billstatus,accrualplan";
    /** The accrual draft templates of VAT. */
    private static final List<String> SJJT_TEMPLATE_TYPES = Arrays.asList("draft_zzsybnsr_sjjt", "draft_zzsxgmnsr_sjjt",
            "draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_hz_zjg_sjjt", "draft_zzsybnsr_hz_fzjg_sjjt",
            "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_yz_fzjg_sjjt");
    /** Schedule task states of a task not yet ended. */
    private static final List<String> RUNNING_STATES = Arrays.asList("SCHEDULED", "BEGIN", "RUNNING");

    /**
     * The first declaration draft matching the filters (id, billno, billstatus, period...), or else the first
     * accrual draft (draftpurpose sjjt, kept in tpo_declare_main_tsd), or null.
     */
    public DynamicObject queryOneDraft(List<QFilter> filters) {
        // The filters are tried on the declaration entity first. Only a miss (null) leads to the
        // second query, so a declaration draft always wins when both entities match.
        DynamicObject draft = QueryServiceHelper.queryOne(DRAFT_MAIN, DRAFT_FIELDS, filters.toArray(new QFilter[0]));
        return draft != null ? draft : QueryServiceHelper.queryOne(SJJT_DRAFT_MAIN, DRAFT_FIELDS, filters.toArray(new QFilter[0]));
    }

    /** All declaration drafts matching the filters. */
    public DynamicObjectCollection querAllDraft(List<QFilter> filters) {
        return QueryServiceHelper.query(DRAFT_MAIN, DRAFT_FIELDS, filters.toArray(new QFilter[0]));
    }

    /** The org's VAT accrual drafts whose period overlaps the draft's period. */
    public DynamicObjectCollection querAllSjjtDraft(DraftDto draftDto) {
        // This is an overlap test: an accrual draft passes when it starts no later than the draft
        // ends and ends no earlier than the draft starts. With a draft covering months 1-3, an
        // accrual draft for month 3 passes, but one for month 4 fails the first test.
        QFilter filter = new QFilter("org", "=", draftDto.getOrgId())
                .and(new QFilter("templatetype", "in", SJJT_TEMPLATE_TYPES));
        // A missing bound drops its half of the overlap test. With both bounds null, every accrual
        // draft of the org with these templates is returned.
        if (draftDto.getEndDate() != null) {
            filter.and(new QFilter("skssqq", "<=", draftDto.getEndDate()));
        }
        if (draftDto.getStartDate() != null) {
            filter.and(new QFilter("skssqz", ">=", draftDto.getStartDate()));
        }
        // Ordered by period start, so earlier accrual drafts come first.
        return QueryServiceHelper.query(SJJT_DRAFT_MAIN, "id,billno,org,templatetype,skssqq,skssqz,billstatus",
                new QFilter[]{filter}, "skssqq");
    }

    /** The schedule tasks (id) of the job that have not ended yet. */
    public DynamicObjectCollection queryRunninSchTaskByJobId(String jobId) {
        // Matches the job by id and keeps only tasks in one of the not-yet-ended states. An empty
        // result means no task of the job is still scheduled, begun or running.
        return QueryServiceHelper.query("sch_task", "id",
                new QFilter[]{new QFilter("job.id", "=", jobId), new QFilter("status", "in", RUNNING_STATES)});
    }
}
