/*
 * Drives the edit form for a jzjt product record, keeping its fields consistent with the chosen
 * tax organization, jzjt project and provision plan, and narrowing every lookup list to what those
 * choices allow. Setting or changing the organization runs a permission check (checkOrgid); when
 * the organization's filing rows hold exactly one distinct project, that project and its validity
 * dates are preset. Changing the project swaps which of productclassify and resourceuse is shown
 * and required, and reloads the dates. The plan's provisiondimension string decides whether
 * accountorg and bizdimension are visible and mandatory. Most handlers first call checkDateIsNull,
 * which needs an organization and an ordered start/end pair and uses the page-cache flag
 * JzjtDateChanged to avoid a repeated tip.
 */
package kd.taxc.tcvat.formplugin.identification.output.jzjtproduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionPlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.OrgTakeRelationVo;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.identification.output.jzjtproduct.JzjtProductEditService;

/**
 * 即征即退明细表-编辑界面插件
 */
public class JzjtProductEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Service behind the project filing queries and the catalogue leaf-node ids; one instance is
     * created per plugin instance.
     */
    private JzjtProductEditService jzjtProductEditService = new JzjtProductEditService();

    /**
     * Makes this plugin the before-F7 listener for jzjtproject, accountorg and bizdimension, so
     * beforeF7Select can filter their lists. It is also the click listener on number, so click can
     * open the catalogue list.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 为即征即退项目字段绑定事件监听
        BasedataEdit org = this.getControl("jzjtproject");
        org.addBeforeF7SelectListener(this);
        //为核算组织字段绑定事件监听
        BasedataEdit accountorg = this.getControl("accountorg");
        accountorg.addBeforeF7SelectListener(this);
        //为业务维度字段绑定事件监听
        FlexEdit bizdimension = this.getControl("bizdimension");
        // The flex field is registered through registerBeforeF7SelectListener; its events reach
        // beforeF7Select, which matches it with contains rather than equals.
        bizdimension.registerBeforeF7SelectListener(this);
        // 给“代码”控件增加点击事件
        TextEdit textEdit = this.getControl("number");
        textEdit.addClickListener(this);
    }

    /**
     * Restores form state when a stored record is shown: the end date can't precede the saved
     * start date, the project-specific fields appear only for the matching project number, and the
     * dimension fields follow the saved tax plan.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        DateEdit endDateEdit = this.getView().getControl("enddate");
        endDateEdit.setMinDate((Date) this.getModel().getValue("startdate"));
        DynamicObject jzjtproject = (DynamicObject) this.getModel().getValue("jzjtproject");
        // Without a project, no further adjustment is made, so the dimension fields also keep
        // their default state.
        if (null == jzjtproject) {
            return;
        }
        // Both project-specific fields are hidden first; a project number can equal only one of
        // the two codes below, so at most one field is turned back on.
        this.getView().setVisible(false, "productclassify", "resourceuse");
        if ("jmxmmc_jzjt_1".equals(jzjtproject.getString("number"))) {
            FieldEdit productclassify = this.getControl("productclassify");
            productclassify.setMustInput(true);
            this.getView().setVisible(true, "productclassify");
        }
        if ("jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))) {
            FieldEdit resourceuse = this.getControl("resourceuse");
            resourceuse.setMustInput(true);
            this.getView().setVisible(true, "resourceuse");
        }
        DynamicObject taxPlan = (DynamicObject) this.getModel().getValue("taxplan");
        // 维度：核算组织、业务维度
        String provisiondimension = "";
        // The plan is fetched by id to read its provisiondimension. If there is no plan or the
        // query returns no rows, the empty string hides both dimension fields and makes them
        // optional.
        if (null != taxPlan) {
            TaxResult<List<DynamicObject>> taxPlanResult = ProvisionPlanDataServiceHelper.queryPlanByIds(Collections.singletonList(taxPlan.getLong("id")));
            if (EmptyCheckUtils.isNotEmpty(taxPlanResult.getData())) {
                DynamicObject taxPlanObj = taxPlanResult.getData().get(0);
                provisiondimension = taxPlanObj.getString("provisiondimension");
            }
        }
        setMultiFieldVisibleAndMustInput(provisiondimension);
    }

    /**
     * For a new record the preset orgid is checked. On failure the model's orgid becomes null, so
     * setDimensionField returns early and no plan is applied.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新增时，获取组织id
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        if (null == org) {
            return;
        }
        Long orgid = checkOrgid(org.getLong("id"));
        this.getModel().setValue("orgid", orgid);
        // The project and date defaults are applied only when the organization passed the check.
        if (null != orgid) {
            setDefaultJzjtProjectAndDate(orgid);
        }
        // 维度
        setDimensionField();
        // 设置资源综合利用产品及劳务目录项是否显示与必填
        setResourceUse();
    }

    /**
     * Shows and requires resourceuse only when the current project's number is jmxmmc_jzjt_3;
     * otherwise it hides the field and drops the requirement. It then refreshes the panel
     * flexpanelap so the change is drawn.
     */
    private void setResourceUse() {
        DynamicObject jzjtproject = (DynamicObject) this.getModel().getValue("jzjtproject");
        FieldEdit resourceuse = this.getControl("resourceuse");
        if (null != jzjtproject && "jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))) {
            this.getView().setVisible(true, "resourceuse");
            resourceuse.setMustInput(true);
        } else {
            this.getView().setVisible(false, "resourceuse");
            resourceuse.setMustInput(false);
        }
        this.getView().updateView("flexpanelap");
    }

    /**
     * Looks up one provision plan for the current organization, with the current time as both date
     * bounds and the literal arguments shown. It writes the plan's rule into taxplan and derives
     * dimension-field visibility from that rule's provisiondimension.
     */
    private void setDimensionField() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        if (null == org) {
            return;
        }
        DynamicObject provisionSharePlanObj = DeclareServiceHelper.queryOneProvisionPlan(Collections.singletonList(org.getLong("id")),
                new Date(), new Date(), Long.valueOf(1), Long.valueOf(1), "sjjt");
        String provisiondimension = "";
        if (null != provisionSharePlanObj) {
            this.getModel().setValue("taxplan", provisionSharePlanObj.getLong("ruleentity.rule"));
            provisiondimension = provisionSharePlanObj.getString("ruleentity.rule.provisiondimension");
        }
        setMultiFieldVisibleAndMustInput(provisiondimension);
        // Both dimension values are reset to 0 after the visibility change, so a new record starts
        // without an earlier dimension choice.
        this.getModel().setValue("accountorg", 0L);
        this.getModel().setValue("bizdimension", 0L);
    }

    /**
     * Works by substring matching. A provisiondimension containing accountorg shows and requires
     * accountorg, and one containing businessdimension does the same for bizdimension; a string
     * holding both keys enables both, and an empty string enables neither.
     */
    private void setMultiFieldVisibleAndMustInput(String provisiondimension) {
        // 维度：核算组织、业务维度
        this.getView().setVisible(false, "accountorg", "bizdimension");
        FieldEdit accountorg = this.getControl("accountorg");
        FieldEdit bizdimension = this.getControl("bizdimension");
        accountorg.setMustInput(false);
        bizdimension.setMustInput(false);
        if (provisiondimension.contains("accountorg")) {
            this.getView().setVisible(true, "accountorg");
            accountorg.setMustInput(true);
        }
        if (provisiondimension.contains("businessdimension")) {
            this.getView().setVisible(true, "bizdimension");
            bizdimension.setMustInput(true);
        }
    }

    // 设置最小起止日期与最大起始日期
    void setDefaultJzjtProjectAndDate(Long orgid) {
        // Returns the organization's filing rows; each row carries the project id jmxmmc and the
        // validity bounds bayxqq and bayxqz read below.
        DynamicObjectCollection queryFillingJmxmCollection = jzjtProductEditService.queryJzjtProject(orgid);
        List<Long> jmxmmcidList = queryFillingJmxmCollection.stream().map(q -> q.getLong("jmxmmc")).distinct().collect(Collectors.toList());
        // A default is chosen only when the rows share one distinct jmxmmc. Example: rows with
        // jmxmmc 5 and 5 give [5], and the first row supplies the dates; rows with 5 and 7 give
        // [5, 7], and nothing is set, leaving the choice to the user.
        if (jmxmmcidList.size() == 1) {
            DynamicObject fillingObject = queryFillingJmxmCollection.get(0);
            // 即征即退项目默认为纳税人信息维护中所有备案项目ID
            this.getModel().setValue("jzjtproject", fillingObject.getLong("jmxmmc"));
            DateEdit startDateEdit = this.getView().getControl("startdate");
            // Here the start date only gets a lower limit, while enddate receives both a value and
            // an upper limit from bayxqz.
            startDateEdit.setMinDate(fillingObject.getDate("bayxqq"));
            this.getModel().setValue("enddate", fillingObject.getDate("bayxqz"));
            DateEdit endDateEdit = this.getView().getControl("enddate");
            //有效期止日期默认为即征即退项目的备案有效期-止
            endDateEdit.setMaxDate(fillingObject.getDate("bayxqz"));
        }
    }

    /**
     * Dispatches on the changed property. orgid changes are checked and may preset defaults; every
     * other change must first pass checkDateIsNull; number and name need a project; a project
     * change clears number and name, swaps the project-specific fields and reloads the validity
     * dates.
     */
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        if ("orgid".equals(name)) {
            // The org just chosen is checked; clearing the org (as below) checks nothing.
            DynamicObject newOrg = (DynamicObject) event.getChangeSet()[0].getNewValue();
            if (null == newOrg) {
                return;
            }
            Long orgid = newOrg.getLong("id");
            orgid = checkOrgid(orgid);
            if (null == orgid) {
                // If this setValue raises a further orgid change, that change stops at the null
                // check above.
                this.getModel().setValue("orgid", null);
                return;
            }
            setDefaultJzjtProjectAndDate(orgid);
            return;
        }
        // 必录项检验
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        // Passing the property name lets checkDateIsNull clear the just-changed field when the
        // start date is after the end date.
        if (this.checkDateIsNull(org, name)) {
            return;
        }
        // number and name come from the chosen project's catalogue, so without a project the
        // entered value is cleared and a tip shown.
        if ("number".equals(name) || "name".equals(name)) {
            DynamicObject jzjtproject = (DynamicObject) this.getModel().getValue("jzjtproject");
            if (Objects.isNull(jzjtproject)) {
                this.getModel().setValue(name, null);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“即征即退项目”。", "JzjtProductEditPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
        }
        if ("jzjtproject".equals(name)) {
            if (this.checkDateIsNull(org, null)) {
                return;
            }
            DynamicObject jzjtproject = (DynamicObject) event.getChangeSet()[0].getNewValue();
            // Any number and name belong to the previous project's catalogue, so both are cleared
            // first, even when the project itself was cleared.
            this.getModel().setValue("number", null);
            this.getModel().setValue("name", null);
            if (Objects.isNull(jzjtproject)) {
                return;
            }
            FieldEdit productclassify = this.getControl("productclassify");
            if ("jmxmmc_jzjt_1".equals(jzjtproject.getString("number"))) {
                this.getView().setVisible(true, "productclassify");
                productclassify.setMustInput(true);
            } else {
                this.getView().setVisible(false, "productclassify");
                productclassify.setMustInput(false);
            }
            FieldEdit resourceuse = this.getControl("resourceuse");
            if ("jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))) {
                this.getView().setVisible(true, "resourceuse");
                resourceuse.setMustInput(true);
            } else {
                this.getView().setVisible(false, "resourceuse");
                resourceuse.setMustInput(false);
            }
            // 根据组织变更备案项目，有效期起始日期最小值，有效期终止日期最大值
            DynamicObjectCollection fillingCollection = jzjtProductEditService.queryJzjtProject(Long.valueOf(org.getLong("id")), jzjtproject.getLong("id"));
            if (!CollectionUtils.isEmpty(fillingCollection)) {
                DynamicObject fillingObject = fillingCollection.get(0);
                this.getModel().setValue("startdate", fillingObject.getDate("bayxqq"));
                DateEdit startDateEdit = this.getView().getControl("startdate");
                startDateEdit.setMinDate(fillingObject.getDate("bayxqq"));
                this.getModel().setValue("enddate", fillingObject.getDate("bayxqz"));
                DateEdit endDateEdit = this.getView().getControl("enddate");
                //有效期止日期默认为即征即退项目的备案有效期-止
                endDateEdit.setMaxDate(fillingObject.getDate("bayxqz"));
            }
        }
    }

    /**
     * Returns the id unchanged when it is among the taxpayer organizations the current user may
     * use for this form under the tcvat app. Otherwise it shows an error and returns null; a
     * failed service call shows the service's own message and also returns null. Callers treat
     * null as rejection.
     */
    private Long checkOrgid(Long orgid) {
        // 1.校验所选组织是有权限的
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()), "tcvat",
                this.getView().getEntityId(), "47150e89000000ac");
        if (taxResult.isSuccess()) {
            List<Long> data = taxResult.getData();
            if (!data.contains(orgid)) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。", "JzjtProductEditPlugin_3", "taxc-tcvat", new Object[0]));
                return null;
            }
            return orgid;
        }
        getView().showErrorNotification(taxResult.getMessage());
        return null;
    }

    /**
     * Narrows each lookup list before it opens. The branches are independent if blocks, each keyed
     * on the property name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        if (name.equals("jzjtproject")) {
            // 必录项检验
            if (this.checkDateIsNull(org, null)) {
                event.setCancel(true);
                return;
            }
            // The project list is limited to the distinct jmxmmc ids found in the organization's
            // filing rows.
            DynamicObjectCollection queryFillingJmxmCollection = jzjtProductEditService.queryJzjtProject(Long.valueOf(org.getLong("id")));
            List<Long> jmxmmcidList = queryFillingJmxmCollection.stream().map(q -> q.getLong("jmxmmc")).distinct().collect(Collectors.toList());
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", jmxmmcidList));
            listShowParameter.setCaption(ResManager.loadKDString("即征即退项目", "JzjtProductEditPlugin_7", "taxc-tcvat", new Object[0]));
        }
        if (name.equals("accountorg")) {
            if (null == org) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”。", "JzjtProductEditPlugin_1", "taxc-tcvat", new Object[0]));
                event.setCancel(true);
                return;
            }
            // Accounting organizations are those linked to the tax organization at the current
            // time, since both date bounds are now; only their ids are offered.
            List<OrgTakeRelationVo> orgList = TaxOrgTakeRelationServiceHelper.getAccountingOrgByTaxOrg(org.getLong("id"), new Date(), new Date());
            List<Long> collect = orgList.stream().map(o -> o.getAccountOrgId()).collect(Collectors.toList());
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collect));
        }
        // Because contains is used, any property whose name includes bizdimension takes this
        // branch.
        if (name.contains("bizdimension")) {
            // 1.org
            if (checkDateIsNull(org, null)) {
                event.setCancel(true);
                return;
            }
            Long orgid = org.getLong("id");
            // The record's validity dates form the period for the ZZS organization-mapping lookup;
            // checkDateIsNull above ensures both are set and in order.
            Date skssqq = (Date) this.getModel().getValue("startdate");
            Date skssqz = (Date) this.getModel().getValue("enddate");
            String baseDataEntityId = ((BasedataProp) event.getProperty()).getBaseEntityId();
            // 3.根据org获取映射数据
            Map<String, List<Map<String, Object>>> map = TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(orgid, BaseTaxCategory.ZZS, skssqq, skssqz).getData();
            // 只能选择当前行的基础资料
            int row = event.getRow();
            // The page cache is read with the event's row index as key. The value found, possibly
            // null, selects this row's mapping list.
            String id = getPageCache().get(String.valueOf(row));
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter().getShowParameter();
            //映射管理可以按当前行存在映射维度，不存在映射的话会有一下逻辑
            if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(id))) {
                List<Object> businessid = map.get(id).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
            } else {
                if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isEmpty(map.get(id)) && event.getProperty() instanceof BasedataProp) {
                    List<Map<String, Object>> businessList = map.get(baseDataEntityId);
                    if (!CollectionUtils.isEmpty(businessList)) {
                        List<Object> businessid = businessList.stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(businessid)) {
                            QFilter businessFilter = new QFilter("id", "in", businessid);
                            listShowParameter.getListFilterParameter().setFilter(businessFilter);
                            listShowParameter.getTreeFilterParameter().getQFilters().add(businessFilter);
                        }
                    } else {
                        // 维度存在映射关系不同业务维度不能选择
                        DynamicObjectCollection orgMapRelation = queryOrgMapRelation(orgid, BaseTaxCategory.ZZS, skssqq, skssqz, baseDataEntityId);
                        if (!CollectionUtils.isEmpty(orgMapRelation)) {
                            // 1=0 matches no row: relations exist for this dimension but none maps
                            // here, so nothing can be picked from either list or tree.
                            listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                            listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                        }
                    }
                } else {
                    // 维度存在映射关系不同业务维度不能选择
                    DynamicObjectCollection orgMapRelation = queryOrgMapRelation(orgid, BaseTaxCategory.ZZS, skssqq, skssqz, baseDataEntityId);
                    if (!CollectionUtils.isEmpty(orgMapRelation)) {
                        listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                    } else {
                        // With no mapping relation, the always-true filter leaves the list
                        // unrestricted.
                        listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=1"));
                    }
                }
            }
        }
    }

    /**
     * Returns the status-C relations of the org-mapping group whose value source number equals
     * metaid, but only when that group id appears among the business dimensions of the
     * organization's provision share plans for the category and period. Example: plans with
     * dimensions [11, 12] and a group id of 12 yield group 12's relations; a group id of 13 yields
     * null. Null also comes back when there are no plans or no group.
     */
    public DynamicObjectCollection queryOrgMapRelation(Long orgid, Long categoryid, Date skssqq, Date skssqz, String metaid) {
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgid), categoryid,
                AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            // 维度存在，获取业务维度的值
            List<Long> dimensionList = new ArrayList<>();
            for (DynamicObject dimension : taxResult.getData()) {
                // Each plan row contributes one dimension id read through the
                // ruleentity.rule.businessdimension path; duplicates are kept, but only membership
                // is tested.
                dimensionList.add(dimension.getLong("ruleentity.rule.businessdimension.fbasedataid.id"));
            }
            DynamicObjectCollection metaObj = QueryServiceHelper.query("tctb_orgmapentity",
                    "id,mapobjectnew.valuesource.number as number", new QFilter[] {new QFilter("mapobjectnew.valuesource.number", "=", metaid)});
            if (!CollectionUtils.isEmpty(metaObj)) {
                // Only the first tctb_orgmapentity row with this value source is used.
                Long groupId = metaObj.get(0).getLong("id");
                if (!dimensionList.contains(groupId)) {
                    return null;
                }
                QFilter qFilter = new QFilter("group", "in", groupId);
                QFilter statusFilter = new QFilter("status", "=", "C");
                return QueryServiceHelper.query("tctb_orgmaprelation", "id", new QFilter[] {qFilter, statusFilter});
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equalsIgnoreCase("number", key)) {
            DynamicObject jzjtproject = (DynamicObject) this.getModel().getValue("jzjtproject");
            if (Objects.isNull(jzjtproject)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“即征即退项目”。", "JzjtProductEditPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            List<Long> idList = jzjtProductEditService.getBizdefLeafNodeIds(jzjtproject);
            ListShowParameter parameter = ShowFormHelper.createShowListForm("tpo_tcvat_bizdef_entity", false);
            parameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList).and(new QFilter("status", "=", "1")));
            parameter.setCloseCallBack(new CloseCallBack(this, "number"));
            parameter.setCaption(ResManager.loadKDString("资源综合利用产品及劳务目录项", "JzjtProductEditPlugin_8", "taxc-tcvat", new Object[0]));
            this.getView().showForm(parameter);
        }
        // The base handler runs for every click, including clicks on other controls.
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Only the first selected row is used, and it fills both number and name. When no data
        // comes back, the fields stay as they are.
        if (StringUtils.equalsIgnoreCase("number", key) && returnData != null) {
            ListSelectedRow row = ((ListSelectedRowCollection) returnData).get(0);
            this.getModel().setValue("number", row.getNumber());
            this.getModel().setValue("name", row.getName());
        }
        super.closedCallBack(evt);
    }

    /**
     * Returns true when the caller must stop: no organization, a missing start or end date, or a
     * start after the end. It returns false only when all three checks pass. When a name is given
     * and the dates are reversed, that field is also cleared.
     */
    private boolean checkDateIsNull(DynamicObject orgid, String name) {
        if (null == orgid) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”。", "JzjtProductEditPlugin_1", "taxc-tcvat", new Object[0]));
            return true;
        }
        Object startdate = this.getModel().getValue("startdate");
        Object enddate = this.getModel().getValue("enddate");
        if (EmptyCheckUtils.isAnyEmpty(startdate, enddate)) {
            // JzjtDateChanged marks that a date is empty because this method cleared it. When that
            // clearing leads back here, the tip is skipped once and the flag removed. Example: a
            // start set after the end shows the error and nulls startdate; the next check finds
            // startdate empty, sees the flag and stays silent.
            if (StringUtils.isBlank(getPageCache().get("JzjtDateChanged"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“有效期起/止”。", "JzjtProductEditPlugin_2", "taxc-tcvat", new Object[0]));
            } else {
                getPageCache().remove("JzjtDateChanged");
            }
            return true;
        }
        if (((Date) startdate).after((Date) enddate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“有效期起”需小于“有效期止”。", "JzjtProductEditPlugin_9", "taxc-tcvat", new Object[0]));
            // Without a name (the calls from beforeF7Select and the project branch), only the
            // error is shown and nothing is cleared.
            if (name != null) {
                getPageCache().put("JzjtDateChanged", "true");
                this.getModel().setValue(name, null);
            }
            return true;
        }
        return false;
    }

    /**
     * 导入前事件
     *
     * @param event
     */
    public void beforeImportData(BeforeImportDataEventArgs event) {
        // Resolves the imported project number to a tpo_tcvat_bizdef_entity id and writes it into
        // the source map, so the project binds by id. An unknown number leaves the map unchanged,
        // and afterImportData then cancels when no project is set.
        Map<String, Object> data = event.getSourceData();
        Map<String, Object> jzjtProjectMap = (Map<String, Object>) data.get("jzjtproject");
        String jzjtProjectNumber = (String) jzjtProjectMap.get("number");
        DynamicObject jzjtProject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity", "id",
                new QFilter[] {new QFilter("number", "=", jzjtProjectNumber)});
        if (null != jzjtProject) {
            jzjtProjectMap.put("id", jzjtProject.getLong("id"));
        }
    }

    /**
     * 导入后事件
     *
     * @param event
     */
    public void afterImportData(ImportDataEventArgs event) {
        // Checks the imported record after binding: a missing project cancels it, and project
        // jmxmmc_jzjt_1 also needs productclassify, matching the must-input rule the form applies
        // for that project.
        DynamicObject jzjtproject = (DynamicObject) this.getModel().getValue("jzjtproject");
        if (null == jzjtproject) {
            event.addCancelMessage(0, -1, ResManager.loadKDString("即征即退项目不存在。", "JzjtProductEditPlugin_4", "taxc-tcvat", new Object[0]));
            event.setCancel(true);
            return;
        }
        if ("jmxmmc_jzjt_1".equals(jzjtproject.getString("number"))) {
            String val = (String) this.getModel().getValue("productclassify");
            // productclassify is read as a String, and only null counts as missing here.
            if (val == null) {
                event.addCancelMessage(0, -1, ResManager.loadKDString("请选择“产品分类”。", "JzjtProductEditPlugin_5", "taxc-tcvat", new Object[0]));
                event.setCancel(true);
                return;
            }
        }
    }

}
