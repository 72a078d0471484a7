/*
 * Computes the VAT allocation tables for one declaring organisation and period, starting from form
 * values keyed "entity#row#column" and from account-summary rows, and replaces the stored rows for
 * that org and exact startdate and enddate. calculateSefpZlb loads the plan through getOrgGroup,
 * builds merged and divided rows in buildYbtsehf, spreads the category taxes over the plan's
 * orgrow entries in buildZjgfp, and saves everything after deleteData; updateSefpZlb reruns the
 * spread from saved rows after one column is edited. calculateSkftZlb builds the apportbill rows
 * that calculateYzcs later rescales, and calculateYZTaxApportionZlb writes the apportion rows that
 * calculateYZEjjgSeftZlb reads, so each pair must run in that order. deleteData, reached from
 * calculateSefpZlb, also wipes the tables the other four methods write. Rounded shares are squared
 * to their totals by giving the remainder to one chosen row through hjMap and the deal*Wc helpers.
 */
package kd.taxc.tcvat.business.service.zlb;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;

public class YbhzZlbCalculateService {
    private static final Log LOGGER = LogFactory.getLog(YbhzZlbCalculateService.class);
    /**
     * Entity keys for the tables this class reads and writes; every table saved here gets org,
     * startdate and enddate, and the delete filters match those three exactly, so rows stored for
     * a different window survive a recalculation.
     */
    private static final String TCVAT_YBHZ_ZLB_HTB = "tcvat_ybhz_zlb_htb";
    private static final String TCVAT_HZ_SJKCE_SUMM = "tcvat_hz_sjkce_summary";
    private static final String TCVAT_YBHZ_ZLB_HJB = "tcvat_ybhz_zlb_hjb";
    private static final String TCVAT_YBHZ_ZLB_SEHF = "tcvat_ybhz_zlb_sehf";
    private static final String TCVAT_YBHZ_ZLB_JGFPB = "tcvat_ybhz_zlb_jgfpb";
    private static final String TCVAT_ZLB_APPORTBILL = "tcvat_zlb_apportbill";
    private static final String TCVAT_ZLB_YZ_APPORTION = "tcvat_zlb_yz_apportion";
    private static final String TCVAT_YBHZ_YZ_TAXRATE_DET = "tcvat_ybhz_yz_taxrate_det";
    private static final String TCVAT_YBHZ_YZ_EJJGSEFT = "tcvat_zlb_yz_ejjgseft";
    private static final String TCVAT_ZLB_ZZSYBNSR_YBHZ = "tcvat_zlb_zzsybnsr_ybhz";
    private static final String TCVAT_ZLB_YZ_SHARE_RATIO = "tcvat_zlb_yz_share_ratio";
    /**
     * handred is 100, the factor between stored fractions and percentages, and the total that
     * percentage columns are squared to in the two-argument dealBlWc and in asrblfp.
     */
    private static final BigDecimal handred = new BigDecimal(100);
    private static final String TCVAT_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";
    private static final String TCTB_ORG_GROUP_LATEST = "tctb_org_group_latest";


    /**
     * 计算税额分配增量表数据
     */
    public static boolean calculateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxpayerType) {
        //查询申报组织所选方案
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        // orgGroup is the full plan loaded by getOrgGroup, which throws KDBizException when no
        // plan matches, so the reads below need no null check.
        String fpxssrfw = orgGroup.getString("fpxssrfw");
        // ybtsehffs is passed to buildYbtsehf: "1" groups the divided rows across all orgs with
        // suborg 0, any other value keeps one group per suborg.
        String ybtsehffs = orgGroup.getString("ybtsehffs");
        BigDecimal fpxssrhj = BigDecimal.ZERO;
        //计算第26行合计
        BigDecimal row26 = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#26#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"
        ));
        //计算第1、2行合计
        BigDecimal oneTwo = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#1#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"
        ));
        // fpxssrfw chooses the rows that make up fpxssrhj: "1" takes rows 1 and 2, "2" takes row 2
        // alone when row 26 is zero and rows 1 and 2 otherwise, and any other value leaves
        // fpxssrhj at zero. The same row-26-is-zero test under "2" sets isJyjs, which keeps only
        // simple-method rows in buildYbtsehf.
        if (Objects.equals("1", fpxssrfw)) {
            //一般纳税人销售额
            fpxssrhj = oneTwo;
        } else if (Objects.equals("2", fpxssrfw)) {
            if (row26.compareTo(BigDecimal.ZERO) == 0) {
                fpxssrhj = getSum(queryData, Lists.newArrayList(
                        "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                        "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"
                ));
            } else {
                fpxssrhj = oneTwo;
            }
        }
        //第31行合计
        BigDecimal ybtsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#31#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"
        ));
        //进项税金抵扣税额合计
        BigDecimal jxsjdksehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#14#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#14#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"
        ));
        //减征税额合计
        BigDecimal jzsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#24#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"
        ));
        //预缴税金合计
        BigDecimal yjsjhj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#30#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#30#jzjtxm"
        ));
        //预缴税金一般项目
        BigDecimal yjsjybxm = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#30#ybxm"
        ));
        //是否只按简易计税部分计算
        boolean isJyjs = Objects.equals(fpxssrfw, "2") && row26.compareTo(BigDecimal.ZERO) == 0;
        //应补退税额划分
        Map<String, List<DynamicObject>> ybtsehfMap = buildYbtsehf(orgid, startdate, enddate
                , isJyjs, ybtsehffs, fpxssrhj, ybtsehj, jxsjdksehj, jzsehj, taxpayerType);
        //合并表
        List<DynamicObject> hbtbList = ybtsehfMap.getOrDefault("htb", new ArrayList<>(0));
        //税额划分表
        List<DynamicObject> ybtsehfList = ybtsehfMap.getOrDefault("sehfb", new ArrayList<>(0));

        // zfjgsefpfs selects the buildZjgfp strategy; together with ybtsejsfs "1" the value "4"
        // also switches the four category totals below from summed ybtse to a share of ybtsehj.
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");//总分机构税额分配方式
        String ybtsejsfs = orgGroup.getString("ybtsejsfs");
        BigDecimal ybhwsehj = BigDecimal.ZERO;
        BigDecimal ybhwjzjtsehj = BigDecimal.ZERO;
        BigDecimal ysfwsehj = BigDecimal.ZERO;
        BigDecimal ysfwjzjtsehj = BigDecimal.ZERO;
        //分配方式为4且计算方式为1时，按销售收入占分配销售收入合计的比例计算各项税额
        if (("4".equals(zfjgsefpfs)) && ("1".equals(ybtsejsfs))) {
            // When fpxssrhj is zero the four totals stay zero, avoiding a division by zero;
            // otherwise each category's amount over fpxssrhj is applied to ybtsehj at two
            // decimals. Example: amount 400, ybtsehj 100, fpxssrhj 1000 gives 40.00.
            if (fpxssrhj != null && fpxssrhj.compareTo(BigDecimal.ZERO) != 0) {
                //一般货物销售额合计
                BigDecimal xssrHj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ybhwsehj = xssrHj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal jzjtXssrHj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ybhwjzjtsehj = jzjtXssrHj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                //应税服务销售额合计
                BigDecimal ysxssrhj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ysfwsehj = ysxssrhj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                //应税服务销售额--减征即退
                BigDecimal ysjzjtxxsrhj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ysfwjzjtsehj = ysjzjtxxsrhj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
            }
        } else {
            // Here each category total is the sum of the ybtse values buildYbtsehf already spread
            // over the divided rows, filtered by type "1" or "2" and jzjt "0" or "1".
            ybhwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybhwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ysfwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ysfwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        //扣减预缴税金一般项目
        ysfwsehj = ysfwsehj.subtract(yjsjybxm);
        // The reduced-collection service total is reduced by row 30's reduced-collection part.
        ysfwjzjtsehj = ysfwjzjtsehj.subtract(yjsjhj.subtract(yjsjybxm));
        //分配机构表
        List<DynamicObject> zjgfpList = buildZjgfp(orgid, startdate, enddate
                , hbtbList, ybtsehfList, orgGroup
                , ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, taxpayerType);
        //汇总表添加数据
        DynamicObject hjObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_HJB));
        // The summary row stores the plan-level totals plus the four category totals after the
        // row-30 deductions, so these four values equal what buildZjgfp spread over the orgs.
        hjObject.set("fpxssrhj", fpxssrhj);
        hjObject.set("ybtsehj", ybtsehj);
        hjObject.set("jxsjdksehj", jxsjdksehj);
        hjObject.set("jzsehj", jzsehj);
        hjObject.set("yjsjhj", yjsjhj);
        hjObject.set("ybhwjlwsehj", ybhwsehj);
        hjObject.set("ybhwjlwsehjjzjt", ybhwjzjtsehj);
        hjObject.set("ysfwsehj", ysfwsehj);
        hjObject.set("ysfwsehjjzjt", ysfwjzjtsehj);
        hjObject.set("org", Long.parseLong(orgid));
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        hjObject.set("startdate", start);
        hjObject.set("enddate", end);
        // TX.required joins an enclosing transaction when there is one, so the TX.required inside
        // deleteData runs in this same transaction and its deletes roll back together with the
        // saves.
        try (TXHandle h = TX.required()) {
            // deleteData clears nine tables for the exact org and dates, including the apportbill,
            // apportion, share-ratio, taxrate_det and ejjgseft tables written by the other public
            // methods, so those have to be run again after this one.
            try {
                //先删除
                deleteData(Long.parseLong(orgid), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // Empty lists are skipped so no save is issued with an empty array; the hj row is
                // saved whatever the lists hold.
                if (ybtsehfList.size() > 0) {
                    SaveServiceHelper.save(ybtsehfList.toArray(new DynamicObject[ybtsehfList.size()]));
                }
                if (hbtbList.size() > 0) {
                    SaveServiceHelper.save(hbtbList.toArray(new DynamicObject[hbtbList.size()]));
                }
                //保存分配数据
                if (zjgfpList.size() > 0) {
                    SaveServiceHelper.save(zjgfpList.toArray(new DynamicObject[zjgfpList.size()]));
                }
                SaveServiceHelper.save(new DynamicObject[]{hjObject});
            } catch (Throwable t) {
                // Any Throwable marks the transaction for rollback and is rethrown as
                // RuntimeException, so the only normal exit is the return of true below.
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    /**
     * 计算税款分摊的分配表
     *
     * @param queryData    查询数据源
     * @param orgid        组织id
     * @param startdate    开始时间
     * @param enddate      结束时间
     * @param taxPayerType 纳税人身份类型
     * @return 计算结果
     */
    public static boolean calculateSkftZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxPayerType) {
        // The parsed dates serve both as the period stamped on new rows by packageApportData and
        // as the exact-match delete filter, so the delete removes precisely the rows this run
        // replaces.
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        long orgId = Long.parseLong(orgid);

        List<DynamicObject> taxApportionList = packageApportData(queryData, orgid, taxPayerType, skssqq, skssqz);
        // No policy, a prelevyrate other than "1" or "2", or no level-2 entries all yield an empty
        // list; the method then returns false and the stored apportbill rows are left untouched.
        if (CollectionUtils.isEmpty(taxApportionList)) {
            return false;
        }
        // TX.requiresNew runs in its own transaction, independent of any caller's, so this delete
        // and save commit or roll back as one unit on their own.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 组装删除条件
                QFilter filter = new QFilter("org", "=", orgId)
                        .and("startdate", "=", skssqq)
                        .and("enddate", "=", skssqz);
                // 删除后重新保存
                DeleteServiceHelper.delete(TCVAT_ZLB_APPORTBILL, filter.toArray());
                SaveServiceHelper.save(taxApportionList.toArray(new DynamicObject[0]));
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }

        return true;
    }

    /**
     * 预征款分配表数据
     *
     * @param queryData 查询数据源
     * @param orgid     统筹组织
     * @param skssqq    时间区间起
     * @param skssqz    时间区间止
     * @return 预征款数据对象集合
     */
    private static List<DynamicObject> packageApportData(Map<String, String> queryData, String orgid, String taxPayerType, Date skssqq, Date skssqz) {
        // Account-summary rows are matched on startdate falling inside the period; enddate is not
        // part of this filter.
        QFilter skssqFilter = new QFilter("startdate", ">=", skssqq).and(new QFilter("startdate", "<=", skssqz));
        // 获取汇总策略
        DynamicObject policyObj = TcvatDraftService.loadPolicyConfirm("nssb", taxPayerType,
                TcvatDraftService.getDraftTemplateType("nssb", taxPayerType), orgid,
                DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (policyObj == null) {
            return Collections.emptyList();
        }

        // 汇总上级组织和下级组织的对应关系
        DynamicObjectCollection hzentry = policyObj.getDynamicObjectCollection("hzentryentity");
        // Only summary entries with levelname "2" become apportbill rows; each supplies assignorg,
        // hzdeclaretype and issuesbb to the builders below.
        List<DynamicObject> collect = hzentry.stream().filter(e -> "2".equals(e.getString("levelname"))).collect(Collectors.toList());

        // orgSubMap groups orgrow by parentid.id, so a level-2 org id gives its child entries;
        // packageApport uses it to add the children's sales into the parent's dqxse.
        DynamicObject orgGroup = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgid), skssqq, skssqz);
        // 组装二级机构 其下的三级机构
        Map<Long, List<DynamicObject>> orgSubMap = orgGroup.getDynamicObjectCollection("orgrow").stream()
                .collect(Collectors.groupingBy(e -> e.getLong("parentid.id")));

        // A prelevyrate value other than "1" or "2" runs neither builder and the list stays empty.
        List<DynamicObject> taxApportionList = new ArrayList<>(hzentry.size());
        // 分配预征款方式 为按固定比例分配
        if ("1".equals(policyObj.getString("prelevyrate"))) {
            packageGDApportList(queryData, orgid, taxPayerType, skssqq, skssqz, taxApportionList,
                    skssqFilter, policyObj.getBigDecimal("fixedratio"), collect, orgSubMap);
        }
        // 分配预征款方式 为按累计销售额分配
        if ("2".equals(policyObj.getString("prelevyrate"))) {
            packageLJApportList(queryData, orgid, taxPayerType, skssqq, skssqz, taxApportionList,
                    skssqFilter, collect, orgSubMap);
        }
        return taxApportionList;
    }

    /**
     * Rescales the apportbill rows already saved for the exact period, normally by
     * calculateSkftZlb, using the cumulative row-5 sales, and writes the cumulative figures to the
     * taxrate_det table. Returns false only when no policy is found; with no saved apportbill rows
     * it still replaces the taxrate_det row.
     */
    public static boolean calculateYzcs(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxPayerType) {
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        long orgId = Long.parseLong(orgid);
        // 获取汇总策略
        DynamicObject policyObj = TcvatDraftService.loadPolicyConfirm("nssb", taxPayerType,
                TcvatDraftService.getDraftTemplateType("nssb", taxPayerType), orgid,
                DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (policyObj == null) {
            return false;
        }

        // 组装主表数据
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCVAT_YBHZ_YZ_TAXRATE_DET);
        dynamicObject.set("org", orgId);
        dynamicObject.set("startdate", DateUtils.stringToDate(startdate));
        dynamicObject.set("enddate", DateUtils.stringToDate(enddate));
        QFilter filter = new QFilter("org", "=", orgId)
                .and("startdate", "=", skssqq)
                .and("enddate", "=", skssqz);

        // 获取本期累计销售额
        BigDecimal ybxm = StringUtil.isNotBlank(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) ? BigDecimalUtil.toBigDecimal(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) : BigDecimal.ZERO;
        BigDecimal jzjtxm = StringUtil.isNotBlank(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) ? BigDecimalUtil.toBigDecimal(queryData.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) : BigDecimal.ZERO;
        // zlbAmount is this period's row-5 ybxm plus jzjtxm; a blank value counts as zero.
        BigDecimal zlbAmount = BigDecimalUtil.addObject(ybxm, jzjtxm);

        // A period starting in January begins a new cumulative total, so no earlier row is looked
        // up and lastAmount stays zero.
        DynamicObject lastDetailParam = null;
        // 查找上期
        if (DateUtils.getMonthOfDate(skssqq) != 1) {
            // The earlier period is found by moving both dates back by the month difference from
            // DateUtils.getMonthDiff and matching startdate and the truncated month-end enddate
            // exactly; an earlier row stored under other dates is not found and counts as zero.
            int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);

            lastDetailParam = QueryServiceHelper.queryOne(TCVAT_YBHZ_YZ_TAXRATE_DET,
                    "zjgdqqbljxse, zjgsqqbljxse",
                    new QFilter[]{new QFilter("org", "=", orgId),
                            new QFilter("startdate", "=",
                                    DateUtils.addMonth(skssqq, -monthDiff)),
                            new QFilter("enddate", "=",
                                    DateUtils.trunc(DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqz, -monthDiff))))});
        }
        // Only zjgdqqbljxse of the earlier row is read; it becomes this row's zjgsqqbljxse, and
        // adding zlbAmount gives the new cumulative. Example: an earlier 1000 plus 200 gives 1200.
        BigDecimal lastAmount = lastDetailParam != null ? lastDetailParam.getBigDecimal("zjgdqqbljxse") : BigDecimal.ZERO;
        // 设置上期累计销售额
        dynamicObject.set("zjgsqqbljxse", lastAmount);
        // 设置当期累计销售额
        dynamicObject.set("zjgdqqbljxse", lastAmount.add(zlbAmount));
        // 各分配机构是否需要上报
        DynamicObjectCollection hzentryentity = policyObj.getDynamicObjectCollection("hzentryentity");
        // Keyed by assignorg id with issuesbb kept as a string; a repeated assignorg keeps the
        // first entry's value. Each apportbill row is looked up by its suborg id.
        Map<Long, String> map = hzentryentity.stream()
                .collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getLong("id"),
                        v -> v.getString("issuesbb"), (m, n) -> m));
        // 获取当期应纳税额合计， 依赖 zzsybnsr 表 29 行计算分配预征款
        BigDecimal ynsehj = YbhzZlbCalculateService.getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#29#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm"
        ));
        // 获取分摊单位表
        DynamicObject[] skftbArray = BusinessDataServiceHelper.load(TCVAT_ZLB_APPORTBILL,
                "id,org,suborg,dqxse,declaretype,ljxse,jsbl,ynse,startdate,enddate",
                new QFilter[]{filter});
        // A row whose suborg is not marked "true", and every row when the cumulative total is
        // zero, gets jsbl zero at ten decimals as a plain string and ynse 0.00.
        for (DynamicObject skftb : skftbArray) {
            String issuesbb = map.get(skftb.getDynamicObject("suborg").getLong("id"));
            if (issuesbb == null || !"true".equals(issuesbb)) {
                skftb.set("jsbl", BigDecimal.ZERO.setScale(10, RoundingMode.HALF_UP).toPlainString());
                skftb.set("ynse", BigDecimal.ZERO.setScale(2));
            } else {
                if (BigDecimal.ZERO.compareTo(lastAmount.add(zlbAmount)) == 0) {
                    skftb.set("jsbl", BigDecimal.ZERO.setScale(10, RoundingMode.HALF_UP).toPlainString());
                    skftb.set("ynse", BigDecimal.ZERO.setScale(2));
                } else {
                    // Example: ljxse 300 over a cumulative 1200 gives jsbl 0.2500000000; with a
                    // row-29 total of 800, ynse becomes 200.00.
                    BigDecimal rate = skftb.getBigDecimal("ljxse").
                            divide(lastAmount.add(zlbAmount),   10, RoundingMode.HALF_UP);
                    skftb.set("jsbl", rate);
                    // 设置应纳税额
                    skftb.set("ynse", ynsehj.multiply(rate).setScale(2, RoundingMode.HALF_UP));
                }
            }
        }
        // Only taxrate_det rows are deleted; the apportbill rows are updated in place by saving
        // the loaded objects.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_TAXRATE_DET, filter.toArray());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                SaveServiceHelper.save(skftbArray);
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    private static void packageLJApportList(Map<String, String> queryData, String orgid, String taxPayerType, Date skssqq, Date skssqz, List<DynamicObject> taxApportionList, QFilter skssqFilter, List<DynamicObject> hzentryentity, Map<Long, List<DynamicObject>> orgSubMap) {
        // Builds one apportbill row per level-2 entry, adds the previous period's ljxse to each
        // row's dqxse to get a cumulative ljxse, and then gives each reporting row a share of the
        // row-29 total in proportion to that cumulative figure.
        BigDecimal ljxseSum = BigDecimal.ZERO;

        // 累计销售额，需要查询上期的分配表取出上期的累计销售额
        DynamicObjectCollection preApportList = doQueryPreApport(orgid, skssqq, skssqz);
        // 上期累计销售额
        Map<Long, BigDecimal> preApportMap = preApportList.stream()
                .collect(Collectors.toMap(a -> a.getLong("suborg"),
                        a -> a.getBigDecimal("ljxse")));

        //各分配机构是否需要上报
        Map<Long, String> issueSbbmap = hzentryentity.stream()
                .collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getLong("id"),
                        v -> v.getString("issuesbb"), (m, n) -> m));
        // preApportMap is built without a merge function, so two previous-period rows with the
        // same suborg make Collectors.toMap throw IllegalStateException before this loop starts.
        for (DynamicObject entry : hzentryentity) {
            DynamicObject dyo = packageApport(orgid, taxPayerType, skssqq, skssqz, skssqFilter, entry,
                    entry.getString("hzdeclaretype"), orgSubMap);

            // A suborg without a previous row starts its cumulative from this period's dqxse
            // alone.
            BigDecimal preLjxse = preApportMap.get(dyo.getLong("suborg"));
            BigDecimal ljxse = dyo.getBigDecimal("dqxse")
                    .add(preLjxse != null ? preLjxse : BigDecimal.ZERO);
            dyo.set("ljxse", ljxse);
            // ljxseSum includes every row, reporting or not, so a non-reporting row still enters
            // the denominator of the reporting rows' shares.
            ljxseSum = ljxseSum.add(ljxse);
            taxApportionList.add(dyo);
        }
        //一般货物及劳务应纳增值税额合计
        BigDecimal ynsehj = YbhzZlbCalculateService.getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#29#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm"
        ));
        // Example: ljxse 300 and 700, both reporting, give jsbl 0.3000000000 and 0.7000000000, and
        // a row-29 total of 500 yields ynse 150.00 and 350.00. When ljxseSum is zero every
        // reporting row gets jsbl zero.
        for (DynamicObject obj : taxApportionList) {
            long id = obj.getLong("suborg");
            if (issueSbbmap.get(id) != null && "true".equals(issueSbbmap.get(id))) {
                BigDecimal ljxse = obj.getBigDecimal("ljxse");
                BigDecimal jsbl = ljxseSum.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ljxse.divide(ljxseSum, 10, RoundingMode.HALF_UP);
                obj.set("jsbl", jsbl);
                obj.set("ynse", ynsehj.multiply(jsbl).setScale(2, RoundingMode.HALF_UP));
            } else {
                obj.set("jsbl", BigDecimal.ZERO);
                obj.set("ynse", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 查询上期预征款分配表数据，1月份无上期数据
     *
     * @param orgid  总机构id
     * @param skssqq 申报开始时间
     * @param skssqz 申报结束时间
     * @return 上期分配表明细
     */
    private static DynamicObjectCollection doQueryPreApport(String orgid, Date skssqq, Date skssqz) {
        // Returns an empty collection for a January start, so packageLJApportList treats every
        // suborg as having no earlier cumulative.
        if (DateUtils.getMonthOfDate(skssqq) == 1) {
            return new DynamicObjectCollection();
        }

        // The previous window comes from the current dates shifted by their month difference
        // through the two DateUtils helpers, and must equal the stored startdate and enddate
        // exactly to be found.
        int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
        return QueryServiceHelper.query(TCVAT_ZLB_APPORTBILL,
                "org,suborg,declaretype,dqxse,ljxse,jsbl,ynse",
                new QFilter[]{new QFilter("org", "=", Long.parseLong(orgid)),
                        new QFilter("startdate", "=",
                                DateUtils.getMinDateBeforeSomeMonth(skssqq, -monthDiff)),
                        new QFilter("enddate", "=",
                                DateUtils.getMaxDateBeforeSomeMonth(skssqz, -monthDiff))});
    }

    /**
     * 分配方式为按固定比例
     *
     * @param orgid       总机构
     * @param skssqq      申报期开始时间
     * @param skssqz      申报期结束时间
     * @param skssqFilter 时间过滤条件
     */
    private static void packageGDApportList(Map<String, String> queryData, String orgid, String taxPayerType, Date skssqq, Date skssqz, List<DynamicObject> taxApportionList, QFilter skssqFilter, BigDecimal jsbl, List<DynamicObject> hzentryentity, Map<Long, List<DynamicObject>> orgSubMap) {
        // Each level-2 entry gets the plan's fixedratio as jsbl when issuesbb is true and zero
        // otherwise.
        for (DynamicObject entry : hzentryentity) {
            String declareType = entry.getString("hzdeclaretype");
            DynamicObject dyo = packageApport(orgid, taxPayerType, skssqq, skssqz, skssqFilter, entry, declareType, orgSubMap);
            //是否需要上报
            boolean issuesbb = entry.getBoolean("issuesbb");
            if (issuesbb) {
                dyo.set("jsbl", jsbl);
            } else {
                dyo.set("jsbl", BigDecimal.ZERO);
            }
            // ynse stays zero unless the row-29 total is positive; then it is dqxse times the jsbl
            // parameter, rounded to two decimals, and the row-29 amount itself is not used.
            // Example: dqxse 2000 and ratio 0.03 give 60.00.
            dyo.set("ynse", BigDecimal.ZERO);
            //一般货物及劳务应纳增值税额合计
            BigDecimal ynsehj = YbhzZlbCalculateService.getSum(queryData, Lists.newArrayList(
                    "tcvat_zlb_zzsybnsr_ybhz#29#ybxm",
                    "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm"
            ));
            if (BigDecimal.ZERO.compareTo(ynsehj) < 0) {
                BigDecimal ynse = (dyo).getBigDecimal("dqxse")
                        .multiply(jsbl)
                        .setScale(2, RoundingMode.HALF_UP);
                dyo.set("ynse", ynse);
            }
            taxApportionList.add(dyo);
        }
    }

    /**
     * 组装预征款分配表数据对象
     *
     * @param orgid       总机构
     * @param skssqq      申报期开始
     * @param skssqz      申报期结束
     * @param skssqFilter 申报期过滤条件
     * @return 预征款分配表对象
     */
    private static DynamicObject packageApport(String orgid, String taxPayerType, Date skssqq, Date skssqz,
                                               QFilter skssqFilter, DynamicObject entry, String declareType,
                                               Map<Long, List<DynamicObject>> orgSubMap) {
        // suborg is the id of assignorg's org, not of assignorg itself; the same id keys orgSubMap
        // and the previous-period lookup.
        long subOrgId = entry.getDynamicObject("assignorg").getDynamicObject("org").getLong("id");

        DynamicObject dyo = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_APPORTBILL));
        dyo.set("org", orgid);
        dyo.set("suborg", subOrgId);
        dyo.set("startdate", skssqq);
        dyo.set("enddate", skssqz);
        dyo.set("declaretype", declareType);
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxPayerType);
        // 下级汇总机构
        QFilter suborgFilter;
        // When the org has children in orgSubMap, dqxse sums account rows of the children and the
        // org itself; otherwise only of the org. The rows are also limited to the period window
        // and the taxpayer type.
        List<DynamicObject> thirdOrg = orgSubMap.get(subOrgId);
        if (thirdOrg != null && !thirdOrg.isEmpty()) {
            // 上级和下级所有组织，用in
            List<Long> orgIds = thirdOrg.stream().map(e -> e.getLong("orgid.id")).collect(Collectors.toList());
            orgIds.add(subOrgId);
            suborgFilter = new QFilter("suborg", "in", orgIds);
        } else {
            suborgFilter = new QFilter("suborg", "=", subOrgId);
        }
        DynamicObject dqxseSum = QueryServiceHelper.queryOne(TCVAT_HZ_ACCOUNT_SUMMARY,
                "sum(taxamount) as dqxse", new QFilter[]{suborgFilter, skssqFilter, taxpayertypeFilter});
        // queryOne returns null when no row comes back, in which case dqxse is zero.
        BigDecimal dqxse = dqxseSum != null ? dqxseSum.getBigDecimal("dqxse") : BigDecimal.ZERO;
        dyo.set("dqxse", dqxse);
        return dyo;
    }

    /**
     * 清空之前计算的表数据
     */
    public static void deleteData(Long org, Date start, Date end) {
        // Equality on both dates means only rows saved for exactly this window are removed.
        QFilter and = new QFilter("org", "=", org)
                .and("startdate", "=", start)
                .and("enddate", "=", end);

        // TX.required joins a caller's transaction, as it does from calculateSefpZlb, so a failure
        // here also rolls back the caller's work; called alone it opens its own.
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_HJB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_HTB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_SEHF, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_JGFPB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_ZLB_APPORTBILL, and.toArray());
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_APPORTION, and.toArray());
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_SHARE_RATIO, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_TAXRATE_DET, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_EJJGSEFT, and.toArray());
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * 重新计算，复用calculateSefpZlb。
     */
    public static boolean updateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxpayerType) {
        // The five-argument form repeats the full calculation, including deleteData and the saves.
        return calculateSefpZlb(queryData, orgid, startdate, enddate, taxpayerType);
    }

    /**
     * Applies edited values for one column of the saved divided rows, keyed by seqx, recomputes
     * the dependent ynse, jzse and ybtse, spreads the result over the orgs again and rewrites the
     * divided rows, the allocation rows and the hj row. Returns false when values is empty or no
     * hj row exists for the period.
     */
    public static boolean updateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String column, Map<String, BigDecimal> values, String taxpayerType) {
        if (EmptyCheckUtils.isEmpty(values)) {
            return false;
        }
        //查询申报组织所选方案
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        // fpxssrhj follows the same fpxssrfw rule as calculateSefpZlb; the row-30 amounts are not
        // read on this path.
        String fpxssrfw = orgGroup.getString("fpxssrfw");
        BigDecimal fpxssrhj = BigDecimal.ZERO;
        BigDecimal oneTwo = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#1#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"
        ));
        if (Objects.equals("1", fpxssrfw)) {
            //一般纳税人销售额
            fpxssrhj = oneTwo;
        } else if (Objects.equals("2", fpxssrfw)) {
            BigDecimal sum = getSum(queryData, Lists.newArrayList(
                    "tcvat_zlb_zzsybnsr_ybhz#26#ybxm",
                    "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"
            ));
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                fpxssrhj = oneTwo;
            } else {
                fpxssrhj = getSum(queryData, Lists.newArrayList(
                        "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                        "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"
                ));
            }
        }
        BigDecimal ybtsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#31#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"
        ));
        BigDecimal jxsjdksehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#14#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#14#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"
        ));
        BigDecimal jzsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#24#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"
        ));
        long org = Long.parseLong(orgid);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        QFilter and = new QFilter("org", "=", org)
                .and("startdate", "=", start)
                .and("enddate", "=", end);
        // Saved merged and divided rows are loaded in seqx order, so the list order matches the
        // order buildYbtsehf gave them and the last row again takes the rounding remainder below.
        DynamicObject[] seqx_ascs1 = BusinessDataServiceHelper.load(TCVAT_YBHZ_ZLB_HTB, "suborg,type,taxmethod,taxmethodtype,jzjt,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx,id", new QFilter[]{and}, "seqx asc");
        List<DynamicObject> hbtbList = Arrays.stream(seqx_ascs1).collect(Collectors.toList());
        DynamicObject[] seqx_ascs = BusinessDataServiceHelper.load(TCVAT_YBHZ_ZLB_SEHF, "suborg,jzjt,type,taxmethod,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx,id", new QFilter[]{and}, "seqx asc");
        List<DynamicObject> ybtsehfList = Arrays.stream(seqx_ascs).collect(Collectors.toList());
        //按序号索引划分数据
        Map<String, DynamicObject> seqxMap = ybtsehfList.stream().collect(Collectors.toMap(a -> a.getString("seqx"), b -> b, (m, n) -> n));
        // Keys in values are seqx strings; when two saved rows share a seqx the later one holds
        // the map slot, and keys without a row are ignored. column must name a field of the
        // divided-row entity.
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            String seqx = entry.getKey();
            DynamicObject updateObj = seqxMap.get(seqx);
            if (updateObj != null) {
                updateObj.set(column, entry.getValue());
            }
        }

        // Editing dktaxamount recomputes ynse as taxamount minus dktaxamount for taxmethod "1"
        // rows, then spreads jzsehj in proportion to ynse with the last row taking jzsehj minus
        // the earlier shares. Example: ynse 600 and 400 with jzsehj 50 give jzse 30.00 and 20.00.
        if (column.equals("dktaxamount")) {
            for (DynamicObject updateObj : ybtsehfList) {
                if (Objects.equals(updateObj.getString("taxmethod"), "1")) {
                    BigDecimal ynse = updateObj.getBigDecimal("taxamount").subtract(updateObj.getBigDecimal("dktaxamount"));
                    updateObj.set("ynse", ynse);
                }
            }
            //应纳税额合计
            BigDecimal ynsehj = ybtsehfList.stream().map(a -> a.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzse11 = BigDecimal.ZERO;
            for (int i = 0; i < ybtsehfList.size(); i++) {
                DynamicObject updateObj = ybtsehfList.get(i);
                BigDecimal ynse = updateObj.getBigDecimal("ynse");
                BigDecimal jzse = ynsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ynse.multiply(jzsehj).divide(ynsehj, 2, RoundingMode.HALF_UP);
                updateObj.set("jzse", jzse);
                updateObj.set("ybtse", ynse.subtract(jzse));
                if (i == ybtsehfList.size() - 1) {
                    updateObj.set("jzse", jzsehj.subtract(jzse11));
                    updateObj.set("ybtse", ynse.subtract(jzsehj.subtract(jzse11)));
                } else {
                    jzse11 = jzse11.add(jzse);
                }
            }
        } else if (column.equals("jzse")) {
            // Editing jzse only recomputes ybtse; for any other column the new value is stored
            // without recomputing ynse, jzse or ybtse.
            for (DynamicObject updateObj : ybtsehfList) {
                BigDecimal ynse = updateObj.getBigDecimal("ynse");
                BigDecimal jzse = updateObj.getBigDecimal("jzse");
                updateObj.set("ybtse", ynse.subtract(jzse));
            }
        }
        //一般货物及劳务应征税额
        BigDecimal ybhwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //一般货物及劳务应征税额减即征退
        BigDecimal ybhwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //应税服务应征税额
        BigDecimal ysfwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //应税服务应征税额减即征退
        BigDecimal ysfwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The four category totals fed here are plain ybtse sums of the edited rows; neither the
        // row-30 deductions nor the proportional option used in calculateSefpZlb are applied on
        // this path.
        List<DynamicObject> zjgfpList = buildZjgfp(orgid, startdate, enddate, hbtbList, ybtsehfList, orgGroup, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, taxpayerType);
        // The existing hj row is updated rather than recreated, so its org, dates and yjsjhj keep
        // their stored values.
        DynamicObject hjObject = BusinessDataServiceHelper.loadSingle(TCVAT_YBHZ_ZLB_HJB, "fpxssrhj,ybtsehj,jxsjdksehj,jzsehj,ybhwjlwsehj,ybhwjlwsehjjzjt,ysfwsehj,ysfwsehjjzjt,org,startdate,enddate,id",
                and.toArray());
        if (hjObject == null) {
            return false;
        }
        hjObject.set("fpxssrhj", fpxssrhj);
        hjObject.set("ybtsehj", ybtsehj);
        hjObject.set("jxsjdksehj", jxsjdksehj);
        hjObject.set("jzsehj", jzsehj);
        hjObject.set("ybhwjlwsehj", ybhwsehj);
        hjObject.set("ybhwjlwsehjjzjt", ybhwjzjtsehj);
        hjObject.set("ysfwsehj", ysfwsehj);
        hjObject.set("ysfwsehjjzjt", ysfwjzjtsehj);
        // Merged rows are not rewritten; the allocation table is deleted only when new allocation
        // rows exist, so with an empty orgrow the old allocation rows stay in place.
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (ybtsehfList.size() > 0) {
                    //保存划分数据
                    SaveServiceHelper.save(ybtsehfList.toArray(new DynamicObject[ybtsehfList.size()]));
                }
                if (zjgfpList.size() > 0) {
                    DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_JGFPB, and.toArray());
                    //保存分配数据
                    SaveServiceHelper.save(zjgfpList.toArray(new DynamicObject[zjgfpList.size()]));
                }
                SaveServiceHelper.save(new DynamicObject[]{hjObject});
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        return true;
    }

    /**
     * Creates one allocation row per orgrow entry, fills it with the strategy chosen by
     * zfjgsefpfs, then sorts by declaration and numbers seqx from zero.
     */
    private static List<DynamicObject> buildZjgfp(String orgid, String startdate, String enddate
            , List<DynamicObject> hbtbList, List<DynamicObject> ybtsehfList
            , DynamicObject orgGroup
            , BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj,
                                               String taxpayerType) {
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");
        // blwccl is true when the plan's value is "0"; only asrblfp reads it, to send percentage
        // rounding to the row of orgid itself.
        boolean blwccl = "0".equals(orgGroup.getString("blwccl"));
        DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
        List<DynamicObject> resultList = new ArrayList<>(orgrow.size());
        for (DynamicObject orgGroupObject : orgrow) {
            Object cuOrg = orgGroupObject.get("orgid");
            DynamicObject fpObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_JGFPB));
            fpObj.set("org", Long.parseLong(orgid));
            fpObj.set("startdate", start);
            fpObj.set("enddate", end);
            fpObj.set("suborg", cuOrg);
            fpObj.set("suborgname", orgGroupObject.get("orgname"));
            // declaration "2" marks the row whose orgid.id equals orgid and "3" every other org;
            // the stable sort at the end puts "2" first and keeps orgrow order among the rest.
            fpObj.set("declaration", Objects.equals(orgid, orgGroupObject.getString("orgid.id")) ? "2" : "3");
            resultList.add(fpObj);
        }
        //按税额分配
        switch (zfjgsefpfs) {
            // A null zfjgsefpfs makes the String switch throw NullPointerException; any unlisted
            // value reaches the default branch and its KDBizException.
            case "1":
                //按收入比例分配
                asrblfp(resultList, hbtbList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, blwccl);
                break;
            case "2":
                //按机构对应比例分配
                agdblfp(resultList, orgGroup, ybtsehfList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj);
                break;
            case "3":
                //按各机构自身应补退税额分配
                azzzjqdse(resultList, ybtsehfList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj);
                break;
            // zjggdbl is subtracted from 100 before the sales shares are taken;
            // azjggdblfzjgxssrblfp treats a null value as zero.
            case "4":
                //按总机构固定比例+分支机构收入比例分配
                BigDecimal zjggdbl = orgGroup.getBigDecimal("zjggdbl");
                azjggdblfzjgxssrblfp(resultList, hbtbList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, zjggdbl);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("申报组织启用的汇总方案-总分机构税额分配方式，未配置。", "YbhzZlbCalculateService_0", "taxc-tcvat", new Object[0]));
        }
        //declaration排序，总机构在前
        resultList.sort(Comparator.comparing(a -> a.getString("declaration")));
        // seqx is assigned after sorting, so it reflects the final order.
        setSeq(resultList, "seqx");
        return resultList;
    }

    //选项3，按各机构自身应补退税额分配
    private static void azzzjqdse(List<DynamicObject> resultList, List<DynamicObject> ybtsehfList
            , BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj) {
        //一般货物销售额（不含即征即退项目）
        List<DynamicObject> collect = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        // Category sales totals here come from the divided rows, not the merged rows, and are
        // spread by each org's share of the category tax.
        BigDecimal xssr1 = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //一般货物销售额-减征即退部分
        List<DynamicObject> collect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal jzjtxssr1 = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //应税服务销售额合计
        List<DynamicObject> collect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal ysfwxssr1 = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //应税服务销售额--减征即退
        List<DynamicObject> collect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal ysfwjzjtxssr1 = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //处理误差，计算合计
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        //最后一个误差点
        int size = resultList.size();
        // Each org's tax per category is its own summed ybtse, matched on suborg as a plain value
        // or as suborg.id; when ybtsehffs was "1" the divided rows carry suborg 0 and match no
        // org.
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> seCollect1 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal fpse = seCollect1.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);

            List<DynamicObject> secollect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtfpse = secollect2.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);

            List<DynamicObject> secollect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwfpse = secollect3.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);

            List<DynamicObject> secollect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtfpse = secollect4.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // Percentages are the org's tax over the category total times 100 at eight decimals,
            // zero when the total is zero, and they scale the category sales. Example: ybtse 30 of
            // 120 gives 25.00000000, and sales of 4000 give xssr 1000.00.
            BigDecimal fpbl = ybhwsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : fpse.multiply(handred).divide(ybhwsehj, 8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl = ybhwjzjtsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtfpse.multiply(handred).divide(ybhwjzjtsehj, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl = ysfwsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwfpse.multiply(handred).divide(ysfwsehj, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl = ysfwjzjtsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtfpse.multiply(handred).divide(ysfwjzjtsehj, 8, RoundingMode.HALF_UP);
            BigDecimal xxsr = xssr1.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("xssr", xxsr);
            BigDecimal jzjtxssr = jzjtxssr1.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("jzjtxssr", jzjtxssr);
            BigDecimal ysfwxssr = ysfwxssr1.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwxssr", ysfwxssr);
            BigDecimal ysfwjzjtxssr = ysfwjzjtxssr1.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
            fpObj.set("fpbl", fpbl);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            fpObj.set("fpse", fpse);
            fpObj.set("jzjtfpse", jzjtfpse);
            fpObj.set("ysfwfpse", ysfwfpse);
            fpObj.set("ysfwjzjtfpse", ysfwjzjtfpse);
            BigDecimal pbsehj = fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse);
            fpObj.set("pbsehj", pbsehj);
            // The last row takes sales equal to the totals minus the earlier rows, and percentages
            // of 100 minus the earlier rows; the fpse values of every row, the last included, stay
            // the org's own ybtse.
            if (i == size - 1) {
                HashMap<String, BigDecimal> srHjMap = new HashMap<>();
                srHjMap.put("xssr", xssr1);
                srHjMap.put("jzjtxssr", jzjtxssr1);
                srHjMap.put("ysfwxssr", ysfwxssr1);
                srHjMap.put("ysfwjzjtxssr", ysfwjzjtxssr1);
                dealSrWc(hjMap, fpObj, srHjMap);
                dealBlWc(hjMap, fpObj);
            } else {
                // addHj collects the earlier rows' sales and percentages for the last-row
                // correction.
                addHj(hjMap, fpObj);
            }
        }
    }


    /**
     * Each percentage becomes 100 minus the sum of the earlier rows. When that sum is zero, the
     * row keeps its own percentage, e.g. 100 when it alone holds the total.
     */
    private static void dealBlWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj) {
        // A column whose earlier sum is zero is left as computed, which also covers a single-row
        // list since hjMap is then empty.
        for (String s : blColumn) {
            //合计百分比
            BigDecimal hjbl = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjbl.compareTo(BigDecimal.ZERO) != 0) {
                fpObj.set(s, handred.subtract(hjbl));
            }
        }
    }

    /**
     * Sets each listed sales column of the last row to the given total minus the earlier rows, so
     * the column adds up to the total exactly. Example: a total of 1000.00 with 333.33 and 333.33
     * before gives 333.34. Keys absent from srHjMap are skipped.
     */
    private static void dealSrWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, HashMap<String, BigDecimal> srHjMap) {
        for (String s : srColumn) {
            if (srHjMap.get(s) != null) {
                BigDecimal subtract = srHjMap.get(s).subtract(hjMap.getOrDefault(s, BigDecimal.ZERO));
                fpObj.set(s, subtract);
            }
        }
    }

    /**
     * Same remainder rule as dealSrWc for the four tax columns, applied even when the earlier rows
     * sum to zero, in which case the last row receives the whole total.
     */
    private static void dealSeWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, HashMap<String, BigDecimal> seHjMap) {
        for (String s : seColumn) {
            if (seHjMap.get(s) != null) {
                BigDecimal subtract = seHjMap.get(s).subtract(hjMap.getOrDefault(s, BigDecimal.ZERO));
                fpObj.set(s, subtract);
            }
        }
    }


    /**
     * Columns addHj accumulates; only those the row's entity type defines are added, so the list
     * serves both the allocation rows and the ejjgseft rows.
     */
    private static String[] hjColumn = new String[]{
            //收入合计
            "xssr", "jzjtxssr", "ysfwxssr", "ysfwjzjtxssr",
            //分配百分比
            "fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl",
            //分配税额
            "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse",
            //配比税额合计
            "pbsehj"};
    //子机构分配比例，误差单独处理
    private static String[] blColumn = new String[]{
            //分配百分比
            "fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl"};
    /**
     * Tax columns squared by the dealSeWc helpers and scanned by dealYZEjjgSeftSeWc.
     */
    private static String[] seColumn = new String[]{
            //分配税额
            "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse"};
    /**
     * Sales columns squared by dealSrWc.
     */
    private static String[] srColumn = new String[]{
            //收入合计
            "xssr", "jzjtxssr", "ysfwxssr", "ysfwjzjtxssr"};

    /**
     * Adds each listed column the entity defines into hjMap, starting from zero the first time a
     * column is seen.
     */
    private static void addHj(Map<String, BigDecimal> hjMap, DynamicObject fpObj) {
        DataEntityPropertyCollection properties = fpObj.getDynamicObjectType().getProperties();
        for (String s : hjColumn) {
            if (properties.containsKey(s)) {
                hjMap.put(s, hjMap.getOrDefault(s, BigDecimal.ZERO).add(fpObj.getBigDecimal(s)));
            }
        }
    }


    /**
     * Uses fixed ratios per org from the plan's entryentity, matched on org.id with the first
     * duplicate kept; an org without an entry gets zero in all four categories.
     */
    private static void agdblfp(List<DynamicObject> resultList, DynamicObject orgGroup, List<DynamicObject> ybtsehfList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj) {
        DynamicObjectCollection fpcsCollection = orgGroup.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> orgMap = fpcsCollection.stream().collect(Collectors.toMap(a -> a.getString("org.id"), b -> b, (m, n) -> m));
        //一般货物销售额（不含即征即退项目）
        List<DynamicObject> collect = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal xssr1 = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //一般货物销售额-减征即退部分
        List<DynamicObject> collect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal jzjtxssr1 = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //应税服务销售额合计
        List<DynamicObject> collect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal ysfwxssr1 = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //应税服务销售额--减征即退
        List<DynamicObject> collect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal ysfwjzjtxssr1 = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);

        //处理误差，计算合计
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        //最后一个误差点
        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            Object cuOrg = fpObj.getString("suborg.id");
            DynamicObject orgrow = orgMap.get(cuOrg);
            // Stored ratios are fractions turned into percentages at eight decimals. Example: 0.3
            // becomes 30.00000000, and a category tax of 1000 yields fpse 300.00.
            BigDecimal fpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("ybxmhwbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("jzjthwbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("ybxmysbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl = orgrow == null ? BigDecimal.ZERO : orgrow.getBigDecimal("jzjtysbl").multiply(handred).setScale(8, RoundingMode.HALF_UP);
            fpObj.set("xssr", xssr1.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("jzjtxssr", jzjtxssr1.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("ysfwxssr", ysfwxssr1.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr1.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP));
            fpObj.set("fpbl", fpbl);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            BigDecimal fpse = ybhwsehj.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("fpse", fpse);
            BigDecimal jzjtfpse = ybhwjzjtsehj.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("jzjtfpse", jzjtfpse);
            BigDecimal ysfwfpse = ysfwsehj.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwfpse", ysfwfpse);
            BigDecimal ysfwjzjtfpse = ysfwjzjtsehj.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            fpObj.set("ysfwjzjtfpse", ysfwjzjtfpse);
            fpObj.set("pbsehj", fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse));

            // Only the tax and sales columns are squared on the last row; the percentages stay as
            // configured and need not add up to 100.
            if (i == size - 1) {
                //末行误差计算
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                dealSeWc(hjMap, fpObj, seHjMap);
                HashMap<String, BigDecimal> srHjMap = new HashMap<>();
                srHjMap.put("xssr", xssr1);
                srHjMap.put("jzjtxssr", jzjtxssr1);
                srHjMap.put("ysfwxssr", ysfwxssr1);
                srHjMap.put("ysfwjzjtxssr", ysfwjzjtxssr1);
                dealSrWc(hjMap, fpObj, srHjMap);
            } else {
                addHj(hjMap, fpObj);
            }
        }
    }

    //依据收入比例分配表
    private static void asrblfp(List<DynamicObject> resultList, List<DynamicObject> hbtbList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj, boolean blwccl) {
        // The first pass sums each org's merged-row amounts per category (type "1" or "2", jzjt
        // "0" or "1"); the second pass turns them into percentages of the group totals and applies
        // those to the four category taxes.
        for (DynamicObject fpObj : resultList) {
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> collect = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal xssr = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect2 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtxssr = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect3 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwxssr = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect4 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtxssr = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            fpObj.set("xssr", xssr);
            fpObj.set("jzjtxssr", jzjtxssr);
            fpObj.set("ysfwxssr", ysfwxssr);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
        }
        BigDecimal xssr = BigDecimal.ZERO, jzjtxssr = BigDecimal.ZERO, ysfwxssr = BigDecimal.ZERO, ysfwjzjtxssr = BigDecimal.ZERO;
        for (DynamicObject object : resultList) {
            //各个合并机构收入总和
            xssr = xssr.add(object.getBigDecimal("xssr"));
            jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
            ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
            ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
        }
        //处理误差，计算合计
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        //最大
        Map<String, DynamicObject> maxBlMap = new HashMap<>(16);
        Map<String, DynamicObject> maxSeMap = new HashMap<>(16);
        //最后一个误差点
        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            BigDecimal xssr1 = fpObj.getBigDecimal("xssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("xssr");
            BigDecimal jzjtxssr1 = fpObj.getBigDecimal("jzjtxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("jzjtxssr");
            BigDecimal ysfwxssr1 = fpObj.getBigDecimal("ysfwxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("ysfwxssr");
            BigDecimal ysfwjzjtxssr1 = fpObj.getBigDecimal("ysfwjzjtxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("ysfwjzjtxssr");

            // Percentages are the sales share times 100 at eight decimals, zero when the category
            // total is zero. Example: sales 200 of 800 give 25.00000000, and a tax of 1000 yields
            // fpse 250.00.
            BigDecimal fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(handred).divide(xssr, 8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl = jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(handred).divide(jzjtxssr, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl = ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(handred).divide(ysfwxssr, 8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl = ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.multiply(handred).divide(ysfwjzjtxssr, 8, RoundingMode.HALF_UP);

            BigDecimal fpse = ybhwsehj.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal jzjtfpse = ybhwjzjtsehj.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwfpse = ysfwsehj.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpse = ysfwjzjtsehj.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal pbsehj = fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse);
            fpObj.set("fpbl", fpbl);
            fpObj.set("fpse", fpse);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("jzjtfpse", jzjtfpse);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwfpse", ysfwfpse);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            fpObj.set("ysfwjzjtfpse", ysfwjzjtfpse);
            fpObj.set("pbsehj", pbsehj);

            //比例误差是否由总机构承担
            if (blwccl) {
                // With blwccl only the row whose suborg.id equals the org value receives the
                // percentage rounding; when no row matches, dealBlWc falls back to the last row.
                if (fpObj.getString("suborg.id").equals(fpObj.getString("org"))) {
                    setZjgBlMap(maxBlMap, fpObj, blColumn);
                }
            } else {
                //比例，每个结果取最高比例
                setMaxMap(maxBlMap, fpObj, blColumn);
            }
            //缴纳税额，每个结果取最高值
            setMaxMap(maxSeMap, fpObj, seColumn);
            // Unlike the other strategies, the last row is added to hjMap before correcting, so
            // differences are measured against all rows and added to the rows chosen in maxSeMap
            // and maxBlMap. Example: three equal shares of 100.00 give 33.33 each, and the 0.01
            // difference goes to the first of them.
            if (i == size - 1) {
                //末行误差计算
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                addHj(hjMap, fpObj);
                dealSeWc(hjMap, fpObj, maxSeMap, seHjMap);
                dealBlWc(hjMap, fpObj, maxBlMap, handred);
            } else {
                addHj(hjMap, fpObj);
            }
        }
    }

    /**
     * 比例误差记到总机构
     */
    private static void setZjgBlMap(Map<String, DynamicObject> zjgBlMap, DynamicObject fpObj, String[] column) {
        // Points every listed column at the same row, replacing any earlier choice.
        for (String s : column) {
            zjgBlMap.put(s, fpObj);
        }
    }

    /**
     * Keeps, per column, the row with the largest value; ties keep the earlier row because the
     * comparison is strict.
     */
    private static void setMaxMap(Map<String, DynamicObject> maxBlMap, DynamicObject fpObj, String[] column) {
        for (String s : column) {
            DynamicObject dynamicObject = maxBlMap.get(s);
            if (dynamicObject == null || fpObj.getBigDecimal(s).compareTo(dynamicObject.getBigDecimal(s)) > 0) {
                maxBlMap.put(s, fpObj);
            }
        }
    }

    /**
     * total is 100 for percentages and one for the fractional ratios of calculateYZEjjgSeftZlb; a
     * column missing from maxBlMap puts the difference on fpObj.
     */
    private static void dealBlWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, Map<String, DynamicObject> maxBlMap, final BigDecimal total) {
        for (String s : blColumn) {
            //合计百分比,如果为0，说明当前合并机构数据没有数据，不需要处理误差；若合计不为0，给最大的配比金额添加误差
            BigDecimal hjbl = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjbl.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal diff = total.subtract(hjbl);
                DynamicObject dynamicObject = maxBlMap.getOrDefault(s, fpObj);
                BigDecimal bl = dynamicObject.getBigDecimal(s);
                dynamicObject.set(s, bl.add(diff));
            }
        }
    }

    /**
     * seHjMap must hold every seColumn key, since its value is read without a null check whenever
     * the column's sum is nonzero.
     */
    private static void dealSeWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, Map<String, DynamicObject> maxSeMap, Map<String, BigDecimal> seHjMap) {
        for (String s : seColumn) {
            //合计税额,如果为0，说明当前合并机构数据没有数据，不需要处理误差；若合计不为0，给最大的配比金额添加误差
            BigDecimal hjse = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjse.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal diff = seHjMap.get(s).subtract(hjse);
                DynamicObject dynamicObject = maxSeMap.getOrDefault(s, fpObj);
                BigDecimal se = dynamicObject.getBigDecimal(s);
                dynamicObject.set(s, se.add(diff));
            }
        }
    }


    /**
     * Each org's percentage is its sales share of 100 minus zjggdbl; rows are walked backwards so
     * index 0, the first orgrow entry since sorting happens later, absorbs the rest. Example:
     * zjggdbl 40, sales 60 at index 0 and 40 at index 1, tax 1000: index 1 gets 24 percent and
     * 240.00, index 0 ends with 76 percent and 760.00.
     */
    private static void azjggdblfzjgxssrblfp(List<DynamicObject> resultList, List<DynamicObject> hbtbList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj, BigDecimal zjggdbl) {
        for (DynamicObject fpObj : resultList) {
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> collect = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal xssr = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect2 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtxssr = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect3 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwxssr = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect4 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtxssr = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            fpObj.set("xssr", xssr);
            fpObj.set("jzjtxssr", jzjtxssr);
            fpObj.set("ysfwxssr", ysfwxssr);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
        }
        BigDecimal xssr = BigDecimal.ZERO, jzjtxssr = BigDecimal.ZERO, ysfwxssr = BigDecimal.ZERO, ysfwjzjtxssr = BigDecimal.ZERO;
        for (DynamicObject object : resultList) {
            //各个合并机构收入总和
            xssr = xssr.add(object.getBigDecimal("xssr"));
            jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
            ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
            ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
        }
        //处理误差，计算合计
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        //倒序处理，第一行承担误差
        int size = resultList.size();
        for (int i = size - 1; i >= 0; i--) {
            DynamicObject fpObj = resultList.get(i);
            // A null zjggdbl is replaced on the first pass and the zero is reused for every
            // remaining row.
            if (zjggdbl == null) {
                zjggdbl = BigDecimal.ZERO;
            }
            BigDecimal xssr1 = fpObj.getBigDecimal("xssr");
            BigDecimal fpbl = BigDecimal.ZERO;
            if (xssr1 != null) {
                fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(handred.subtract(zjggdbl)).divide(xssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal jzjtxssr1 = fpObj.getBigDecimal("jzjtxssr");
            BigDecimal jzjtfpbl = BigDecimal.ZERO;
            if (jzjtxssr1 != null) {
                jzjtfpbl = jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(handred.subtract(zjggdbl)).divide(jzjtxssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal ysfwxssr1 = fpObj.getBigDecimal("ysfwxssr");
            BigDecimal ysfwfpbl = BigDecimal.ZERO;
            if (ysfwxssr1 != null) {
                ysfwfpbl = ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(handred.subtract(zjggdbl)).divide(ysfwxssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal ysfwjzjtxssr1 = fpObj.getBigDecimal("ysfwjzjtxssr");
            BigDecimal ysfwjzjtfpbl = BigDecimal.ZERO;
            if (ysfwjzjtxssr1 != null) {
                ysfwjzjtfpbl = ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.multiply(handred.subtract(zjggdbl)).divide(ysfwjzjtxssr, 8, RoundingMode.HALF_UP);
            }

            BigDecimal fpse = ybhwsehj.multiply(fpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal jzjtfpse = ybhwjzjtsehj.multiply(jzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwfpse = ysfwsehj.multiply(ysfwfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpse = ysfwjzjtsehj.multiply(ysfwjzjtfpbl).divide(handred, 2, RoundingMode.HALF_UP);
            BigDecimal pbsehj = fpse.add(jzjtfpse).add(ysfwfpse).add(ysfwjzjtfpse);
            fpObj.set("fpbl", fpbl);
            fpObj.set("fpse", fpse);
            fpObj.set("jzjtfpbl", jzjtfpbl);
            fpObj.set("jzjtfpse", jzjtfpse);
            fpObj.set("ysfwfpbl", ysfwfpbl);
            fpObj.set("ysfwfpse", ysfwfpse);
            fpObj.set("ysfwjzjtfpbl", ysfwjzjtfpbl);
            fpObj.set("ysfwjzjtfpse", ysfwjzjtfpse);
            fpObj.set("pbsehj", pbsehj);

            // Index 0 is handled last, and dealSeWc and dealBlWc give it the tax totals and 100
            // percent minus the rows already added.
            if (i == 0) {
                //末行误差计算
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                dealSeWc(hjMap, fpObj, seHjMap);
                dealBlWc(hjMap, fpObj);
            } else {
                addHj(hjMap, fpObj);
            }
        }
    }


    /**
     * Turns account-summary rows into merged rows ("htb") and grouped divided rows ("sehfb"),
     * spreading jxsjdksehj over the general-method rows and jzsehj over all divided rows. Returns
     * an empty map when no account row matches, and callers then use empty lists.
     */
    private static Map<String, List<DynamicObject>> buildYbtsehf(String orgid, String startdate, String enddate,
                                                                 boolean isJyjs, String ybtsehffs, BigDecimal fpxssrhj, BigDecimal ybtsehj
            , BigDecimal jxsjdksehj, BigDecimal jzsehj, String taxpayerType) {
        long org = Long.parseLong(orgid);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        // A DateUtils.getMonthDiff2 result of 2 selects the deadline "ajsb", any other result
        // "aysb"; both the account rows and the difference rows are filtered by it.
        int monthDiff2 = DateUtils.getMonthDiff2(startdate, enddate);
        String deadline = (monthDiff2 == 2) ? "ajsb" : "aysb";
        QFilter and = new QFilter("org", "=", org)
                .and("startdate", ">=", start)
                .and("startdate", "<=", end)
                .and("taxpayertype", "=", taxpayerType)
                .and("deadline", "=", deadline);
        //过滤掉不参与总分机构计算的计税方式类型
        QFilter qFilter = new QFilter("taxmethodtype", "not in", Lists.newArrayList("3", "19", "20"));
        String fields = "org,serialno,businesstype,description,invoiceamount,accountingamount,businessamount,taxamount,taxmethod,taxmethodtype,taxrate,jzjt,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,suborg,declaretype,enddate,startdate,ruleid,taxpayertype,invoicetaxamount,totaltaxamount,pricetaxamount,specialtaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,nonetaxamount,levelname,initaccountingamount,id,businesstype.mergecode,suborg.name as suborgname";

        // Rows with taxmethodtype 3, 19 or 20 are excluded by qFilter before any classification.
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY, fields, new QFilter[]{and, qFilter});

        // 获取智能底稿差额扣除汇总数据
        QFilter sjkceFliter = new QFilter("org", "=", org)
                .and("startdate", ">=", DateUtils.getDayFirst(start))
                .and("enddate", "<=", DateUtils.getDayLast(end))
                .and("taxpayertype", "=", taxpayerType)
                .and("deadLine", "=", deadline);
        // Difference rows must lie within the first day of the start date and the last day of the
        // end date; they are handed to adjustTaxamountAndYnseByType for every divided row.
        DynamicObjectCollection diffDeductDraftArr = QueryServiceHelper.query(TCVAT_HZ_SJKCE_SUMM, "id,difftype.number,ynse,jzjtynse", sjkceFliter.toArray(), "difftype.number");

        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);
        if (query.size() == 0) {
            return resultMap;
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(query.size());
        for (int i = 0; i < query.size(); i++) {
            DynamicObject object = query.get(i);
            // Rows without a mergecode, or whose mergecode starts with anything but 1 to 5, are
            // skipped; 1 and 2 map to type "1", 3 to 5 to type "2".
            String mergcode = object.getString("businesstype.mergecode");
            if (StringUtil.isEmpty(mergcode)) {
                continue;
            }
            String type = "";
            //按合并编码区分一般货物与应税服务
            if (mergcode.startsWith("2") || mergcode.startsWith("1")) {
                type = "1";
            } else if (mergcode.startsWith("3") || mergcode.startsWith("4") || mergcode.startsWith("5")) {
                type = "2";
            } else {
                continue;
            }
            String taxmethodtype = object.getString("taxmethodtype");
            String taxmethod;
            // taxmethodtype "2" becomes taxmethod "1", and "4" or "5" become "2"; any other type
            // that passed the query is skipped.
            if (Objects.equals(taxmethodtype, "2")) {
                taxmethod = "1";
            } else if (Objects.equals(taxmethodtype, "4") || Objects.equals(taxmethodtype, "5")) {
                taxmethod = "2";
            } else {
                continue;
            }

            DynamicObject htObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_HTB));
            htObject.set("suborg", object.get("suborg"));
            htObject.set("type", type);
            htObject.set("taxmethod", taxmethod);
            htObject.set("taxmethodtype", taxmethodtype);
            htObject.set("jzjt", object.get("jzjt"));
            htObject.set("org", org);
            htObject.set("startdate", start);
            htObject.set("enddate", end);
            //销售额取taxamount
            htObject.set("amount", object.getBigDecimal("taxamount"));
            // For taxmethod "2" the tax goes into ynse with taxamount zero, so these rows get no
            // share of the deduction below; for "1" it goes into taxamount and ynse is worked out
            // later.
            if (Objects.equals(taxmethod, "2")) {
                //简易计税，应纳税额取totaltaxamount
                htObject.set("taxamount", BigDecimal.ZERO);
                htObject.set("ynse", object.getBigDecimal("totaltaxamount"));
            } else {
                //一般计税，税额取totaltaxamount
                htObject.set("taxamount", object.getBigDecimal("totaltaxamount"));
            }
            // seqx is the index in the query result, so skipped rows leave gaps until the divided
            // rows are renumbered.
            htObject.set("seqx", i);
            dynamicObjectList.add(htObject);
        }
        // isJyjs keeps only simple-method rows, ordered by suborg string descending.
        if (isJyjs) {
            //只保留简易计税部分，按suborg倒序
            dynamicObjectList = dynamicObjectList.stream().filter(a -> Objects.equals(a.getString("taxmethod"), "2"))
                    .sorted(Comparator.comparing(a -> a.getString("suborg"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
        }
        resultMap.put("htb", dynamicObjectList);
        Map<String, List<DynamicObject>> collect;
        //合并
        if (Objects.equals(ybtsehffs, "1")) {
            // With "1" the key is type, taxmethod and jzjt across all orgs; otherwise suborg is
            // part of the key and each org keeps its own divided rows.
            collect = dynamicObjectList.stream().collect(Collectors.groupingBy(a -> a.getString("type") + "-"
                    + a.getString("taxmethod") + "-" + a.getString("jzjt")));
        } else {
            Function<DynamicObject, String> getkey = a -> a.getString("type") + "-"
                    + a.getString("taxmethod") + "-" + a.getString("jzjt") + "-" + a.getString("suborg");
            collect = dynamicObjectList.stream().collect(Collectors.groupingBy(getkey));
        }
        List<DynamicObject> list = new ArrayList<>(dynamicObjectList.size());
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            BigDecimal amount = BigDecimal.ZERO, taxamount = BigDecimal.ZERO, ynse = BigDecimal.ZERO;
            for (DynamicObject value : values) {
                amount = amount.add(value.getBigDecimal("amount"));
                taxamount = taxamount.add(value.getBigDecimal("taxamount"));
                ynse = ynse.add(value.getBigDecimal("ynse"));
            }
            // The first row of each group supplies type, taxmethod, jzjt and suborg; the amounts
            // are the sums over the group.
            DynamicObject object = values.get(0);
            DynamicObject sehfObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_SEHF));
            sehfObject.set("type", object.get("type"));
            sehfObject.set("taxmethod", object.get("taxmethod"));
            sehfObject.set("jzjt", object.get("jzjt"));
            sehfObject.set("org", org);
            sehfObject.set("startdate", start);
            sehfObject.set("enddate", end);
            sehfObject.set("amount", amount);
            sehfObject.set("taxamount", taxamount);
            sehfObject.set("suborg", object.get("suborg"));
            if (Objects.equals(ybtsehffs, "1")) {
                //按总机构合并
                sehfObject.set("suborg", Long.parseLong("0"));
            }
            // ynse is set before adjustTaxamountAndYnseByType runs, because that call may replace
            // taxamount or ynse of a merged type "2" row, and the deduction below reads both.
            sehfObject.set("ynse", ynse);
            // 通过智能底稿进行调整抵扣税额
            adjustTaxamountAndYnseByType(ybtsehffs, object.getString("type"), object.getString("taxmethod"), sehfObject.getString("jzjt"), sehfObject, diffDeductDraftArr);
            list.add(sehfObject);
        }
        //进行抵扣
        BigDecimal xxselhj = list.stream().map(a -> a.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //只对一般计税抵减
        long sumCount = list.stream().filter(a -> Objects.equals(a.getString("taxmethod"), "1")).count();
        // xxselhj sums taxamount over every divided row, while only taxmethod "1" rows receive a
        // share of jxsjdksehj.
        BigDecimal jxdkse12 = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject object : list) {
            BigDecimal dktaxamount = BigDecimal.ZERO;
            if (Objects.equals(object.getString("taxmethod"), "1")) {
                //只对一般计税抵减，最后一行承担误差
                BigDecimal taxamount = object.getBigDecimal("taxamount");
                // The last general-method row in list order, which is still the grouping map's
                // iteration order, takes jxsjdksehj minus the shares already given. Example:
                // taxamount 600 and 400 with 300 to spread give 180.00 then 120.00, leaving ynse
                // 420.00 and 280.00.
                if (count == sumCount - 1) {
                    dktaxamount = jxsjdksehj.subtract(jxdkse12).setScale(2, RoundingMode.HALF_UP);
                } else {
                    dktaxamount = xxselhj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : taxamount.multiply(jxsjdksehj).divide(xxselhj, 2, RoundingMode.HALF_UP);
                }
                object.set("ynse", taxamount.subtract(dktaxamount).setScale(2, RoundingMode.HALF_UP));
                jxdkse12 = jxdkse12.add(dktaxamount);
                count++;
            }
            object.set("dktaxamount", dktaxamount);
        }
        //按总机构合并时按type+jzjt倒序，否则本机构排在最前
        if (Objects.equals(ybtsehffs, "1")) {
            // Sorting by type plus jzjt descending orders the keys "21", "20", "11", "10".
            list.sort(Comparator.comparing(a -> a.getString("type") + a.getString("jzjt"), Comparator.reverseOrder()));
        } else {
            // The key is "true" or "false" followed by suborg, so in descending order the row of
            // orgid comes first and the others follow by suborg string descending.
            list.sort(Comparator.comparing(a -> Objects.equals(orgid, a.getString("suborg")) + a.getString("suborg"), Comparator.reverseOrder()));
        }
        //应纳税额合计
        BigDecimal ynsehj = list.stream().map(a -> a.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal jzse11 = BigDecimal.ZERO;
        int size = list.size();
        // seqx becomes the sorted position; jzsehj is spread in proportion to ynse and the last
        // row takes the remainder. Example: ynse 800 and 200 with jzsehj 100 give 80.00 and 20.00,
        // and ybtse 720.00 and 180.00.
        for (int i = 0; i < size; i++) {
            DynamicObject object = list.get(i);
            object.set("seqx", i);
            BigDecimal ynse = object.getBigDecimal("ynse"), jzse;
            if (i == size - 1) {
                jzse = jzsehj.subtract(jzse11).setScale(2, RoundingMode.HALF_UP);
            } else {
                jzse = ynsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ynse.multiply(jzsehj).divide(ynsehj, 2, RoundingMode.HALF_UP);
                jzse11 = jzse11.add(jzse);
            }
            object.set("jzse", jzse);
            object.set("ybtse", ynse.subtract(jzse).setScale(2, RoundingMode.HALF_UP));
        }
        resultMap.put("sehfb", list);
        return resultMap;
    }

    /**
     * Numbers the rows from zero in their current list order.
     */
    private static void setSeq(List<DynamicObject> resultList, String seqColumn) {
        for (int i = 0; i < resultList.size(); i++) {
            resultList.get(i).set(seqColumn, i);
        }
    }

    /**
     * Adds the values stored under the listed entity#row#column keys; values rejected by
     * StringUtil.isNotEmpty are skipped, and a value that is not a decimal number makes new
     * BigDecimal throw NumberFormatException.
     */
    private static BigDecimal getSum(Map<String, String> queryData, ArrayList<String> newArrayList) {
        BigDecimal result = BigDecimal.ZERO;
        for (String s : newArrayList) {
            String o = queryData.get(s);
            if (StringUtil.isNotEmpty(o)) {
                result = result.add(new BigDecimal(o));
            }
        }
        return result;
    }

    /**
     * Looks for a plan with status "2" and taxtype "zzs" whose orgrow contains orgid with
     * declaration "2", effective on or before the start and with no invaliddate or one on or after
     * the end, then loads the whole plan by id; none found throws KDBizException.
     */
    private static DynamicObject getOrgGroup(String orgid, String startdate, String enddate) {
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgidFilter = new QFilter("orgrow.orgid", "=", Long.valueOf(orgid));
        QFilter declaration = new QFilter("orgrow.declaration", "=", "2");
        QFilter typeFilter = new QFilter("taxtype", "=", "zzs");
        QFilter startFilter = new QFilter("effectdate", "<=", start);
        QFilter endFilter = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", end));
        DynamicObject orgGroup = QueryServiceHelper.queryOne(TCTB_ORG_GROUP_LATEST, "id", new QFilter[]{declaration, statusFilter, orgidFilter, typeFilter, startFilter, endFilter});
        if (orgGroup != null) {
            return BusinessDataServiceHelper.loadSingle(orgGroup.get("id"), TCTB_ORG_GROUP_LATEST);
        }
        throw new KDBizException(ResManager.loadKDString("该申报组织未查询到可用的汇总方案。", "YbhzZlbCalculateService_1", "taxc-tcvat", new Object[0]));
    }

    /**
     * 计算（重新计算）预征款分摊的分配表
     *
     * @param valueMap     数据源
     * @param orgid        组织id
     * @param startdate    开始时间
     * @param enddate      结束时间
     * @param taxPayerType 纳税人身份类型
     */
    public static void calculateYZTaxApportionZlb(Map<String, String> valueMap, String orgid, String startdate,
                                                  String enddate, String taxPayerType, String deadLine) {
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);

        //计算第26行合计
        BigDecimal row26 = YbhzZlbCalculateService.getSum(valueMap, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#26#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"
        ));

        BigDecimal row1 = YbhzZlbCalculateService.getSum(valueMap, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#1#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm"
        ));

        // ratio is row 26 over row 1 at six decimals, zero when row 1 is zero. Example: 300 over
        // 10000 gives 0.030000.
        BigDecimal ratio = row1.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row26.divide(row1, 6, RoundingMode.HALF_UP);

        // 预征款分配比例
        DynamicObject shareRatio = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_YZ_SHARE_RATIO));
        shareRatio.set("org", Long.parseLong(orgid));
        shareRatio.set("startdate", skssqq);
        shareRatio.set("enddate", skssqz);
        // 第26行合计
        shareRatio.set("ynse", row26);
        // 第1行合计
        shareRatio.set("ysxse", row1);
        // 计算为26行合计/1行合计
        shareRatio.set("fpbl", ratio);

        // 增值税汇总纳税预征款分配表
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter skssqFilter = new QFilter("startdate", ">=", skssqq)
                .and(new QFilter("startdate", "<=", skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxPayerType);
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        // The rows are fetched ordered by declaretype desc then suborg, but the grouping below
        // collects them into a map keyed by suborg, so the order of result follows that map.
        DynamicObjectCollection incomeCollection = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY,
                "org,suborg,levelname,declaretype,startdate,enddate,taxamount,totaltaxamount,taxmethodtype",
                new QFilter[]{orgFilter, skssqFilter, taxpayertypeFilter, deadLineFilter}, "declaretype desc, suborg");

        // Per suborg the reduction keeps org, levelname, declaretype and dates from the latest
        // row, sums taxamount over taxmethodtype "2" rows and totaltaxamount over "4" and "5"
        // rows; other types add nothing. Example: a "2" row with taxamount 1000 and a "4" row with
        // totaltaxamount 30 give 1000 and 30.
        Map<String, DynamicObject> collect = incomeCollection.stream().collect(Collectors
                .groupingBy(i -> ((DynamicObject) i).getString("suborg"),
                        Collectors.reducing(
                                new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_HZ_ACCOUNT_SUMMARY)),
                                (m, n) -> {
                                    DynamicObject object = new DynamicObject(
                                            MetadataServiceHelper.getDataEntityType(TCVAT_HZ_ACCOUNT_SUMMARY));
                                    object.set("org", ((DynamicObject) n).get("org"));
                                    object.set("suborg", ((DynamicObject) n).get("suborg"));
                                    object.set("levelname", ((DynamicObject) n).get("levelname"));
                                    object.set("declaretype", ((DynamicObject) n).get("declaretype"));
                                    object.set("startdate", ((DynamicObject) n).get("startdate"));
                                    object.set("enddate", ((DynamicObject) n).get("enddate"));
                                    object.set("taxamount", ((DynamicObject) m).getBigDecimal("taxamount"));
                                    object.set("totaltaxamount", ((DynamicObject) m).getBigDecimal("totaltaxamount"));
                                    if ("2".equals(((DynamicObject) n).getString("taxmethodtype"))) {
                                        object.set("taxamount",
                                                ((DynamicObject) m).getBigDecimal("taxamount")
                                                        .add(((DynamicObject) n).getBigDecimal("taxamount")));
                                        object.set("totaltaxamount",
                                                ((DynamicObject) m).getBigDecimal("totaltaxamount"));
                                    }
                                    if ("4".equals(((DynamicObject) n).getString("taxmethodtype"))
                                            || "5".equals(((DynamicObject) n).getString("taxmethodtype"))) {
                                        object.set("totaltaxamount",
                                                ((DynamicObject) m).getBigDecimal("totaltaxamount")
                                                        .add(((DynamicObject) n).getBigDecimal("totaltaxamount")));
                                        object.set("taxamount",
                                                ((DynamicObject) m).getBigDecimal("taxamount"));
                                    }
                                    return object;
                                })));

        List<DynamicObject> result = new ArrayList<>(collect.size());
        // rate is computed with the same rule and inputs as ratio.
        BigDecimal rate = row1.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : row26.divide(row1, 6, RoundingMode.HALF_UP);
        for (DynamicObject obj : collect.values()) {
            DynamicObject apportionObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_YZ_APPORTION));
            apportionObject.set("suborg", obj.getLong("suborg"));
            apportionObject.set("org", obj.get("org"));
            apportionObject.set("levelname", obj.get("levelname"));
            apportionObject.set("declaretype", obj.get("declaretype"));
            apportionObject.set("startdate", skssqq);
            apportionObject.set("enddate", skssqz);
            // normaltaxsale holds the taxmethodtype "2" sum; the rate-based normaltaxamount is
            // stored here only for level "3", dealFzjgfpse fills levels 1 and 2, and
            // totaltaxamount uses the rate-based figure for every level and is not revisited.
            BigDecimal taxamount = obj.getBigDecimal("taxamount");
            apportionObject.set("normaltaxsale", taxamount);
            // 正列金额 = 销售额 * 分配比例
            BigDecimal normaltaxamount = taxamount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            // 仅三级机构直接按比例填写正列金额，其余在dealFzjgfpse中处理
            if (Objects.nonNull(obj.get("levelname")) && "3".equals(obj.get("levelname"))) {
                apportionObject.set("normaltaxamount", normaltaxamount);
            }
            // 负列金额
            apportionObject.set("simpletaxamount", obj.getBigDecimal("totaltaxamount"));
            // 合计
            apportionObject.set("totaltaxamount", normaltaxamount.add(obj.getBigDecimal("totaltaxamount")));

            result.add(apportionObject);
        }

        // dealFzjgfpse loads the plan again through getOrgGroup to read the parent links between
        // orgs.
        result = dealFzjgfpse(orgid, startdate, enddate, result, rate, row26);

        // Share-ratio and apportion rows are replaced together in a new transaction; the old
        // apportion rows are deleted even when result is empty.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 组装删除条件
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid))
                        .and("startdate", "=", skssqq)
                        .and("enddate", "=", skssqz);
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_SHARE_RATIO, filter.toArray());
                SaveServiceHelper.save(new DynamicObject[]{shareRatio});

                // 删除后重新保存
                DeleteServiceHelper.delete(TCVAT_ZLB_YZ_APPORTION, filter.toArray());
                SaveServiceHelper.save(result.toArray(new DynamicObject[result.size()]));
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * 处理分支机构分配税金情况
     *
     * @param orgid       总机构id
     * @param startdate   开始时间
     * @param enddate     结束时间
     * @param result      分配预征款分配表结果
     * @param rate        分配比例
     * @param row26       增值税预征表预缴税额
     */
    private static List<DynamicObject> dealFzjgfpse(String orgid, String startdate, String enddate, List<DynamicObject> result,
                                                    BigDecimal rate, BigDecimal row26) {
        // Makes each level-2 branch total equal rate times the branch's sales and gives level-1
        // rows what is left of row 26. Example: rate 0.03, a level-2 org with sales 1000 and two
        // children with 500 each: children 15.00 each, the parent 60 minus 30, i.e. 30.00; with
        // row 26 of 300 the level-1 row gets 240.00.
        Map<Long, BigDecimal> resultMap = new HashMap<>(16);
        Map<Long, Set<Long>> orgTreeMap = new HashMap<>(16);
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
        // 二级机构及其下级三级机构
        Set<Long> twoLevel = result.stream().filter(o1 -> "2".equals(o1.getString("levelname"))).map(p -> p.getLong("suborg")).collect(Collectors.toSet());
        // Children are the orgrow entries whose parentid.id equals the level-2 suborg; a level-2
        // org without any gets an empty set so it still receives a value.
        for (Long subid : twoLevel) {
            for (DynamicObject object : orgrow) {
                // Comparing the Long key with a long unboxes it, so this is a value comparison.
                if (subid == object.getLong("parentid.id")) {
                    if (orgTreeMap.containsKey(subid)) {
                        Set<Long> longSet = orgTreeMap.get(subid);
                        longSet.add(object.getLong("orgid.id"));
                        orgTreeMap.put(subid, longSet);
                    } else {
                        orgTreeMap.put(subid, Sets.newHashSet(object.getLong("orgid.id")));
                    }
                }
            }
            if (!orgTreeMap.containsKey(subid)) {
                orgTreeMap.put(subid, new HashSet<>());
            }
        }
        BigDecimal twofpsesum = BigDecimal.ZERO;
        BigDecimal threefpsesum = BigDecimal.ZERO;
        for (Map.Entry<Long, Set<Long>> one : orgTreeMap.entrySet()) {
            //每个二级的sumxse = 二级本身 + 下级的三级机构销售额
            BigDecimal sumxse = BigDecimal.ZERO;
            //下级三级的正列总计
            BigDecimal threefpse = BigDecimal.ZERO;
            Long keyid = one.getKey();
            Set<Long> threekeyids = one.getValue();
            for (DynamicObject object : result) {
                if (keyid == object.getLong("suborg")) {
                    sumxse = BigDecimalUtil.addObject(sumxse, object.get("normaltaxsale"));
                } else if (threekeyids.contains(object.getLong("suborg"))) {
                    sumxse = BigDecimalUtil.addObject(sumxse, object.get("normaltaxsale"));
                    threefpse = BigDecimalUtil.addObject(threefpse, object.get("normaltaxamount"));
                }
            }
            // 二级的正列金额 = 分配比例 * sumxse - 下级的三级正列总和
            BigDecimal twofpse = BigDecimalUtil.subtractObject(BigDecimalUtil.multiplyObject(rate, sumxse, 6), threefpse, 2);
            twofpsesum = BigDecimalUtil.addObject(twofpsesum, twofpse);
            threefpsesum = BigDecimalUtil.addObject(threefpsesum, threefpse);
            resultMap.put(keyid, twofpse);
        }

        //一级 = 预缴税额 - 二级 - 三级
        BigDecimal onefpsesum = BigDecimalUtil.subtractObject(row26, BigDecimalUtil.addObject(twofpsesum, threefpsesum), 2);

        // Every level-1 row receives the same remainder; level-3 rows keep the values set in
        // calculateYZTaxApportionZlb.
        result.forEach(o1 -> {
            if ("1".equals(o1.getString("levelname"))) {
                o1.set("normaltaxamount", onefpsesum);
            } else if (resultMap.containsKey(o1.getLong("suborg"))) {
                o1.set("normaltaxamount", resultMap.get(o1.getLong("suborg")));
            }
        });
        return result;
    }

    /**
     * Spreads each level-2 branch's normaltaxamount total from the apportion table over the
     * branch's orgs by their sales per category and saves the rows; returns at once when queryData
     * is null or any string argument other than deadLine is blank. It reads the rows
     * calculateYZTaxApportionZlb saves.
     */
    public static void calculateYZEjjgSeftZlb(Map<String, String> queryData, String draftId, String draftPurpose, String orgid, String startdate, String enddate, String taxPayerType, String deadLine) {
        if (queryData == null || StringUtil.isAnyBlank(draftId, draftPurpose, orgid, startdate, enddate, taxPayerType)) {
            return;
        }
        //第31行合计
        BigDecimal row31 = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#31#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"
        ));
        //获取策略汇总关系
        DynamicObject orgGroup = getOrgGroup(orgid, startdate, enddate);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        Map<String, DynamicObject> subMap = new HashMap<>();
        List<DynamicObject> resultList = new ArrayList<>(orgrow.size());
        // initData creates one row per non-level-1 orgrow entry and groups them under their
        // level-2 org; setXssr then fills their four sales columns from account rows.
        initData(orgrow, draftId, orgid, start, end, resultMap, subMap, resultList);
        setXssr(subMap, orgid, start, end, taxPayerType, deadLine);
        //一般货物销售额（不含即征即退项目）
        BigDecimal xssr;
        //一般货物销售额-减征即退部分
        BigDecimal jzjtxssr;
        //应税服务销售额合计
        BigDecimal ysfwxssr;
        //应税服务销售额--减征即退
        BigDecimal ysfwjzjtxssr;
        // Each group holds a level-2 org and its level-3 children; their apportion rows are
        // matched by suborg and exact dates only, with no org filter.
        for (Map.Entry<String, List<DynamicObject>> entry : resultMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            List<Long> suborgs = values.stream().map(v -> v.getLong("suborg")).collect(Collectors.toList());
            QFilter filter = new QFilter("suborg", "in", suborgs)
                    .and(new QFilter("startdate", "=", start))
                    .and(new QFilter("enddate", "=", end));
            DynamicObjectCollection list = QueryServiceHelper.query("tcvat_zlb_yz_apportion",
                    "suborg,levelname,declaretype,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount",
                    new QFilter[]{filter}, "levelname,suborg");
            // 当期销售额合计
            BigDecimal normaltaxsaleHj = BigDecimal.ZERO;
            // 当期正列金额合计
            BigDecimal normaltaxamountHj = BigDecimal.ZERO;
            Map<String, BigDecimal> normalTaxAmountMap = new HashMap<>(list.size());
            // normalTaxAmountMap keeps each suborg's own normaltaxamount for the per-row
            // correction, while the two sums give the branch's sales and tax totals.
            for (DynamicObject dyo : list) {
                normaltaxsaleHj = normaltaxsaleHj.add(dyo.getBigDecimal("normaltaxsale"));
                // 正列金额
                BigDecimal normaltaxamount = dyo.getBigDecimal("normaltaxamount");

                normalTaxAmountMap.put(dyo.getString("suborg"), normaltaxamount);

                normaltaxamountHj = normaltaxamountHj.add(normaltaxamount);
            }

            xssr = BigDecimal.ZERO;
            jzjtxssr = BigDecimal.ZERO;
            ysfwxssr = BigDecimal.ZERO;
            ysfwjzjtxssr = BigDecimal.ZERO;
            for (DynamicObject object : values) {
                //各个合并机构收入总和
                xssr = xssr.add(object.getBigDecimal("xssr"));
                jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
                ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
                ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
            }
            //处理误差，计算合计
            Map<String, BigDecimal> hjMap = new HashMap<>(16);
            //最大
            Map<String, DynamicObject> maxBlMap = new HashMap<>(16);
            //最后一个误差点
            for (int i = 0; i < values.size(); i++) {
                DynamicObject value = values.get(i);
                //当前机构销售额
                BigDecimal xssr1 = value.getBigDecimal("xssr") == null ? BigDecimal.ZERO : value.getBigDecimal("xssr");
                BigDecimal jzjtxssr1 = value.getBigDecimal("jzjtxssr") == null ? BigDecimal.ZERO : value.getBigDecimal("jzjtxssr");
                BigDecimal ysfwxssr1 = value.getBigDecimal("ysfwxssr") == null ? BigDecimal.ZERO : value.getBigDecimal("ysfwxssr");
                BigDecimal ysfwjzjtxssr1 = value.getBigDecimal("ysfwjzjtxssr") == null ? BigDecimal.ZERO : value.getBigDecimal("ysfwjzjtxssr");

                // Ratios here are fractions of the branch totals at ten decimals, not percentages,
                // which is why dealBlWc is later given a total of one.
                BigDecimal fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.divide(xssr, 10, RoundingMode.HALF_UP);
                BigDecimal jzjtfpbl = jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.divide(jzjtxssr, 10, RoundingMode.HALF_UP);
                BigDecimal ysfwfpbl = ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.divide(ysfwxssr, 10, RoundingMode.HALF_UP);
                BigDecimal ysfwjzjtfpbl = ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwjzjtxssr1.divide(ysfwjzjtxssr, 10, RoundingMode.HALF_UP);
                value.set("fpbl", fpbl);
                value.set("jzjtfpbl", jzjtfpbl);
                value.set("ysfwfpbl", ysfwfpbl);
                value.set("ysfwjzjtfpbl", ysfwjzjtfpbl);

                // A row-31 total of zero or less zeroes all four tax columns; otherwise each
                // category's sales are multiplied by the branch's tax-to-sales ratio. Example:
                // branch sales 10000 and tax 500 give an org with xssr 2000 a fpse of 100.00.
                if (BigDecimal.ZERO.compareTo(row31) >= 0) {
                    value.set("fpse", BigDecimal.ZERO);
                    value.set("jzjtfpse", BigDecimal.ZERO);
                    value.set("ysfwfpse", BigDecimal.ZERO);
                    value.set("ysfwjzjtfpse", BigDecimal.ZERO);
                } else {
                    // 按销售额占比分配正列金额合计
                    value.set("fpse", normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : (xssr1.multiply(normaltaxamountHj)).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));

                    value.set("jzjtfpse", normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : (jzjtxssr1.multiply(normaltaxamountHj)).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));

                    value.set("ysfwfpse", normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : (ysfwxssr1.multiply(normaltaxamountHj)).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));

                    value.set("ysfwjzjtfpse", normaltaxsaleHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : (ysfwjzjtxssr1.multiply(normaltaxamountHj)).divide(normaltaxsaleHj, 2, RoundingMode.HALF_UP));
                }
                // addHj runs for every row before the last-row check, so the final dealBlWc sees
                // the full sums and adds the difference to the row with the largest ratio in
                // maxBlMap.
                setMaxMap(maxBlMap, value, blColumn);
                addHj(hjMap, value);
                // dealYZEjjgSeftSeWc squares the row's four tax columns to that org's own
                // normaltaxamount, not to the branch total.
                dealYZEjjgSeftSeWc(value, normalTaxAmountMap.getOrDefault(value.getString("suborg"), BigDecimal.ZERO));
                if (i == values.size() - 1) {
                    dealBlWc(hjMap, value, maxBlMap, BigDecimal.ONE);
                }
            }
        }
        // Every row in resultList is saved, including groups without apportion rows, whose taxes
        // are then zero.
        try (TXHandle h = TX.requiresNew()) {
            try {
                QFilter and = new QFilter("org", "=", Long.parseLong(orgid))
                        .and("startdate", "=", DateUtils.stringToDate(startdate))
                        .and("enddate", "=", DateUtils.stringToDate(enddate));
                //清空数据
                DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_EJJGSEFT, and.toArray());
                SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
            } catch (Exception t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Adds normaltaxamount minus the row's four-column sum to its largest positive tax column;
     * nothing moves when the sum is zero or no column is positive. Example: fpse 60.01 and
     * ysfwfpse 39.98 against 100.00 lift fpse to 60.02.
     */
    private static void dealYZEjjgSeftSeWc(DynamicObject value, BigDecimal normaltaxamount) {
        BigDecimal diff = BigDecimal.ZERO;
        String maxSeField = "";
        BigDecimal hjse = BigDecimal.ZERO;
        BigDecimal maxSe = BigDecimal.ZERO;
        for (String s : seColumn) {
            BigDecimal se = value.getBigDecimal(s);
            hjse = hjse.add(se);
            if (se.compareTo(maxSe) > 0) {
                maxSe = se;
                maxSeField = s;
            }
        }
        if (hjse.compareTo(BigDecimal.ZERO) != 0) {
            // 计算误差
            diff = diff.add(normaltaxamount.subtract(hjse));
        }
        if (StringUtils.isNotBlank(maxSeField)) {
            value.set(maxSeField, value.getBigDecimal(maxSeField).add(diff));
        }
    }

    /**
     * Level-1 entries are skipped; each other entry becomes a row stored in subMap under its orgid
     * and listed in resultMap under its level-2 org, a level-2 entry being its own parent and a
     * level-3 entry joining its parentid.id.
     */
    private static void initData(DynamicObjectCollection orgrow, String draftId, String orgid, Date start, Date end, Map<String, List<DynamicObject>> resultMap, Map<String, DynamicObject> subMap, List<DynamicObject> resultList) {
        for (DynamicObject orgGroupObject : orgrow) {
            String levelname = orgGroupObject.getString("levelname");
            if ("1".equals(levelname)) {
                //如果是本级，不处理
                continue;
            }
            String cuOrg = orgGroupObject.getString("orgid.id");
            DynamicObject fpObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_YZ_EJJGSEFT));
            // masterid is draftId parsed with Long.parseLong, so a non-numeric draftId throws
            // NumberFormatException.
            fpObj.set("masterid", Long.parseLong(draftId));
            fpObj.set("org", Long.parseLong(orgid));
            fpObj.set("startdate", start);
            fpObj.set("enddate", end);
            fpObj.set("suborg", cuOrg);
            String parentId = orgGroupObject.getString("parentid.id");
            fpObj.set("levelname", orgGroupObject.get("levelname"));
            resultList.add(fpObj);
            if ("2".equals(levelname)) {
                //如果是二级，parentId 是自己
                parentId = cuOrg;
            }
            // 设置各分支机构所属的二级机构
            fpObj.set("parentid", parentId);
            subMap.put(cuOrg, fpObj);
            List<DynamicObject> list = resultMap.computeIfAbsent(parentId, s -> new ArrayList<>(orgrow.size()));
            list.add(fpObj);
        }
    }

    /**
     * Adds each account row's taxamount to one of the four sales columns of the matching row by
     * type and jzjt. Unlike buildYbtsehf it requires enddate within the period and has no
     * taxmethodtype filter; rows with an unclassified mergecode or a jzjt other than "0" or "1"
     * add nothing.
     */
    private static void setXssr(Map<String, DynamicObject> subMap, String orgid, Date start, Date end, String taxPayerType, String deadLine) {
        QFilter and = new QFilter("org", "=", Long.parseLong(orgid))
                .and("startdate", ">=", start)
                .and("enddate", "<=", end).and("taxpayertype", "=", taxPayerType)
                .and("deadline", "=", deadLine);
        String fields = "org,serialno,businesstype,description,invoiceamount,accountingamount,businessamount,taxamount,taxmethod,taxmethodtype,taxrate,jzjt,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,suborg,declaretype,enddate,startdate,ruleid,taxpayertype,invoicetaxamount,totaltaxamount,pricetaxamount,specialtaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,nonetaxamount,levelname,initaccountingamount,id,businesstype.mergecode,suborg.name as suborgname";

        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY, fields, new QFilter[]{and});
        if (query.isEmpty()) {
            return;
        }
        for (DynamicObject object : query) {
            String mergcode = object.getString("businesstype.mergecode");
            String type = "";
            if (StringUtil.isEmpty(mergcode)) {
                continue;
            }
            if (mergcode.startsWith("2") || mergcode.startsWith("1")) {
                type = "1";
            } else if (mergcode.startsWith("3") || mergcode.startsWith("4") || mergcode.startsWith("5")) {
                type = "2";
            }
            String suborgId = object.getString("suborg");
            // Account rows for level-1 orgs or for orgs outside the plan have no entry in subMap
            // and are ignored.
            DynamicObject htObject = subMap.get(suborgId);
            if (htObject == null) {
                continue;
            }
            String jzjt = object.getString("jzjt");
            if ("1".equals(type) && "0".equals(jzjt))
            {
                htObject.set("xssr", htObject.getBigDecimal("xssr").add(object.getBigDecimal("taxamount")));
            } else if ("1".equals(type) && "1".equals(jzjt)) {
                htObject.set("jzjtxssr", htObject.getBigDecimal("jzjtxssr").add(object.getBigDecimal("taxamount")));
            } else if ("2".equals(type) && "0".equals(jzjt)) {
                htObject.set("ysfwxssr", htObject.getBigDecimal("ysfwxssr").add(object.getBigDecimal("taxamount")));
            } else if ("2".equals(type) && "1".equals(jzjt)) {
                htObject.set("ysfwjzjtxssr", htObject.getBigDecimal("ysfwjzjtxssr").add(object.getBigDecimal("taxamount")));
            }
        }
    }

    /**
     * 将智能底稿的数据按照合并方式写入到总分汇总-预缴税额调整中
     */
    public static void adjustTaxamountAndYnseByType(String ybtsehffs, String type, String taxmethod, String jzjt,
                                               DynamicObject dyo, List<DynamicObject> diffDeductDraftArr){
        // 仅按总机构合并且非一般货物时，按智能底稿数据调整
        if(!"1".equals(ybtsehffs) || "1".equals(type)) {
            return;
        }
        // An empty difference list leaves the grouped row unchanged.
        if(CollectionUtils.isEmpty(diffDeductDraftArr)){
            return ;
        }

        // The first four codes drive taxmethod "1" rows through taxamount and the other two drive
        // taxmethod "2" rows through ynse; the values replace the grouped sums rather than adding
        // to them.
        List<String> numbers = Arrays.asList("VAT_CEKCLX_001",
                "VAT_CEKCLX_002", "VAT_CEKCLX_003", "VAT_CEKCLX_004");
        // For jzjt "0" the value is the summed ynse minus the summed jzjtynse of the matching
        // difference rows, for jzjt "1" the summed jzjtynse alone. Example: ynse 500 and jzjtynse
        // 120 give 380 and 120.
        if("1".equals(taxmethod) && "0".equals(jzjt)) {
            // ynse 减去 jzjtynse
            BigDecimal valueOne = diffDeductDraftArr.stream()
                    .filter(m -> numbers.contains(m.getString("difftype.number")))
                    .map(m -> m.getBigDecimal("ynse"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal valueTwo = diffDeductDraftArr.stream()
                    .filter(m -> numbers.contains(m.getString("difftype.number")))
                    .map(m -> m.getBigDecimal("jzjtynse"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            dyo.set("taxamount", valueOne.subtract(valueTwo));
        } else if("1".equals(taxmethod) && "1".equals(jzjt)) {
            BigDecimal value = diffDeductDraftArr.stream()
                    .filter(m -> numbers.contains(m.getString("difftype.number")))
                    .map(m -> m.getBigDecimal("jzjtynse"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            dyo.set("taxamount", value);
        } else {
            // Taxmethod "2" rows with another jzjt value, and rows of any other taxmethod, are
            // left unchanged.
            List<String> strings = Arrays.asList("VAT_CEKCLX_005", "VAT_CEKCLX_006");
            // ynse 减去 jzjtynse
            if("2".equals(taxmethod) && "0".equals(jzjt)) {
                BigDecimal valueOne = diffDeductDraftArr.stream()
                        .filter(m -> strings.contains(m.getString("difftype.number")))
                        .map(m -> m.getBigDecimal("ynse"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal valueTwo = diffDeductDraftArr.stream()
                        .filter(m -> strings.contains(m.getString("difftype.number")))
                        .map(m -> m.getBigDecimal("jzjtynse"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                dyo.set("ynse", valueOne.subtract(valueTwo));
            }else if("2".equals(taxmethod) && "1".equals(jzjt)){
                BigDecimal value = diffDeductDraftArr.stream()
                        .filter(m -> strings.contains(m.getString("difftype.number")))
                        .map(m -> m.getBigDecimal("jzjtynse"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                dyo.set("ynse", value);
            }
        }
     }
}
