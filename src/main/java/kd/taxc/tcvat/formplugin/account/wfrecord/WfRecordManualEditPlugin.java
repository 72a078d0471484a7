/*
 * Backs a manual write-off query form. When a new page is created, it defaults the tax
 * organisation and a date range. The F7 pick list for organisations is limited to taxpayer
 * organisations the user has permission for. The query operation is cancelled until an
 * organisation and both dates are set. As an IWfManualExtService, addBillFilter turns those header
 * values into per-entry bill filters, and dealFieldsValueByBiz fills the je_a and je_b amounts on
 * the fetched rows. Changing writeofftype switches which amount columns are visible and clears
 * both entries.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

public class WfRecordManualEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This routes the org field's F7 selection through beforeF7Select below; the cast assumes
        // "org" is a basedata field.
        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrg();
        setDateRange();
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String optKey = opt.getOperateKey();
        // Only the query operation is checked here; every other operation passes through
        // untouched.
        if ("query".equals(optKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            if (org==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择查询的税务组织。", "WfRecordManualEditPlugin_0", "taxc-tcvat", new Object[0]));
                // Cancelling stops the query, and returning makes sure only the first
                // missing-value message is shown.
                args.setCancel(true);
                return;
            }
            if (startdate==null||enddate==null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择查询日期范围。", "WfRecordManualEditPlugin_1", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }


    public void setDateRange() {
        // Both bounds come from DateUtils and are computed from the current time each time a page
        // is created.
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
        this.getModel().setValue("enddate", DateUtils.getDayLast(new Date()));
    }
    public void setDefaultOrg() {
        long orgId = RequestContext.get().getOrgId();
        // The org is filled only when the service reports the login org as a tax main entity;
        // false or null data leaves the field empty.
        TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
        if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
            this.getModel().setValue("org", orgId);
        }
    }
    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // The values are read from the querying page's model passed in pageDataMap under "model",
        // not from this plugin's own model.
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The 0L fallback never reaches a filter, because a null org throws just below.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        Date startdate = (Date) model.getValue("startdate");
        Date enddate = (Date) model.getValue("enddate");
        // Throwing aborts the fetch instead of letting it run without an org or date restriction.
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先按要求填写“税务组织”。", "WfRecordManualEditPlugin_2", "taxc-tcvat", new Object[0]));
        }
        if (startdate == null || enddate == null) {
            throw new KDBizException(ResManager.loadKDString("请先按要求填写“日期范围”。", "WfRecordManualEditPlugin_3", "taxc-tcvat", new Object[0]));
        }

        // The end date is stretched to the last moment of its day so that the inclusive bound
        // below keeps records dated on the end day itself.
        enddate = DateUtils.getDayLast(enddate);
        if ("entry_a".equals(curEntryKey)) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            DynamicObject wfType = (DynamicObject) model.getValue("writeofftype");
            //特定核销类型时，按组织关系追加核算组织
            if (wfType!=null && wfType.getLong("id")==1678334080959432704L){
                TaxResult<List<Long>> accountingOrgId = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orgId);
                List<Long> data = accountingOrgId.getData();
                if (CollectionUtils.isNotEmpty(data)) {
                    orgFilter.or(new QFilter("org", "in", data));
                }
            }
            billFilters.add(orgFilter);
            billFilters.add(new QFilter("voucherdate", ">=", startdate).and(new QFilter("voucherdate", "<=", enddate)));
        }
        if ("entry_b".equals(curEntryKey)) {
            // entry_b filters on taxorg and issuetime instead, and any other entry key adds no
            // filters at all.
            billFilters.add(new QFilter("taxorg", "=", orgId));
            billFilters.add(new QFilter("issuetime", ">=", startdate).and(new QFilter("issuetime", "<=", enddate)));
        }
    }

    /**
     * For entry_a, je_a is the debit plus the credit local-currency amount, with nulls counted as
     * zero; for example, debit 100 and credit null gives je_a 100. For entry_b, amount_b is copied
     * into je_b with null turned into zero.
     */
    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        //设置本位币金额  je_a
        if ("entry_a".equals(curEntryKey)) {
            int count = tableValueSetter.getCount();
            for (int i = 0; i < count; i++) {
                BigDecimal debitlocalcurrency_a = (BigDecimal) tableValueSetter.get("debitlocalcurrency_a", i);
                BigDecimal creditlocalcurrency_a = (BigDecimal) tableValueSetter.get("creditlocalcurrency_a", i);
                debitlocalcurrency_a = debitlocalcurrency_a == null ? BigDecimal.ZERO : debitlocalcurrency_a;
                creditlocalcurrency_a = creditlocalcurrency_a == null ? BigDecimal.ZERO : creditlocalcurrency_a;
                tableValueSetter.set("je_a", debitlocalcurrency_a.add(creditlocalcurrency_a), i);
            }
        }
        if ("entry_b".equals(curEntryKey)) {
            int count = tableValueSetter.getCount();
            for (int i = 0; i < count; i++) {
                BigDecimal amount_b = (BigDecimal) tableValueSetter.get("amount_b", i);
                amount_b = amount_b == null ? BigDecimal.ZERO : amount_b;
                tableValueSetter.set("je_b", amount_b, i);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The organisation list is narrowed to the ids the service returns for the current user; a
        // null or empty result sets no id filter, leaving only the OrgUtils conditions.
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        if (listTaxResult != null && listTaxResult.getData() != null && !listTaxResult.getData().isEmpty()) {
            QFilter idsFilter = new QFilter("id", "in", listTaxResult.getData());
            event.setCustomQFilters(Lists.newArrayList(idsFilter));
        }

        // This runs whether or not the id filter was set.
        OrgUtils.addFilterByConditionBeforeF7Select(event, getView(), null, null, null);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("writeofftype".equals(name)) {
            // Visibility is recomputed first, and then both entries are emptied because their rows
            // were fetched under the previous write-off type's filters.
            controlFieldVisible();
            //删除所有明细数据
            this.getModel().deleteEntryData("entry_a");
            this.getModel().deleteEntryData("entry_b");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        controlFieldVisible();
    }

    /**
     * One specific type number shows curwfdata_a, curwfdata_cur_a and writeofftax_b and hides
     * nowriteoff_a, nowriteoff_cur_a and writeoffamt_b; any other type does the reverse. With no
     * type selected, visibility is left as it was.
     */
    private void controlFieldVisible() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("writeofftype");
        if (value!=null){
            if (value.getString("number").equals("HXLB-240904-00008009")){
                this.getView().setVisible(Boolean.TRUE,new String[] {"curwfdata_a","curwfdata_cur_a","writeofftax_b"});
                this.getView().setVisible(Boolean.FALSE,new String[] {"nowriteoff_a","nowriteoff_cur_a","writeoffamt_b"});
            }else{
                this.getView().setVisible(Boolean.TRUE,new String[] {"nowriteoff_a","nowriteoff_cur_a","writeoffamt_b"});
                this.getView().setVisible(Boolean.FALSE,new String[] {"curwfdata_a","curwfdata_cur_a","writeofftax_b"});
            }
        }


    }
}
