/*
 * Sets up a manual write-off form that matches accounting voucher rows (tdm_recording_voucher_new)
 * against input invoices (rim_invoice). It does this by overriding template hooks that supply
 * entity ids, titles, the record bill number, the business type, display fields and a card field
 * mapping. When rows are selected or the list is bound, it sums the amounts not yet written off
 * into sumamount1 or sumamount2 and retitles the panel with a count of distinct voucher codes or
 * invoice numbers. After the record cards refresh, it writes a total amount and distinct voucher
 * and invoice counts into labels. The "compare" operation and button 6 of the completion dialog
 * both open the comparison bill with the chosen org and scene.
 */
package kd.taxc.tcvat.formplugin.writeoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.writeoff.ManualWriteOffTemplatePlugin;

/**
 * @Description 进项手工核销单插件
 */
public class TcvatInManualWfPlugin extends ManualWriteOffTemplatePlugin {

    // 卡片分录实体标识映射
    private static final Map<String, String> CARD_ENTRY_KEY_MAP = new HashMap<String, String>() {{
        // 凭证
        put("vouchercode", "jzpzbh");      // 记账凭证编号
        put("voucherrow", "jzpzhh");       // 记账凭证行号
        put("accperiod", "kjqjh");         // 会计期间
        put("voucherdate", "jzpzrq");      // 记账凭证日期
        put("billno", "kmbm");             // 科目编码
        put("balance", "kemu");            // 科目
        put("je", "jine");                 // 记账额
        // wfamount goes to bchxsez and asswfamount goes to bchxsef, so the amounts from the
        // voucher side and the invoice side land in separate card fields.
        put("wfamount", "bchxsez");              // 本次核销金额
        // 进项发票
        put("invoicecode", "fpdm");        // 发票代码
        put("invoiceno", "fphm");          // 发票号码
        put("originaltime", "qssj");       // 发票起始日期
        put("invoiceinfo", "fpxx");        // 发票信息
        put("authenticateflag", "rzzt");   // 认证标志
        put("salername", "xfmc");          // 销方名称
        put("invoiceamount", "fpje");      // 金额
        put("invoicetaxamount", "fpse");   // 税额
        put("asswfamount", "bchxsef");     // 本次核销金额
    }};


    /**
     * 卡片模式，选中单据了，计算合计
     *
     * @param entityId             当前选中列表实体
     * @param selectedRows         当前选中的行
     * @param wfTypeDto
     * @param cardUserFilterValues 自定义过滤条件
     */
    public void afterSelectRowCalc(String entityId, ListSelectedRowCollection selectedRows, WfTypeDto wfTypeDto, final String cardUserFilterValues) {
        // An empty selection falls back to the list-mode totals over the whole filtered list
        // instead of showing zero.
        if (0 == selectedRows.size()) {
            this.afterListBindDataCalc(entityId, wfTypeDto, cardUserFilterValues);
        } else {
            // The selected primary keys become an id-in filter, so the totals cover only the
            // checked rows.
            List<Object> pks = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toList());
            QFilter[] array = new QFilter("id", "in", pks).toArray();
            if ("tdm_recording_voucher_new".equals(entityId)) {
                // Voucher totals add the stored nowriteoff values. The set of voucher codes counts
                // distinct vouchers, so three selected rows from two vouchers give the title
                // "凭证（2）".
                DynamicObjectCollection sum = QueryServiceHelper.query(entityId, "nowriteoff,vouchercode", array);
                if (null != sum) {
                    BigDecimal totaltax = BigDecimal.ZERO;
                    HashSet<String> set = new HashSet<>();
                    for (DynamicObject dynamicObject : sum) {
                        totaltax = totaltax.add(dynamicObject.getBigDecimal("nowriteoff"));
                        set.add(dynamicObject.getString("vouchercode"));
                    }
                    getModel().setValue("sumamount1", totaltax);
                    String s1 = ResManager.loadKDString("凭证（%s）", "TcvatInManualWfPlugin_0", "taxc-tcvat");
                    setBillPanelName(String.format(s1, set.size()), "bill_flexpanelap1");
                }
            } else if ("rim_invoice".equals(entityId)) {
                // The query computes the unwritten-off tax as total_tax_amount minus writeofftax
                // and aliases it nowriteoff, so the loop reads it under the same name as for
                // vouchers.
                DynamicObjectCollection sum = QueryServiceHelper.query(entityId, "(total_tax_amount-writeofftax) as nowriteoff,invoice_no", array);
                if (null != sum) {
                    BigDecimal totaltax = BigDecimal.ZERO;
                    HashSet<String> set = new HashSet<>();
                    for (DynamicObject dynamicObject : sum) {
                        totaltax = totaltax.add(dynamicObject.getBigDecimal("nowriteoff"));
                        set.add(dynamicObject.getString("invoice_no"));
                    }
                    getModel().setValue("sumamount2", totaltax);
                    String s1 = ResManager.loadKDString("进项发票（%s）", "TcvatInManualWfPlugin_1", "taxc-tcvat");
                    setBillPanelName(String.format(s1, set.size()), "bill_flexpanelap2");
                }
            }
        }
    }

    /**
     * 列表模式计算合计
     * @param entityId 列表实体编码，列表模式时才有该参数
     */
    public void afterListBindDataCalc(String entityId, WfTypeDto wfTypeDto, final String userfiltervalue) {
        // 自定义过滤条件+核销场景过滤条件，获取单据id
        List<QFilter> qFilters = new ArrayList<>(4);
        // The write-off scene filter and the user's control filters are combined, and every filter
        // must hold for a row to be summed.
        QFilter qFilter = wfTypeDto.getqFilter();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
        // 控件过滤条件
        if (StringUtil.isNotEmpty(userfiltervalue)) {
            List<QFilter> qFilterList = convertQfilter(userfiltervalue, entityId);
            qFilters.addAll(qFilterList);
        }
        // With no filter at all, the method returns early, and the current totals and panel titles
        // are left untouched.
        if (EmptyCheckUtils.isEmpty(qFilters)) {
            return;
        }
        if ("tdm_recording_voucher_new".equals(entityId)) {
            // Rows are streamed through a DataSet ordered by id descending with a row cap of
            // 10000000, so the total covers the filtered list rather than just the visible page.
            DataSet sum = QueryServiceHelper.queryDataSet("TcvatInManualWfPlugin.afterListBindDataCalc", entityId, "nowriteoff,vouchercode", qFilters.toArray(new QFilter[0]),"id desc",10000000);
            if (!sum.isEmpty()) {
                BigDecimal totaltax = BigDecimal.ZERO;
                HashSet<String> set = new HashSet<>();
                try {
                    while(sum.hasNext()) {
                        Row next = sum.next();
                        // A null nowriteoff counts as zero, so BigDecimal.add is never handed
                        // null.
                        BigDecimal nowriteoff = BigDecimal.ZERO;
                        if (null != (next.getBigDecimal("nowriteoff"))) {
                            nowriteoff = next.getBigDecimal("nowriteoff");
                        }
                        totaltax = totaltax.add(nowriteoff);
                        set.add(next.getString("vouchercode"));
                    }
                } finally {
                    // Closing in finally releases the DataSet even if reading a row throws.
                    sum.close();
                }
                // 核销金额
                getModel().setValue("sumamount1", totaltax);
                String s1 = ResManager.loadKDString("凭证（%s）", "TcvatInManualWfPlugin_0", "taxc-tcvat");
                setBillPanelName(String.format(s1, set.size()), "bill_flexpanelap1");
            }
        } else if ("rim_invoice".equals(entityId)) {
            DataSet sum = QueryServiceHelper.queryDataSet("TcvatInManualWfPlugin.afterListBindDataCalc", entityId, "total_tax_amount, writeofftax,invoice_no", qFilters.toArray(new QFilter[0]),"id desc",10000000);
            if (!sum.isEmpty()) {
                BigDecimal totaltax = BigDecimal.ZERO;
                HashSet<String> set = new HashSet<>();
                try {
                    while(sum.hasNext()) {
                        Row next = sum.next();
                        BigDecimal total_tax_amount = new BigDecimal("0");
                        if (null != (next.getBigDecimal("total_tax_amount"))) {
                            total_tax_amount = next.getBigDecimal("total_tax_amount");
                        }
                        BigDecimal writeofftax = new BigDecimal("0");
                        if (null != (next.getBigDecimal("writeofftax"))) {
                            writeofftax = next.getBigDecimal("writeofftax");
                        }
                        // A null in either column is treated as zero first. For example, total
                        // 130.00 and written-off 30.00 add 100.00 to the running total.
                        BigDecimal NOWRITEOFF = total_tax_amount.subtract(writeofftax);
                        totaltax = totaltax.add(NOWRITEOFF);
                        set.add(next.getString("invoice_no"));
                    }
                }finally {
                    sum.close();
                }
                // 核销金额
                getModel().setValue("sumamount2", totaltax);
                String s1 = ResManager.loadKDString("进项发票（%s）", "TcvatInManualWfPlugin_1", "taxc-tcvat");
                setBillPanelName(String.format(s1, set.size()), "bill_flexpanelap2");
            }
        }
    }

    /**
     * 获取 数据区域 Title
     *
     * @return
     */
    protected Map<String, String> getBillNameMap() {
        // The keys "1" and "2" match getBillTypeMap, pairing each data area title with its entity:
        // vouchers in area 1 and invoices in area 2.
        Map<String, String> map = new HashMap<>(4);
        map.put("1", ResManager.loadKDString("凭证", "TcvatInManualWfPlugin_2", "taxc-tcvat"));
        map.put("2", ResManager.loadKDString("进项发票", "TcvatInManualWfPlugin_3", "taxc-tcvat"));
        return map;
    }

    /**
     * 获取 核销记录 单据编码
     *
     * @return
     */
    protected String getWfRecordNumber() {
        return "tcvat_in_wfrecord_lr";
    }

    /**
     * 回调类名称
     * 为所有回调中判断类名称时使用
     *
     * @return
     */
    protected String getCallBackClassName() {
        // This uses the runtime class name, so a subclass reports its own name when callbacks
        // compare class names.
        return this.getClass().getTypeName();
    }

    /**
     * 获取数据区域 单据
     *
     * @return
     */
    protected Map<String, String> getBillTypeMap() {
        // Area 1 holds vouchers and area 2 holds invoices. The entity ids here are the same
        // strings that the totals, getShowFieldMap and addColumnControl test against.
        Map<String, String> map = new HashMap<>(4);
        map.put("1", "tdm_recording_voucher_new");
        map.put("2", "rim_invoice");
        return map;
    }

    /**
     * 卡片分录赋值，可自行修改重写方法，自定义分录实体标识和映射关系
     *
     * @param wfRecordEntryRow   核销记录分录行
     * @param formCardSubEntryRow 卡片分录行
     */
    protected void setCardSubEntryEntityRow(DynamicObject wfRecordEntryRow, DynamicObject formCardSubEntryRow) {
        // Each mapped record field is copied into its card field, and record fields missing from
        // CARD_ENTRY_KEY_MAP are not copied.
        CARD_ENTRY_KEY_MAP.forEach((key, value) -> formCardSubEntryRow.set(value, wfRecordEntryRow.get(key)));
    }

    /**
     * 获取 核销业务类型
     * @return
     */
    protected String getBusinessType() {
        // This code is the write-off business type for this form, and its display name comes from
        // getBusinessTypeName.
        return "jxzphx";
    }

    /**
     * 核销业务类型中文
     *
     * @return
     */
    protected String getBusinessTypeName() {
        return ResManager.loadKDString("进项账票核销", "TcvatInManualWfPlugin_4", "taxc-tcvat");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only no-op operations whose key is "compare" open the comparison page. All other
        // operations get only the superclass handling.
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            String operateKey = donothing.getOperateKey();
            if ("compare".equals(operateKey)) {
                showComparePage();
            }
        }
    }

    /**
     * 刷新核销记录卡片后处理操作
     * @param rows  核销记录集合
     */
    protected void afterRefreshWfRecordCards(DynamicObject[] rows) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        Set<Object> pzCount = new HashSet<>();
        Set<Object> faCount = new HashSet<>();
        for (DynamicObject row : rows) {
            DynamicObjectCollection entry = row.getDynamicObjectCollection("entry");
            for (DynamicObject et : entry) {
                // A billid of 0L marks an entry with no voucher, and such entries neither add to
                // the voucher count nor contribute wfamount.
                if (!Objects.equals(et.get("billid"), 0L)) {
                    pzCount.add(et.get("billid"));
                    totalAmount = totalAmount.add(et.getBigDecimal("wfamount"));
                }
                if (!Objects.equals(et.get("assbillid"), 0L)) {
                    faCount.add(et.get("assbillid"));
                    // When an entry has both a voucher and an invoice, only wfamount is added, so
                    // the pair is not counted twice. A paired entry with 50 plus an invoice-only
                    // entry with asswfamount 20 gives 70.
                    if (Objects.equals(et.get("billid"), 0L)) {
                        totalAmount = totalAmount.add(et.getBigDecimal("asswfamount"));
                    }
                }
            }
        }
        // The total is rounded to two decimals half-up, so 70.125 becomes 70.13 before display.
        totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
        Label curtaxsum = getControl("curtaxsum");
        Label vouchercount = getControl("vouchercount");
        Label invoicecount = getControl("invoicecount");
        // toPlainString keeps large or small totals out of exponent notation in the label.
        curtaxsum.setText("￥" + totalAmount.toPlainString());
        vouchercount.setText(pzCount.size() + "");
        invoicecount.setText(faCount.size() + "");
    }

    /**
     * 核销完成后处理操作
     * @param curTimes 核销完成条数
     */
    protected void wholeWfSuccessCall(Object curTimes) {
        // The callback id "wholeWfSuccessCall" is the value that confirmCallBack tests before
        // acting on the dialog result.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("wholeWfSuccessCall", this);
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        String title = "";
        // The title names the voucher area from getBillNameMap when it has an entry for "1";
        // otherwise a title without a bill name is used.
        if (null != getBillNameMap().get("1")) {
            title = ResManager.loadKDString("核销处理已全部完成：%1$s条%2$s数据。", "TcvatInManualWfPlugin_16", "taxc-tcvat");
            title = String.format(title, curTimes, getBillNameMap().get("1"));
        } else {
            title = ResManager.loadKDString("核销处理已全部完成：%1$s条数据。", "TcvatInManualWfPlugin_17", "taxc-tcvat");
            title = String.format(title, curTimes);
        }
        String msg = ResManager.loadKDString("下一步您可以去完成【进项账票比对】的操作啦", "TcvatInManualWfPlugin_6", "taxc-tcvat");
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // 查看本次核销记录
        btnNameMaps.put(7, ResManager.loadKDString("查看本次核销记录", "TcvatInManualWfPlugin_7", "taxc-tcvat"));
        // The custom buttons use result values 7 and 6, and confirmCallBack reacts only to 6,
        // which opens the comparison page.
        btnNameMaps.put(6, ResManager.loadKDString("进项账票比对", "TcvatInManualWfPlugin_8", "taxc-tcvat"));
        this.getView().showConfirm(title, msg, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);
        if ("wholeWfSuccessCall".equals(args.getCallBackId())) {
            MessageBoxResult result = args.getResult();
            // Any other result, including 7, gets nothing here beyond what super.confirmCallBack
            // does.
            if (result.getValue() == 6) {
                showComparePage();
            }
        }
    }

    /**
     *  自定义，获取面板展示的字段（列表展开时）
     * @param wfTypeDto
     * @return 返回 实体 标识与对应的字段标识
     */
    protected Map<String, List<String>> getShowFieldMap(WfTypeDto wfTypeDto) {
        HashMap<String, List<String>> map = new HashMap<>(4);
        // The voucher fields listed here include no amount column, while the invoice list carries
        // total_tax_amount and writeofftax, the two inputs to the invoice totals.
        map.put("tdm_recording_voucher_new", Arrays.asList(
                "vouchercode", "voucherdate", "voucherrow",
                "billno", "balance", "org",
                "verifymatch", "voucherremark"));
        map.put("rim_invoice", Arrays.asList(
                "invoice_code", "invoice_no", "original_time",
                "invoice_info", "authenticate_flag", "tax_org",
                "saler_name", "invoice_amount", "total_tax_amount",
                "writeofftax"));
        return map;
    }

    /**
     * 自定义属性标识的字段名称
     * @param propertName    属性标识
     * @return 字段名称
     */
    @Override
    protected String getDynamicFieldName(String propertName) {
        // propertName is dereferenced directly, so a null argument throws a NullPointerException.
        // Unmatched names fall through to the superclass captions.
        if (propertName.equals("writeoff")) {
            return ResManager.loadKDString("已核销税额", "TcvatInManualWfPlugin_9", "taxc-tcvat");
        } else if (propertName.equals("unwriteoff")) {
            return ResManager.loadKDString("未核销税额", "TcvatInManualWfPlugin_10", "taxc-tcvat");
        } else if (propertName.equals("curwfamount")) {
            return ResManager.loadKDString("本次可核销税额", "TcvatInManualWfPlugin_11", "taxc-tcvat");
        } else {
            return super.getDynamicFieldName(propertName);
        }
    }

    /**
     * Write-off columns are recaptioned as tax amounts. The invoice writeofftax column is also
     * cast to DecimalListColumn and formatted as #,##0.00, so 1234.5 shows as 1,234.50; the cast
     * throws if that column is not a decimal column.
     */
    public void addColumnControl(ListColumn listColumns, String entity, String fieldNamekey, DynamicProperty dynamicProperty) {
        // 修改标题
        if ("tdm_recording_voucher_new".equals(entity)) {
            if ("writeoff".equals(fieldNamekey)) {
                listColumns.setCaption(new LocaleString(ResManager.loadKDString("已核销税额", "TcvatInManualWfPlugin_9", "taxc-tcvat")));
            } else if ("nowriteoff".equals(fieldNamekey)) {
                listColumns.setCaption(new LocaleString(ResManager.loadKDString("未核销税额", "TcvatInManualWfPlugin_10", "taxc-tcvat")));
            }
        } else if ("rim_invoice".equals(entity)) {
            if ("writeofftax".equals(fieldNamekey)) {
                listColumns.setCaption(new LocaleString(ResManager.loadKDString("已核销税额", "TcvatInManualWfPlugin_9", "taxc-tcvat")));
                DecimalListColumn columnn = (DecimalListColumn) listColumns;
                columnn.setDisplayFormatString("#,##0.00");
            }
        }
    }

    /**
     * 展示比对页面
     */
    private void showComparePage(){
        // 打开添加账票比对页面
        HashMap<String, Object> customParams = new HashMap<>(4);
        // The first selected org is passed on, or "0" when none is selected; likewise a missing
        // scene is passed as "0".
        List<String> orgs = getMultiCollectionIdsStr("orgs");
        DynamicObject wfscene = (DynamicObject) getModel().getValue("wfscene");
        // fromwf "1" tells the comparison bill it was opened from write-off, and it opens in a new
        // main tab in add-new status.
        customParams.put("fromwf", "1");
        customParams.put("orgid", orgs.size() > 0 ? orgs.get(0) :  "0");
        customParams.put("wfscene", wfscene != null ? wfscene.getString("id") :  "0");
        PageShowCommon.showBill(ShowType.MainNewTabPage, "tcvat_in_accinv_comp", null, this.getView(), customParams, BillOperationStatus.ADDNEW);
    }

    /**
     * 设置默认组织
     * @return 组织ID
     */
    public Long getDefaultOrg() {
        // The current request's org and user are handed to OrgCheckUtil together with this view,
        // and its chosen org id is returned unchanged.
        Long org = RequestContext.get().getOrgId();
        long currUserId = RequestContext.get().getCurrUserId();
        Long orgid = OrgCheckUtil.setDefaultOrg(org, currUserId, this.getView());
        return orgid;
    }

}
