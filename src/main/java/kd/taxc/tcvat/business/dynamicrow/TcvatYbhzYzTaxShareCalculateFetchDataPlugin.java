/*
 * Builds the rows of the tcvat_ybhz_yz_zfjgfpb list for one organization and declaration period,
 * with one row for each first- or second-level organization in the first matching policy
 * confirmation. For each such organization it sums normaltaxsale and simpletaxamount from the
 * apportion records of the organization itself and of its third-level child organizations, which
 * come from the organization declare plan. It adds taxpayer identity from the tax main data and
 * derives the allocated tax from a ratio record. It returns an empty list when the policy
 * confirmation, the declare plan or the apportion data are missing.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class TcvatYbhzYzTaxShareCalculateFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> resultMapList = new ArrayList<>(10);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // orgid, startdate and enddate are read from extendParams as strings, and the same period
        // is reused by every query below, so records must match both dates exactly.
        long orgId = Long.parseLong((String) extendParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) extendParams.get("startdate"));
        Date skssqz = DateUtils.stringToDate((String) extendParams.get("enddate"));
        // 时间区间筛选条件
        QFilter dateFilter = new QFilter("startdate", "=", skssqq)
                .and(new QFilter("enddate", "=", skssqz));
        // 获取分摊基础数据
        // 根据申报时间和所属组织取全年一般计税分摊系数
        DynamicObject ratioObject = QueryServiceHelper.queryOne("tcvat_zlb_yz_share_ratio",
                "ynse,ysxse",
                new QFilter[]{new QFilter("org", "=", orgId), dateFilter});
        // With no ratio record, ynse is 0 and ysxse is 1, so every row's ynsefpe comes out as 0
        // instead of failing.
        BigDecimal ynse = BigDecimal.ZERO;
        BigDecimal ysxse = BigDecimal.ONE;
        if (null != ratioObject) {
           ynse = ratioObject.getBigDecimal("ynse");
           ysxse = ratioObject.getBigDecimal("ysxse");
        }

        QFilter draftPurpose = new QFilter("draftpurpose", "=", "nssb");
        // Only confirmations whose draftpurpose is nssb are loaded, with entries sorted by
        // levelname, and only the first confirmation returned is used below.
        DynamicObject[] policyConfirm = BusinessDataServiceHelper.load("tcvat_ybhz_policy_confirm",
                "hzentryentity.assignorg , hzentryentity.levelname",
                new QFilter[]{new QFilter("orgid", "=", orgId), dateFilter, draftPurpose},
                "hzentryentity.levelname");

        // 取一级，二级机构
        if (policyConfirm.length == 0) {
            return resultMapList;
        }
        DynamicObjectCollection hzentryentity = policyConfirm[0].getDynamicObjectCollection("hzentryentity");
        // Entries at level "1" or "2" are kept in their loaded order, and each assignorg id
        // becomes one output row, duplicates included.
        List<Long> suborgList = hzentryentity.stream().filter(h -> "1".equals(h.getString("levelname")) || "2".equals(h.getString("levelname")))
                .map(h -> h.getDynamicObject("assignorg").getLong("id"))
                .collect(Collectors.toList());
        // 从组织申报方案取第三级机构，按上级机构分组用于计算
        DynamicObject orgDeclarePlan = OrgUtils.getOrgDeclarePlan(Long.valueOf((String) extendParams.get("orgid")), DateUtils.stringToDate((String) extendParams.get("startdate")), DateUtils.stringToDate((String) extendParams.get("enddate")));
        if (null == orgDeclarePlan) {
            return resultMapList;
        }
        DynamicObjectCollection orgrow = orgDeclarePlan.getDynamicObjectCollection("orgrow");
        // Level-3 rows are grouped by their parent id string, and rows without a parent fall under
        // "0", which only a suborg id of 0 would look up.
        Map<String, List<DynamicObject>> thirdOrgList = orgrow.stream().filter(o -> "3".equals(o.getString("levelname")))
                .collect(Collectors.groupingBy(i -> null != i.getString("parentid_id") ? i.getString("parentid_id") : "0"));

        // 获取申报收入汇总表
        // 根据申报时间、所属组织查询历史数据
        DynamicObjectCollection apportionCollection = QueryServiceHelper.query(
                "tcvat_zlb_yz_apportion",
                "suborg,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount",
                new QFilter[]{new QFilter("org", "=", orgId), dateFilter});

        // Without apportion records there is nothing to sum, so no rows are produced even when
        // organizations were found.
        if (apportionCollection.size() == 0) {
            return resultMapList;
        }

        // Records are keyed by the suborg string, and when one suborg has several records, only
        // the first is kept.
        Map<String, DynamicObject> suborgDataMap = apportionCollection.stream().collect(Collectors.toMap(k -> k.getString("suborg"), v -> v, (k1, k2) -> k1));
        for (Long suborg : suborgList) {
            Map<String, Object> rowMap = new HashMap<>(16);
            // 查主体企业信息表，获得法人名称（纳税人名称）、纳税人识别号、税务机关代码
            DynamicObject taxmain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(suborg).getData();
            if (null != taxmain) {
                rowMap.put("tcvat_ybhz_yz_zfjgfpb#corporatename", taxmain.getDynamicObject("taxorg").getString("taxpayer"));
                rowMap.put("tcvat_ybhz_yz_zfjgfpb#unifiedsocialcode", taxmain.getDynamicObject("taxorg").getString("unifiedsocialcode"));
                rowMap.put("tcvat_ybhz_yz_zfjgfpb#taxoffice", taxmain.getDynamicObject("taxoffice").getString("id"));
            }
            BigDecimal normaltaxsale = BigDecimal.ZERO;
            BigDecimal simpletaxamount = BigDecimal.ZERO;

            // Without level-3 children only the organization's own record counts; otherwise the
            // children's records are summed first and the organization's own record is added, e.g.
            // children with normaltaxsale 100 and 200 plus its own 50 give 350.
            List<DynamicObject> suborgDynamic = thirdOrgList.get(String.valueOf(suborg));
            if (null == suborgDynamic) {
                DynamicObject object = suborgDataMap.get(String.valueOf(suborg));
                if (null != object) {
                    normaltaxsale = normaltaxsale.add(object.getBigDecimal("normaltaxsale"));
                    simpletaxamount =simpletaxamount.add(object.getBigDecimal("simpletaxamount"));
                }
            } else {
                for (DynamicObject obj : suborgDynamic) {
                    DynamicObject object = suborgDataMap.get(obj.getDynamicObject("orgid").getString("id"));
                    if (null != object) {
                        normaltaxsale = normaltaxsale.add(object.getBigDecimal("normaltaxsale"));
                        simpletaxamount =simpletaxamount.add(object.getBigDecimal("simpletaxamount"));
                    }
                }

                DynamicObject object = suborgDataMap.get(String.valueOf(suborg));
                if (null != object) {
                    normaltaxsale = normaltaxsale.add(object.getBigDecimal("normaltaxsale"));
                    simpletaxamount =simpletaxamount.add(object.getBigDecimal("simpletaxamount"));
                }
            }

            rowMap.put("tcvat_ybhz_yz_zfjgfpb#normaltaxsale", normaltaxsale);
            // Allocated tax is normaltaxsale times ynse/ysxse rounded half-up to 10 places, e.g.
            // ynse 30 and ysxse 200 give 0.15, and a sale of 350 gives 52.5; a zero ysxse gives 0.
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#ynsefpe", ysxse.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO:normaltaxsale.multiply(ynse.divide(ysxse, 10, RoundingMode.HALF_UP)));
            rowMap.put("tcvat_ybhz_yz_zfjgfpb#jyjsynse", simpletaxamount);
            resultMapList.add(rowMap);
        }
        return resultMapList;
    }
}
