/*
 * Runs the manual write-off list for output vouchers and output VAT invoices, filling in the
 * template's hooks with entity ids, display names, the record entity, field mappings and column
 * captions. Sums and counts of the selected rows, or of all filtered rows, run as pool tasks whose
 * results fill model fields and panel titles. Record cards are summarised into total,
 * voucher-count and invoice-count labels. After a full write-off, a confirm dialog offers the
 * comparison page, which the "compare" operation also opens.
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;
import kd.taxc.bdtaxr.common.executor.Task;
import kd.taxc.bdtaxr.common.helper.TaxcThreadPoolHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.writeoff.ManualWriteOffTemplatePlugin;

/**
 * @Description 销项账票手工核销列表插件
 **/
public class TcvatOutManualWfPlugin extends ManualWriteOffTemplatePlugin {
    /**
     * Keys are fields of a write-off record entry row and values are fields of a card sub-entry
     * row; setCardSubEntryEntityRow copies each pair, so adding a field needs only a new entry
     * here.
     */
    private static final Map<String, String> CARD_ENTRY_KEY_MAP = new HashMap<String, String>() {{
        this.put("kjpzh", "jzpzbh");
        this.put("pzhh", "jzpzhh");
        this.put("accperiod", "kjqjh");
        this.put("pzjzdate", "jzpzrq");
        this.put("verifymatch", "hxpp");
        this.put("summary", "zy");
        this.put("balance", "kemu");
        this.put("je", "jine");
        this.put("wfamount", "bchxjez");
        this.put("invoicecode", "fpdm");
        this.put("invoiceno", "fphm");
        this.put("invoicedate", "kprq");
        this.put("invoicetype", "fpzl");
        this.put("invoicestatus", "fpzt");
        this.put("buyername", "gfmc");
        this.put("goodsname", "spmc");
        this.put("taxrate", "taxrate");
        this.put("invoiceamount", "fpje");
        this.put("asstaxamount", "fpse");
        this.put("asswfamount", "bchxjef");
    }};

    /**
     * Invoice entity id; it keys the maps below and picks the invoice branch in calDataCalc and
     * addColumnControl.
     */
    public static final String SIM_VATINVOICE = "sim_vatinvoice";

    /**
     * Voucher entity id; it keys the maps below and picks the voucher branch in calDataCalc and
     * addColumnControl.
     */
    public static final String TDM_RECORDING_VOUCHER_NEW = "tdm_recording_voucher_new";

    /**
     * Clears the selection and refreshes every bill list on a pool thread, then waits up to 600
     * seconds per future; any exception, timeout included, is swallowed, so callers never see a
     * failure.
     */
    public void refreshWfBillList() {
        System.currentTimeMillis();
        Map<String, String> billTypeMap = getBillTypeMap();
        List<Future<Object>> list = TaxcThreadPoolHelper.submitNoBlock(new Task<String>() {
            // Supplies a single empty-string item; executor ignores its argument and refreshes all
            // lists in one pass.
            public List<String> getValue() {
                List<String> list = new ArrayList<>();
                list.add("");
                return list;
            }

            @Override
            public String executor(String resolveObj) {
                for (String s : billTypeMap.keySet()) {
                    // The control key is built from the type key, so "1" gives billlistap1 and "2"
                    // gives billlistap2; a new type in getBillTypeMap needs a matching control.
                    BillList billlistap = (BillList) TcvatOutManualWfPlugin.this.getControl("billlistap" + s);
                    billlistap.clearSelection();
                    billlistap.refresh();
                }
                return "";
            }
        }, ThreadPoolEnum.TAXC_TCTB_TASK_HX);
        for (Future<Object> f : list) {
            try {
                f.get(600, TimeUnit.SECONDS);
            } catch (Exception e) {
                String s1 = "time out and thread recover";

            }
        }

    }

    //选中行的核销金额与数量计算，未选中任何行时按全部数据计算
    public void afterSelectRowCalc(String entityId, ListSelectedRowCollection selectedRows, WfTypeDto wfTypeDto, String userfiltervalue) {
        // An empty selection falls back to computing over all data matching the write-off type and
        // user filters.
        if (selectedRows.size() == 0) {
            afterListBindDataCalc(entityId, wfTypeDto, userfiltervalue);
        } else {
            //选中n条
            List<Object> pks = (List<Object>) selectedRows.stream().map(row -> row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // Only the id filter is passed on, so the write-off type filter and userfiltervalue
            // are not added for a selection.
            QFilter[] array = new QFilter("id", "in", pks).toArray();

            calDataCalc(entityId, wfTypeDto, array);
        }
    }

    //按核销类型过滤条件和用户过滤条件计算全部数据的核销金额与数量
    public void afterListBindDataCalc(String entityId, WfTypeDto wfTypeDto, String userfiltervalue) {
        //查询全部数据
        List<QFilter> qFilters = new ArrayList<>(4);
        // The write-off type filter is optional; a null one is skipped.
        QFilter wfTypeFilter = wfTypeDto.getqFilter();
        if (wfTypeFilter != null) {
            qFilters.add(wfTypeFilter);
        }
        if (StringUtil.isNotEmpty(userfiltervalue)) {
            // The user's filter string is turned into filters for this entity and added after the
            // type filter.
            List<QFilter> qFilterList = convertQfilter(userfiltervalue, entityId);
            qFilters.addAll(qFilterList);
        }
        // With neither filter there is nothing to query, so the sum fields and panel titles keep
        // their earlier values.
        if (EmptyCheckUtils.isEmpty(qFilters)) {
            return;
        }
        //查询金额

        calDataCalc(entityId, wfTypeDto, qFilters.toArray(new QFilter[0]));
    }

    /**
     * Runs the uncleared-amount sum and the row count as two separate pool tasks, then waits for
     * both and writes them to the voucher or invoice fields; for any other entity id the tasks
     * still run but nothing is written.
     */
    private void calDataCalc(String entityId, WfTypeDto wfTypeDto, QFilter[] array) {
        List<Future<Object>> amountFutures = TaxcThreadPoolHelper.submitNoBlock(new Task<BigDecimal>() {
            public List<BigDecimal> getValue() {
                List<BigDecimal> list = new ArrayList<>();
                list.add(new BigDecimal(0));
                return list;
            }

            @Override
            public BigDecimal executor(BigDecimal resolveObj) {
                // The sum comes from the template's querySumNowriteoff over the given filters.
                return querySumNowriteoff(entityId, wfTypeDto, array);
            }
        }, ThreadPoolEnum.TAXC_TCTB_TASK_HX);

        //查询次数
        List<Future<Object>> countFutures = TaxcThreadPoolHelper.submitNoBlock(new Task<Integer>() {
            public List<Integer> getValue() {
                List<Integer> list = new ArrayList<>();
                list.add(new Integer(0));
                return list;
            }

            @Override
            public Integer executor(Integer resolveObj) {
                // Vouchers are counted by vouchercode and invoices by invoiceno; any other entity
                // counts as 0.
                if (TDM_RECORDING_VOUCHER_NEW.equals(entityId)) {
                    return queryCountNowriteoff(entityId, "vouchercode", array);
                } else if (SIM_VATINVOICE.equals(entityId)) {
                    return queryCountNowriteoff(entityId, "invoiceno", array);
                }
                return 0;
            }
        }, ThreadPoolEnum.TAXC_TCTB_TASK_HX);

        //核销金额 核销数量
        if (TDM_RECORDING_VOUCHER_NEW.equals(entityId)) {
            try {
                // Each get waits up to 600 seconds; if either the sum or the count fails or times
                // out, the catch sets sumamount1 to 0, even after the sum was already stored.
                getModel().setValue("sumamount1", amountFutures.get(0).get(600, TimeUnit.SECONDS));

                // The count fills the %s, so a count of 12 gives the panel title "凭证（12）".
                String s1 = ResManager.loadKDString("凭证（%s）", "TcvatOutManualWfPlugin_0", "taxc-tcvat", new Object[0]);
                setBillPanelName(String.format(s1, countFutures.get(0).get(600, TimeUnit.SECONDS)), "bill_flexpanelap1");
            } catch (Exception e) {
                getModel().setValue("sumamount1", 0);
            }

        } else if (SIM_VATINVOICE.equals(entityId)) {
            try {
                // Writes the sum to sumamount2 and titles panel bill_flexpanelap2 with the invoice
                // count, for example "销项发票（3）".
                getModel().setValue("sumamount2", amountFutures.get(0).get(600, TimeUnit.SECONDS));
                String s1 = ResManager.loadKDString("销项发票（%s）", "TcvatOutManualWfPlugin_1", "taxc-tcvat", new Object[0]);
                setBillPanelName(String.format(s1, countFutures.get(0).get(600, TimeUnit.SECONDS)), "bill_flexpanelap2");
            } catch (Exception e) {
                getModel().setValue("sumamount1", 0);
            }

        }
    }

    /**
     * Display names keyed by the same "1"/"2" type keys as getBillTypeMap; wholeWfSuccessCall
     * reads the name for "1".
     */
    protected Map<String, String> getBillNameMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("1", ResManager.loadKDString("凭证", "TcvatOutManualWfPlugin_2", "taxc-tcvat", new Object[0]));
        map.put("2", ResManager.loadKDString("销项发票", "TcvatOutManualWfPlugin_3", "taxc-tcvat", new Object[0]));
        return map;
    }

    /**
     * Entity number of the output write-off record.
     */
    protected String getWfRecordNumber() {
        return "tcvat_wfrecord_out";
    }

    protected String getCallBackClassName() {
        // Uses the runtime class, so a subclass reports its own name.
        return this.getClass().getTypeName();
    }

    /**
     * Maps each type key to its entity id; refreshWfBillList derives list control keys from these
     * keys.
     */
    protected Map<String, String> getBillTypeMap() {
        Map<String, String> map = new HashMap<>(4);
        map.put("1", TDM_RECORDING_VOUCHER_NEW);
        map.put("2", SIM_VATINVOICE);
        return map;
    }

    protected void setCardSubEntryEntityRow(DynamicObject wfRecordEntryRow, DynamicObject formCardSubEntryRow) {
        // For example, the record's "je" value is written to the card's "jine" field.
        CARD_ENTRY_KEY_MAP.forEach((key, value) -> formCardSubEntryRow.set(value, wfRecordEntryRow.get(key)));
    }

    protected String getBusinessType() {
        // Business type code passed back to the template.
        return "xxzphx";
    }

    protected String getBusinessTypeName() {
        return ResManager.loadKDString("销项账票核销", "TcvatOutManualWfPlugin_4", "taxc-tcvat", new Object[0]);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a Donothing operation with key "compare" is handled here; every other operation is
        // left to super.
        if (afterDoOperationEventArgs.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
            String operateKey = donothing.getOperateKey();
            //打开销项账票比对页面
            if ("compare".equals(operateKey)) {
                showComparePage();
            }
        }
    }

    /**
     * Each voucher id (billid) and invoice id (assbillid) is counted once across all records,
     * since 0L means the side is absent. A row's wfamount is added when it has a voucher;
     * asswfamount is added only when it has an invoice but no voucher, so a matched pair is not
     * counted twice. Example: rows (billid 5, wfamount 100, assbillid 9) and (billid 0, assbillid
     * 9, asswfamount 30) give total 130.00, 1 voucher, 1 invoice.
     */
    protected void afterRefreshWfRecordCards(DynamicObject[] wfRecordDycs) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        Set<Object> pzCount = new HashSet<>();
        Set<Object> faCount = new HashSet<>();
        for (DynamicObject wfRecordDyc : wfRecordDycs) {
            DynamicObjectCollection entry = wfRecordDyc.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject : entry) {
                //处理核销总金额
                if (!Objects.equals(dynamicObject.get("billid"), 0L)) {
                    //处理凭证数
                    pzCount.add(dynamicObject.get("billid"));
                    //处理:核销总额=凭证+发票
                    totalAmount = totalAmount.add(dynamicObject.getBigDecimal("wfamount"));
                }
                if (!Objects.equals(dynamicObject.get("assbillid"), 0L)) {
                    //处理发票数
                    faCount.add(dynamicObject.get("assbillid"));
                    //没有凭证只有发票时才累加发票的核销金额
                    if (Objects.equals(dynamicObject.get("billid"), 0L)) {
                        totalAmount = totalAmount.add(dynamicObject.getBigDecimal("asswfamount"));
                    }
                }
            }
        }
        // Rounds to cents half up, so 10.005 becomes 10.01.
        totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
        Label curtaxsum = (Label) this.getControl("curtaxsum");
        Label vouchercount = (Label) this.getControl("vouchercount");
        Label invoicecount = (Label) this.getControl("invoicecount");
        // toPlainString keeps the amount out of exponent notation in the label.
        curtaxsum.setText("￥" + totalAmount.toPlainString());
        vouchercount.setText(pzCount.size() + "");
        invoicecount.setText(faCount.size() + "");
    }

    /**
     * finishi is the number of processed rows shown in the title. In this class getBillNameMap
     * always holds "1", so the first message is used; for example, 5 gives "核销处理已全部完成：5条凭证数据。".
     * The second message serves overrides without that key.
     */
    protected void wholeWfSuccessCall(Object finishi) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("wholeWfSuccessCall", this);
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        String title = "";

        if (null != getBillNameMap().get("1")) {
            title = ResManager.loadKDString("核销处理已全部完成：%1$s条%2$s数据。", "TcvatOutManualWfPlugin_16", "taxc-tcvat", new Object[0]);

            title = String.format(title, finishi, getBillNameMap().get("1"));
        } else {
            title = ResManager.loadKDString("核销处理已全部完成：%1$s条数据。", "TcvatOutManualWfPlugin_17", "taxc-tcvat", new Object[0]);

            title = String.format(title, finishi);
        }
        String msg = ResManager.loadKDString("下一步您可以去完成【销项账票比对】的操作啦", "TcvatOutManualWfPlugin_6", "taxc-tcvat", new Object[0]);

        // Button captions are keyed by result value; confirmCallBack opens the comparison page for
        // 6, and 7 gets no handling in this class.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(7, ResManager.loadKDString("查看本次核销记录", "TcvatOutManualWfPlugin_7", "taxc-tcvat", new Object[0]));

        btnNameMaps.put(6, ResManager.loadKDString("销项账票比对", "TcvatOutManualWfPlugin_8", "taxc-tcvat", new Object[0]));

        // The callback id "wholeWfSuccessCall" is what confirmCallBack matches on.
        getView().showConfirm(title, msg, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // super runs first, so the template still handles its own callbacks.
        if ("wholeWfSuccessCall".equals(messageBoxClosedEvent.getCallBackId())) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (result.getValue() == 6) {
                showComparePage();
            }
        }
    }

    /**
     * Columns shown per entity; the write-off type is not used here.
     */
    protected Map<String, List<String>> getShowFieldMap(WfTypeDto wfTypeDto) {
        HashMap<String, List<String>> map = new HashMap<>(4);
        map.put(TDM_RECORDING_VOUCHER_NEW, Arrays.asList("vouchercode", "voucherdate", "voucherrow", "billno", "balance", "org", "verifymatch"
                , "voucherremark", "writeoff"));
        map.put(SIM_VATINVOICE, Arrays.asList("taxorg", "invoicecode", "invoiceno", "issuetime", "invoicestatus", "buyername", "goodsname"
                , "amount", "taxrate", "tax"));
        return map;
    }

    protected String getListEntryEntity(String entityId) {
        // Invoice list rows come from the "items" entry; any other entity uses its own id.
        if (TcvatOutManualWfPlugin.SIM_VATINVOICE.equals(entityId)) {
            return "items";
        }
        return entityId;
    }

    @Override
    protected String getDynamicFieldName(String wffieldtype) {
        // Captions for the amount field types; any other type gets the template's caption.
        if (wffieldtype.equals("writeoff")) {
            return ResManager.loadKDString("已核销金额", "TcvatOutManualWfPlugin_9", "taxc-tcvat", new Object[0]);
        } else if (wffieldtype.equals("unwriteoff")) {
            return ResManager.loadKDString("未核销金额", "TcvatOutManualWfPlugin_10", "taxc-tcvat", new Object[0]);
        } else if (wffieldtype.equals("curwfamount")) {
            return ResManager.loadKDString("本次可核销金额", "TcvatOutManualWfPlugin_11", "taxc-tcvat", new Object[0]);
        }
        return super.getDynamicFieldName(wffieldtype);
    }

    /**
     * Voucher columns writeoff and nowriteoff only get captions; invoice column writeofftax gets a
     * caption and a two-decimal format, and writeoffamt only the format. The casts expect these
     * invoice columns to be DecimalListColumn. "#,##0.00" shows 1234.5 as 1,234.50.
     */
    public void addColumnControl(ListColumn e, String entityId, String propertName, DynamicProperty property) {
        if (TDM_RECORDING_VOUCHER_NEW.equals(entityId)) {
            if ("writeoff".equals(propertName)) {
                e.setCaption(new LocaleString(ResManager.loadKDString("已核销金额", "TcvatOutManualWfPlugin_9", "taxc-tcvat", new Object[0])));
            } else if ("nowriteoff".equals(propertName)) {
                e.setCaption(new LocaleString(ResManager.loadKDString("未核销金额", "TcvatOutManualWfPlugin_10", "taxc-tcvat", new Object[0])));
            }
        } else if (SIM_VATINVOICE.equals(entityId)) {
            if ("writeofftax".equals(propertName)) {
                e.setCaption(new LocaleString(ResManager.loadKDString("已核销金额", "TcvatOutManualWfPlugin_9", "taxc-tcvat", new Object[0])));
                ((DecimalListColumn) e).setDisplayFormatString("#,##0.00");
            }
            //可核销金额不一定等于金额，此处单独设置可核销金额的显示格式
            if ("writeoffamt".equals(propertName)) {
                ((DecimalListColumn) e).setDisplayFormatString("#,##0.00");
            }
        }
    }

    /**
     * Opens the comparison bill in a new main tab in add-new status; orgid is the first selected
     * org or "0", and wfscene is the scene id or "0" when none is chosen.
     */
    private void showComparePage() {
        HashMap<String, Object> customParams = new HashMap<>(4);
        List<String> orgs = getMultiCollectionIdsStr("orgs");
        DynamicObject wfscene = (DynamicObject) getModel().getValue("wfscene");
        customParams.put("fromwf", "1");
        customParams.put("orgid", orgs.size() > 0 ? orgs.get(0) : "0");
        customParams.put("wfscene", wfscene != null ? wfscene.getString("id") : "0");
        PageShowCommon.showBill(ShowType.MainNewTabPage, "tcvat_acc_inv_comp", null, this.getView(), customParams, BillOperationStatus.ADDNEW);
    }

    public Long getDefaultOrg(){
        // The current org and user come from the request context; OrgCheckUtil.setDefaultOrg
        // decides the org that is returned.
        Long org = RequestContext.get().getOrgId();
        long currUserId = RequestContext.get().getCurrUserId();
        Long orgid = OrgCheckUtil.setDefaultOrg(org, currUserId, getView());
        return orgid;
    }

}
