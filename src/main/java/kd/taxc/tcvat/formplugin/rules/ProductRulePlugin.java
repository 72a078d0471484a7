/*
 * Bill plugin that keeps a product rule tied to a tax organisation that passes two checks, and
 * fills the unit and rate fields from the deduction standard that matches the chosen cpmc. When
 * new data is created, it sets ruletype and org from the caller's custom params and then validates
 * org, and the same validation runs again each time org changes. A failed check shows an error and
 * resets org to 0L. Listeners on the cpmc F7 warn before it opens if no standard exists, and after
 * a row is picked they look up the standard for org, cpmc and today's date. In EDIT status the
 * saved cpmc is looked up again in the same way.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.business.service.ncp.NcpkcStandardService;

import org.apache.commons.lang3.ObjectUtils;

public class ProductRulePlugin extends AbstractBillPlugIn implements BasedataFuzzySearchListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(ProductRulePlugin.class);
    private static final String CPMC = "cpmc";
    /**
     * One service instance per plugin, shared by the existence check in beforeF7Select and the
     * lookup in updateNcpkcStandardValue.
     */
    private NcpkcStandardService ncpkcStandardService = new NcpkcStandardService();
    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Clearing the query data in place leaves the fuzzy search with nothing to offer, so typed
        // text never resolves to a row.
        basedataFuzzySearchEvent.getQueryData().clear();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are added only to the cpmc control, so beforeF7Select and afterF7Select
        // still check the field key before acting.
        BasedataEdit cpmcEdit = this.getControl(CPMC);
        cpmcEdit.addBeforeF7SelectListener(this);
        cpmcEdit.addAfterF7SelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formshowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formshowParameter.getCustomParams();
        Object ruletype = customParams.get("ruletype");
        // When the caller passes no ruletype, the rule defaults to "private".
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        } else {
            this.getModel().setValue("ruletype", ruletype);
        }
        Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            // The consumed org parameters are removed from the custom params map, so later reads
            // of that map no longer see them.
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (null != org) {
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(org.getLong("id")));
            // Only the first taxpayer record and its first category entry are checked, and a
            // farmdeducttype of "none" rejects the org.
            if( EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))){
                DynamicObject dy = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
                if(Objects.equals("none",dy.getString("farmdeducttype"))){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未配置农产品核定扣除方法，请前往“税务云>基础设置>税务组织管理>纳税主体信息>增值税卡片”中配置农产品核定扣除参数。", "ProductRulePlugin_1", "taxc-tcvat", new Object[0]));
                    // Resetting org to 0L and returning skips the second check and the EDIT-status
                    // refresh below.
                    getModel().setValue("org", 0L);
                    return;
                }
            }
            // The second check calls the tctb service by name with the org id list and the CHN
            // taxation system id; if the call fails or returns no data, the org is kept without
            // this check.
            TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                    TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId", new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
            if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                // A null or empty id list from queryTaxcMainByIsYbnsr rejects the org.
                if (ybnsrIdList == null || ybnsrIdList.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用产品项目规则，无法执行当前操作。", "ProductRulePlugin_2", "taxc-tcvat", new Object[0])));
                    getModel().setValue("org", 0L);
                    return;
                }
            }
        }
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // The stored cpmc gets its unit and rate reloaded for today's date, and the changed flag
        // is then cleared so that this refresh alone is not reported as an unsaved edit.
        if(OperationStatus.EDIT == status){
            DynamicObject cpmc = (DynamicObject)this.getModel().getValue(CPMC);
            if(cpmc != null){
                updateNcpkcStandardValue(cpmc.getLong("id"));
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (CPMC.equals(name)) {
            // The check reuses the filters already set on the F7 list, and it only shows a tip
            // without cancelling the selection.
            boolean exists = ncpkcStandardService.existsProductName(((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters());
            if(!exists){
                getView().showTipNotification(ResManager.loadKDString("请在农产品扣除标准配置中维护扣除标准，路径“税务云>增值税>基础设置>进项管理”。", "ProductRulePlugin_0", "taxc-tcvat", new Object[0]));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        BasedataEdit edit = (BasedataEdit) evt.getSource();
        if(CPMC.equals(edit.getKey())){
            ListSelectedRow listSelectedRow = evt.getListSelectedRow();
            if(listSelectedRow != null){
                // The primary key is cast straight to Long, so this relies on cpmc keys being Long
                // values.
                Long cpmcId = (Long)listSelectedRow.getPrimaryKeyValue();
                updateNcpkcStandardValue(cpmcId);
            }
        }
    }

    /**
     * Finds the standard valid today for org (0L when org is empty) and cpmc, then copies unitId
     * into unit and writes rate as a percent string. For example, 0.09125 becomes 9.125, which
     * HALF_UP rounds to "9.13%", and 0.13 gives "13.00%". When no standard is found, both fields
     * are cleared.
     */
    private void updateNcpkcStandardValue(Long cpmcId) {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject object = ncpkcStandardService.queryNcpkcStandardDataByCpmcIdAndDate(null==org?0L:org.getLong("id"),cpmcId, new Date());
        if(object != null){
            getModel().setValue("unit", object.get("unitId"));
            BigDecimal rate = object.getBigDecimal("rate");
            String  rateStr = rate.multiply(new BigDecimal("100")).setScale(2,RoundingMode.HALF_UP).toPlainString()+ "%";
            getModel().setValue("rate", rateStr);
        }else {
            getModel().setValue("unit", null);
            getModel().setValue("rate", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The same two checks as afterCreateNewData, run on the org value now in the model rather
        // than on the change set.
        String eventName = e.getProperty().getName();
        if ("org".equals(eventName)) {
            DynamicObject newOrg = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (null != org) {
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(org.getLong("id")));
                if( EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))){
                    DynamicObject dy = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
                    if(Objects.equals("none",dy.getString("farmdeducttype"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未配置农产品核定扣除方法，请前往“税务云>基础设置>税务组织管理>纳税主体信息>增值税卡片”中配置农产品核定扣除参数。", "ProductRulePlugin_1", "taxc-tcvat", new Object[0]));
                        getModel().setValue("org", 0L);
                        return;
                    }
                }
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                        TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId", new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList == null || ybnsrIdList.isEmpty()) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用产品项目规则，无法执行当前操作。", "ProductRulePlugin_2", "taxc-tcvat", new Object[0])));
                        getModel().setValue("org", 0L);
                        return;
                    }
                }
            }
        }
    }

}
