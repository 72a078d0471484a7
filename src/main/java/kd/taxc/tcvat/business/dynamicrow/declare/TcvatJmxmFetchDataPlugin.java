/*
 * Builds the rows of a tax-reduction detail list, each row a HashMap keyed
 * "tcvat_ybnsr_jsxm#field". query reads the org, periods and dates from the business params. When
 * the org's fill method is "1", it copies rows already stored in tcvat_declare_sjyt for the same
 * org and period. Otherwise it sums the last report's closing balances (qmye) per reduction code
 * and this period's ledger amounts per reduction id. buildDynamicRowMap then merges both maps into
 * one row per id, and getHeNanSqqmye may replace the opening balance for one template.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.dynamicrow.TcvatHenanDeclarePlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class TcvatJmxmFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final String TCVAT_YBNSR_JSXM = "tcvat_ybnsr_jsxm";
    /**
     * Joins the entity key and the field name into a row key, e.g. "tcvat_ybnsr_jsxm" + "#" +
     * "qcye" gives "tcvat_ybnsr_jsxm#qcye".
     */
    private static final String SPLIT = "#";
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // orgId arrives as a String and is parsed with Long.valueOf below, so it must hold a
        // numeric id or a NumberFormatException is thrown.
        String orgId = (String) extendParams.get("orgId");
        String startPeriod = (String) extendParams.get("startPeriod");
        String middlePeriod = (String) extendParams.get("middlePeriod");
        String endPeriod = (String) extendParams.get("endPeriod");
        String startdate = (String) extendParams.get("startdate");
        String enddate = (String) extendParams.get("enddate");

        //判断填报设置
        String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(Long.valueOf(orgId));
        // Fill method "1" returns stored rows directly; deadline, templateId and presbbid are only
        // read on the other path.
        if("1".equals(declareFillMethod)){
            // Only entries with cellkey "tcvat_ybnsr_jsxm#2" match, and both period bounds must
            // equal startdate and enddate exactly.
            QFilter cellKeyFilter = new QFilter("cellkey", "=", "tcvat_ybnsr_jsxm"+SPLIT+"2");
            QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
            QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(startdate));
            QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(enddate));
            // Sorted by entryentity.seqno so the returned rows keep the stored sequence.
            DynamicObjectCollection tcvatDeclareSjyt = QueryServiceHelper.query("tcvat_declare_sjyt","entryentity.swsxdm as swsxdm,entryentity.seqno as seqno,entryentity.qcye as qcye," +
                            "entryentity.bqydjse as bqydjse,entryentity.bqfse as bqfse," +
                            "entryentity.bqsjdjse as bqsjdjse,entryentity.qmye as qmye",
                    new QFilter[] {orgFilter, skssqqFilter, skssqzFilter, cellKeyFilter}, "entryentity.seqno");
            for (DynamicObject dynamicObject : tcvatDeclareSjyt) {
                Map<String, Object> result = new HashMap<>();
                // swsxdm is put as a Long here, whereas buildDynamicRowMap puts the reduction id
                // as a String.
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "swsxdm", dynamicObject.getLong("swsxdm"));
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "seqno", dynamicObject.getString("seqno"));
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "qcye", dynamicObject.getBigDecimal("qcye"));
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "bqfse", dynamicObject.getBigDecimal("bqfse"));
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "bqydjse", dynamicObject.getBigDecimal("bqydjse"));
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "bqsjdjse", dynamicObject.getBigDecimal("bqsjdjse"));
                result.put("tcvat_ybnsr_jsxm" + SPLIT + "qmye", dynamicObject.getBigDecimal("qmye"));
                maps.add(result);
            }
            return maps;
        }

        //纳税期限
        String deadline = (String) extendParams.get("deadline");
        //纳税人情形
        String taxpayertype = (String) extendParams.get("taxpayertype");
        //模板id
        Long templateId = (Long) extendParams.get("templateId");
        //上期申报表id
        String preSbbid = (String) extendParams.get("presbbid");
        // Previous report rows with swsxdm 0 are excluded, so 0 never becomes a key of the
        // previous-balance map.
        QFilter preJsxmFilter = new QFilter("sbbid", "=", preSbbid)
                .and("swsxdm", "!=",0L);
        //上期申报税（费）种减免税下全部的项目
        Map<String, BigDecimal> reportSwsxdm = queryPerJsxmReportSwsxdmMap(preJsxmFilter);
        //本期申报税（费）种减免的项目，按台账数据带出
        Map<String, BigDecimal> draftswsxdm = queryCurrentTaxReductionDraftSwsxdmMap(extendParams,orgId,startPeriod,middlePeriod,endPeriod,deadline,taxpayertype);
        //根据上面两个map数据生成动态行
        buildDynamicRowMap(maps,extendParams,templateId,reportSwsxdm,draftswsxdm);
        return maps;
    }

    /**
     * 本期申报税（费）种减免的项目，按台账数据带出，按减免性质汇总本期发生额
     * @param extendParams 扩展参数
     * @param taxpayertype 纳税人类型
     * @return key是减免性质，value是本期发生额合计
     */
    public Map<String, BigDecimal> queryCurrentTaxReductionDraftSwsxdmMap(Map<String, Object> extendParams,String orgId,
                    String startPeriod, String middlePeriod, String endPeriod,
                    String deadline, String taxpayertype) {
        // The ledger entity to query is taken from metadata chosen by extendParams, so its field
        // set varies and is checked below.
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(extendParams).getTaxReduction();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadline);
        // Default period filter: ledger startdate lies between skssqq and skssqz inclusive, both
        // parsed with stringToDate2.
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", DateUtils.stringToDate2((String) extendParams.get("skssqq")))
                .and(new QFilter("startdate", "<=", DateUtils.stringToDate2((String) extendParams.get("skssqz"))));
        // For these two taxpayer types the date range is replaced by matching taxperiod against
        // the three period strings.
        if ("zzsybnsr".equals(taxpayertype) || "zzsxgmnsr".equals(taxpayertype)) {
            taxPeriodFilter = new QFilter("taxperiod", "in", Arrays.asList(startPeriod, middlePeriod, endPeriod));
        }
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", taxpayertype);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName());
        // For zzsybnsr only rows whose taxitem equals one fixed id are summed; other types sum
        // every returned row.
        if ("zzsybnsr".equals(taxpayertype)) {
            // If the ledger entity has an sbbid field, rows are found by draftmainid and rows
            // whose ewblxh is "count" are left out; the org, period, deadline and taxpayer-type
            // filters are not used then.
            if (entityType.getAllFields().containsKey("sbbid")){
                QFilter sbbidFilter = new QFilter("sbbid", "=", extendParams.get("draftmainid"));
                QFilter ewblxhFilter = new QFilter("ewblxh", "!=", "count");
                DynamicObjectCollection TaxReductionDraftListCollection = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName()
                        , "taxreductionid,taxitem,currentamount", new QFilter[]{sbbidFilter,ewblxhFilter});
                // Groups by taxreductionid and adds currentamount starting from zero, e.g. two
                // rows for id A with 10 and 5.5 give A → 15.5.
                Map<String, BigDecimal> reduceCurrentAmountMap = TaxReductionDraftListCollection.stream().filter(t->"2427752832120660992".equals(t.getString("taxitem"))).
                                collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                                                Collectors.mapping(v -> v.getBigDecimal("currentamount"),
                                                    Collectors.reducing(BigDecimal.ZERO, (x,y) -> x.add(y))
                                                )));
                return reduceCurrentAmountMap;
            }else {
                // Without sbbid the same sum is taken over rows matched by org, period, deadline
                // and taxpayer type.
                DynamicObjectCollection TaxReductionDraftListCollection = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName()
                        , "taxreductionid,taxitem,currentamount", new QFilter[]{orgFilter, taxPeriodFilter
                        , deadLineFilter, taxPayerTypeFilter});
                Map<String, BigDecimal> reduceCurrentAmountMap = TaxReductionDraftListCollection.stream().filter(t->"2427752832120660992".equals(t.getString("taxitem"))).
                        collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                                Collectors.mapping(v -> v.getBigDecimal("currentamount"),
                                        Collectors.reducing(BigDecimal.ZERO, (x,y) -> x.add(y))
                                )));
                return reduceCurrentAmountMap;
            }
        }
        // Other taxpayer types follow the same sbbid or filter choice, but with no taxitem
        // restriction.
        if (entityType.getAllFields().containsKey("sbbid")){
            QFilter sbbidFilter = new QFilter("sbbid", "=", extendParams.get("draftmainid"));
            QFilter ewblxhFilter = new QFilter("ewblxh", "!=", "count");
            DynamicObjectCollection TaxReductionDraftListCollection = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName()
                    , "taxreductionid,currentamount", new QFilter[]{sbbidFilter,ewblxhFilter});
            Map<String, BigDecimal> reduceCurrentAmountMap = TaxReductionDraftListCollection.stream().
                    collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                            Collectors.mapping(v -> v.getBigDecimal("currentamount"),
                                    Collectors.reducing(BigDecimal.ZERO, (x,y) -> x.add(y))
                            )));
            return reduceCurrentAmountMap;
        }else {
            DynamicObjectCollection TaxReductionDraftListCollection = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName()
                    , "taxreductionid,currentamount", new QFilter[]{orgFilter, taxPeriodFilter
                            , deadLineFilter, taxPayerTypeFilter});
            Map<String, BigDecimal> reduceCurrentAmountMap = TaxReductionDraftListCollection.stream().
                    collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                            Collectors.mapping(v -> v.getBigDecimal("currentamount"),
                                    Collectors.reducing(BigDecimal.ZERO, (x,y) -> x.add(y))
                            )));
            return reduceCurrentAmountMap;
        }
    }

    /**
     * 上期申报表中，减免税的项目明细
     * @param preJsxmFilter 上期申报表过滤条件
     * @return key是减免性质，value是期末余额合计
     */
    public Map<String, BigDecimal> queryPerJsxmReportSwsxdmMap(QFilter preJsxmFilter) {
        // swsxdm is aliased to taxreductionid and read as a String, so its keys can be merged with
        // the ledger ids.
        DynamicObjectCollection preJsxmReportCollection = QueryServiceHelper.query(TCVAT_YBNSR_JSXM
                , "swsxdm as taxreductionid,qmye", new QFilter[]{preJsxmFilter});
        // Several rows with the same code add up, e.g. closing balances 100 and 20 give 120 as the
        // next opening balance.
        Map<String, BigDecimal> preJsxmReportMap = preJsxmReportCollection.stream().
                collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                        Collectors.mapping(v -> v.getBigDecimal("qmye"),
                                Collectors.reducing(BigDecimal.ZERO, (x,y) -> x.add(y))
                        )));
        return preJsxmReportMap;
    }


    /**
     * 根据上期期末余额和本期发生额生成动态行
     * @param reportSwsxdm 上期申报表中，减免税的项目明细, key是减免税，value是期末余额，用来赋值到本期的期初栏
     * @param draftswsxdm 本期申报税（费）种减免的项目，按台账数据带出
     */
    public void buildDynamicRowMap(ArrayList<Map<String, Object>> maps, Map<String, Object> extendParams, Long templateId, Map<String, BigDecimal> reportSwsxdm, Map<String, BigDecimal> draftswsxdm) {
        // The union of both key sets gives at most one row per reduction id.
        Set<String> taxReductionIdSet = new HashSet<>(reportSwsxdm.size()+draftswsxdm.size());
        taxReductionIdSet.addAll(reportSwsxdm.keySet());
        taxReductionIdSet.addAll(draftswsxdm.keySet());
        for (String taxReductionId : taxReductionIdSet) {
            // An id found only in the previous report with a zero closing balance is skipped
            // before any opening-balance adjustment.
            if (null==draftswsxdm.get(taxReductionId) && null!=reportSwsxdm.get(taxReductionId)
                    && BigDecimal.ZERO.compareTo(reportSwsxdm.get(taxReductionId))==0) {
                continue;
            }
            Map<String, Object> result = new HashMap<>();
            //上期的期末余额
            BigDecimal sqqmye = null==reportSwsxdm.get(taxReductionId)?BigDecimal.ZERO:reportSwsxdm.get(taxReductionId);
            // When firstmonsea is "1", three fixed ids start with a zero opening balance whatever
            // the previous report held.
            String isfirstmonsea = (String) extendParams.get("firstmonsea");
            //如果申报期内首次, 那么特定的3行  期初栏总是0
            if ("1".equals(isfirstmonsea) &&("789806480307039232".equals(taxReductionId) || "789806484266464256".equals(taxReductionId) || "789806484274850816".equals(taxReductionId))) {
                sqqmye = BigDecimal.ZERO;
            }
            //河南模板特殊行次的期初余额处理
            sqqmye = this.getHeNanSqqmye(extendParams, templateId, taxReductionId, sqqmye);
            //本期发生额
            BigDecimal currentamount = null==draftswsxdm.get(taxReductionId)?BigDecimal.ZERO:draftswsxdm.get(taxReductionId);
            // Rows whose opening and current amounts are both zero are dropped. This test runs
            // after the first-in-period and Henan adjustments, e.g. a fixed id with previous
            // balance 30, forced to 0 and with no ledger amount, gives no row.
            if (sqqmye.compareTo(BigDecimal.ZERO)==0&&(currentamount.compareTo(BigDecimal.ZERO)==0)) {
                continue;
            }
            // Unlike the stored-data path, bqydjse and qmye are not set on these rows.
            result.put("tcvat_ybnsr_jsxm"+SPLIT+"swsxdm",taxReductionId);
            //期初余额，就是上期的期末余额
            result.put("tcvat_ybnsr_jsxm"+SPLIT+"qcye",sqqmye);
            //本期实际发生额
            result.put("tcvat_ybnsr_jsxm"+SPLIT+"bqfse",currentamount);
            //本期实际抵减税额，新增的行次填写0
            result.put("tcvat_ybnsr_jsxm"+SPLIT+"bqsjdjse",BigDecimal.ZERO);
            // Row order follows HashSet iteration over the ids, not any sequence number.
            maps.add(result);
        }
    }


    // 河南模板的特定三行，期初余额由河南申报插件重新计算
    public BigDecimal getHeNanSqqmye(Map<String, Object> extendParams, Long templateId,
            String taxReductionId, BigDecimal sqqmye) {
        //如果是河南的模板,且期初需要修改，其他模板的数据不受影响
        if (templateId.compareTo(1636309081566231552L) == 0 && (
                "789806480307039232".equals(taxReductionId) || "789806484266464256".equals(taxReductionId) || "789806484274850816".equals(taxReductionId)
         )) {
            // The id and the current opening are written into the caller's extendParams, so these
            // keys stay set with the last values after the loop.
            extendParams.put("judgeHenanMc",taxReductionId);
            extendParams.put("sqqmye",sqqmye);
            TcvatHenanDeclarePlugin te = new TcvatHenanDeclarePlugin();
            // The value returned by TcvatHenanDeclarePlugin.query replaces the opening balance as
            // is.
            sqqmye = te.query(extendParams);
            return sqqmye;
        }
        // Other templates, and other ids on this template, keep the opening balance unchanged.
        return sqqmye;
    }

}
