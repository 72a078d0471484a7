/*
 * Computes the twelve amount columns of a surcharge allocation row, one enum constant per column,
 * for a given organization and tax period. Each constant overrides calColAmt or keeps the base
 * version, which returns zero. Columns 1 to 3 read allocation rows, earlier filings, draft tables
 * and a remote engine. Later columns read earlier results back from resultMap by getCellKey, and a
 * missing entry counts as zero. So each column's result must be stored in resultMap under its cell
 * key before any column that depends on it is computed.
 */
package kd.taxc.tcvat.business.dynamicrow.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Each constant pairs its column number with a cell key made of two identifiers joined by '#'.
 * Only constants with a body run their own formula.
 */
public enum FjsffpStrategyEnum {

    // 增值税税额(列1) = 分配表中本组织各分配税额字段之和
    COL_1(1, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_zzsse") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // A disabled row gives zero here and in column 5. Because column 6 multiplies by
            // column 5, the payable amount also becomes zero.
            if(!enable){
                return BigDecimal.ZERO;
            }
            // Only allocation rows whose suborg equals this organization are kept, so an
            // organization with no rows gets zero.
            List<DynamicObject> jgfpbDyoListByOrg = jgfpbDyoList.stream().filter(m -> orgId == m.getLong("suborg")).collect(Collectors.toList());

            // Sums four allocated-tax fields over the kept rows. For example, two rows with fpse
            // 100 and 50 and zero in the other fields give 150.
            return getSum(jgfpbDyoListByOrg, "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
        }
    },
    // 增值税限额减免金额(列2)，仅汇总纳税组织计算
    COL_2(2, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_zzsxejmje") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // Only the aggregated (summary) taxpayer organization carries this amount; any other
            // organization gets zero.
            if(!isHzOrg){
                return BigDecimal.ZERO;
            }
            // Finds the prior filing's reduction-detail rows for the listed codes. The swsxdm != 0
            // condition drops rows without a linked code.
            QFilter preJsxmFilter=new QFilter("sbbid","=",preSbbId)
                    .and("swsxdm","!=",0L)
                    .and("swsxdm.number","in", Arrays.asList("01011813", "01011814", "01013610", "01013611", "01013612", "01013613"));
            DynamicObjectCollection preJsxmReportCollection= QueryServiceHelper.query("tcvat_ybnsr_jsxm",
                    "swsxdm as taxreductionid,qmye",preJsxmFilter.toArray());
            // A null closing balance is treated as zero, and no matching rows gives zero.
            BigDecimal qmye = preJsxmReportCollection.stream().map(v->v.get("qmye")==null? BigDecimal.ZERO:v.getBigDecimal("qmye")).reduce(BigDecimal.ZERO,BigDecimal::add);

            logger.info("上期申报表减免税明细表中减免税代码=01011813、01011814、01013610、01013611、01013612、01013613的【期末余额】{}",qmye);
            String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
            String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
            // The current-period summary rows must have both org and suborg equal to this
            // organization and must lie inside the period.
            QFilter orgFilter = new QFilter("org", "=", orgId).and("suborg", "=", orgId).and("startdate",">=",startDate).and("enddate","<=",endDate)
                        .and("taxreductionid.number","in", Arrays.asList("01011813", "01011814", "01013610", "01013611", "01013612", "01013613"));
                DynamicObjectCollection dyos = QueryServiceHelper.query(DraftConstant.YBHZ_TAX_REDUCTION_SUMMARY_SJJT, "currentamount", orgFilter.toArray());

                BigDecimal currentAmount = dyos.stream().map(v -> v.getBigDecimal("currentamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            logger.info("计提底稿/减税项目底稿/减免税代码=“01011813、01011814、01013610、01013611、01013612、01013613”行的【本期发生额】{}",currentAmount);
            BigDecimal decimal=BigDecimal.ZERO;
            // The purpose "nssb" selects the filing table; any other purpose selects the accrual
            // table. Column 4 makes the same choice.
            String mainTableName = "nssb".equals(draftPurpose) ? "draft_zzsybnsr_ybhz" : "draft_zzsybnsr_ybhz_sjjt";
            DynamicObject dyo = YbnsrService.queryYbnsr(String.valueOf(orgId), mainTableName, skssqq, skssqz, null);
            if (dyo != null) {
                // Row 28 of the main-form detail supplies the upper bound, taken as ybxm plus
                // jzjtxm.
                QFilter sbbidFilter = new QFilter("sbbid", "=", dyo.getString("id"))
                        .and("ewblxh", "=", "28");
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_zlb_zzsybnsr_ybhz",
                        "ewblxh,ybxm,jzjtxm,org", new QFilter[]{sbbidFilter});
                // If no main form or no row 28 is found, the bound stays zero.
                decimal = dynamicObject == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("ybxm").add(dynamicObject.getBigDecimal("jzjtxm"));
            }
            // The result is the smaller of (prior closing balance + current amount) and the row-28
            // total. For example, 300 + 200 = 500 against 420 gives 420. With no main form the
            // bound is 0, so any positive sum gives 0.
            logger.info("税额计算总览表#“扣除：应纳税额减征额”# 一般项目列+即征即退项目列）{}",decimal);
            // 合并本期应纳税额(列2) = MIN (上期申报表减免税明细表中减免税代码=项目底稿行次期末余额+计提底稿/减税项目底稿/减免税代码=项目底稿行次本期发生额,增值税及附加税费(一般计税)申报主表行次28)
            return BigDecimalUtil.min(qmye.add(currentAmount), decimal);
        }
    },
    // 增值税免抵税额(列3) = 免抵退引擎返回的免抵税额合计，仅汇总纳税组织计算
    COL_3(3, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_zzsmdse") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // As with column 2, only the aggregated organization gets a value.
            if(!isHzOrg){
                return BigDecimal.ZERO;
            }
            String orgIdStr=String.valueOf(orgId);
            String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
            String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
            // The remote engine receives the purpose, organization, period strings and the type
            // list {"md"}. It returns amounts grouped by type. The inner values are summed and
            // rounded HALF_UP to two decimals. For example, 10.005 + 5 = 15.005 becomes 15.01. A
            // missing "md" entry gives zero.
            Map<String, Map<String, BigDecimal>> map = (Map<String, Map<String, BigDecimal>>) DispatchServiceHelper
                    .invokeBizService("taxc", "tcvat", "MdtsEngineServiceImpl",
                            "fetchMdtsYtse", new Object[]{draftPurpose, orgIdStr, skssqq,skssqz, new String[]{"md"}});
            return map.get("md") == null ? BigDecimal.ZERO : map.getOrDefault("md", new HashMap<>())
                    .values().stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
        }
    },
    // 留抵退税本期扣除额(列4) = MAX(0, MIN(主表行次62、63的一般项目列+即征即退项目列, 列1~列3 - 主表行次27的一般项目列+即征即退项目列 - 行次129的一般项目列))
    COL_4(4, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_ldtsbqkce") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            if(!isHzOrg){
                return BigDecimal.ZERO;
            }
            String type="nssb".equals(draftPurpose) ? "draft_zzsybnsr_ybhz" : "draft_zzsybnsr_ybhz_sjjt";
            String skssqq=DateUtils.format(startDate, "yyyy-MM-dd");
            String skssqz=DateUtils.format(endDate, "yyyy-MM-dd");
            // The same main form found in column 2's lookup feeds rows 27, 129, 62 and 63. When no
            // form is found, the filter uses the id "0".
            DynamicObject dyo= YbnsrService.queryYbnsr(String.valueOf(orgId),type,skssqq,skssqz,null);
            List<String> rows=Arrays.asList("27","129","62","63");
            QFilter sbbidFilter=new QFilter("sbbid","=",dyo==null?"0":dyo.getString("id"))
                    .and("ewblxh","in",rows);
            DynamicObjectCollection zlbDyos=QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz","ewblxh,ybxm,jzjtxm,org",
                    new QFilter[]{sbbidFilter});
            BigDecimal sum6263=BigDecimal.ZERO;
            // If a row number appears more than once, only the first match is used.
            DynamicObject row62 = zlbDyos.stream().filter(m -> "62".equals(m.getString("ewblxh"))).findFirst().orElseGet(() -> null);
            DynamicObject row63 = zlbDyos.stream().filter(m -> "63".equals(m.getString("ewblxh"))).findFirst().orElseGet(() -> null);
            //主表行次62、63的一般项目列+即征即退项目列
            sum6263= row62==null?BigDecimal.ZERO: row62.getBigDecimal("ybxm").add(row62.getBigDecimal("jzjtxm"));
            sum6263=sum6263.add(row63==null?BigDecimal.ZERO: row63.getBigDecimal("ybxm").add(row63.getBigDecimal("jzjtxm")));

            // Reads columns 1 to 3 from resultMap, so those must already be stored.
            BigDecimal zzsse = (BigDecimal) resultMap.getOrDefault(COL_1.getCellKey(), BigDecimal.ZERO);
            BigDecimal zzsxejmje = (BigDecimal) resultMap.getOrDefault(COL_2.getCellKey(), BigDecimal.ZERO);
            BigDecimal zzsmdse = (BigDecimal) resultMap.getOrDefault(COL_3.getCellKey(), BigDecimal.ZERO);
            BigDecimal sumZzse=zzsse.add(zzsxejmje).add(zzsmdse);

            BigDecimal sum27129=BigDecimal.ZERO;
            // Rows 27 and 129 are deducted only when a main form exists. Row 129 contributes just
            // its ybxm column.
            if(dyo!=null){
                DynamicObject row28 = zlbDyos.stream().filter(m -> "27".equals(m.getString("ewblxh"))).findFirst().orElseGet(() -> null);
                DynamicObject row29 = zlbDyos.stream().filter(m -> "129".equals(m.getString("ewblxh"))).findFirst().orElseGet(() -> null);
                sum27129= row28==null?BigDecimal.ZERO: row28.getBigDecimal("ybxm").add(row28.getBigDecimal("jzjtxm"));
                sum27129=sum27129.add(row29==null?BigDecimal.ZERO: row29.getBigDecimal("ybxm"));
            }

            // Worked example: columns 1 to 3 total 1000, row 27 gives 300 and row 129 gives 100,
            // so bsubc is 600. With rows 62 and 63 totalling 450, min gives 450 and the result is
            // 450. If bsubc were -50, min gives -50 and the floor at zero returns 0.
            BigDecimal bsubc=sumZzse.subtract(sum27129);
            BigDecimal min=BigDecimalUtil.min(sum6263,bsubc);

            return BigDecimalUtil.max(min, BigDecimal.ZERO);
        }
    },
    //合并本期应纳税额(列5)税率
    COL_5(5, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_sl") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            if(!enable){
                return BigDecimal.ZERO;
            }
            // The three tax-name codes each pick an assist-parameter code; any other tax name
            // leaves code empty.
            String code="";
            if("006".equals(taxName)){
                code="CSWHJSS";
            }else if("019".equals(taxName)){
                code ="JYFFJ";
            }else if("020".equals(taxName)){
                code ="DFJYFJ";
            }
            String orgIdStr=String.valueOf(orgId);
            String skssqq = DateUtils.format(startDate, "yyyy-MM-dd");
            String skssqz = DateUtils.format(endDate, "yyyy-MM-dd");
            // Only the first returned parameter value is used, read as a percentage. An empty list
            // gives rate 0.
            List<String> deductionRateList = AssistService.queryAssistParams(code, orgIdStr, skssqq, skssqz);
            BigDecimal rate = CollectionUtils.isEmpty(deductionRateList)? BigDecimal.ZERO:new BigDecimal(deductionRateList.get(0));
            // Converts the percentage to a fraction rounded HALF_UP to two decimals. For example,
            // "7" gives 0.07, and "1.5" gives 0.015, which rounds to 0.02.
            return rate.compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO: rate.divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.HALF_UP);
        }
    },
    // 合并本期应纳税费额(列6)=（合并本期应纳税额(列1~列3)-合并本期应纳税额(列4)）*合并本期应纳税额(列5)
    COL_6(6, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_bqynsfe") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // The formula has no enable or aggregated check of its own; it depends on columns 1 to
            // 5 already in resultMap. Example: (1000 + 0 + 0 - 200) × 0.07 = 56.00.
            BigDecimal zzsse = (BigDecimal) resultMap.getOrDefault(COL_1.getCellKey(), BigDecimal.ZERO);
            BigDecimal zzsxejmje = (BigDecimal) resultMap.getOrDefault(COL_2.getCellKey(), BigDecimal.ZERO);
            BigDecimal zzsmdse = (BigDecimal) resultMap.getOrDefault(COL_3.getCellKey(), BigDecimal.ZERO);
            BigDecimal ldtsbqkce = (BigDecimal) resultMap.getOrDefault(COL_4.getCellKey(), BigDecimal.ZERO);
            BigDecimal sl = (BigDecimal) resultMap.getOrDefault(COL_5.getCellKey(), BigDecimal.ZERO);
            return zzsse.add(zzsxejmje).add(zzsmdse).subtract(ldtsbqkce).multiply(sl).setScale(2, RoundingMode.HALF_UP);
        }
    },
    //减免税费额(列7)，使用默认计算
    COL_7(7, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_jmsfe"),
    //小微企业六税两费减征比例(列8)：本期适用减征政策时为0.50，否则为0
    COL_8(8, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_xwqylslfjzbl") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // When the current-period reduction flag is set, the ratio is the fixed 0.50;
            // otherwise it is zero.
            if(bqsfsyjzzc){
                return new BigDecimal("0.50");
            }
            return BigDecimal.ZERO;
        }
    },
    //小微企业六税两费减征额(列9) = (列6 - 列7) * 列8
    COL_9(9, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_xwqylslfjze") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // Example: (56 - 6) × 0.50 = 25.00. When column 8 is zero the result is 0.00. Column 7
            // has no override, so its value here is whatever was stored under its key.
            BigDecimal bqynsfe = (BigDecimal) resultMap.getOrDefault(COL_6.getCellKey(), BigDecimal.ZERO);
            BigDecimal jmsfe= (BigDecimal) resultMap.getOrDefault(COL_7.getCellKey(), BigDecimal.ZERO);
            BigDecimal xwqylslfjzbl= (BigDecimal) resultMap.getOrDefault(COL_8.getCellKey(), BigDecimal.ZERO);
            return bqynsfe.subtract(jmsfe).multiply(xwqylslfjzbl)
                    .setScale(2, RoundingMode.HALF_UP);
        }
    },
    //本期抵免金额(列10)，使用默认计算
    COL_10(10, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_bqdmje"),
    //本期已缴税费额(列11)，使用默认计算
    COL_11(11, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_bqyjsfe"),
    //本期应补(退)税费额(列12)：汇总纳税组织 = 列6-列7-列9-列10-列11，否则 = 列6-列9
    COL_12(12, "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_bqybtsfe") {
        @Override
        public BigDecimal calColAmt(long orgId, Date startDate, Date endDate, String preSbbId,String draftPurpose,
                                    boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
            // The aggregated organization subtracts columns 7, 9, 10 and 11 from column 6. Any
            // other organization subtracts only column 9. Example: 56 - 6 - 25 - 0 - 10 = 15. No
            // rounding is applied, so the scale follows the operands.
            BigDecimal bqynsfe = (BigDecimal) resultMap.getOrDefault(COL_6.getCellKey(), BigDecimal.ZERO);
            BigDecimal xwqylslfjze= (BigDecimal) resultMap.getOrDefault(COL_9.getCellKey(), BigDecimal.ZERO);
            if(isHzOrg){
                BigDecimal jmsfe= (BigDecimal) resultMap.getOrDefault(COL_7.getCellKey(), BigDecimal.ZERO);
                BigDecimal bqdmje= (BigDecimal) resultMap.getOrDefault(COL_10.getCellKey(), BigDecimal.ZERO);
                BigDecimal bqyjsfe= (BigDecimal) resultMap.getOrDefault(COL_11.getCellKey(), BigDecimal.ZERO);
                return bqynsfe.subtract(jmsfe).subtract(xwqylslfjze).subtract(bqdmje).subtract(bqyjsfe);
            }
            return bqynsfe.subtract(xwqylslfjze);
        }
    };
    /**
     * Used only by column 2 to log its three intermediate amounts.
     */
    private static final Log logger = LogFactory.getLog(FjsffpStrategyEnum.class);

    /**
     * The column number given by each constant, from 1 to 12.
     */
    private int order;
    /**
     * The key under which this column's result is stored in resultMap and looked up by later
     * columns.
     */
    private String cellKey;

    public int getOrder() {
        return order;
    }

    /**
     * Enum constants are shared for the whole JVM, so changing the order affects every user of
     * this constant.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getCellKey() {
        return cellKey;
    }

    /**
     * Changing the key also changes where later columns look for this column's result.
     */
    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    FjsffpStrategyEnum(int order, String cellKey) {
        this.order = order;
        this.cellKey = cellKey;
    }

    /**
     * The default used by columns 7, 10 and 11. It returns zero whatever the inputs.
     */
    public BigDecimal calColAmt(long orgId, Date startDate,Date endDate,String preSbbId,String draftPurpose,boolean isHzOrg,boolean enable,String taxName,Map<String,Object> resultMap,DynamicObjectCollection jgfpbDyoList,boolean bqsfsyjzzc) {
        return BigDecimal.ZERO;
    }


    /**
     * Sums each named field over all rows and then adds the field totals together. An empty list
     * or no field names gives zero.
     */
    private static BigDecimal getSum(List<DynamicObject> org, String... fileds) {
        BigDecimal result = BigDecimal.ZERO;

        for (String filed : fileds) {
            BigDecimal reduce = org.stream().map(m -> m.getBigDecimal(filed)).reduce(BigDecimal.ZERO, BigDecimal::add);
            result = result.add(reduce);
        }

        return result;
    }

}
