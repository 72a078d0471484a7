/*
 * Drives the deduction/reduction rule bill form. It records the organization's taxpayer type and
 * limits the deduction-type picker to tax category 1. It copies the chosen policy's deduction type
 * into the locked "reductiontype" field. Rows of entryentity and entryentity1 edit their VAT rate
 * through a modal advanced-config page: a Donothing operation named after the grid opens it, and
 * closedCallBack writes the returned vatrate into that grid's current row. On Save, every
 * "bhsjhsse" row must have a non-zero vatrate, and then the model is passed to VatRateSetHandler.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.tcvat.business.service.rule.RuleService;

public class DeductionRulePlugin extends AbstractBillPlugIn implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Supplies the taxpayer type code for an org id, used by setTaxPayerType.
     */
    private RuleService ruleService = new RuleService();
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the caller passes no ruletype, the new bill defaults to "private".
        Object ruletype = customParams.get("ruletype");
        if(null == ruletype){
            this.getModel().setValue("ruletype","private");
        }
        Object createorg = customParams.get("createorg");
        if(null != createorg){
            getModel().setValue("org",createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        setTaxPayerType();
        // reductiontype is locked because it is filled only from the chosen deduction type.
        this.getView().setEnable(Boolean.FALSE, "reductiontype");
    }

    /**
     * Runs on new data and on every org change. A null org returns without touching anything.
     * Otherwise the service's type code is stored in taxPayerType, and the code "xgmnsr" hides the
     * jzjt control.
     */
    public void setTaxPayerType(){
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if(null == org) {
            return;
        }
        String taxpayertype = ruleService.getTaxPayerTypeBYOrgId(org.getLong("id"));
        getModel().setValue("taxPayerType",taxpayertype);
        if(Objects.nonNull(taxpayertype) && "xgmnsr".equals(taxpayertype)){
            this.getView().setVisible(Boolean.FALSE, "jzjt");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The picker shows both number and name. Both picker hooks are handled by this plugin.
        BasedataEdit deductiontype = (BasedataEdit)this.getControl("deductiontype");
        deductiontype.setDisplayProp("number|name");
        deductiontype.addAfterF7SelectListener(this);
        deductiontype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if("deductiontype".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Only base data whose taxcategory equals 1 is listed.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxcategory", "=", new BigDecimal(1)));
        }
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Only the first selected row is used, and an empty selection does nothing.
        // setDeductionType looks up that id in tpo_taxdeduction and copies its deductiontype into
        // reductiontype.
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        if (!CollectionUtils.isEmpty(listSelectedRows)) {
            Object primaryKeyValue = listSelectedRows.get(0).getPrimaryKeyValue();
            setDeductionType(primaryKeyValue);
            this.getView().setEnable(Boolean.FALSE, "reductiontype");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if(args.getSource() instanceof Save){
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            if (dynamicObjectCollection.size()>0){
                // i is the 1-based row number shown in the message. For example, a vatrate of 0 on
                // the third row is reported as row 3. The loop does not stop at the first bad row,
                // so each offending row gets its own notification and the save is cancelled.
                int i = 1;
                for (DynamicObject object : dynamicObjectCollection) {
                    if(object.getString("datatype").equals("bhsjhsse")){
                        if(object.getBigDecimal("vatrate").compareTo(BigDecimal.ZERO) == 0){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("规则的第%s行的“取数方式”等于“含税价换算税额”时，“高级配置”中的“增值税税率/征收率”须>0.", "DeductionRulePlugin_4", "taxc-tcvat", new Object[0]),
                                    i));
                            args.setCancel(true);
                        }
                    }
                    i++;
                }
            }
            VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_DEDUCTION);
        }else if(args.getSource() instanceof Donothing && ("entryentity".equals(((Donothing) args.getSource()).getOperateKey()) || "entryentity1".equals(((Donothing) args.getSource()).getOperateKey()))){
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity=(EntryGrid) this.getControl(operateKey);
            if(null==entryentity){
                return;
            }
            int focusRow = entryentity.getEntryState().getFocusRow();
            // The suffix is "" or "1" and picks that grid's datatype and vatrate fields.
            String entitySuffix=operateKey.replace("entryentity","");
            String datatype = (String) this.getModel().getValue("datatype"+entitySuffix, focusRow);
            // On tcvat_rule_deduction, a direct-fetch (ZJQS) row shows a tip instead of opening
            // the config page.
            if(datatype.equals(DataType.ZJQS.getCode())&&"tcvat_rule_deduction".equals(this.getView().getEntityId())){
                this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于“直接取数”，无需配置“高级配置”。", "DeductionRulePlugin_3", "taxc-tcvat", new Object[0]));
                return;
            }
            Object vatrate = this.getModel().getValue("vatrate"+entitySuffix, focusRow);
            openAdvancedConfPage(vatrate, operateKey);
        }
    }
    private void setDeductionType(Object id) {
        String deductionType = "deductiontype";
        String fields = deductionType;
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObjectCollection deductionPolicy = QueryServiceHelper.query("tpo_taxdeduction", fields, filters);
        // No matching policy row leaves reductiontype unchanged.
        if (deductionPolicy.size() > 0) {
            DynamicObject object = (DynamicObject) deductionPolicy.get(0);
            this.getModel().setValue("reductiontype", object.get(deductionType));
        }
    }

    private void openAdvancedConfPage(Object vatrate, String operateKey) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        // The grid key becomes the callback action id, so closedCallBack knows which grid to
        // update.
        CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        this.getView().showForm(formshowParameter);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if("org".equals(eventName)){
            setTaxPayerType();
        }

        // A taxpayer type change whose old value was not "" is cached in the page cache and clears
        // deductiontype. A first fill from "" keeps the chosen deduction type.
        if(!"" .equals(e.getChangeSet()[0].getOldValue()) && "taxpayertype".equals(eventName)){
            getPageCache().put("taxpayertype",(String)e.getChangeSet()[0].getNewValue());
            this.getModel().setValue("deductiontype",null);
        }
        if("deductiontype".equals(eventName)){

            // 小规模纳税人的减免政策代码“01011608”已预置在申报表中，无需配置取数规则
            if("xgmnsr".equals(this.getModel().getValue("taxpayertype"))) {
                // For small-scale taxpayers, choosing the policy with this fixed id shows a tip
                // and clears the field again.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null && newValue.getLong("id") == 790468283538082818L) {
                    this.getView().showTipNotification(ResManager.loadKDString("减免政策代码“01011608”的申报逻辑已预置在申报表中，无需为该代码配置取数规则。", "DeductionRulePlugin_1", "taxc-tcvat", new Object[0]));
                    this.getModel().setValue(eventName, null);
                }
            }

            // reductiontype follows the chosen policy's own deductiontype field, and is cleared
            // when the policy is cleared.
            if(null == e.getChangeSet()[0].getNewValue()){
                this.getModel().setValue("reductiontype",null);
            }else {
                this.getModel().setValue("reductiontype", ((DynamicObject) e.getChangeSet()[0].getNewValue()).get("deductiontype"));
            }
        }
        if("taxitem".equals(eventName)){
            // Changing the tax item deletes every row in both rule grids.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("entryentity1");
        }
        // Switching the taxpayer type to "ybnsr" clears both islevyrefund and taxitem.
        if("taxpayertype".equals(eventName)&&"ybnsr".equals(e.getChangeSet()[0].getNewValue())){
            this.getModel().setValue("islevyrefund",null);
            this.getModel().setValue("taxitem",null);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId= evt.getActionId();
        if(evt.getActionId().startsWith("entryentity")){
            Map<String,Object> filterData=(Map<String,Object>) evt.getReturnData();
            if(filterData != null) {
                // The suffix "" or "1" selects the vatrate field of the grid named by the action
                // id. Null return data leaves the row unchanged.
                String suffix = actionId.replace("entryentity", "");
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(evt.getActionId());
                this.getModel().setValue("vatrate" + suffix, filterData.get("vatrate"), currentRowIndex);
            }
        }
    }
}
