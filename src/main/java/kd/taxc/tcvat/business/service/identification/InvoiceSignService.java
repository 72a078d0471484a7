/*
 * Turns the tag dialog's rows into sign records in one pass. The header and every row are checked,
 * each row becomes a record as it passes, and all records are saved together only after the loop.
 * The count is then sent back to the page that opened the dialog. The period comes from the page
 * cache key "taxperiod".
 */
package kd.taxc.tcvat.business.service.identification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Saves the tags entered in the input invoice tag dialog as sign records
 * (tcvat_input_invoice_sign), one per invoice row of the dialog (entryentity: org, invoicecode,
 * invoiceno, invoicepkid, avaliabletaxamount, currentsigntaxamount), all of the tag kind chosen in
 * the header (consumertype, e.g. "4" refundable jzjt tax, "5" not distinguishable).
 */
public class InvoiceSignService {

    private static final String SIGN_ENTITY = "tcvat_input_invoice_sign";

    /**
     * Checks and saves the tags, then returns {operatortype, count} to the calling page and closes
     * the dialog. operation "identify" makes input tags (type "2"), any other operation roll-out
     * records (type "1"). A check that fails throws, and nothing is saved.
     */
    public static void submitClick(IPageCache pageCache, IDataModel model, IFormView view, String operation) {
        String consumerType = (String) model.getValue("consumertype");
        if (StringUtils.isBlank(consumerType)) {
            throw new KDBizException(ResManager.loadKDString("请选择标识类型。", "InvoiceSignService_0", "taxc-tcvat"));
        }
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        if (rows == null || rows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有需要标识的发票。", "InvoiceSignService_1", "taxc-tcvat"));
        }
        String taxPeriod = pageCache.get("taxperiod");
        // Without a cached period, the first day of the current month is used. Otherwise the
        // cached "yyyy-MM" text is parsed as the month.
        Date period = StringUtils.isBlank(taxPeriod) ? DateUtils.getFirstDateOfMonth(new Date())
                : DateUtils.stringToDate(taxPeriod, "yyyy-MM");
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal amount = row.getBigDecimal("currentsigntaxamount");
            BigDecimal available = row.getBigDecimal("avaliabletaxamount");
            // The amount must be above zero and at most the available tax. For example, with
            // 100.00 available, 100.00 passes while 0 and 100.01 fail. Both values must be
            // present, because compareTo is called on them.
            if (amount.compareTo(BigDecimal.ZERO) <= 0 || amount.compareTo(available) > 0) {
                // The message gives the 1-based row number, the invoice number and the available
                // amount in plain notation.
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$d行发票“%2$s”的本次标识税额需大于0且不超过可标识税额%3$s。",
                        "InvoiceSignService_2", "taxc-tcvat"), i + 1, row.getString("invoiceno"), available.toPlainString()));
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(SIGN_ENTITY);
            record.set("invoicepkid", row.getString("invoicepkid"));
            record.set("invoicecode", row.getString("invoicecode"));
            record.set("invoiceno", row.getString("invoiceno"));
            record.set("org", row.get("org"));
            record.set("taxperiod", period);
            record.set("currentsigntaxamount", amount);
            record.set("consumertype", consumerType);
            // Only "identify" yields type "2". Every other operation, null included, yields "1",
            // the roll-out kind.
            record.set("type", "identify".equals(operation) ? "2" : "1");
            record.set("signtype", "1");
            record.set("signstatus", "1");
            record.set("creator", RequestContext.get().getCurrUserId());
            // All records of one submit share the same create and modify time.
            record.set("createtime", now);
            record.set("modifytime", now);
            records.add(record);
        }
        // The save comes after the loop, so a row that fails a check throws before any record is
        // written.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("operatortype", operation);
        returnData.put("count", records.size());
        // The parent page receives the operation and the number of records saved, and then the
        // dialog closes.
        view.returnDataToParent(returnData);
        view.close();
    }
}
