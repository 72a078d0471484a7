package kd.taxc.tcvat.business.service.jzjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

/**
 * Immediate levy-and-refund (jzjt) drafts and refund applications. Both are reports of the
 * multi-table model TSD001 (tpo_declare_main_tsd): a refund calculation draft has template type
 * "jzjt_tsjsdg" and its entry (entryentity) holds the VAT return it was built from (sbbid) and
 * the application made from it (tssqb); an application has template type "jzjt_tssqb" and lists
 * its drafts in jzjtdraft.
 */
public class JzjtService {

    private static final String DECLARE_MAIN = MultiTableEnum.TSD001.getDeclareMainTable();
    private static final String TSJS_DRAFT = "jzjt_tsjsdg";
    private static final String TSSQB = "jzjt_tssqb";
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * The tax office of the org's tax main data in force, or null when it has none.
     */
    public Long getTaxoffice(Long orgId) {
        DynamicObject main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        if (main == null || main.getDynamicObject("taxoffice") == null) {
            return null;
        }
        return main.getDynamicObject("taxoffice").getLong("id");
    }

    /**
     * A refund calculation draft built from the VAT return, or null.
     */
    public DynamicObject queryOneTsjsDraftBySbbId(long sbbId) {
        return QueryServiceHelper.queryOne(DECLARE_MAIN, "id,billno", new QFilter[]{
                new QFilter("templatetype.number", "=", TSJS_DRAFT), new QFilter("entryentity.sbbid", "=", String.valueOf(sbbId))});
    }

    /**
     * The general-taxpayer orgs the user may query in the entity, as rows with orgid (the org id) and orgname.
     */
    public List<DynamicObject> queryYbnsrOrgIdsWithPerm(long userId, String appId, String entityId) {
        List<Long> ybnsrOrgs = new VatRtaService().queryYbnsrOrgIdsWithPerm(userId, appId, entityId);
        if (ybnsrOrgs.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("tctb_tax_main", "taxorg.id as orgid,taxorg.name as orgname",
                new QFilter[]{new QFilter("taxorg.id", "in", ybnsrOrgs)}, "taxorg.id");
        Set<Long> seen = new HashSet<>();
        return rows.stream().filter(row -> seen.add(row.getLong("orgid"))).collect(Collectors.toList());
    }

    /**
     * The org filter's items limited to the permitted orgs, with an item added for each permitted
     * org the filter did not offer yet.
     */
    public List<ComboItem> buildOrgComboItems(List<ComboItem> comboItems, List<DynamicObject> taxpayers, Set<Long> orgIdSet) {
        List<ComboItem> result = new ArrayList<>(taxpayers.size());
        Set<String> offered = new HashSet<>();
        for (ComboItem item : comboItems) {
            if (item.getValue() != null && orgIdSet.contains(Long.valueOf(item.getValue())) && offered.add(item.getValue())) {
                result.add(item);
            }
        }
        for (DynamicObject taxpayer : taxpayers) {
            String orgId = taxpayer.getString("orgid");
            if (offered.add(orgId)) {
                result.add(new ComboItem(new LocaleString(taxpayer.getString("orgname")), orgId));
            }
        }
        return result;
    }

    /**
     * The jzjt types: enabled items of the business definition "jmxmmc_jzjt" (id, number, value).
     */
    public DynamicObjectCollection queryJzjtType() {
        return QueryServiceHelper.query("tpo_tcvat_bizdef_entity", "id,number,value", new QFilter[]{
                new QFilter("bizdef.number", "=", "jmxmmc_jzjt"), new QFilter("status", "=", Boolean.TRUE)}, "number");
    }

    /**
     * The refund application made from the draft, or null.
     */
    public DynamicObject loadSingleTssqbByTsjsDraftId(Object draftId) {
        return BusinessDataServiceHelper.loadSingle(DECLARE_MAIN, new QFilter[]{
                new QFilter("templatetype.number", "=", TSSQB), new QFilter("jzjtdraft.fbasedataid.id", "=", draftId)});
    }

    /**
     * The parameters that open a report of the model on its declare page: type, org, period and
     * report id; the caller adds its own through extend.
     */
    public Map<String, Object> buildMultiSbbCustomParams(DynamicObject report, BiConsumer<DynamicObject, Map<String, Object>> extend) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("type", report.getString("templatetype.number"));
        params.put("orgId", report.getString("org.id"));
        params.put("skssqq", DateUtils.format(report.getDate("skssqq"), "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(report.getDate("skssqz"), "yyyy-MM-dd"));
        params.put("sbbid", report.getString("id"));
        if (extend != null) {
            extend.accept(report, params);
        }
        return params;
    }

    public DynamicObject loadSingleTsjsDraft(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, DECLARE_MAIN);
    }

    public DynamicObject[] loadTsjsDraft(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(DECLARE_MAIN));
    }

    /**
     * Why the drafts cannot make one refund application, one reason a line; empty when they can.
     * Every selected draft must still exist, be a refund calculation draft and have no
     * application yet, and all must belong to one org and one period.
     */
    public StringBuilder checkBeforeCreateSqb(DynamicObject[] drafts, ListSelectedRowCollection selectedRows) {
        List<String> messages = new ArrayList<>(4);
        if (drafts.length == 0 || drafts.length != selectedRows.size()) {
            messages.add(ResManager.loadKDString("所选退税计算底稿已不存在，请刷新后重试。", "JzjtService_0", "taxc-tcvat"));
        }
        for (DynamicObject draft : drafts) {
            if (!TSJS_DRAFT.equals(draft.getString("templatetype.number"))) {
                messages.add(String.format(ResManager.loadKDString("“%s”不是退税计算底稿，不能生成申请表。", "JzjtService_1", "taxc-tcvat"),
                        draft.getString("billno")));
                continue;
            }
            DynamicObject sqb = loadSingleTssqbByTsjsDraftId(draft.getPkValue());
            if (sqb != null) {
                messages.add(String.format(ResManager.loadKDString("退税计算底稿“%1$s”已生成申请表“%2$s”，请勿重复生成。", "JzjtService_2", "taxc-tcvat"),
                        draft.getString("billno"), sqb.getString("billno")));
            }
        }
        Set<String> orgs = Arrays.stream(drafts).map(d -> d.getString("org.id")).collect(Collectors.toSet());
        if (orgs.size() > 1) {
            messages.add(ResManager.loadKDString("所选退税计算底稿的税务组织不同，请选择同一税务组织的底稿。", "JzjtService_3", "taxc-tcvat"));
        }
        Set<String> periods = Arrays.stream(drafts)
                .map(d -> DateUtils.format(d.getDate("skssqq"), "yyyy-MM-dd") + "~" + DateUtils.format(d.getDate("skssqz"), "yyyy-MM-dd"))
                .collect(Collectors.toSet());
        if (periods.size() > 1) {
            messages.add(ResManager.loadKDString("所选退税计算底稿的所属期不同，请选择同一所属期的底稿。", "JzjtService_4", "taxc-tcvat"));
        }
        return new StringBuilder(String.join(SEPARATOR, messages));
    }
}
