/*
 * Splits period totals read from queryData across the sub-organisations of an organisation group
 * and stores the result in four entities: per-source-row detail (htb), grouped rows (sehf),
 * per-sub-organisation allocation rows (jgfpb) and one summary row (hjb). calculateSefpZlb
 * rebuilds everything: it sums keyed values with getSum, builds htb and sehf rows from queried
 * summary rows in buildYbtsehf, derives four category totals (type 1 or 2 crossed with jzjt 0 or
 * 1) and hands them to buildZjgfp. buildZjgfp picks one of four allocation routines by the group's
 * zfjgsefpfs setting, and each routine rounds per row, then puts the rounding remainder on one
 * chosen row so that the rows add up to the totals. updateSefpZlb instead reloads saved sehf rows,
 * applies edited values keyed by seqx, reruns the downstream amounts and the allocation, and saves
 * again. Each save sequence runs in a transaction that is marked for rollback and rethrown on any
 * failure.
 */
package kd.taxc.tcvat.business.service.zlb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.common.util.CommonFacility;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state; every member is static, so callers share nothing but the constant
 * entity names and column lists below.
 */
public class JtYbhzZlbCalculateService {
    private static final Log LOGGER = LogFactory.getLog(YbhzZlbCalculateService.class);
    /**
     * Source entities: the account summary rows feed the htb and sehf rows, and the sjkce summary
     * rows feed adjustTaxamountAndYnseByType when ybtsehffs is "1".
     */
    private static final String TCVAT_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_sum_sjjt";
    private static final String TCVAT_HZ_SJKCE_SUMM = "tcvat_hz_sjkce_summ_sjjt";
    /**
     * Not referenced by the methods below; the organisation group is obtained through
     * CommonFacility.getOrgGroup instead.
     */
    private static final String TCTB_ORG_GROUP_LATEST = "tctb_org_group_latest";
    /**
     * The four target entities share the org, startdate and enddate fields, which is what
     * deleteData and updateSefpZlb filter on.
     */
    private static final String TCVAT_YBHZ_ZLB_HTB = "tcvat_ybhz_zlb_htb_jt";
    private static final String TCVAT_YBHZ_ZLB_HJB = "tcvat_ybhz_zlb_hjb_jt";
    private static final String TCVAT_YBHZ_ZLB_SEHF = "tcvat_ybhz_zlb_sehf_jt";
    private static final String TCVAT_YBHZ_ZLB_JGFPB = "tcvat_ybhz_zlb_jgfpb_jt";
    /**
     * Ratios are held as percentages with 8 decimals, so every conversion between a ratio and an
     * amount multiplies or divides by this value.
     */
    private static final BigDecimal handred = new BigDecimal(100);
    /**
     * Columns summed into the running totals by addHj; addHj skips any name the target entity type
     * lacks, and pbsehj is summed but no remainder step ever reads it back.
     */
    private static final String[] hjColumn = {"xssr", "jzjtxssr", "ysfwxssr", "ysfwjzjtxssr", "fpbl",
            "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl", "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse", "pbsehj"};

    /**
     * Ratio columns whose remainder the dealBlWc overloads place so that the rows sum to 100.
     */
    private static final String[] blColumn = {"fpbl",
            "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl"};

    /**
     * Amount columns whose remainder the dealSeWc overloads place so that the rows match the
     * category totals passed in seHjMap.
     */
    private static final String[] seColumn = {"fpse",
            "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse"};

    /**
     * Columns whose remainder dealSrWc places on the last row so that the rows match the category
     * totals passed in srHjMap.
     */
    private static final String[] srColumn = {"xssr", "jzjtxssr", "ysfwxssr", "ysfwjzjtxssr"};

    /**
     * Full recompute for one organisation and period: it reads the group settings, sums the keyed
     * inputs, builds htb and sehf rows, derives the four category totals, allocates them to
     * sub-organisations and then replaces all stored rows for the same org and dates.
     */
    public static boolean calculateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxpayerType) {
        // orgGroup supplies every setting read below (fpxssrfw, ybtsehffs, zfjgsefpfs, ybtsejsfs
        // and, inside buildZjgfp, blwccl, orgrow, entryentity and zjggdbl); the code assumes it is
        // not null.
        DynamicObject orgGroup = CommonFacility.getOrgGroup(orgid, startdate, enddate);
        String fpxssrfw = orgGroup.getString("fpxssrfw");
        String ybtsehffs = orgGroup.getString("ybtsehffs");

        BigDecimal fpxssrhj = BigDecimal.ZERO;
        // Each key joins three parts with '#'; getSum treats an absent or empty entry as nothing,
        // so row26 is zero whenever neither of its keys has a value.
        BigDecimal row26 = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#26#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"));
        BigDecimal oneTwo = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#1#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm", "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));

        // fpxssrfw picks the base for fpxssrhj: "1" sums rows 1 and 2; "2" does the same unless
        // row26 is zero, in which case only row 2 counts; any other value leaves it zero. Example:
        // row 1 sums to 400 and row 2 to 600 with fpxssrfw "2" and row26 zero gives 600, while
        // row26 of 5 gives 1000.
        if (Objects.equals("1", fpxssrfw)) {
            fpxssrhj = oneTwo;
        } else if (Objects.equals("2", fpxssrfw)) {
            if (row26.compareTo(BigDecimal.ZERO) == 0) {
                fpxssrhj = getSum(queryData, Lists.newArrayList(
                        "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                        "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));
            } else {
                fpxssrhj = oneTwo;
            }
        }

        BigDecimal ybtsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#34#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#34#jzjtxm"));

        BigDecimal jxsjdksehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#14#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#14#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"));

        BigDecimal jzsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#24#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"));

        // yjsjhj covers both keys of row 30 and yjsjybxm only the ybxm key; their difference is
        // the jzjtxm part used further down.
        BigDecimal yjsjhj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#30#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#30#jzjtxm"));

        BigDecimal yjsjybxm = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#30#ybxm"));
        // Exactly the condition that picked the row-2-only base above; buildYbtsehf uses it to
        // keep only taxmethod "2" rows.
        boolean isJyjs = Objects.equals(fpxssrfw, "2") && row26.compareTo(BigDecimal.ZERO) == 0;
        // buildYbtsehf returns an empty map when the summary query finds nothing, hence the
        // getOrDefault calls giving empty lists; with an empty sehf list every category total
        // below is zero.
        Map<String, List<DynamicObject>> ybtsehfMap = buildYbtsehf(orgid, startdate, enddate, isJyjs, ybtsehffs, jxsjdksehj, jzsehj, taxpayerType);
        List<DynamicObject> hbtbList = ybtsehfMap.getOrDefault("htb", new ArrayList<>(0));
        List<DynamicObject> ybtsehfList = ybtsehfMap.getOrDefault("sehfb", new ArrayList<>(0));
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");
        String ybtsejsfs = orgGroup.getString("ybtsejsfs");
        BigDecimal ybhwsehj = BigDecimal.ZERO, ybhwjzjtsehj = BigDecimal.ZERO, ysfwsehj = BigDecimal.ZERO, ysfwjzjtsehj = BigDecimal.ZERO;
        //按各类销售收入占销售收入合计的比例分摊应补退税额
        if ("4".equals(zfjgsefpfs) && "1".equals(ybtsejsfs)) {
            if (fpxssrhj != null && fpxssrhj.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal xssrHj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ybhwsehj = xssrHj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal jzjtXssrHj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ybhwjzjtsehj = jzjtXssrHj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal ysxssrhj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ysfwsehj = ysxssrhj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
                BigDecimal ysjzjtxxsrhj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ysfwjzjtsehj = ysjzjtxxsrhj.multiply(ybtsehj).divide(fpxssrhj, 2, RoundingMode.HALF_UP);
            }
        } else {
            // In every other configuration the category totals are the plain sums of ybtse already
            // allocated to the sehf rows by buildYbtsehf.
            ybhwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybhwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ysfwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ysfwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // The row-30 amounts are taken off the type "2" totals: the ybxm part from jzjt "0" and
        // the remainder from jzjt "1". Example: yjsjhj 30 and yjsjybxm 20 with both totals at zero
        // leave ysfwsehj at -20 and ysfwjzjtsehj at -10.
        ysfwsehj = ysfwsehj.subtract(yjsjybxm);
        ysfwjzjtsehj = ysfwjzjtsehj.subtract(yjsjhj.subtract(yjsjybxm));
        // Must follow the deductions above, because the allocation rows split the adjusted totals.
        List<DynamicObject> zjgfpList = buildZjgfp(orgid, startdate, enddate, hbtbList, ybtsehfList, orgGroup, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, taxpayerType);
        // The summary row is built fresh and given no id, so only the delete inside the
        // transaction keeps the previous summary from remaining beside it.
        DynamicObject hjObject = new DynamicObject(
                MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_HJB));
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
        // Deleting first makes the saves replace the rows stored for the same org and exact dates
        // rather than add to them; any exception, including from the delete, marks the transaction
        // for rollback, is logged and is rethrown wrapped in a RuntimeException.
        try (TXHandle h = TX.required()) {
            try {
                deleteData(Long.parseLong(orgid), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                if (ybtsehfList.size() > 0) {
                    SaveServiceHelper.save(ybtsehfList.toArray(new DynamicObject[ybtsehfList.size()]));
                }
                if (hbtbList.size() > 0) {
                    SaveServiceHelper.save(hbtbList.toArray(new DynamicObject[hbtbList.size()]));
                }
                if (zjgfpList.size() > 0) {
                    SaveServiceHelper.save(zjgfpList.toArray(new DynamicObject[zjgfpList.size()]));
                }
                // Saved even when all three lists are empty, so a period with no source rows still
                // ends with one summary row of computed totals.
                SaveServiceHelper.save(new DynamicObject[]{hjObject});
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
        // Never returns false; any failure surfaces as an exception instead.
        return true;
    }

    /**
     * Removes the hjb, htb, sehf and jgfpb rows whose org, startdate and enddate equal the
     * arguments exactly; rows of the same org with other dates are kept. Runs in its own
     * TX.required scope and, on failure, marks rollback and rethrows like the callers do.
     */
    public static void deleteData(Long org, Date start, Date end) {
        QFilter and = new QFilter("org", "=", org).and("startdate", "=", start).and("enddate", "=", end);
        try (TXHandle h = TX.required()) {
            try {
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_HJB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_HTB, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_SEHF, and.toArray());
                DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_JGFPB, and.toArray());
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Creates one jgfpb row per entry of the group's orgrow collection, lets the routine chosen by
     * zfjgsefpfs fill the ratios and amounts, then orders and numbers the rows. The routines see
     * the rows in orgrow order, so their last-row or first-row remainder logic is applied before
     * the sort below.
     */
    private static List<DynamicObject> buildZjgfp(String orgid, String startdate, String
            enddate, List<DynamicObject> hbtbList,
                                                  List<DynamicObject> ybtsehfList, DynamicObject orgGroup,
                                                  BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal
                                                          ysfwjzjtsehj, String taxpayerType) {
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");
        // blwccl is true only when the setting is "0"; only asrblfp reads it, to decide which row
        // absorbs the ratio remainder.
        boolean blwccl = "0".equals(orgGroup.getString("blwccl"));
        DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
        List<DynamicObject> resultList = new ArrayList<>(orgrow.size());
        for (DynamicObject orgGroupObject : orgrow) {
            Object cuOrg = orgGroupObject.get("orgid");
            DynamicObject fpObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_JGFPB));
            fpObj.set("org", Long.parseLong(orgid));
            fpObj.set("startdate", start);
            fpObj.set("enddate", end);
            fpObj.set("suborg", cuOrg);
            fpObj.set("suborgname", orgGroupObject.get("orgname"));
            // declaration is "2" for the row whose organisation id equals orgid and "3" for every
            // other row; the sort below uses it to put the "2" rows first.
            fpObj.set("declaration", Objects.equals(orgid, orgGroupObject.getString("orgid.id")) ? "2" : "3");
            resultList.add(fpObj);
        }
        // A null zfjgsefpfs makes this String switch throw NullPointerException; any other value
        // outside "1" to "4" reaches the default branch.
        switch (zfjgsefpfs) {
            case "1":
                asrblfp(resultList, hbtbList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, blwccl);
                break;
            case "2":
                agdblfp(resultList, orgGroup, ybtsehfList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj);
                break;
            case "3":
                azzzjqdse(resultList, ybtsehfList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj);
                break;
            case "4":
                BigDecimal zjggdbl = orgGroup.getBigDecimal("zjggdbl");
                azjggdblfzjgxssrblfp(resultList, hbtbList, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, zjggdbl);
                break;
            default:
                // Stops the whole calculation before anything is saved, because the caller's
                // transaction block has not started yet.
                throw new KDBizException(ResManager.loadKDString("申报组织启用的汇总方案-总分机构税额分配方式，未配置。", "YbhzZlbCalculateService_0", "taxc-tcvat"));
        }
        // List.sort is stable, so rows with the same declaration keep their orgrow order.
        resultList.sort(Comparator.comparing(a -> a.getString("declaration")));
        // seqx follows the sorted order: the first "2" row gets 0 and the "3" rows follow.
        setSeq(resultList,"seqx");
        return resultList;
    }

    /**
     * zfjgsefpfs "3": each row's four amounts are the ybtse sums of the sehf rows of its own
     * sub-organisation, its ratio is that amount over the category total, and its xssr values are
     * the category amount totals times that ratio. Example: fpse 25 of ybhwsehj 100 gives fpbl
     * 25.00000000; with an amount total of 800, xssr becomes 800 × 25 / 100 = 200.00.
     */
    private static void azzzjqdse(List<DynamicObject> resultList, List<DynamicObject> ybtsehfList,
                                  BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal
                                          ysfwsehj, BigDecimal ysfwjzjtsehj) {
        // Category amount totals over all sehf rows, including rows of sub-organisations that have
        // no jgfpb row.
        List<DynamicObject> collect = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal xssr1 = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal jzjtxssr1 = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal ysfwxssr1 = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal ysfwjzjtxssr1 = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Running totals of the rows before the last, filled by addHj and read by the remainder
        // steps.
        Map<String, BigDecimal> hjMap = new HashMap<>(16);

        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            Object cuOrg = fpObj.getString("suborg.id");
            // A sehf row matches when either its suborg string or its suborg.id string equals this
            // row's sub-organisation id, which accepts both ways the field can be read.
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> seCollect1 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal fpse = seCollect1.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> secollect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtfpse = secollect2.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> secollect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwfpse = secollect3.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> secollect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtfpse = secollect4.stream().map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);


            // A zero category total gives a ratio of zero rather than a division by zero; for a
            // negative total the signs carry through, so the ratio can be positive.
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
            // The last row is never added to hjMap: its xssr values become total minus the earlier
            // rows and its ratios become 100 minus the earlier rows, while its fpse values keep
            // their own ybtse sums. Example: xssr of 33.33 and 33.33 before it against a total of
            // 100.00 leave 33.34.
            if (i == size - 1) {
                HashMap<String, BigDecimal> srHjMap = new HashMap<>();
                srHjMap.put("xssr", xssr1);
                srHjMap.put("jzjtxssr", jzjtxssr1);
                srHjMap.put("ysfwxssr", ysfwxssr1);
                srHjMap.put("ysfwjzjtxssr", ysfwjzjtxssr1);
                dealSrWc(hjMap, fpObj, srHjMap);
                dealBlWc(hjMap, fpObj);
            } else {
                addHj(hjMap, fpObj);
            }
        }

    }

    /**
     * Sets each ratio of the last row to 100 minus the sum of the earlier rows, e.g. 33.33333333
     * and 33.33333333 before it leave 33.33333334. When that sum is zero, the row keeps its own
     * ratio, e.g. 100 when it alone holds the total. hjMap must hold only the earlier rows.
     */
    private static void dealBlWc(
            Map<String, BigDecimal> hjMap, DynamicObject fpObj
    ) {
        for (String s : blColumn) {
            BigDecimal hjbl = hjMap.getOrDefault(s, BigDecimal.ZERO);
            if (hjbl.compareTo(BigDecimal.ZERO) != 0) {
                fpObj.set(s, handred.subtract(hjbl));
            }
        }
    }

    /**
     * For each column of srColumn that has a total in srHjMap, sets the given row to that total
     * minus the earlier rows' sum in hjMap; a column with no earlier sum takes the whole total,
     * and a column with a null total is left alone.
     */
    private static void dealSrWc(Map<String, BigDecimal> hjMap,
                                 DynamicObject fpObj, HashMap<String, BigDecimal> srHjMap) {
        for (String s : srColumn) {
            if (srHjMap.get(s) != null) {
                BigDecimal subtract = srHjMap.get(s).subtract(hjMap.getOrDefault(s, BigDecimal.ZERO));
                fpObj.set(s, subtract);
            }
        }
    }

    /**
     * Same remainder rule as dealSrWc over seColumn: the given row receives the total from seHjMap
     * minus what hjMap holds for the earlier rows. Example: ybhwsehj 100.00 with 33.33 and 33.33
     * already summed sets fpse to 33.34.
     */
    private static void dealSeWc(Map<String, BigDecimal> hjMap,
                                 DynamicObject fpObj,
                                 HashMap<String, BigDecimal> seHjMap) {
        for (String s : seColumn) {
            if (seHjMap.get(s) != null) {
                BigDecimal subtract = seHjMap.get(s).subtract(hjMap.getOrDefault(s, BigDecimal.ZERO));
                fpObj.set(s, subtract);
            }
        }
    }

    /**
     * Adds this row's value of each hjColumn column to hjMap, starting from zero; columns missing
     * from the entity type are skipped so that getBigDecimal is only called on existing
     * properties.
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
     * zfjgsefpfs "2": ratios come from the group's entryentity rows keyed by organisation id,
     * stored there as fractions and turned into percentages with 8 decimals. Example: ybxmhwbl
     * 0.25 gives fpbl 25.00000000, so fpse is ybhwsehj × 25 / 100 and xssr is the category amount
     * total × 25 / 100. A sub-organisation with no entry gets zero ratios and amounts.
     */
    private static void agdblfp(List<DynamicObject> resultList, DynamicObject orgGroup,
                                List<DynamicObject> ybtsehfList,
                                BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj) {
        DynamicObjectCollection fpcsCollection = orgGroup.getDynamicObjectCollection("entryentity");
        // When two entries share an organisation id, the merge function keeps the first one.
        Map<String, DynamicObject> orgMap =
                fpcsCollection.stream().collect(Collectors.toMap(a -> a.getString("org.id"), b -> b, (m, n) -> m));
        List<DynamicObject> collect = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal xssr1 = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect2 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal jzjtxssr1 = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect3 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).collect(Collectors.toList());
        BigDecimal ysfwxssr1 = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        List<DynamicObject> collect4 = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).collect(Collectors.toList());
        BigDecimal ysfwjzjtxssr1 = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, BigDecimal> hjMap = new HashMap<>(16);

        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            Object cuOrg = fpObj.getString("suborg.id");
            DynamicObject orgrow = orgMap.get(cuOrg);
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
            // The last row absorbs the rounding of both the amounts and the xssr values, each as
            // total minus the earlier rows; its ratios keep the configured values and are not
            // adjusted.
            if (i == size-1){
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                dealSeWc(hjMap,fpObj,seHjMap);
                HashMap<String, BigDecimal> srHjMap = new HashMap<>();
                srHjMap.put("xssr", xssr1);
                srHjMap.put("jzjtxssr", jzjtxssr1);
                srHjMap.put("ysfwxssr", ysfwxssr1);
                srHjMap.put("ysfwjzjtxssr", ysfwjzjtxssr1);
                dealSrWc(hjMap, fpObj, srHjMap);
            }else{
                addHj(hjMap,fpObj);
            }
        }
    }

    /**
     * zfjgsefpfs "1": each row's xssr values are its own htb amounts per category, its ratio is
     * its share of the row sum, and its amounts are the category totals times that ratio.
     * Remainders of ratios and amounts go to the rows picked in maxBlMap and maxSeMap, not
     * necessarily the last row.
     */
    private static void asrblfp(List<DynamicObject> resultList, List<DynamicObject> hbtbList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal
            ysfwjzjtsehj, boolean blwccl) {
        for (DynamicObject fpObj : resultList) {
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            // htb rows are matched to the sub-organisation the same way as in azzzjqdse, accepting
            // either the suborg string or suborg.id.
            List<DynamicObject> collect =
                    hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0"))
                            .filter(predicate).collect(Collectors.toList());
            BigDecimal xssr = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect2 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtxssr = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect3 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwxssr = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect4 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtxssr = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            fpObj.set("xssr", xssr);
            fpObj.set("jzjtxssr", jzjtxssr);
            fpObj.set("ysfwxssr", ysfwxssr);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
        }
        // The totals are summed from the per-row values just set, so htb amounts of
        // sub-organisations without a jgfpb row take no part in the ratios. Example: rows with 300
        // and 700 give a total of 1000 and ratios 30 and 70.
        BigDecimal xssr = BigDecimal.ZERO;
        BigDecimal jzjtxssr = BigDecimal.ZERO;
        BigDecimal ysfwxssr = BigDecimal.ZERO;
        BigDecimal ysfwjzjtxssr = BigDecimal.ZERO;
        for (DynamicObject object : resultList) {
            xssr = xssr.add(object.getBigDecimal("xssr"));
            jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
            ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
            ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
        }
        Map<String, BigDecimal> hjMap = new HashMap<>(16);
        Map<String, DynamicObject> maxBlMap = new HashMap<>(16);
        Map<String, DynamicObject> maxSeMap = new HashMap<>(16);

        int size = resultList.size();
        for (int i = 0; i < resultList.size(); i++) {
            DynamicObject fpObj = resultList.get(i);
            // The row values were set just above from stream sums, so these null checks only guard
            // against the entity returning null for a set field.
            BigDecimal xssr1 = fpObj.getBigDecimal("xssr")==null?BigDecimal.ZERO : fpObj.getBigDecimal("xssr");
            BigDecimal jzjtxssr1 =
                    fpObj.getBigDecimal("jzjtxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("jzjtxssr");
            BigDecimal ysfwxssr1 =
                    fpObj.getBigDecimal("ysfwxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("ysfwxssr");
            BigDecimal ysfwjzjtxssr1 = fpObj.getBigDecimal("ysfwjzjtxssr") == null ? BigDecimal.ZERO : fpObj.getBigDecimal("ysfwjzjtxssr");

            BigDecimal fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(handred).divide(xssr,
                    8, RoundingMode.HALF_UP);
            BigDecimal jzjtfpbl =
                    jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(handred).divide(jzjtxssr
                            , 8, RoundingMode.HALF_UP);
            BigDecimal ysfwfpbl =
                    ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(handred).divide(ysfwxssr,
                            8, RoundingMode.HALF_UP);
            BigDecimal ysfwjzjtfpbl =
                    ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                            ysfwjzjtxssr1.multiply(handred).divide(ysfwjzjtxssr, 8, RoundingMode.HALF_UP);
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
            // With blwccl, the ratio remainder is earmarked for the row whose sub-organisation id
            // equals its org value; if no row matches, maxBlMap stays empty and dealBlWc falls
            // back to the last row.
            if (blwccl) {
                if (fpObj.getString("suborg.id").equals(fpObj.getString("org"))) {
                    setZjgBlMap(maxBlMap, fpObj, blColumn);
                }
            } else {
                // Otherwise each ratio column's remainder goes to the row with the largest ratio;
                // ties keep the earlier row because setMaxMap needs a strictly larger value.
                setMaxMap(maxBlMap, fpObj, blColumn);
            }

            // The amount remainder always goes to the row with the largest amount per column,
            // whatever blwccl says.
            setMaxMap(maxSeMap, fpObj, seColumn);
            if(i==size-1){
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                // Unlike azzzjqdse, the last row is added before the remainder step, so hjMap
                // holds the sum of all rows and the difference to the total is added on top of the
                // chosen row's own value.
                addHj(hjMap,fpObj);
                dealSeWc(hjMap,fpObj,maxSeMap,seHjMap);
                dealBlWc(hjMap,fpObj, maxBlMap,handred);
            }else{
                addHj(hjMap,fpObj);
            }
        }
    }

    /**
     * Points every given column at this row; if several rows reached this method, the last one
     * wins.
     */
    private static void setZjgBlMap(Map<String, DynamicObject> zjgBlMap, DynamicObject fpObj, String[] column) {
        for (String s : column) {
            zjgBlMap.put(s, fpObj);
        }
    }

    /**
     * Keeps per column the row with the largest value so far, replacing only on a strictly greater
     * value; the compared values must not be null.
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
     * Adds total minus the summed ratio to the row chosen in maxBlMap, or to fpObj when none was
     * chosen. Example: three rows of 33.33333333 sum to 99.99999999, so the chosen row gains
     * 0.00000001. A column whose sum is zero is left as is.
     */
    private static void dealBlWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, Map<String, DynamicObject> maxBlMap,
                                 BigDecimal total) {
        for (String s : blColumn) {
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
     * Adds the category total minus the summed amount to the row chosen in maxSeMap, or to fpObj.
     * Example: fpse of 33.33 on three rows against 100.00 adds 0.01 to the largest row. A column
     * whose summed amount is zero is skipped even when its total is not.
     */
    private static void dealSeWc(Map<String, BigDecimal> hjMap, DynamicObject fpObj, Map<String, DynamicObject> maxSeMap, Map<String, BigDecimal> seHjMap) {
        for (String s : seColumn) {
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
     * zfjgsefpfs "4": each row's ratio is its share of the htb amounts scaled to 100 minus
     * zjggdbl, and its amounts are the category totals times that ratio. The loop runs backwards,
     * so the first row in orgrow order is handled last and takes the remainders.
     */
    private static void azjggdblfzjgxssrblfp(List<DynamicObject> resultList,
                                             List<DynamicObject> hbtbList, BigDecimal ybhwsehj, BigDecimal ybhwjzjtsehj, BigDecimal ysfwsehj, BigDecimal ysfwjzjtsehj, BigDecimal
                                                     zjggdbl) {
        for (DynamicObject fpObj : resultList) {
            Object cuOrg = fpObj.getString("suborg.id");
            Predicate<DynamicObject> predicate = a -> Objects.equals(a.getString("suborg"), cuOrg) || Objects.equals(a.getString("suborg.id"), cuOrg);
            List<DynamicObject> collect =
                    hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0"))
                            .filter(predicate).collect(Collectors.toList());
            BigDecimal xssr = collect.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect2 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal jzjtxssr = collect2.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect3 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwxssr = collect3.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<DynamicObject> collect4 = hbtbList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1"))
                    .filter(predicate).collect(Collectors.toList());
            BigDecimal ysfwjzjtxssr = collect4.stream().map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            fpObj.set("xssr", xssr);
            fpObj.set("jzjtxssr", jzjtxssr);
            fpObj.set("ysfwxssr", ysfwxssr);
            fpObj.set("ysfwjzjtxssr", ysfwjzjtxssr);
        }
        BigDecimal xssr = BigDecimal.ZERO;
        BigDecimal jzjtxssr = BigDecimal.ZERO;
        BigDecimal ysfwxssr = BigDecimal.ZERO;
        BigDecimal ysfwjzjtxssr = BigDecimal.ZERO;
        for (DynamicObject object : resultList) {
            xssr = xssr.add(object.getBigDecimal("xssr"));
            jzjtxssr = jzjtxssr.add(object.getBigDecimal("jzjtxssr"));
            ysfwxssr = ysfwxssr.add(object.getBigDecimal("ysfwxssr"));
            ysfwjzjtxssr = ysfwjzjtxssr.add(object.getBigDecimal("ysfwjzjtxssr"));
        }
        Map<String, BigDecimal> hjMap = new HashMap<>(16);

        //倒序
        int size = resultList.size();
        for (int i = size-1; i >= 0; i--) {
            DynamicObject fpObj = resultList.get(i);
            // A missing zjggdbl counts as zero, which makes the ratios the plain revenue shares;
            // the assignment holds for the rest of the loop.
            if (zjggdbl == null) {
                zjggdbl = BigDecimal.ZERO;
            }
            BigDecimal xssr1 = fpObj.getBigDecimal("xssr");
            BigDecimal fpbl = BigDecimal.ZERO;
            if(xssr1!=null){
                // Example: zjggdbl 40 and a row with 300 of 1000 give 300 × (100 − 40) / 1000 =
                // 18.00000000.
                fpbl = xssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : xssr1.multiply(handred.subtract(zjggdbl)).divide(xssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal jzjtxssr1 = fpObj.getBigDecimal("jzjtxssr");
            BigDecimal jzjtfpbl = BigDecimal.ZERO;
            if(jzjtxssr1!=null){
                jzjtfpbl =
                        jzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : jzjtxssr1.multiply(handred.subtract(zjggdbl)).divide(jzjtxssr
                                , 8, RoundingMode.HALF_UP);
            }
            BigDecimal ysfwxssr1 = fpObj.getBigDecimal("ysfwxssr");
            BigDecimal ysfwfpbl = BigDecimal.ZERO;
            if(ysfwxssr1!=null){
                ysfwfpbl =
                        ysfwxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ysfwxssr1.multiply(handred.subtract(zjggdbl)).divide(ysfwxssr, 8, RoundingMode.HALF_UP);
            }
            BigDecimal ysfwjzjtxssr1 = fpObj.getBigDecimal("ysfwjzjtxssr");
            BigDecimal ysfwjzjtfpbl = BigDecimal.ZERO;
            if(ysfwjzjtxssr1!=null){
                ysfwjzjtfpbl =
                        ysfwjzjtxssr.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                                ysfwjzjtxssr1.multiply(handred.subtract(zjggdbl)).divide(ysfwjzjtxssr, 8, RoundingMode.HALF_UP);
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
            // Row 0 gets amount total minus the other rows and a ratio of 100 minus the other
            // rows' ratios, so it also takes up zjggdbl. Example: zjggdbl 40 and row 0 holding 30%
            // of the amounts: the others sum to 70 × 60 / 100 = 42, so row 0 ends at 58, which is
            // its own 18 plus 40.
            if(i==0){
                HashMap<String, BigDecimal> seHjMap = new HashMap<>();
                seHjMap.put("fpse", ybhwsehj);
                seHjMap.put("jzjtfpse", ybhwjzjtsehj);
                seHjMap.put("ysfwfpse", ysfwsehj);
                seHjMap.put("ysfwjzjtfpse", ysfwjzjtsehj);
                dealSeWc(hjMap,fpObj,seHjMap);
                dealBlWc(hjMap,fpObj);
            }else{
                addHj(hjMap,fpObj);
            }
        }
    }

    /**
     * Builds one htb row per usable summary row and groups them into sehf rows. jxsjdksehj is
     * spread over the taxmethod "1" sehf rows by taxamount share, and jzsehj over all sehf rows by
     * ynse share, with the last row taking each remainder. Returns the htb list under "htb" and
     * the sehf list under "sehfb".
     */
    private static Map<String, List<DynamicObject>> buildYbtsehf(String orgid, String startdate,
                                                                 String enddate, boolean isJyjs, String ybtsehffs, BigDecimal jxsjdksehj, BigDecimal jzsehj, String taxpayerType
    ) {
        long org = Long.parseLong(orgid);
        Date start = DateUtils.stringToDate2(startdate);
        Date end = DateUtils.stringToDate2(enddate);
        // The deadline filter value depends on whether getMonthDiff2 reports 2 for the period;
        // every other difference selects the other value.
        int monthDiff2 = DateUtils.getMonthDiff2(startdate, enddate);
        final String deadline = monthDiff2 == 2 ? "ajsb" : "aysb";
        // Picks summary rows whose startdate falls inside the period; their enddate is not
        // checked.
        QFilter and = new QFilter("org", "=", org).and("startdate", ">=", start).and("startdate", "<=", end).and("taxpayertype", "=", taxpayerType).and("deadline", "=", deadline);
        // Summary rows with taxmethodtype 3, 19 or 20 are excluded at query time; the loop below
        // keeps only 2, 4 and 5 anyway.
        QFilter qFilter = new QFilter("taxmethodtype", "not in", Lists.newArrayList("3", "19", "20"));
        String fields = "org,serialno,businesstype,description,invoiceamount,accountingamount,businessamount," +
                "taxamount,taxmethod,taxmethodtype,taxrate,jzjt,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,suborg," +
                "declaretype,enddate,startdate,ruleid,taxpayertype,invoicetaxamount,totaltaxamount,pricetaxamount,specialtaxamount,specialinvoiceamount,otherinvoiceamount"
                + ",othertaxamount,nonetaxamount,levelname,initaccountingamount,id,businesstype.mergecode,suborg.name as suborgname";
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_HZ_ACCOUNT_SUMMARY, fields, new QFilter[]{and, qFilter});
        // The sjkce rows must lie within the first day of the start month and the last day of the
        // end month, widening the period to whole months.
        QFilter sjkceFliter = new QFilter("org", "=", org).and("startdate", ">=", DateUtils.getDayFirst(start)).and("enddate", "<=", DateUtils.getDayLast(end)).and("taxpayertype", "=", taxpayerType).and("deadLine", "=", deadline);
        DynamicObjectCollection diffDeductDraftArr = QueryServiceHelper.query(TCVAT_HZ_SJKCE_SUMM, "id,difftype.number,ynse,jzjtynse", sjkceFliter.toArray(), "difftype.number");
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);
        // No summary rows means neither key is put, which is why the caller reads the map with
        // getOrDefault; the sjkce query above has already run.
        if (query.size() == 0) {
            return resultMap;
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(query.size());
        for (int i =0;i<query.size();i++) {
            DynamicObject object = (DynamicObject) query.get(i);
            // mergecode decides type: a leading 1 or 2 gives "1", a leading 3, 4 or 5 gives "2";
            // empty or other codes drop the row.
            String mergcode = object.getString("businesstype.mergecode");
            String type;
            if (StringUtil.isEmpty(mergcode)) {
                continue;
            }
            if (mergcode.startsWith("2") || mergcode.startsWith("1")) {
                type = "1";
            } else if (mergcode.startsWith("3") || mergcode.startsWith("4") || mergcode.startsWith("5")) {
                type = "2";
            } else {
                continue;
            }
            String taxmethodtype = object.getString("taxmethodtype");
            String taxmethod;
            // taxmethodtype "2" becomes taxmethod "1" and "4" or "5" becomes "2"; every other
            // value drops the row.
            if (Objects.equals(taxmethodtype, "2")) {
                taxmethod = "1";
            } else if (Objects.equals(taxmethodtype, "4") || Objects.equals(taxmethodtype, "5")) {
                taxmethod = "2";
            } else {
                continue;
            }
            DynamicObject htObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_HTB));
            htObject.set("suborg",object.get("suborg"));
            htObject.set("type", type);
            htObject.set("taxmethod", taxmethod);
            htObject.set("taxmethodtype",taxmethodtype);

            htObject.set("jzjt", object.get("jzjt"));
            htObject.set("org", org);
            htObject.set("startdate", start);
            htObject.set("enddate", end);
            // amount comes from the summary taxamount field. For taxmethod "2" the summary
            // totaltaxamount goes straight to ynse with taxamount zero; for taxmethod "1" it goes
            // to taxamount and ynse is worked out later from dktaxamount.
            htObject.set("amount", object.getBigDecimal("taxamount"));
            if (Objects.equals(taxmethod,"2")){
                htObject.set("taxamount",BigDecimal.ZERO);
                htObject.set("ynse",object.getBigDecimal("totaltaxamount"));
            }else{
                htObject.set("taxamount",object.getBigDecimal("totaltaxamount"));
            }
            // seqx is the index in the query result, so dropped rows leave gaps.
            htObject.set("seqx",i);
            dynamicObjectList.add(htObject);
        }
        // With isJyjs only taxmethod "2" rows are kept, sorted by suborg string in descending
        // order; this filtered list also becomes the htb result.
        if (isJyjs) {
            dynamicObjectList = dynamicObjectList.stream().filter(a -> Objects.equals(a.getString("taxmethod"), "2"))
                    .sorted(Comparator.comparing(a ->a.getString("suborg"), Comparator.reverseOrder())).collect(Collectors.toList());
        }
        resultMap.put("htb",dynamicObjectList);
        Map<String, List<DynamicObject>> collect;
        // ybtsehffs "1" groups by type, taxmethod and jzjt only, for example "1-1-0"; any other
        // value adds suborg to the key, giving one sehf row per sub-organisation and category.
        if (Objects.equals(ybtsehffs, "1")) {
            collect = dynamicObjectList.stream().collect(Collectors.groupingBy(a -> a.getString("type") + "-" + a.getString("taxmethod") + "-" + a.getString("jzjt")));
        } else {
            Function<DynamicObject, String> getkey = a -> a.getString("type") + "-" + a.getString("taxmethod") + "-" + a.getString("jzjt") + "-" + a.getString("suborg");
            collect = dynamicObjectList.stream().collect(Collectors.groupingBy(getkey));
        }

        List<DynamicObject> list = new ArrayList<>(dynamicObjectList.size());
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            for (DynamicObject value : values) {
                amount = amount.add(value.getBigDecimal("amount"));
                taxamount = taxamount.add(value.getBigDecimal("taxamount"));
                ynse = ynse.add(value.getBigDecimal("ynse"));
            }
            // Every row of a group shares the key fields, so the first row supplies type,
            // taxmethod, jzjt and suborg.
            DynamicObject object = values.get(0);
            DynamicObject sehfObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(TCVAT_YBHZ_ZLB_SEHF));
            sehfObject.set("type", object.get("type"));
            sehfObject.set("taxmethod", object.get("taxmethod"));
            sehfObject.set("jzjt", object.get("jzjt"));
            sehfObject.set("org", org);
            sehfObject.set("startdate", start);
            sehfObject.set("enddate", end);
            sehfObject.set("amount", amount);
            sehfObject.set("taxamount", taxamount);
            sehfObject.set("suborg", object.get("suborg"));
            // When grouped without sub-organisation, the sehf row carries suborg 0 instead of the
            // first row's sub-organisation.
            if (Objects.equals(ybtsehffs, "1")) { //按主体汇总
                sehfObject.set("suborg", Long.parseLong("0"));
            }
            sehfObject.set("ynse", ynse);

            // May replace the summed taxamount or ynse with sjkce totals; this must happen before
            // the taxamount sum below, which feeds the jxsjdksehj split.
            adjustTaxamountAndYnseByType(ybtsehffs,object.getString("type"),object.getString("taxmethod"),sehfObject.getString("jzjt"),sehfObject,diffDeductDraftArr);
            list.add(sehfObject);
        }
        // Includes every sehf row; taxmethod "2" rows carry zero taxamount, so in effect only
        // taxmethod "1" rows contribute.
        BigDecimal xxselhj = list.stream().map(a -> a.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The last taxmethod "1" row in list order receives jxsjdksehj minus what the others got;
        // list here still follows the grouping map's iteration order, since sorting happens only
        // afterwards. Example: jxsjdksehj 100 and taxamounts 30 and 70 give 30.00, then 100 − 30 =
        // 70.00, leaving ynse 0 on both.
        long sumCount = list.stream().filter(a -> Objects.equals(a.getString("taxmethod"), "1")).count();
        BigDecimal jxdkse12 = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject object : list) {
            BigDecimal dktaxamount = BigDecimal.ZERO;
            if (Objects.equals(object.getString("taxmethod"), "1")) {
                BigDecimal taxamount = object.getBigDecimal("taxamount");
                if (count == sumCount - 1) {
                    dktaxamount = jxsjdksehj.subtract(jxdkse12).setScale(2, RoundingMode.HALF_UP);
                } else {
                    dktaxamount = xxselhj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : taxamount.multiply(jxsjdksehj).divide(xxselhj, 2, RoundingMode.HALF_UP);

                }
                object.set("ynse", taxamount.subtract(dktaxamount).setScale(2, RoundingMode.HALF_UP));
                jxdkse12 = jxdkse12.add(dktaxamount);
                count++;
            }
            // Rows of taxmethod "2" get a zero dktaxamount and keep the ynse set from the summary
            // rows.
            object.set("dktaxamount", dktaxamount);
        }
        // ybtsehffs "1" sorts by type then jzjt, descending, so "21" comes before "20", "11" and
        // "10". Otherwise the key starts with "true" for rows of orgid itself, which sorts above
        // "false", so that organisation's rows come first, then by suborg descending.
        if (Objects.equals(ybtsehffs, "1")) {
            list.sort(Comparator.comparing(a -> a.getString("type") + a.getString("jzjt"), Comparator.reverseOrder()));
        } else {
            list.sort(Comparator.comparing(a -> Objects.equals(orgid, a.getString("suborg")) + a.getString("suborg"), Comparator.reverseOrder()));
        }
        // jzsehj is spread by ynse share in the sorted order, the last row taking the remainder.
        // Example: jzsehj 10 and ynse 30 and 70 give jzse 3.00 and 7.00, hence ybtse 27.00 and
        // 63.00.
        BigDecimal ynsehj = list.stream().map(a -> a.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal jzse11 = BigDecimal.ZERO;


        int size = list.size();
        for (int i = 0; i < size; i++) {
            DynamicObject object = list.get(i);
            // seqx now records the sorted position; updateSefpZlb later loads rows in this order
            // and finds them by this number.
            object.set("seqx",i);
            BigDecimal ynse = object.getBigDecimal("ynse");

            BigDecimal jzse;
            if (i == size - 1) {
                jzse = jzsehj.subtract(jzse11).setScale(2, RoundingMode.HALF_UP);
            } else {
                jzse = ynsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ynse.multiply(jzsehj).divide(ynsehj, 2, RoundingMode.HALF_UP);
                jzse11 = jzse11.add(jzse);
            }
            object.set("jzse", jzse);
            object.set("ybtse", ynse.subtract(jzse).setScale(2,RoundingMode.HALF_UP));
        }
        resultMap.put("sehfb",list);
        return resultMap;
    }

    /**
     * Numbers the rows from 0 in their current list order, writing into the given column.
     */
    private static void setSeq(List<DynamicObject> resultList,String seqColumn) {
        for (int i = 0; i < resultList.size(); i++) {
            resultList.get(i).set(seqColumn, i);
        }
    }

    /**
     * Adds up the queryData entries for the given keys, skipping absent or empty ones; a value the
     * BigDecimal constructor cannot parse throws NumberFormatException.
     */
    private static BigDecimal getSum(Map<String, String> queryData,
                                     ArrayList<String> newArrayList) {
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
     * Applies edited values of one sehf column, keyed by seqx, recomputes the affected sehf
     * columns and the allocation rows, and saves them. Returns false without saving when values is
     * empty or no summary row exists for the org and exact dates.
     */
    public static boolean updateSefpZlb(Map<String, String> queryData, String orgid,
                                        String startdate, String enddate,
                                        String column,
                                        Map<String, BigDecimal> values, String taxpayerType) {
        if (EmptyCheckUtils.isEmpty(values)) {
            return false;
        }
        DynamicObject orgGroup = CommonFacility.getOrgGroup(orgid, startdate, enddate);
        String fpxssrfw = orgGroup.getString("fpxssrfw");
        BigDecimal fpxssrhj = BigDecimal.ZERO;
        // fpxssrhj is chosen by the same fpxssrfw rule as in calculateSefpZlb, only with the
        // row-26 test written the other way round.
        BigDecimal oneTwo = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#1#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#1#jzjtxm", "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));

        if (Objects.equals("1", fpxssrfw)) {
            fpxssrhj = oneTwo;
        } else if (Objects.equals("2", fpxssrfw)) {
            BigDecimal sum = getSum(queryData, Lists.newArrayList("tcvat_zlb_zzsybnsr_ybhz#26#ybxm",
                    "tcvat_zlb_zzsybnsr_ybhz#26#jzjtxm"));
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                fpxssrhj = oneTwo;
            } else {
                fpxssrhj = getSum(queryData, Lists.newArrayList(
                        "tcvat_zlb_zzsybnsr_ybhz#2#ybxm",
                        "tcvat_zlb_zzsybnsr_ybhz#2#jzjtxm"));
            }
        }

        BigDecimal ybtsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#34#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#34#jzjtxm"));

        BigDecimal jxsjdksehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#14#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#14#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"));

        BigDecimal jzsehj = getSum(queryData, Lists.newArrayList(
                "tcvat_zlb_zzsybnsr_ybhz#24#ybxm",
                "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"));
        // Loads the stored htb and sehf rows for the exact org and dates in seqx order, which is
        // the order buildYbtsehf gave them.
        long org = Long.parseLong(orgid);
        Date start = DateUtils.stringToDate(startdate);
        Date end = DateUtils.stringToDate(enddate);
        QFilter and = new QFilter("org", "=", org).and("startdate", "=", start).and("enddate", "=", end);
        DynamicObject[] seqx_ascs1 = BusinessDataServiceHelper.load(TCVAT_YBHZ_ZLB_HTB,
                "suborg,type,taxmethod,taxmethodtype,jzjt,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx,id",
                new QFilter[]{and}, "seqx asc");
        List<DynamicObject> hbtbList = Arrays.stream(seqx_ascs1).collect(Collectors.toList());
        DynamicObject[] seqx_ascs = BusinessDataServiceHelper.load(TCVAT_YBHZ_ZLB_SEHF,
                "suborg,jzjt,type,taxmethod,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx,id",
                new QFilter[]{and}, "seqx asc");
        List<DynamicObject> ybtsehfList = Arrays.stream(seqx_ascs).collect(Collectors.toList());
        // Keyed by the seqx string; if two rows share a seqx, the later one wins.
        Map<String,DynamicObject> seqxMap = ybtsehfList.stream().collect(Collectors.toMap(a -> a.getString("seqx"), b -> b, (m, n) -> n));

        // Keys that match no sehf row are ignored; matched rows get the new value in the named
        // column.
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            String seqx = entry.getKey();
            DynamicObject updateObj =seqxMap.get(seqx);
            if (updateObj != null) {
                updateObj.set(column,entry.getValue());
            }
        }
        // After a dktaxamount edit, ynse of every taxmethod "1" row is taxamount minus
        // dktaxamount, and jzsehj is split again by ynse share with the last row taking the
        // remainder. The division uses rounding mode constant 4, which is half-up, at 2 decimals.
        if (column.equals("dktaxamount")) {
            for (DynamicObject updateObj : ybtsehfList) {
                if (Objects.equals(updateObj.getString("taxmethod"), "1")) {
                    BigDecimal ynse = updateObj.getBigDecimal("taxamount").subtract(updateObj.getBigDecimal("dktaxamount"));
                    updateObj.set("ynse", ynse);
                }
            }
            BigDecimal ynsehj =
                    ybtsehfList.stream().map(a -> a.getBigDecimal("ynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzse11 = BigDecimal.ZERO;
            for (int i = 0; i < ybtsehfList.size(); i++) {
                DynamicObject updateObj = ybtsehfList.get(i);
                BigDecimal ynse = updateObj.getBigDecimal("ynse");
                BigDecimal jzse = ynsehj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : ynse.multiply(jzsehj).divide(ynsehj,2, 4);
                updateObj.set("jzse", jzse);
                updateObj.set("ybtse", ynse.subtract(jzse));
                // The last row's proportional jzse is replaced by jzsehj minus the earlier rows,
                // and its ybtse is recomputed from that value.
                if (i == ybtsehfList.size() - 1) {
                    BigDecimal lastJzse = jzsehj.subtract(jzse11);
                    updateObj.set("jzse", lastJzse);
                    updateObj.set("ybtse", ynse.subtract(lastJzse));
                }else {
                    jzse11 = jzse11.add(jzse);
                }
            }
        }else if(column.equals("jzse")){
            for (DynamicObject updateObj : ybtsehfList) {
                BigDecimal ynse = updateObj.getBigDecimal("ynse");
                BigDecimal jzse = updateObj.getBigDecimal("jzse");
                updateObj.set("ybtse", ynse.subtract(jzse));
            }
        }
        // The category totals are plain sums of the edited ybtse values; no other amount is
        // deducted from them before the allocation.
        BigDecimal ybhwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ybhwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "1") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ysfwsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "0")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal ysfwjzjtsehj = ybtsehfList.stream().filter(a -> Objects.equals(a.getString("type"), "2") && Objects.equals(a.getString("jzjt"), "1")).map(a -> a.getBigDecimal("ybtse")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The htb rows loaded above feed the allocation only; they are not saved again.
        List<DynamicObject> zjgfpList = buildZjgfp(orgid, startdate, enddate, hbtbList, ybtsehfList, orgGroup, ybhwsehj, ybhwjzjtsehj, ysfwsehj, ysfwjzjtsehj, taxpayerType);
        // Without a stored summary row the method returns false before saving, so edits applied in
        // memory are discarded.
        DynamicObject hjObject = BusinessDataServiceHelper.loadSingle(TCVAT_YBHZ_ZLB_HJB, "fpxssrhj,ybtsehj,jxsjdksehj,jzsehj,ybhwjlwsehj,ybhwjlwsehjjzjt,ysfwsehj,ysfwsehjjzjt,org,startdate,enddate,id", and.toArray());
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
        // The old jgfpb rows are deleted only when new ones were built, so an empty result keeps
        // the previous allocation rows; any failure marks rollback, is logged and is rethrown
        // wrapped.
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (ybtsehfList.size() > 0) {
                    SaveServiceHelper.save(ybtsehfList.toArray(new DynamicObject[ybtsehfList.size()]));
                }
                if (zjgfpList.size() > 0) {
                    DeleteServiceHelper.delete(TCVAT_YBHZ_ZLB_JGFPB, and.toArray());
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
     * Acts only when ybtsehffs is "1", type is not "1" and sjkce rows exist. taxmethod "1" rows
     * get taxamount from the first code list and taxmethod "2" rows get ynse from the second. jzjt
     * "0" takes the ynse sum minus the jzjtynse sum, jzjt "1" takes the jzjtynse sum. Example:
     * ynse 50 and jzjtynse 20 give 30 for jzjt "0" and 20 for jzjt "1".
     */
    public static void adjustTaxamountAndYnseByType(String ybtsehffs,String type,String taxmethod,String jzjt,DynamicObject dyo,List<DynamicObject> diffDeductDraftArr) {
        if ("1".equals(ybtsehffs) && !"1".equals(type) && !CollectionUtils.isEmpty(diffDeductDraftArr)) {
            List<String> numbers = Arrays.asList(new String[]{"VAT_CEKCLX_001","VAT_CEKCLX_002","VAT_CEKCLX_003","VAT_CEKCLX_004"});
            if("1".equals(taxmethod) && "0".equals(jzjt)){
                BigDecimal valueOne = diffDeductDraftArr.stream().filter(m->numbers.contains(m.getString("difftype.number"))).map(m ->m.getBigDecimal("ynse"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add);
                BigDecimal valueTwo = diffDeductDraftArr.stream().filter(m->numbers.contains(m.getString("difftype.number"))).map(m ->m.getBigDecimal("jzjtynse"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add);
                dyo.set("taxamount",valueOne.subtract(valueTwo));
             return;
            }
            if("1".equals(taxmethod) && "1".equals(jzjt)){
                BigDecimal value = diffDeductDraftArr.stream().filter(m->numbers.contains(m.getString("difftype.number"))).map(m ->m.getBigDecimal("jzjtynse"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add);
                dyo.set("taxamount",value);
                return;
            }
            List<String> strings = Arrays.asList(new String[]{"VAT_CEKCLX_005","VAT_CEKCLX_006"});
            if("2".equals(taxmethod) && "0".equals(jzjt)){
                BigDecimal valueOne = diffDeductDraftArr.stream().filter(m->strings.contains(m.getString("difftype.number"))).map(m ->m.getBigDecimal("ynse"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add);
                BigDecimal valueTwo = diffDeductDraftArr.stream().filter(m->strings.contains(m.getString("difftype.number"))).map(m ->m.getBigDecimal("jzjtynse"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add);
                dyo.set("ynse",valueOne.subtract(valueTwo));
                return;
            }
            if("2".equals(taxmethod) && "1".equals(jzjt)){
                BigDecimal value = diffDeductDraftArr.stream().filter(m->strings.contains(m.getString("difftype.number"))).map(m ->m.getBigDecimal("jzjtynse"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add);
                dyo.set("ynse",value);
            }
        }
    }

    /**
     * Shorter overload that simply reruns the full calculateSefpZlb for the period.
     */
    public static boolean updateSefpZlb(Map<String, String> queryData, String orgid, String startdate, String enddate, String taxpayerType) {
        return calculateSefpZlb(queryData, orgid, startdate, enddate, taxpayerType);
    }
}
