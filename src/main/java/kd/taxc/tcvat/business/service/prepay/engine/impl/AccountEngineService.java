/*
 * Builds the detail entries of a prepayment account: each tax or fee switched on for the project
 * gets one sub-entry with a sequence, a tax label, a rate, a base and amounts, and the finished
 * collection replaces the account's "entryentity". getEntryEntity creates the entries in sequence
 * order. The VAT entry (seq 1) takes its rate from prepayment-rate settings filtered by period,
 * levy type, subject and organization. calculateEntryAmount picks the formula by sequence number
 * and then derives actualtaxamount. The VAT entry must be computed first, because the surcharge
 * entries and the water-fund entry read its prepayamount as their base.
 */
package kd.taxc.tcvat.business.service.prepay.engine.impl;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

public class AccountEngineService {

    /**
     * Maps a prepay project type code to the subject name that must match the "subname" of a
     * prepayment-rate row; codes 001 and 002 share one label.
     */
    public static final Map<String , String> prepayTypeToSubject = new HashMap<>(8);

    /**
     * Maps a tax key to the localized label written into each entry's "taxtype" field.
     */
    public static final Map<String, String> prepayTaxType = new HashMap<>(8);

    static {
        // The labels are loaded through ResManager only once, when the class is initialized.
        prepayTypeToSubject.put("VAT_YJXMLX_001", ResManager.loadKDString("销售建筑服务", "AccountEngineService_0", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_002", ResManager.loadKDString("销售建筑服务", "AccountEngineService_0", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_003", ResManager.loadKDString("销售自行开发房地产", "AccountEngineService_1", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_004", ResManager.loadKDString("销售不动产（非房地产企业）", "AccountEngineService_2", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_005", ResManager.loadKDString("不动产经营租赁", "AccountEngineService_3", "taxc-tcvat"));
		
		prepayTaxType.put("tcvat", ResManager.loadKDString("增值税", "AccountEngineService_4", "taxc-tcvat"));
		prepayTaxType.put("tccit", ResManager.loadKDString("企业所得税", "AccountEngineService_5" , "taxc-tcvat"));
        prepayTaxType.put("cswhjss", ResManager.loadKDString("城市建设维护税", "AccountEngineService_6", "taxc-tcvat"));
        prepayTaxType.put("edufjsf", ResManager.loadKDString("教育附加税", "AccountEngineService_7", "taxc-tcvat"));
        prepayTaxType.put("localedufjsfs", ResManager.loadKDString("地方教育附加税", "AccountEngineService_8", "taxc-tcvat"));
        prepayTaxType.put("personaltax", ResManager.loadKDString("个人所得税", "AccountEngineService_9", "taxc-tcvat"));
        prepayTaxType.put("yhs", ResManager.loadKDString("印花税", "AccountEngineService_10", "taxc-tcvat"));
        prepayTaxType.put("ghjf", ResManager.loadKDString("工会经费", "AccountEngineService_11", "taxc-tcvat"));
        prepayTaxType.put("hjbhs", ResManager.loadKDString("环境保护税", "AccountEngineService_12", "taxc-tcvat"));
        prepayTaxType.put("sljsjj", ResManager.loadKDString("水利建设基金", "AccountEngineService_13", "taxc-tcvat"));

	}


    /**
     * Dispatches on seq: 1 uses the VAT formula, 2 to 4 use the surcharge formula on the passed
     * prepayamount, 5 and above use the sales-based formula, and 0 or below only recomputes. Every
     * branch ends with actualtaxamount = prepayamount − taxreductionamount − reductionamount; for
     * example, 100.00 − 10.00 − 5.00 gives 85.00.
     */
    public static void calculateEntryAmount(int seq, BigDecimal rate, String prepayProjectType, String taxPayerType, DynamicObject account, DynamicObject entryObject, BigDecimal prepayamount) {

        if(seq == 1){
            tvatEntryAmount(prepayProjectType, taxPayerType, account, entryObject);
            entryObject.set("actualtaxamount", entryObject.getBigDecimal("prepayamount").subtract(entryObject.getBigDecimal("taxreductionamount")).subtract(entryObject.getBigDecimal("reductionamount")));
        }else if(seq == 2 || seq == 3 || seq == 4){
            fjsfEntryAmount(rate, entryObject, prepayamount);
            entryObject.set("actualtaxamount", entryObject.getBigDecimal("prepayamount").subtract(entryObject.getBigDecimal("taxreductionamount")).subtract(entryObject.getBigDecimal("reductionamount")));
        }else if(seq >=5){
            otherEntryAmount(prepayProjectType, account, entryObject);
            entryObject.set("actualtaxamount", entryObject.getBigDecimal("prepayamount").subtract(entryObject.getBigDecimal("taxreductionamount")).subtract(entryObject.getBigDecimal("reductionamount")));
        }else {
            // getEntryEntity calls seq 0 after it has overwritten prepaybase and prepayamount
            // itself, so only the actual amount is refreshed here.
            entryObject.set("actualtaxamount", entryObject.getBigDecimal("prepayamount").subtract(entryObject.getBigDecimal("taxreductionamount")).subtract(entryObject.getBigDecimal("reductionamount")));
        }
    }

    private static void tvatEntryAmount(String prepayProjectType, String taxPayerType, DynamicObject account, DynamicObject entryObject) {

        // The divisor stays "1" and the base stays 0 when the levy type is neither "normal" nor
        // "simple". In that case 001/002/004 charge the rate on the undivided amount.
        String rate = "1";
        BigDecimal prepayBase = BigDecimal.valueOf(0);
        // Sales minus deductions is the taxable amount for types 001, 002 and 004; types 003 and
        // 005 use the gross sales amount instead.
        BigDecimal taxAmount = account.getBigDecimal("salesamount").subtract(account.getBigDecimal("deductionamount"));

        switch (prepayProjectType) {
            case "VAT_YJXMLX_001":
            case "VAT_YJXMLX_002":
                // The "normal" and "simple" checks are independent ifs; at most one matches, and
                // neither matching leaves the defaults in place.
                if("normal".equals(account.getString("levytype"))){
                    rate = "1.09";
                    prepayBase = taxAmount.divide(BigDecimal.valueOf(1.09),2, BigDecimal.ROUND_HALF_UP);
                }
                if("simple".equals(account.getString("levytype")) ){
                    // Only taxPayerType "xgmnsr" gets the 1.01 divisor; any other value, including
                    // null when no taxpayer record was found, gets 1.03.
                    if("xgmnsr".equals(taxPayerType)){
                        rate = "1.01";
                        prepayBase = taxAmount.divide(BigDecimal.valueOf(1.01),2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        rate = "1.03";
                        prepayBase = taxAmount.divide(BigDecimal.valueOf(1.03),2, BigDecimal.ROUND_HALF_UP);
                    }
                }
                entryObject.set("prepaybase",prepayBase);
                // The amount is computed from the gross taxable amount, not from the rounded base:
                // rate with "%" stripped, divided by the divisor at 4 decimals, then by 100 at 2
                // decimals. Example: amount 1090, "2%", normal gives 1090×2 = 2180, divided by
                // 1.09 is 2000.0000, divided by 100 is 20.00, while the base is 1000.00.
                entryObject.set("prepayamount", taxAmount.multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%",""))).divide(new BigDecimal(rate) ,4 ,BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
            case "VAT_YJXMLX_003":
            case "VAT_YJXMLX_005":
                if("normal".equals(account.getString("levytype"))){
                    rate = "1.09";
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.09),2, BigDecimal.ROUND_HALF_UP);
                }
                if("simple".equals(account.getString("levytype"))){
                    rate = "1.05";
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.05),2, BigDecimal.ROUND_HALF_UP);
                }
                entryObject.set("prepaybase",prepayBase);
                entryObject.set("prepayamount", account.getBigDecimal("salesamount").multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%",""))).divide(new BigDecimal(rate) ,4 ,BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
            case "VAT_YJXMLX_004":
                rate = "1.05";
                prepayBase = taxAmount.divide(BigDecimal.valueOf(1.05),2, BigDecimal.ROUND_HALF_UP);
                entryObject.set("prepaybase",prepayBase);
                entryObject.set("prepayamount", taxAmount.multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%",""))).divide(new BigDecimal(rate) ,4 ,BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
            default:
                entryObject.set("prepaybase",prepayBase);
                // prepaybase was just set to 0, so any unmapped project type yields a prepayamount
                // of 0.00.
                entryObject.set("prepayamount", entryObject.getBigDecimal("prepaybase").multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%",""))).divide(new BigDecimal(rate) ,4 ,BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
        }
    }

    private static void fjsfEntryAmount(BigDecimal rate, DynamicObject entryObject, BigDecimal prepayamount) {
		// The base is the VAT entry's prepayamount, passed in by the caller.
		entryObject.set("prepaybase", prepayamount);
		// With a null rate the prepayamount is not set here and the caller also leaves prepayrate
		// unset. Example with a rate: a VAT prepayment of 20.00 at rate 7 gives 20.00×7/100 =
		// 1.40.
		if (null != rate) {
			entryObject.set("prepayamount", entryObject.getBigDecimal("prepaybase").multiply(rate).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
		}
	}

    private static void otherEntryAmount(String prepayProjectType, DynamicObject account, DynamicObject entryObject) {
		// getPrepayBase also writes its divisor into prepayamount as a side effect; the next lines
		// overwrite that value with the real amount.
		entryObject.set("prepaybase", getPrepayBase(entryObject, prepayProjectType, account, BigDecimal.valueOf(0)));
		// prepayrate must already hold a numeric string, optionally ending in "%". getEntryEntity
		// sets it before every call with seq 5 or above, and a non-numeric value makes the
		// BigDecimal constructor throw.
		BigDecimal prepayrate = new BigDecimal(entryObject.getString("prepayrate").replace("%", ""));
		// Example: type 001, normal levy, sales 1090 gives a base of 1000.00; at "0.2%" the amount
		// is 1000.00×0.2/100 = 2.00.
		entryObject.set("prepayamount", (entryObject.getBigDecimal("prepaybase").multiply(prepayrate)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
	}
    /**
     * 创建分录明细
     */
    public static void getEntryEntity(MainEntityType entityType, DynamicObject account, DynamicObject project, TcvatEngineModel model) {

        // Looks up the organization's VAT taxpayer record for the model period. If none is found,
        // taxPayerType stays null and taxOrgId stays 0, and "0" is then passed to getPrerate.
        DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgNsrxx(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()), "tcvat");
        String taxPayerType = null;
        long taxOrgId = 0;
        if(taxOrgObject!=null) {
            taxPayerType = taxOrgObject.getString("taxpayertype");
            // The taxpayer record's parent object carries the tax organization id used to match
            // the rate settings.
            DynamicObject taxMain = ((DynamicObject) taxOrgObject.getParent());
            taxOrgId = taxMain.getLong("taxorg.id");
        }
        // All entries are built on the "entryentity" sub-entity type. The collection is assigned
        // to the account only at the end, so the account's previous entries are replaced, not
        // merged.
        EntityType subEntity = entityType.getAllEntities().get("entryentity");
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();

        String prepayProjectType = account.getString("prepaytype"); //预缴项目类型

        // The VAT entry object is created even when VAT is off, because entries 2 to 4 and the
        // water-fund entry read its prepayamount.
        DynamicObject tcvatObject = new DynamicObject(subEntity);
        tcvatObject.set("seq", 1);
        tcvatObject.set("taxtype", prepayTaxType.get("tcvat"));

        if("true".equals(project.getString("tcvat"))) {
            // A rate setting applies only if it covers the whole period: it starts on or before
            // the period start and ends on or after the period end, or has no end date.
            QFilter startdate = new QFilter("startdate", "<=", DateUtils.stringToDate(model.getStartDate()));
            QFilter enddate = new QFilter("enddate", ">=", DateUtils.stringToDate(model.getEndDate())).or(QFilter.isNull("enddate"));
            // Settings with general = "0" are tried first; settings with general = "1" are loaded
            // only when none of these matches the organization.
            QFilter general = new QFilter("general", "=", "0");
            // An unmapped prepay type gives a null subject, so the filter compares subname with
            // null.
            QFilter subname = new QFilter("entryentity.subname", "=", prepayTypeToSubject.get(prepayProjectType));
            QFilter taxmethod = new QFilter("entryentity.taxmethod", "=", account.getString("levytype"));


            DynamicObject[] preRateObjects = BusinessDataServiceHelper.load("tpo_tcvat_prerate", "conditionjson,entryentity.prerate,entryentity.subname,entryentity.taxmethod", new QFilter[]{startdate, enddate, general, subname, taxmethod});
            // Keeps only the settings whose conditionjson matches the tax organization.
            List<DynamicObject> preRate = getPrerate(preRateObjects, String.valueOf(taxOrgId));

            // The fallback query runs only when a taxpayer record was found; otherwise an empty
            // result leads straight to the "0" rate.
            if (preRate.size() == 0 && taxOrgObject!=null) {
                general = new QFilter("general", "=", "1");
                preRateObjects = BusinessDataServiceHelper.load("tpo_tcvat_prerate", "conditionjson,entryentity.prerate,entryentity.subname,entryentity.taxmethod", new QFilter[]{startdate, enddate, general, subname, taxmethod});
                preRate = getPrerate(preRateObjects, String.valueOf(taxOrgId));
            }
            DynamicObjectCollection rateCollection = new DynamicObjectCollection();
            if (preRate.size() > 0) {
                // The loaded header can hold rows for other subjects or levy types, so its rows
                // are filtered again. Only the first matching setting and its first matching row
                // are used.
                rateCollection = preRate.get(0).getDynamicObjectCollection("entryentity")
                        .stream()
                        .filter(e -> e.getString("subname").equals(prepayTypeToSubject.get(prepayProjectType)) && e.getString("taxmethod").equals(account.getString("levytype")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            // Without a matching row the rate is "0", which makes the VAT prepayamount 0.00.
            tcvatObject.set("prepayrate", rateCollection.size() > 0 ? rateCollection.get(0).get("prerate") : "0");

            //增值税
            calculateEntryAmount(1, null, prepayProjectType, taxPayerType, account, tcvatObject, null);
            entryCollection.add(tcvatObject);
        }

        //城市维护建设税
        DynamicObject cswhjssObject = new DynamicObject(subEntity);
        cswhjssObject.set("seq", 2);
        cswhjssObject.set("taxtype", prepayTaxType.get("cswhjss"));

        if("true".equals(project.getString("cswhjss"))) {
            // The city maintenance construction tax rate is looked up by the project's zone, with
            // the current date passed as both date arguments.
            BigDecimal rate = PrepayApplicationService.getTaxRate("CSWHJSS", project.getString("zone"), new Date(), new Date());
            if (null != rate) {
                // The rate is stored as text with a "%" suffix, the same form the other entries
                // use for prepayrate.
                cswhjssObject.set("prepayrate", rate.toString() + "%");
            }
            calculateEntryAmount(2, rate, prepayProjectType, taxPayerType, account, cswhjssObject, tcvatObject.getBigDecimal("prepayamount"));
            entryCollection.add(cswhjssObject);
        }
        //教育附加税
        DynamicObject edufjsfObject = new DynamicObject(subEntity);
        edufjsfObject.set("seq", 3);
        edufjsfObject.set("taxtype", prepayTaxType.get("edufjsf"));

        if("true".equals(project.getString("edufjsf"))) {
            // The education surcharge rate comes from assist data "JYFFJ". When none is found,
            // prepayrate stays null and fjsfEntryAmount sets only the base.
            DynamicObject assist = PrepayApplicationService.queryAssistData("JYFFJ", new Date(), new Date());
            BigDecimal prepayrate = null;
            if(null != assist){
                prepayrate = assist.getBigDecimal("entryentity.fvalue1");
                edufjsfObject.set("prepayrate", prepayrate.toString() + "%");
            }
            calculateEntryAmount(3, prepayrate, prepayProjectType, taxPayerType, account, edufjsfObject, tcvatObject.getBigDecimal("prepayamount"));
            entryCollection.add(edufjsfObject);
        }
        //地方教育附加税
        DynamicObject localObject = new DynamicObject(subEntity);
        localObject.set("seq", 4);
        localObject.set("taxtype", prepayTaxType.get("localedufjsfs"));

        if("true".equals(project.getString("localedufjsfs"))) {
            // The local education surcharge follows the same path with assist data "DFJYFJ".
            DynamicObject assist = PrepayApplicationService.queryAssistData("DFJYFJ", new Date(), new Date());
            BigDecimal prepayrate = null;
            if(null != assist){
                prepayrate = assist.getBigDecimal("entryentity.fvalue1");
                localObject.set("prepayrate", prepayrate.toString() + "%");
            }
            calculateEntryAmount(4, prepayrate, prepayProjectType, taxPayerType, account, localObject ,tcvatObject.getBigDecimal("prepayamount"));
            entryCollection.add(localObject);
        }
        //企业所得税
        DynamicObject tccitObject = new DynamicObject(subEntity);
        tccitObject.set("seq", 5);
        tccitObject.set("taxtype", prepayTaxType.get("tccit"));

        if("true".equals(project.getString("tccit"))) {
            // Corporate income tax uses a fixed "0.2%" rate on the sales-based base from
            // getPrepayBase.
            tccitObject.set("prepayrate", "0.2%");
            calculateEntryAmount(5, null, prepayProjectType, taxPayerType, account, tccitObject, null);
            entryCollection.add(tccitObject);
        }
        // 印花税
        DynamicObject yhsObject = new DynamicObject(subEntity);
        yhsObject.set("seq", 6);
        yhsObject.set("taxtype", prepayTaxType.get("yhs"));

        if("true".equals(project.getString("yhs"))) {
            String yhstaxbasis = project.getString("yhstaxbasis");
            // The project ratio is rounded half-up to two decimals before use, so 0.035 becomes
            // 0.04.
            BigDecimal prepayrate = project.getBigDecimal("yhsratio").setScale(2,BigDecimal.ROUND_HALF_UP);
            yhsObject.set("prepayrate", prepayrate.toString() + "%");
            // First computes base and amount with the sales-based formula; when the billing basis
            // is "1", both are replaced below.
            calculateEntryAmount(6,null, prepayProjectType, taxPayerType, account, yhsObject, null);
            //计费基础为含税销售额的项目，预缴税款金额=含税销售额*适用税率，也就是预缴税款金额(无神优惠金额)=预缴基数*预缴税率
            if("1".equals(yhstaxbasis)){
                // The tax-inclusive sales amount becomes the base. Example: 1090 at 0.03% gives
                // 1090×0.03/100 = 0.327, stored as 0.33.
                yhsObject.set("prepaybase", account.getBigDecimal("salesamount"));
                yhsObject.set("prepayamount",(yhsObject.getBigDecimal("prepaybase").multiply(prepayrate)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
                // Refreshes actualtaxamount, which was computed from the replaced amount.
                calculateEntryAmount(0, null, prepayProjectType, taxPayerType, account, yhsObject, null);
            }
            entryCollection.add(yhsObject);
        }

        //个人所得税
        DynamicObject personalObject = new DynamicObject(subEntity);
        personalObject.set("seq", 7);
        personalObject.set("taxtype", prepayTaxType.get("personaltax"));

        if("true".equals(project.getString("personaltax"))) {
            // Personal income tax, union fee and environmental tax all use the project's ratio
            // rounded to two decimals, with the sales-based formula of seq 5 and above.
            BigDecimal prepayrate = project.getBigDecimal("personalratio").setScale(2,BigDecimal.ROUND_HALF_UP);
            personalObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(7,null, prepayProjectType, taxPayerType, account, personalObject, null);
            entryCollection.add(personalObject);
        }
        //工会经费
        DynamicObject ghjfObject = new DynamicObject(subEntity);
        ghjfObject.set("seq", 8);
        ghjfObject.set("taxtype", prepayTaxType.get("ghjf"));

        if("true".equals(project.getString("ghjf"))) {
            BigDecimal prepayrate = project.getBigDecimal("ghjfratio").setScale(2,BigDecimal.ROUND_HALF_UP);
            ghjfObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(8,null, prepayProjectType, taxPayerType, account, ghjfObject, null);
            entryCollection.add(ghjfObject);
        }
        //环境保护税
        DynamicObject hjbhsObject = new DynamicObject(subEntity);
        hjbhsObject.set("seq", 9);
        hjbhsObject.set("taxtype", prepayTaxType.get("hjbhs"));

        if("true".equals(project.getString("hjbhs"))) {
            BigDecimal prepayrate = project.getBigDecimal("hjbhsratio").setScale(2,BigDecimal.ROUND_HALF_UP);
            hjbhsObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(9,null, prepayProjectType, taxPayerType, account, hjbhsObject, null);
            entryCollection.add(hjbhsObject);
        }
        //水利建设基金
        DynamicObject sljsjjObject = new DynamicObject(subEntity);
        sljsjjObject.set("seq", 10);
        sljsjjObject.set("taxtype", prepayTaxType.get("sljsjj"));

        if("true".equals(project.getString("sljsjj"))) {
            String sljsjjbillingbasis = project.getString("sljsjjbillingbasis");
            BigDecimal prepayrate = project.getBigDecimal("sljsjjratio").setScale(2,BigDecimal.ROUND_HALF_UP);
            sljsjjObject.set("prepayrate", prepayrate.toString() + "%");
            // The water conservancy fund first gets the sales-based amount; basis "1" below
            // replaces it.
            calculateEntryAmount(10, null, prepayProjectType, taxPayerType, account, sljsjjObject, null);
            //计费基础为增值税的项目，预缴税款金额=预缴增值税金额*预征率
            if("1".equals(sljsjjbillingbasis)){
                // The base becomes the VAT entry's prepayamount. Example: 20.00 at 0.50% gives
                // 20.00×0.50/100 = 0.10.
                BigDecimal prepayamount = tcvatObject.getBigDecimal("prepayamount");
                sljsjjObject.set("prepaybase", prepayamount);
                sljsjjObject.set("prepayamount",(sljsjjObject.getBigDecimal("prepaybase").multiply(prepayrate)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
                // Refreshes actualtaxamount for the replaced amount.
                calculateEntryAmount(0, null, prepayProjectType, taxPayerType, account, sljsjjObject, null);
            }
            entryCollection.add(sljsjjObject);
        }
        // Replaces the account's entries with only the entries whose switch was "true".
        account.set("entryentity", entryCollection);
    }

    /**
     * 获取 总 预缴金额
     */
    public static BigDecimal getAccountingAmount(List<DynamicObject> accountingList){
        // Adds the "amount" of every record in the list; an empty list returns 0.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for(DynamicObject invoice : accountingList){
            totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
        return totalAmount;
    }

    /**
     * 按组织筛选满足适用条件的预征率配置
     */
    public static List<DynamicObject> getPrerate(DynamicObject[] preRateDynamics, String orgid) {
        // For each loaded setting, asks the tax main data helper whether the organization
        // satisfies its conditionjson. Matching settings are kept in load order, and the caller
        // uses only the first.
        List<DynamicObject> parentTableIdList = new ArrayList<>();
        for (DynamicObject object : preRateDynamics) {
            Boolean exists = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(orgid), object.getString("conditionjson")).getData();
            if (exists) {
                parentTableIdList.add(object);
            }
        }
        return parentTableIdList;
    }


    /**
     * 计算不含税预缴基数，并将所用除数暂存于 prepayamount
     */
    public static BigDecimal getPrepayBase(DynamicObject subObject, String prepayProjectType, DynamicObject account,BigDecimal prepayBase){
        // Unlike tvatEntryAmount, every case divides the gross salesamount without subtracting
        // deductions. The simple levy of types 001/002 always uses 1.03, whatever the taxpayer
        // type.
        switch (prepayProjectType){
            case "VAT_YJXMLX_001":
            case "VAT_YJXMLX_002":
                // A levy type that is neither "normal" nor "simple" returns the passed-in base
                // unchanged and writes no divisor.
                if("normal".equals(account.getString("levytype"))){
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.09), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.09"));
                }
                if("simple".equals(account.getString("levytype"))){
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.03), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.03"));
                }
                return prepayBase;
            case "VAT_YJXMLX_003":
            case "VAT_YJXMLX_005":
                if("normal".equals(account.getString("levytype"))){
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.09), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.09"));
                }
                if("simple".equals(account.getString("levytype"))){
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.05), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.05"));
                }
                return prepayBase;
            case "VAT_YJXMLX_004":
                // Type 004 divides by 1.05 whatever the levy type; for example, sales 1050 gives a
                // base of 1000.00.
                prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.05), 2, BigDecimal.ROUND_HALF_UP);
                subObject.set("prepayamount", new BigDecimal("1.05"));
                return prepayBase;
            default:
                // Unmapped types record divisor 1 and return the caller's base, which
                // otherEntryAmount passes as 0.
                subObject.set("prepayamount", new BigDecimal("1"));
                return prepayBase;
        }
    }


}
