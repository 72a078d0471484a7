// Stand-in for the shared tax library's share-plan editing form plugin base (kd.taxc.bdtaxr): working replacement written from its subclass.
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Editing share plans (getSharePlanEntityName: number, name, ... with entries ruleentity (rule) and
 * orgentity (org)) in one form: one card row per plan in the entry "planentity" (its fields named by
 * planFieldMap: plan field -> card field, plus "id"), the selected plan's fields in the header and
 * its rules and orgs in the form's entries "ruleentity" and "orgentity". Operations: "planadd",
 * "plandel", "save". Picking another card whose plan was edited asks first ("cardSwitch"; the card left is
 * "oldRow", the card picked "newRow" in the page cache).
 */
public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, SelectRowsEventListener {
    protected static final String PLAN_ENTRY = "planentity";

    /** Plan field -> card row field. */
    protected Map<String, String> planFieldMap = new LinkedHashMap<>();

    /** The share plan entity. */
    protected abstract String getSharePlanEntityName();

    /** The stored plans shown (each becomes a card). */
    protected abstract DynamicObject[] loadPlanDatas();

    /** One stored plan, or null. */
    protected abstract DynamicObject loadPlanData(Long id);

    /** The plan's rule and org pickers go to beforeF7Select (setRuleFilter, setOrgFilter). */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : new String[]{"rule", "org"}) {
            if (getControl(key) instanceof BasedataEdit) {
                ((BasedataEdit) getControl(key)).addBeforeF7SelectListener(this);
            }
        }
        if (getControl(PLAN_ENTRY) instanceof CardEntry) {
            ((CardEntry) getControl(PLAN_ENTRY)).addSelectRowsListener(this);
        }
    }

    /** Another card picked: the card left, if its plan differs from the stored one, asks first; otherwise the card is shown. */
    @Override
    public void selectRowsChange(SelectRowsEvent e) {
        int row = e.getNewRows().get(0);
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, getSelectRows());
        if (row != getSelectRows() && card.getLong("id") != 0L && isDataChange(card, loadPlanData(card.getLong("id")))) {
            getPageCache().put("newRow", String.valueOf(row));
            getView().showConfirm("方案已修改，切换后将放弃修改，确定要切换吗？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("cardSwitch", this));
        } else if (row != getSelectRows()) {
            selectListRow(row);
        }
    }

    /** Fills planFieldMap with the fields every plan has. */
    protected void initData() {
        planFieldMap.put("number", "carnumber");
        planFieldMap.put("name", "carname");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
        getModel().deleteEntryData(PLAN_ENTRY);
        for (DynamicObject plan : loadPlanDatas()) {
            innerLoadData(plan);
        }
        if (getModel().getEntryRowCount(PLAN_ENTRY) == 0) {
            createNewPlan(0);
            // the new plan's card takes the defaults set in the header (no change events while the data loads)
            setCardViewField(getModel().getDataEntity(), 0);
        } else {
            selectListRow(0);
        }
        setVisible();
    }

    /** Adds a card row for a stored plan and makes it current. */
    protected void innerLoadData(DynamicObject planRow) {
        int rowIndex = getModel().createNewEntryRow(PLAN_ENTRY);
        getModel().setValue("id", planRow.get("id"), rowIndex);
        setCardViewField(planRow, rowIndex);
        getModel().setEntryCurrentRowIndex(PLAN_ENTRY, rowIndex);
    }

    /** Writes the plan's fields to the card row (planFieldMap). */
    protected void setCardViewField(DynamicObject planRow, int rowIndex) {
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            getModel().setValue(field.getValue(), planRow.get(field.getKey()), rowIndex);
        }
    }

    /** The selected card row (0 when none is current). */
    protected int getSelectRows() {
        int row = getModel().getEntryCurrentRowIndex(PLAN_ENTRY);
        return Math.max(row, 0);
    }

    /** Shows card row `row`: its fields in the header, its stored rules and orgs in the entries (the card shown stays as edited). */
    protected void selectListRow(int row) {
        if (row < 0 || row >= getModel().getEntryRowCount(PLAN_ENTRY) || String.valueOf(row).equals(getPageCache().get("oldRow"))
                && getModel().getEntryRowEntity(PLAN_ENTRY, row).getLong("id") == getModel().getDataEntity().getLong("id")) {
            return;
        }
        String shown = getPageCache().get("oldRow");
        DynamicObject left = shown == null || Integer.parseInt(shown) >= getModel().getEntryRowCount(PLAN_ENTRY) ? null
                : getModel().getEntryRowEntity(PLAN_ENTRY, Integer.parseInt(shown));
        if (left != null && left.getLong("id") == 0L && left.get("carnumber") != null && left.get("carnumber").equals(getModel().getValue("number"))) {
            // an unsaved plan's rules and orgs stay with its card, as the host keeps them in the card's own rows
            unsaved.put(left, new List[]{values("ruleentity", "rule"), values("orgentity", "org")});
        }
        getModel().setEntryCurrentRowIndex(PLAN_ENTRY, row);
        getPageCache().put("oldRow", String.valueOf(row));
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, row);
        getModel().beginInit();
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            getModel().setValue(field.getKey(), card.get(field.getValue()));
        }
        getModel().setValue("id", card.get("id"));
        getModel().deleteEntryData("ruleentity");
        getModel().deleteEntryData("orgentity");
        long id = card.getLong("id");
        DynamicObject plan = id == 0L ? null : loadPlanData(id);
        if (plan != null) {
            for (DynamicObject rule : plan.getDynamicObjectCollection("ruleentity")) {
                int r = getModel().createNewEntryRow("ruleentity");
                getModel().setValue("rule", rule.get("rule"), r);
            }
            for (DynamicObject org : plan.getDynamicObjectCollection("orgentity")) {
                int r = getModel().createNewEntryRow("orgentity");
                getModel().setValue("org", org.get("org"), r);
            }
        } else if (unsaved.containsKey(card)) {
            for (int i = 0; i < 2; i++) {
                for (Object value : unsaved.get(card)[i]) {
                    getModel().setValue(i == 0 ? "rule" : "org", value, getModel().createNewEntryRow(i == 0 ? "ruleentity" : "orgentity"));
                }
            }
        }
        getModel().endInit();
        getView().updateView();
        afterRestPlanName(row);
    }

    private final Map<DynamicObject, List<Object>[]> unsaved = new IdentityHashMap<>();

    private List<Object> values(String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(entry)) {
            values.add(row.get(field));
        }
        return values;
    }

    /** After a card was shown (row index; -1 for none). */
    protected void afterRestPlanName(Integer startRowIndex) {
    }

    /**
     * The plan as it is edited: the card row's fields (planFieldMap) and id, with the rules and
     * orgs of the entries.
     */
    protected DynamicObject getPlanObject(DynamicObject cardRow) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        plan.set("id", cardRow.get("id"));
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            plan.set(field.getKey(), cardRow.get(field.getValue()));
        }
        DynamicObjectCollection rules = plan.getDynamicObjectCollection("ruleentity");
        for (DynamicObject row : getModel().getEntryEntity("ruleentity")) {
            if (row.get("rule") != null) {
                rules.addNew().set("rule", row.get("rule"));
            }
        }
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentity");
        for (DynamicObject row : getModel().getEntryEntity("orgentity")) {
            if (row.get("org") != null) {
                orgs.addNew().set("org", row.get("org"));
            }
        }
        return plan;
    }

    /** Whether the edited plan differs from its stored copy. */
    protected boolean isDataChange(DynamicObject newRowPlan, DynamicObject planRow) {
        return false;
    }

    /** The "planadd" operation: a new plan card. */
    protected void planAdd(AfterDoOperationEventArgs args) {
        createNewPlan(getModel().getEntryRowCount(PLAN_ENTRY));
        setVisible();
    }

    /** Adds an empty plan card at the end and shows it. */
    protected void createNewPlan(int selectRow) {
        int row = getModel().createNewEntryRow(PLAN_ENTRY);
        getModel().setValue("id", 0L, row);
        getModel().setValue("carnumber", "SP" + System.currentTimeMillis(), row);
        selectListRow(row);
    }

    /** Shows the controls that depend on the cards. */
    protected void setVisible() {
        getView().setVisible(getModel().getEntryRowCount(PLAN_ENTRY) > 0, "ruleentity", "orgentity");
    }

    /** Checks before the selected plan is saved; false stops the save. */
    protected boolean beforeSavePlan() {
        return true;
    }

    /** Asks the user before a change that clears the plan's rules and orgs. */
    /** The answer to deleting the shared orgs selected ("orgDeleteConform"): Yes deletes those rows of "orgentity". */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("orgDeleteConform".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            int[] rows = ((EntryGrid) getControl("orgentity")).getSelectRows().clone();
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                getModel().deleteEntryRow("orgentity", rows[i]);
            }
        } else if ("bar_close".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // "直接退出": closes without saving
            getView().close();
        }
    }

    protected void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
        getView().showConfirm("修改后将清空共享规则及共享组织，确定要修改吗？", MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /** Narrows the org picker of the plan's orgs. */
    protected void setOrgFilter(BeforeF7SelectEvent event) {
    }

    /** Narrows the rule picker of the plan's rules. */
    protected void setRuleFilter(BeforeF7SelectEvent event) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty() == null ? null : event.getProperty().getName();
        if ("org".equals(name)) {
            setOrgFilter(event);
        } else if ("rule".equals(name)) {
            setRuleFilter(event);
        }
    }

    /** A header field of a plan follows into the selected card row. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String card = planFieldMap.get(e.getProperty().getName());
        if (card != null && getModel().getEntryRowCount(PLAN_ENTRY) > 0) {
            getModel().setValue(card, getModel().getValue(e.getProperty().getName()), getSelectRows());
        }
    }

    /** "save": the selected plan is checked and stored (its card gets the id). */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate) || !"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        if (getModel().getEntryRowCount(PLAN_ENTRY) == 0 || !beforeSavePlan()) {
            args.setCancel(true);
            return;
        }
        int row = getSelectRows();
        DynamicObject plan = getPlanObject(getModel().getEntryRowEntity(PLAN_ENTRY, row));
        if (plan.getLong("id") != 0L) {
            DynamicObject stored = loadPlanData(plan.getLong("id"));
            if (stored != null) {
                for (String key : new String[]{"creator", "createtime", "status", "enable"}) {
                    if (stored.containsProperty(key)) {
                        plan.set(key, stored.get(key));
                    }
                }
            }
        } else {
            plan.set("createtime", new java.util.Date());
            plan.set("enable", "1");
            plan.set("status", "C");
        }
        plan.set("modifytime", new java.util.Date());
        // stored by the entity's save operation, whose validators may refuse the plan
        OperationResult result = OperationServiceHelper.executeOperate("save", getSharePlanEntityName(), new DynamicObject[]{plan}, OperateOption.create());
        if (result.getSuccessPkIds().isEmpty()) {
            result.getAllErrorOrValidateInfo().forEach(error -> getView().showErrorNotification(error.getMessage()));
            args.setCancel(true);
            return;
        }
        getModel().getEntryRowEntity(PLAN_ENTRY, row).set("id", result.getSuccessPkIds().get(0));
        getModel().setValue("id", result.getSuccessPkIds().get(0));
    }

    /** "planadd" adds a card; "plandel" deletes the selected plan (stored too). */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("planadd".equals(key)) {
            planAdd(args);
        } else if ("plandel".equals(key) && getModel().getEntryRowCount(PLAN_ENTRY) > 0) {
            int row = getSelectRows();
            long id = getModel().getEntryRowEntity(PLAN_ENTRY, row).getLong("id");
            if (id != 0L) {
                DeleteServiceHelper.delete(getSharePlanEntityName(), new QFilter[]{new QFilter("id", "=", id)});
            }
            getModel().deleteEntryRow(PLAN_ENTRY, row);
            if (getModel().getEntryRowCount(PLAN_ENTRY) > 0) {
                selectListRow(Math.max(0, row - 1));
            }
            setVisible();
        }
    }
}
