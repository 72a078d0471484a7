/*
 * Drives a dialog where the user picks accounting organisations and then prepayment projects, and
 * returns the chosen project ids to the calling view. The org and project fields share one F7
 * hook, beforeF7Select, which builds each lookup filter from the parent's custom params (row_org,
 * row_project, isSigle) and the current org selection. Changing the orgs clears the project field
 * and preselects the lowest-numbered open, audited project, so project picking depends on orgs
 * being chosen first. Pressing OK packs the project ids into the returned data and closes the
 * dialog.
 */
package kd.taxc.tcvat.formplugin.prepay;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 项目选择
 *
 */
public class ProjectSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the confirm button; click compares against it, and registerListener registers the
     * same literal.
     */
    private static final String BTNOK = "btnok";
    /**
     * Entity queried both for preselected rows in the lookup and for the default project after an
     * org change.
     */
    private static final String PROJECT_ENTITY = "tcvat_prepay_project_info";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // Both lookups report to this same plugin, so beforeF7Select has to branch on the property
        // name.
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit) this.getControl("project");
        project.addBeforeF7SelectListener(this);

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals(BTNOK)) {
                HashMap<String, Object> returnData = new HashMap<>();
                // The value is either one DynamicObject (single-value field) or a list of
                // multi-basedata rows whose fbasedataid holds the project. Anything else,
                // including null, yields an empty id list.
                Object project = this.getModel().getValue("project");
                List<Long> projectids = new ArrayList<>(4);
                if (project instanceof DynamicObject) {
                    projectids.add(((DynamicObject) project).getLong("id"));

                } else if (project instanceof List) {
                    projectids = ((List<DynamicObject>) project).stream().map(a -> a.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                }

                // The parent always receives a List<Long> under "project", e.g. [1001, 1002] for
                // two picked projects, or [] when none is picked.
                returnData.put("project", projectids);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }


    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the string "1" makes the project lookup single-select; null or any other value
        // leaves it multi-select.
        Object isSigle = getView().getFormShowParameter().getCustomParam("isSigle");
        ListShowParameter formShowParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        if (beforeF7SelectEvent.getProperty().getName().equals("project")) {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            // Projects are filtered by the selected orgs, so the lookup is cancelled with a tip
            // until at least one org is picked.
            if (EmptyCheckUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProjectSelectFormPlugin_0", "taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> orgids = org.stream().map(a -> a.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // Same open-project rule as propertyChanged, but without the status "C" check that
            // propertyChanged and the preselection query add.
            listFilterParameter.setFilter(new QFilter("org", "in", orgids).and("projectstatus", "!=", "close"));
            formShowParameter.setMultiSelect(!"1".equals(isSigle));
            //首次选中数据
            Object row_project = this.getView().getFormShowParameter().getCustomParam("row_project");
            if (row_project != null) {
                // row_project is expected to be a list of project ids. Only ids whose project has
                // status "C" come back, and each becomes a preselected row carrying name, number
                // and the id as primary key.
                List<Long> projectids = (List<Long>) row_project;
                if (projectids.size() > 0) {
                    ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
                    DynamicObjectCollection query = QueryServiceHelper.query(PROJECT_ENTITY, "id,name,number", new QFilter[]{new QFilter("id", "in", projectids).and("status", "=", "C")});
                    for (DynamicObject project : query) {
                        ListSelectedRow row = new ListSelectedRow();
                        row.setName(project.getString("name"));
                        row.setNumber(project.getString("number"));
                        row.setPrimaryKeyValue(project.get("id"));
                        listSelectedRowCollection.add(row);
                    }
                    formShowParameter.setListSelectedRowCollection(listSelectedRowCollection);
                }
            }


        } else if (beforeF7SelectEvent.getProperty().getName().equals("org")) {

            // 获取主组织数据
            List<Long> row_org = (List<Long>) this.getView().getFormShowParameter().getCustomParam("row_org");
            //根据主组织，获取辅组织数据
            List<Long> orgKakeRelation = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(row_org, new Date(), new Date());
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // The permission list is intersected only when the user lacks all-org permission and
            // holds a non-empty list; otherwise the relation set alone decides.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
                //只能选择自己有权限的组织
                listFilterParameter.setFilter(new QFilter("id", "in", orgKakeRelation).and("id", "in", hasPermOrgResult.getHasPermOrgs()));
            } else {
                listFilterParameter.setFilter(new QFilter("id", "in", orgKakeRelation));
            }

            // The org lookup opens single-select, although the org field is read as a collection
            // in the project branch and in propertyChanged.
            formShowParameter.setMultiSelect(false);

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("org")) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                // Only the first change entry is read; its new value is taken as the whole current
                // org collection.
                DynamicObjectCollection org = (DynamicObjectCollection) changeData[0].getNewValue();
                //清空项目
                this.getModel().setValue("project", null);
                if (!EmptyCheckUtils.isEmpty(org)) {
                    List<Long> orgids = org.stream().map(a -> a.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("org", "in", orgids).and("projectstatus", "!=", "close").and("status", "=", "C");
                    //基础资料状态 为已审核的
                    DynamicObjectCollection query = QueryServiceHelper.query(PROJECT_ENTITY, "id,name,number,masterid", filter.toArray(), "number asc");
                    if (query.size() > 0) {
                        this.getModel().setValue("project", new Long[]{query.get(0).getLong("id")});
                    }
                }
                // The refresh is needed in both cases: after a plain clear and after setting the
                // default.
                this.getView().updateView("project");
            }
        }
    }
}
