/*
 * Builds two comparison tables for a group's consolidated VAT return, one for tax allocated to
 * each member organization and one for surcharges allocated per tax type. globalDynrowQuery
 * resolves the organization group for the period and puts the reporting organization first,
 * followed by the other members. It passes that order, with name and taxpayer-ID lookups, to
 * querySeFpBdMap and queryFjSfFpBdMap. Each builder sets amounts from audited or sjjt-purpose
 * drafts against amounts from declared returns for the exact same period, and uses zero where no
 * value exists. Nothing is shared between calls, and all data comes from QueryServiceHelper
 * queries.
 */
package kd.taxc.tcvat.business.dynamicrow.vatrta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.common.constant.TcvatConstant;
import kd.taxc.tcvat.common.util.CommonFacility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 一般企业汇总主表：稍微复杂的取数动态行
 */
@GlobalDynamicRowPluginFlag
public class VatrtaMultiFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Entity read by queryJtJgfp: allocation rows per sub-organization, matched on org and on the
     * exact start and end dates of each draft period.
     */
    private static final String YBHZ_ZLB_JGFPB_JT = "tcvat_ybhz_zlb_jgfpb_jt";
    /**
     * Entity holding the per-taxpayer allocation lines of a declared return; queryDeclareJgfp
     * matches them to member organizations by taxpayer name.
     */
    private static final String DYNAMIC_TABLE = "tcvat_ybqyhzsb_fzjg";

    /**
     * Entity holding surcharge allocation lines of a declared return; queryDeclareFjsF matches
     * them to organizations by taxpayer ID and lets their amounts replace the values read from
     * tcvat_sb_fjsf.
     */
    private static final String DYNAMIC_TABLE_F5 = "tcvat_ybhz_fjsf_fpb";

    /**
     * Returns two row models, sefpbd_dynrow#1 and fjsffpbd_dynrow#1, or an empty list when no
     * organization group covers the period. Dates go to the helpers as yyyy-MM-dd strings and are
     * parsed back there.
     */
    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        List<DynamicRowModel> result = new ArrayList<>(20);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
        Long templateId = (Long) bussinessParamsVo.getExtendParams().get("templateId");
        DynamicObject orgGroup = CommonFacility.getOrgGroup(orgId, skssqq, skssqz);
        if (orgGroup == null) {
            return result;
        }
        DynamicObjectCollection orgRow = orgGroup.getDynamicObjectCollection("orgrow");
        // allOrgIds feeds both lookups, whose keys are org ids as strings; the row builders look
        // names up with String.valueOf(orgId).
        List<Long> allOrgIds = orgRow.stream().map(m -> m.getLong("orgid.id")).collect(Collectors.toList());
        Map<String, String> nsrmcMap = CommonFacility.queryNsrmc(allOrgIds, 1L);
        Map<String, String> nsrsbhMap = CommonFacility.queryNsrsbh(allOrgIds, 1L);
        List<Long> orderOrgList = new ArrayList<>(8);
        // The reporting org always comes first, even when orgRow does not list it. The filter
        // compares ids as strings, so the remaining members keep their orgRow order without the
        // reporting org repeated.
        orderOrgList.add(Long.parseLong(orgId));
        List<Long> bhzOrgs = orgRow.stream().filter(m -> !Objects.equals(orgId, m.getString("orgid.id"))).map(m -> m.getLong("orgid.id")).collect(Collectors.toList());
        orderOrgList.addAll(bhzOrgs);

        List<Map<String, String>> mapList = querySeFpBdMap(orgId, skssqq, skssqz, orderOrgList, nsrmcMap);
        // The size passed here only sets an initial capacity; setRowList then replaces the list
        // with the built rows.
        DynamicRowModel seFpBdRowModel = getDynamicRowModel(templateId, "sefpbd_dynrow", mapList.size());
        seFpBdRowModel.setRowList(mapList);
        result.add(seFpBdRowModel);

        DynamicRowModel fjsffpbdRowModel = getDynamicRowModel(templateId, "fjsffpbd_dynrow", mapList.size());
        // Rows are built per organization and tax type, so this list can be longer than mapList;
        // the capacity passed above does not limit it.
        List<Map<String, String>> mapList1 = queryFjSfFpBdMap(orgId, skssqq, skssqz, orderOrgList, nsrmcMap, nsrsbhMap);
        fjsffpbdRowModel.setRowList(mapList1);
        result.add(fjsffpbdRowModel);
        return result;
    }

    /**
     * Emits one row for each group org and each entry of TcvatConstant.FJSF_TYPE_LIST. Both
     * amounts are looked up under the key "orgId#type" and default to "0" when a source has no
     * value.
     */
    private List<Map<String, String>> queryFjSfFpBdMap(String orgId, String skssqq, String skssqz, List<Long> groupOrgs, Map<String, String> nsrmcMap, Map<String, String> nsrsbhMap) {

        Map<String, String> jtDataMap = queryJtFjsFp(orgId, skssqq, skssqz);
        Map<String, String> declareMap = queryDeclareFjsF(orgId, skssqq, skssqz, nsrsbhMap);
        List<Map<String, String>> rowList = new ArrayList<>(8);
        int seq = 1;
        for (Long groupOrg : groupOrgs) {
            String nsrmc = nsrmcMap.get(String.valueOf(groupOrg));
            for (String type : TcvatConstant.FJSF_TYPE_LIST) {
                Map<String, String> rowMap = new HashMap<>(8);
                rowMap.put("fjsffpbd_dynrow#fjsffpbd_seq", String.valueOf(seq));
                rowMap.put("fjsffpbd_dynrow#fjsffpbd_orgnumber", String.valueOf(groupOrg));
                rowMap.put("fjsffpbd_dynrow#fjsffpbd_nsrmc", nsrmc);
                rowMap.put("fjsffpbd_dynrow#fjsffpbd_taxname", type);
                // Draft keys come from the orgnumber and taxname cell values. They match only when
                // those cells hold the same org id string and type code used here.
                String key = groupOrg + "#" + type;
                String bqybtsfe = jtDataMap.getOrDefault(key, "0");
                rowMap.put("fjsffpbd_dynrow#fjsffpbd_bqybtsejtje", bqybtsfe);
                String bqybtsesbje = declareMap.getOrDefault(key, "0");
                rowMap.put("fjsffpbd_dynrow#fjsffpbd_bqybtsesbje", bqybtsesbje);
                rowList.add(rowMap);
                seq++;
            }
            seq++;
        }
        return rowList;
    }

    /**
     * Returns surcharge amounts keyed "orgId#code" for declared returns of the reporting org whose
     * period equals skssqq..skssqz exactly. Returns an empty map when there is no such return.
     */
    private Map<String, String> queryDeclareFjsF(String orgId, String skssqq, String skssqz, Map<String, String> nsrsbhMap) {

        QFilter equalFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and("skssqq", "=", DateUtils.stringToDate2(skssqq))
                .and("skssqz", "=", DateUtils.stringToDate2(skssqz))
                .and("declarestatus", "=", "declared");
        DynamicObjectCollection declareList = QueryServiceHelper.query("tcvat_zzs_declare_list", "id,org", equalFilter.toArray());
        if (CollectionUtils.isEmpty(declareList)) {
            return new HashMap<>();
        }

        //各个主表对应的附加税费
        List<String> sbbIds = declareList.stream().map(m -> m.getString("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sbbid", "in", sbbIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_sb_fjsf", "id,sbbid,ewblxh,bqybse", qFilter.toArray());
        HashMap<String, String> resultMap = new HashMap<>(8);
        // Each declared return fills codes 006, 019 and 020 from rows with ewblxh 1, 2 and 3. A
        // missing row gives 0.00, and the first row wins when there are duplicates. Values are
        // rounded half-up to two decimals, so 12.345 becomes "12.35". A later return for the same
        // org overwrites an earlier one.
        for (DynamicObject declareMain : declareList) {
            long org1 = declareMain.getLong("org");
            String sbbid = declareMain.getString("id");
            Optional<DynamicObject> first = dynamicObjects.stream().filter(m -> sbbid.equals(m.getString("sbbid")) && "1".equals(m.getString("ewblxh"))).findFirst();
            Optional<DynamicObject> two = dynamicObjects.stream().filter(m -> sbbid.equals(m.getString("sbbid")) && "2".equals(m.getString("ewblxh"))).findFirst();
            Optional<DynamicObject> three = dynamicObjects.stream().filter(m -> sbbid.equals(m.getString("sbbid")) && "3".equals(m.getString("ewblxh"))).findFirst();
            BigDecimal cswhjss1 = first.isPresent() ? first.get().getBigDecimal("bqybse") : BigDecimal.ZERO;
            BigDecimal jyffj1 = two.isPresent() ? two.get().getBigDecimal("bqybse") : BigDecimal.ZERO;
            BigDecimal dfjyfj1 = three.isPresent() ? three.get().getBigDecimal("bqybse") : BigDecimal.ZERO;
            resultMap.put(org1 + "#" + "006", String.valueOf(cswhjss1.setScale(2, RoundingMode.HALF_UP)));
            resultMap.put(org1 + "#" + "019", String.valueOf(jyffj1.setScale(2, RoundingMode.HALF_UP)));
            resultMap.put(org1 + "#" + "020", String.valueOf(dfjyfj1.setScale(2, RoundingMode.HALF_UP)));
        }

        //F5附加税费分配表 并入
        DynamicObjectCollection f5Details = QueryServiceHelper.query(DYNAMIC_TABLE_F5, "id,nsrsbh,zsxm,bqybtse", qFilter.toArray());
        // Inverts taxpayer ID to org id. When two orgs share an ID, the merge keeps the first
        // entry the stream meets.
        Map<String, String> reverseNsrsbhMap = nsrsbhMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (k1, k2) -> k1));
        // zsxm is compared by exact equality with these loaded texts. Any other text, or an
        // unknown taxpayer ID, skips the line.
        String cswhjssName = ResManager.loadKDString("城市维护建设税", "VatrtaMultiFetchDataPlugin_0", "taxc-tcvat");
        String jyffjName = ResManager.loadKDString("教育费附加", "VatrtaMultiFetchDataPlugin_1", "taxc-tcvat");
        String dfjyffjName = ResManager.loadKDString("地方教育附加", "VatrtaMultiFetchDataPlugin_2", "taxc-tcvat");
        for (DynamicObject f5Detail : f5Details) {
            String nsrsbh = f5Detail.getString("nsrsbh");
            String localOrgId = reverseNsrsbhMap.get(nsrsbh);
            if (localOrgId == null) {
                continue;
            }
            String zsxm = f5Detail.getString("zsxm");
            String type = null;
            if (cswhjssName.equals(zsxm)) {
                type = "006";
            } else if (jyffjName.equals(zsxm)) {
                type = "019";
            } else if (dfjyffjName.equals(zsxm)) {
                type = "020";
            }
            if (type == null) {
                continue;
            }
            String value = String.valueOf(f5Detail.getBigDecimal("bqybtse").setScale(2, RoundingMode.HALF_UP));
            // Runs after the loop over declared returns, so a matched line replaces the value
            // stored there for the same org and code.
            resultMap.put(localOrgId + "#" + type, value);
        }
        return resultMap;
    }

    /**
     * Sums amounts from drafts of the reporting org that have template draft_zzsybnsr_ybhz_fjsffp
     * and purpose sjjt and whose period lies within the requested range. Results are keyed
     * "orgnumber#taxname". For example, two monthly drafts that each hold 100.00 for the same key
     * give "200.00". Each draft costs one detail query.
     */
    private Map<String, String> queryJtFjsFp(String orgIdStr, String skssqq, String skssqz) {
        List<Long> mainIds = new ArrayList<>(8);
        Date startDate = DateUtils.stringToDate2(skssqq);
        Date endDate = DateUtils.stringToDate2(skssqz);
        QFilter defaultQfilter = new QFilter("org", "=", Long.parseLong(orgIdStr))
                .and("templatetype", "=", "draft_zzsybnsr_ybhz_fjsffp")
                .and("draftpurpose", "=", "sjjt")
                .and("skssqq", ">=", startDate)
                .and("skssqz", "<=", endDate);
        DynamicObjectCollection query = QueryServiceHelper.query(MultiTableEnum.TSCOO1.getDeclareMainTable(), "id", new QFilter[]{defaultQfilter});
        for (DynamicObject declareMain : query) {
            mainIds.add(declareMain.getLong("id"));
        }
        Map<String, String> hashMaps = new LinkedHashMap<>(8);
        for (Long mainId : mainIds) {
            QFilter qFilter = new QFilter("entryid", "=", mainId)
                    .and("dynrowno", "=", "tcvat_fjsffp_ybnsr_dynrow#1");
            DynamicObjectCollection detailRows = QueryServiceHelper.query(MultiTableEnum.TSCOO1.getDeclareDetailTabled(), "entryid,cellnumber,value,index", qFilter.toArray());
            // Detail cells of one dynamic row share an index, so grouping by index rebuilds each
            // row from its cells.
            Map<Integer, List<DynamicObject>> dataMap = detailRows.stream().collect(Collectors.groupingBy(jgfpDyo -> jgfpDyo.getInt("index")));
            for (Map.Entry<Integer, List<DynamicObject>> rowMap : dataMap.entrySet()) {
                DynamicObject orgnumberDyo = rowMap.getValue().stream().filter(m -> m.getString("cellnumber").endsWith("tcvat_fjsffp_ybnsr_orgnumber")).findFirst().orElseGet(() -> null);
                DynamicObject taxnameDyo = rowMap.getValue().stream().filter(m -> m.getString("cellnumber").endsWith("tcvat_fjsffp_ybnsr_taxname")).findFirst().orElseGet(() -> null);
                DynamicObject bqybtsfeDyo = rowMap.getValue().stream().filter(m -> m.getString("cellnumber").endsWith("tcvat_fjsffp_ybnsr_bqybtsfe")).findFirst().orElseGet(() -> null);
                // A row missing any of the three cells is ignored rather than counted as zero.
                if (orgnumberDyo == null || taxnameDyo == null || bqybtsfeDyo == null) {
                    continue;
                }
                String orgIdS = orgnumberDyo.getString("value");
                String taxnameDyoString = taxnameDyo.getString("value");
                String bqybtsfeStr = bqybtsfeDyo.getString("value");
                String key = orgIdS + "#" + taxnameDyoString;
                String oldValue = hashMaps.getOrDefault(key, "0");
                // Accumulates as BigDecimal text. A cell value that is not numeric makes the
                // BigDecimal constructor throw NumberFormatException.
                hashMaps.put(key, new BigDecimal(oldValue).add(new BigDecimal(bqybtsfeStr)).toString());
            }

        }
        return hashMaps;
    }

    /**
     * Builds one row per group org in the given order. It sums fpse, jzjtfpse, ysfwfpse and
     * ysfwjzjtfpse separately over draft rows and over declared rows. An org with no rows gets
     * "0", and draft values of 10.5 and 4.25 give "14.75".
     */
    private List<Map<String, String>> querySeFpBdMap(String orgIdStr, String skssqq, String skssqz, List<Long> groupOrgs, Map<String, String> nsrmcMap) {
        Map<Long, List<DynamicObject>> jtJgfpMap = queryJtJgfp(orgIdStr, skssqq, skssqz);
        Map<Long, List<DynamicObject>> declareJgfpMap = queryDeclareJgfp(orgIdStr, skssqq, skssqz, nsrmcMap);
        List<Map<String, String>> rowList = new ArrayList<>(8);
        int seq = 1;
        for (Long orgId : groupOrgs) {
            Map<String, String> rowMap = new HashMap<>(8);
            List<DynamicObject> jtJgfpListByOrg = jtJgfpMap.getOrDefault(orgId, new ArrayList<>());
            BigDecimal fpse = jtJgfpListByOrg.stream().map(m -> m.getBigDecimal("fpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal jzjtfpse = jtJgfpListByOrg.stream().map(m -> m.getBigDecimal("jzjtfpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal ysfwfpse = jtJgfpListByOrg.stream().map(m -> m.getBigDecimal("ysfwfpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal ysfwjzjtfpse = jtJgfpListByOrg.stream().map(m -> m.getBigDecimal("ysfwjzjtfpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            String nsrmc = nsrmcMap.get(String.valueOf(orgId));
            rowMap.put("sefpbd_dynrow#sefpbd_seq", String.valueOf(seq));
            rowMap.put("sefpbd_dynrow#sefpbd_orgnumber", String.valueOf(orgId));
            rowMap.put("sefpbd_dynrow#sefpbd_nsrmc", nsrmc);
            rowMap.put("sefpbd_dynrow#sefpbd_ybhwjlwybxmjtje", String.valueOf(fpse));
            rowMap.put("sefpbd_dynrow#sefpbd_ybhwjlwjzjtxmjtje", String.valueOf(jzjtfpse));
            rowMap.put("sefpbd_dynrow#sefpbd_ysfwybxmjtje", String.valueOf(ysfwfpse));
            rowMap.put("sefpbd_dynrow#sefpbd_ysfwjzjtxmjtje", String.valueOf(ysfwjzjtfpse));
            List<DynamicObject> declareJgfpListByOrg = declareJgfpMap.getOrDefault(orgId, new ArrayList<>());
            BigDecimal declareFpse = declareJgfpListByOrg.stream().map(m -> m.getBigDecimal("fpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal declareJzjtfpse = declareJgfpListByOrg.stream().map(m -> m.getBigDecimal("jzjtfpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal declareYsfwfpse = declareJgfpListByOrg.stream().map(m -> m.getBigDecimal("ysfwfpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal declareYsfwjzjtfpse = declareJgfpListByOrg.stream().map(m -> m.getBigDecimal("ysfwjzjtfpse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            rowMap.put("sefpbd_dynrow#sefpbd_ybhwjlwybxmsbje", String.valueOf(declareFpse));
            rowMap.put("sefpbd_dynrow#sefpbd_ybhwjlwjzjtxmsbje", String.valueOf(declareJzjtfpse));
            rowMap.put("sefpbd_dynrow#sefpbd_ysfwybxmsbje", String.valueOf(declareYsfwfpse));
            rowMap.put("sefpbd_dynrow#sefpbd_ysfwjzjtxmsbje", String.valueOf(declareYsfwjzjtfpse));
            rowList.add(rowMap);
            seq++;
        }

        return rowList;
    }

    /**
     * Returns start-to-end date pairs of tcvat_sjjt_draft_query records with billstatus C, in
     * query order. An exact match on the requested period wins alone, so sub-period drafts are
     * then not counted as well. Pairs are keyed by start date, so two drafts with the same start
     * keep the later end date.
     */
    public Map<Date, Date> queryJtMainTableIds(String orgId, String skssqq, String skssqz) {
        LinkedHashMap<Date, Date> result = new LinkedHashMap<>(8);
        Date startDate = DateUtils.stringToDate2(skssqq);
        Date endDate = DateUtils.stringToDate2(skssqz);
        //如果当前所属期正好是某个税费所得合单据，则只统计当前所属期单据数据
        QFilter equalFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and("skssqq", "=", DateUtils.stringToDate2(skssqq))
                .and("skssqz", "=", DateUtils.stringToDate2(skssqz))
                .and("billstatus", "=", "C")
                .and("templatetype", "=", "draft_zzsybnsr_ybhz_sjjt");
        DynamicObject sjjtEqual = QueryServiceHelper.queryOne("tcvat_sjjt_draft_query", "skssqq,skssqz", equalFilter.toArray());
        if (sjjtEqual != null) {
            result.put(startDate, endDate);
            return result;
        }
        //如果找不到已审核的数据则返回
        QFilter rangeFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and("skssqq", ">=", startDate)
                .and("skssqz", "<=", endDate)
                .and("billstatus", "=", "C")
                .and("templatetype", "=", "draft_zzsybnsr_ybhz_sjjt");
        DynamicObjectCollection sjjtRangeList = QueryServiceHelper.query("tcvat_sjjt_draft_query", "skssqq,skssqz", rangeFilter.toArray());
        // The empty return is a plain HashMap rather than the LinkedHashMap; callers only test it
        // for emptiness.
        if (CollectionUtils.isEmpty(sjjtRangeList)) {
            return new HashMap<>();
        }
        for (DynamicObject dynamicObject : sjjtRangeList) {
            result.put(dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz"));
        }
        return result;
    }

    /**
     * Runs one query per period returned by queryJtMainTableIds and merges all rows, each set
     * ordered by seqx. It then groups them by suborg, so a quarter covered by three monthly drafts
     * sums all three months per sub-organization.
     */
    private Map<Long, List<DynamicObject>> queryJtJgfp(String orgId, String skssqq, String skssqz) {
        Map<Date, Date> hashMap = queryJtMainTableIds(orgId, skssqq, skssqz);
        if (MapUtils.isEmpty(hashMap)) {
            return new HashMap<>();
        }
        List<DynamicObject> jgfpbList = new ArrayList<>(8);
        for (Map.Entry<Date, Date> entry : hashMap.entrySet()) {
            Date start = entry.getKey();
            Date end = entry.getValue();
            QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter startFilter = new QFilter("startdate", "=", start);
            QFilter endFilter = new QFilter("enddate", "=", end);
            DynamicObjectCollection jgfpbList1 = QueryServiceHelper.query(YBHZ_ZLB_JGFPB_JT,
                    "id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx",
                    new QFilter[]{orgIdFilter, startFilter, endFilter}, "seqx");
            jgfpbList.addAll(jgfpbList1);
        }
        return jgfpbList.stream().collect(Collectors.groupingBy(jgfpDyo -> jgfpDyo.getLong("suborg")));
    }

    /**
     * Returns allocation lines keyed by org id, from declared returns of the reporting org whose
     * period matches exactly. Returns an empty map when there is no such return.
     */
    private Map<Long, List<DynamicObject>> queryDeclareJgfp(String orgId, String skssqq, String skssqz, Map<String, String> nsrmcMap) {
        QFilter equalFilter = new QFilter("org", "=", Long.parseLong(orgId))
                .and("skssqq", "=", DateUtils.stringToDate2(skssqq))
                .and("skssqz", "=", DateUtils.stringToDate2(skssqz))
                .and("declarestatus", "=", "declared");
        DynamicObjectCollection declareList =
                QueryServiceHelper.query("tcvat_zzs_declare_list", "id", equalFilter.toArray());
        if (CollectionUtils.isEmpty(declareList)) {
            return new HashMap<>();
        }
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(8);

        List<String> sbbids = declareList.stream().map(m -> m.getString("id")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("sbbid", "in", sbbids);
        // Aliases lwfpse to fpse so the reporting org's lines expose the same four field names
        // that querySeFpBdMap sums.
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_ybqyhzsb_fpb",
                "lwfpse as fpse,jzjtfpse,ysfwfpse,ysfwjzjtfpse", new QFilter[]{new QFilter("ewblxh", "=", "1"), qFilter});
        result.put(Long.parseLong(orgId), query);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(DYNAMIC_TABLE, "id,sbbid,nsrsbh,nsrmc,fpse,jzjtfpse,ysfwfpse,ysfwjzjtfpse", qFilter.toArray());
        Map<String, List<DynamicObject>> nsrmc = dynamicObjects.stream()
                .collect(Collectors.groupingBy(jgfpDyo -> jgfpDyo.getString("nsrmc")));
        // Lines are assigned to every group org whose name equals their nsrmc, so orgs with the
        // same name receive the same list. A put for an org id already present, including the
        // reporting org, replaces the earlier list.
        for (Map.Entry<String, List<DynamicObject>> entry : nsrmc.entrySet()) {
            String localNsrmc = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            for (Map.Entry<String, String> nsrmcEntry : nsrmcMap.entrySet()) {
                if (localNsrmc.equals(nsrmcEntry.getValue())) {
                    result.put(Long.parseLong(nsrmcEntry.getKey()), value);
                }
            }
        }
        return result;
    }

    /**
     * This plugin supplies its rows only through globalDynrowQuery; this list-based entry point
     * returns null.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return null;
    }

    /**
     * Appends "#1" to the row block id, so "sefpbd_dynrow" becomes "sefpbd_dynrow#1". The row list
     * starts empty and callers replace it.
     */
    private DynamicRowModel getDynamicRowModel(Long templateId, String dynRowNo, Integer rowListSize) {
        DynamicRowModel rowModel = new DynamicRowModel();
        rowModel.setTemplateId(templateId);
        rowModel.setDynRowNo(dynRowNo + "#1");
        rowModel.setRowList(new ArrayList<>(rowListSize));
        return rowModel;
    }
}
