/*
 * Helpers behind the prepay application form: tax rate lookup from assist configuration, loading
 * invoices from the special, ordinary and electronic invoice entities by id lists, restoring
 * invoice deduction amounts for an application being edited, validating sales and deduction
 * totals, and reversing invoice state when application entries are removed. Invoice type numbers
 * route every invoice the same way: "2"/"4" to special, "1"/"3" to ordinary and "26"/"27" to
 * electronic, in both getDeductByHistory and calculateRollbackValue. Most methods are static.
 * getDeductInvoiceCollection and deductentryHandle need an instance and read the saved deduct
 * entries through PrepayApplicationDao.
 */
package kd.taxc.tcvat.business.service.prepay.application;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.dao.prepay.application.PrepayApplicationDao;

public class PrepayApplicationService {
    // 税种标识与税种分类id的对应关系
    public static Map<String,Long> taxTypeToCategoryMap=new HashMap<String,Long>(10) {{
        put("tccit",3L);
        put("edufjsf",19L);
        put("localedufjsfs",20L);
        put("personaltax",4L);
        put("yhs",8L);
        put("cswhjss",6L);
        put("ghjf",1457212597437747200L);
        put("hjbhs",18L);
        put("sljsjj",1457213022396239872L);
    }};
    /**
     * Queries active assist entries for the given number whose validity covers startDate to
     * endDate, newest end date first. It returns fvalue1 of the first row whose condition is empty
     * or names the given zone, and returns null when no row matches.
     */
    public static BigDecimal getTaxRate(String number, String zone, Date startDate, Date endDate) {
        //增值税 是取第一条记录的值
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter fstatus = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter startdate = new QFilter("entryentity.startdate", "<=", startDate);
        // An entry with no end date is treated as open-ended, so it matches any endDate.
        QFilter enddate = new QFilter("entryentity.enddate", ">=", endDate).or(QFilter.isNull("entryentity.enddate"));
        DynamicObjectCollection assist = QueryServiceHelper.query("tpo_tcvat_assist", "entryentity.wherejson,entryentity.fvalue1", new QFilter[] { numberFilter, fstatus, startdate, enddate }, "entryentity.endDate DESC");
        if (assist != null && assist.size() > 0) {
            Optional<DynamicObject> optional =
            assist.stream().filter(dynamicObject -> {
                if(StringUtil.isNotEmpty(dynamicObject.getString("entryentity.wherejson"))){
                    // The stored condition is parsed as a filter on tctb_tax_main. A row matches
                    // only if one of its flattened clauses is on categoryentryentity.orgplace with
                    // a value equal to zone. With a null zone, equals never matches.
                    QFilter[] recombine = FilterBuilderUtils.buildFilter(dynamicObject.getString("entryentity.wherejson"),"tctb_tax_main").recombine();
                    long filterCount = Arrays.stream(recombine).filter(s -> s.getProperty().equals("categoryentryentity.orgplace") && s.getValue().equals(zone)).count();
                    return filterCount>0;
                }else{
                    // A row with no condition matches every zone. If it sorts ahead of a
                    // zone-specific row, it wins.
                    return true;
                }
            }).findFirst();
            if(optional.isPresent()){
                return optional.get().getBigDecimal("entryentity.fvalue1");
            }
        }
        return null;
    }

    /**
     * Uses the same date window as getTaxRate but has no status filter and no zone matching, and
     * returns a single row carrying only fvalue1.
     */
    public static DynamicObject queryAssistData(String number, Date startDate, Date endDate) {
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter startdate = new QFilter("entryentity.startdate", "<=", startDate);
        QFilter enddate = new QFilter("entryentity.enddate", ">=", endDate).or(QFilter.isNull("entryentity.enddate"));
        return QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1", new QFilter[] { numberFilter, startdate, enddate});
    }


    /**
     * Loads only invoices that still have a positive remaining deductible amount, are marked
     * split, and whose invoice_status is not "2". Results are concatenated in the order special,
     * ordinary, electronic.
     */
    public static DynamicObjectCollection queryDeductEntryData(List<Long> specialList,List<Long> ordinaryList, List<Long> electricList) {
        //针对查询对应发票表的数据
        QFilter totaldeductFilter = new QFilter("remain_deduct", ">", BigDecimal.ZERO);
        QFilter splitFilter = new QFilter("split", "=","true");
        QFilter invoiceStatusFilter = new QFilter("invoice_status", "!=","2");
        QFilter idFilter1 = new QFilter("id", "in", specialList);
        DynamicObject[] specialArrayObject = BusinessDataServiceHelper.load("rim_inv_special","id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,avail_deduct,remain_deduct,remark,total_deduct",new QFilter[]{idFilter1, totaldeductFilter, splitFilter, invoiceStatusFilter});
        QFilter idFilter2 = new QFilter("id", "in", ordinaryList);
        DynamicObject[] ordinaryArrayObject = BusinessDataServiceHelper.load("rim_inv_ordinary","id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,avail_deduct,remain_deduct,remark,total_deduct",new QFilter[]{idFilter2, totaldeductFilter, splitFilter, invoiceStatusFilter});
        QFilter idFilter3 = new QFilter("id", "in", electricList);
        DynamicObject[] electricArrayObject = BusinessDataServiceHelper.load("rim_inv_electric","id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,avail_deduct,remain_deduct,remark,total_deduct",new QFilter[]{idFilter3, totaldeductFilter, splitFilter, invoiceStatusFilter});

        DynamicObjectCollection invoiceCollection = new DynamicObjectCollection();
        invoiceCollection.addAll(Arrays.asList(specialArrayObject));
        invoiceCollection.addAll(Arrays.asList(ordinaryArrayObject));
        invoiceCollection.addAll(Arrays.asList(electricArrayObject));
        return invoiceCollection;
    }

    /**
     * Same three loads and order as queryDeductEntryData, but with only the id filter, so fully
     * deducted or excluded invoices are returned too.
     */
    public static DynamicObjectCollection queryInvoiceData(List<Long> specialList,List<Long> ordinaryList, List<Long> electricList) {
        QFilter idFilter1 = new QFilter("id", "in", specialList);
        DynamicObject[] specialArrayObject = BusinessDataServiceHelper.load("rim_inv_special","id,avail_deduct,total_deduct,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,total_tax_amount,remain_deduct,remark,invoice_amount,total_amount",new QFilter[]{idFilter1});
        QFilter idFilter2 = new QFilter("id", "in", ordinaryList);
        DynamicObject[] ordinaryArrayObject = BusinessDataServiceHelper.load("rim_inv_ordinary","id,avail_deduct,total_deduct,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,total_tax_amount,remain_deduct,remark,invoice_amount,total_amount",new QFilter[]{idFilter2});
        QFilter idFilter3 = new QFilter("id", "in", electricList);
        DynamicObject[] electricArrayObject = BusinessDataServiceHelper.load("rim_inv_electric","id,avail_deduct,total_deduct,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,total_tax_amount,remain_deduct,remark,invoice_amount,total_amount",new QFilter[]{idFilter3});
        DynamicObjectCollection invoiceCollection = new DynamicObjectCollection();
        invoiceCollection.addAll(Arrays.asList(specialArrayObject));
        invoiceCollection.addAll(Arrays.asList(ordinaryArrayObject));
        invoiceCollection.addAll(Arrays.asList(electricArrayObject));
        return invoiceCollection;
    }

    public DynamicObjectCollection getDeductInvoiceCollection(String billno){
        PrepayApplicationDao prepayApplicationDao=new PrepayApplicationDao();
        return prepayApplicationDao.loadApDeductEntityByBillno(billno);
    }

    /**
     * For each invoice already deducted in the saved application, adds that entry's dcurrentdeduct
     * back to avail_deduct and remain_deduct, so the amount this application took is available
     * again while it is edited. Example: remain_deduct 300 with a saved deduction of 200 becomes
     * 500. Invoices not in the saved entries are left unchanged.
     */
    public void deductentryHandle(String billno,DynamicObjectCollection collection){
        DynamicObjectCollection deductEntity = getDeductInvoiceCollection(billno);
        if(!deductEntity.isEmpty()){
            Map<Long,DynamicObject> entityMap= deductEntity.stream()
                    .collect(Collectors.toMap(k -> k.getLong("dinvoiceid"), v->v,(m, n) -> m));
            collection.stream().filter(e->entityMap.containsKey(e.getLong("id"))).forEach(e->{
                DynamicObject dynamicObject=entityMap.get(e.getLong("id"));
                e.set("avail_deduct",dynamicObject.getBigDecimal("dcurrentdeduct").add(e.getBigDecimal("avail_deduct")));
                e.set("remain_deduct",dynamicObject.getBigDecimal("dcurrentdeduct").add(e.getBigDecimal("remain_deduct")));
                e.set("total_deduct",e.getBigDecimal("total_amount"));//已扣除金额默认取发票金额(含税)
            });
        }
    }

    //校验扣除额不超过销售额
    public String validDeductionAmount(BigDecimal salesamount, BigDecimal deductionamount) {
        // Returns the message when sales is below deduction, for example sales 100 against
        // deduction 120. Equal amounts pass and return null.
        return validMessage("deduct", salesamount, deductionamount);
    }

    /**
     * 金额校验： 销售额 和 明细的加和是否相等 逻辑
     */
    public String validSalesAmount(BigDecimal entryTotalamount, BigDecimal newTotalamount) {
        // compareTo is used, so 100.0 and 100.00 count as equal. Any difference in value returns
        // the message.
        return validMessage("sales", entryTotalamount,  newTotalamount);
    }

    /**
     * Returns null for any type other than "sales" or "deduct". A null amount throws
     * NullPointerException at compareTo.
     */
    public static String validMessage(String type, BigDecimal leftAmount, BigDecimal rightAmount){
        switch (type){
            case "sales":
                if(leftAmount.compareTo(rightAmount) != 0) {
                    return ResManager.loadKDString("本次应税销售额与销售额明细的合计值不一致,若手动修改,请删除销售明细区的的单据。",
                            "PrepayApplicationService_0", "taxc-tcvat");
                }
                break;
            case "deduct":
                if(leftAmount.compareTo(rightAmount) < 0) {
                    return ResManager.loadKDString("“增值税计税基础”小于0，请确认这些数据：“本期应税销售额(含税)”、“预收款扣除额”、“本次分包扣除额（含税）”。",
                            "PrepayApplicationService_1", "taxc-tcvat");
                }
                break;
        }
        return null;
    }

    public static BigDecimal getSalesOrDeductionAmount(IFormView getView, String entryName, String totalAmount) {
        DynamicObjectCollection salesentry = getView.getModel().getEntryEntity(entryName);
        return getTotalAmount(salesentry, totalAmount);
    }

    public static BigDecimal getTotalAmount(DynamicObjectCollection entryEntity,String totalAmount) {
        if(entryEntity.size() > 0) {
            // Sums the named field across every row, starting from zero. An empty entry returns
            // zero.
            return entryEntity.parallelStream().map(s -> s.getBigDecimal(totalAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Puts the linked sales invoice back into advance payment status "20" and saves it.
     */
    public static void rollbackStatus(DynamicObject invoice) {
        Long sinvoiceid = invoice.getLong("sinvoiceid");
        DynamicObject sinvoice = BusinessDataServiceHelper.loadSingle(sinvoiceid,"sim_vatinvoice");
        sinvoice.set("advancepaymentstatus", "20");
        SaveServiceHelper.update(sinvoice);
    }

    /**
     * Routes the reversal to the invoice entity chosen by type number. Types outside the six
     * listed numbers are left untouched.
     */
    public static void calculateRollbackValue(DynamicObject invoice) {
        Long dinvoiceid = invoice.getLong("dinvoiceid");        //关联的发票对象id
        String dinvoicetype = invoice.getDynamicObject("dinvoicetype").getString("number");//获取发票类型
        BigDecimal dcurrentdeduct = invoice.getBigDecimal("dcurrentdeduct");//本次扣除金额

        if("1".equals(dinvoicetype) || "3".equals(dinvoicetype)){
            rollbackDeduct(dinvoiceid, dcurrentdeduct, "rim_inv_ordinary");
        }
        if("2".equals(dinvoicetype) || "4".equals(dinvoicetype)){
            rollbackDeduct(dinvoiceid, dcurrentdeduct, "rim_inv_special");
        }
        if("26".equals(dinvoicetype) || "27".equals(dinvoicetype)){
            rollbackDeduct(dinvoiceid, dcurrentdeduct, "rim_inv_electric");
        }
    }

    /**
     * Inverse of a deduction: total minus this amount, remaining and available plus it. Example:
     * total 500, remain 100, avail 100, current 200 gives total 300, remain 300, avail 300.
     */
    private static void rollbackDeduct(Long dinvoiceid, BigDecimal dcurrentdeduct, String entity) {
        DynamicObject dinvoice = BusinessDataServiceHelper.loadSingle(dinvoiceid,entity);
        dinvoice.set("total_deduct", dinvoice.getBigDecimal("total_deduct").subtract(dcurrentdeduct));
        dinvoice.set("remain_deduct", dinvoice.getBigDecimal("remain_deduct").add(dcurrentdeduct));
        dinvoice.set("avail_deduct", dinvoice.getBigDecimal("avail_deduct").add(dcurrentdeduct));
        SaveServiceHelper.update(dinvoice);
    }

    /**
     * Appends each entry's invoice id to the caller's list for its type, so those lists must be
     * mutable. Unlisted types are skipped, and repeated ids are added again.
     */
    public static void getDeductByHistory(List<Long> specialList,List<Long> ordinaryList, List<Long> electricList, DynamicObjectCollection deductentry) {
        deductentry.stream().forEach(i->{
            /**
             * 专用发票
             */
            if("2".equals(i.getDynamicObject("dinvoicetype").getString("number")) ||
                    "4".equals(i.getDynamicObject("dinvoicetype").getString("number"))){
                specialList.add(i.getLong("dinvoiceid"));
            }
            /**
             * 普通发票
             */
            if("1".equals(i.getDynamicObject("dinvoicetype").getString("number")) ||
                    "3".equals(i.getDynamicObject("dinvoicetype").getString("number"))){
                ordinaryList.add(i.getLong("dinvoiceid"));
            }
            /**
             * 电子发票
             */
            if("26".equals(i.getDynamicObject("dinvoicetype").getString("number")) ||
                    "27".equals(i.getDynamicObject("dinvoicetype").getString("number"))){
                electricList.add(i.getLong("dinvoiceid"));
            }
        });
    }

    public static List<Long> getExistData(Long id) {
        // When the record does not exist, the result is the immutable empty list, so callers
        // cannot add to it.
        boolean exist = QueryServiceHelper.exists("tcvat_prepay_application", id);
        List<Long> salesentryInvoiceId = Collections.emptyList();
        if(exist) {
            DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(id,"tcvat_prepay_application");
            salesentryInvoiceId = perpayApplication.getDynamicObjectCollection("salesentry").stream().map(e->e.getLong("sinvoiceid")).collect(Collectors.toList());
        }
        return salesentryInvoiceId;
    }

    public static BigDecimal getRateAmount(String rateStr) {
        if(StringUtil.isNotBlank(rateStr)){
            // Strips percent signs and divides by 100 to four places, rounding HALF_UP. "13%"
            // gives 0.1300, "12.345%" gives 0.1235, and a blank string gives zero.
            return BigDecimalUtil.toBigDecimal(rateStr.replace("%", "")).divide(BigDecimalUtil.toBigDecimal(100),4, RoundingMode.HALF_UP);
        }else{
            return BigDecimal.ZERO;
        }
    }
}
