/*
 * A list plugin for draft records that adjusts filters, hyperlinks, column display and operation
 * results, routing every data lookup through one JzjtService instance. When the filter panel is
 * built, the organisation filter is limited to orgs returned by queryYbnsrOrgIdsWithPerm for the
 * current user, app and bill form, and the jzjt type filter is filled from queryJzjtType. Clicking
 * the tssqb_billno link opens the linked tssqb declare page with its participating draft ids.
 * After a successful createsqb operation, the selected drafts are validated and then passed to a
 * new jzjt_tssqb declare page.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.collections4.CollectionUtils;

public class TsjsDraftListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    private static final String SBBID = "sbbid";
    /**
     * Used to split the text from checkBeforeCreateSqb into lines, so the line count can choose
     * between a notification and a modal result.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Created once per plugin instance and shared by every handler below.
     */
    private JzjtService jzjtService = new JzjtService();
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what routes its clicks to beforeClick.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button source = (Button)evt.getSource();
        if("btnok".equals(source.getKey())) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // More than five selected rows cancels the click before any operation runs;
            // afterDoOperation repeats the same limit for createsqb.
            if (selectedRows.size() > 5) {
                this.getView().showErrorNotification(ResManager.loadKDString("生成失败，请最多选择5行数据生成申请表。", "TsjsDraftListPlugin_0",
                        "taxc-tcvat", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                long userId = RequestContext.get().getCurrUserId();
                String entityid = ((ListView)this.getView()).getBillFormId();
                String appid = this.getView().getFormShowParameter().getAppId();
                List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
                // The set of permitted org ids decides below whether the current org can be the
                // default.
                Set<Long> orgIdSet = taxpayers.stream().map(o-> o.getLong("orgid")).collect(Collectors.toSet());
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                List<ComboItem> comboItems = typeColumn.getComboItems();

                List<ComboItem> comboItemList = jzjtService.buildOrgComboItems(comboItems, taxpayers, orgIdSet);
                typeColumn.setComboItems(comboItemList);
                long orgId = RequestContext.get().getOrgId();
                // The default is the current org when it is permitted, otherwise the first
                // taxpayer returned; for example, current org 100 with results [200, 300] gives
                // "200", and an empty result leaves no default.
                if (orgIdSet.contains(orgId)) {
                    column.setDefaultValue(String.valueOf(orgId));
                }else {
                    if (CollectionUtils.isNotEmpty(taxpayers)) {
                        column.setDefaultValue(String.valueOf(taxpayers.get(0).getLong("orgid")));
                    }
                }
            } else if ("jzjttype.fbasedataid.value".equals(column.getFieldName())) {
                // 获取汇总集团types
                DynamicObjectCollection jzjtTypes = jzjtService.queryJzjtType();
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                List<ComboItem> comboItems = new ArrayList<>();

                for (DynamicObject jzjtType : jzjtTypes) {
                    // The item caption comes from the type's "value" field and its stored value
                    // from its "id", which matches the jzjttype.fbasedataid.value filter field.
                    ComboItem comboItem = new ComboItem(new LocaleString(jzjtType.getString("value")), jzjtType.getString("id"));
                    comboItems.add(comboItem);
                }
                typeColumn.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("tssqb_billno".equals(args.getFieldName())) {
            //将默认的超链接打开单据关闭，自定义打开方式
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // With no current row there is no draft key to look up, so nothing opens.
            if (currentSelectedRowInfo == null) {
                return;
            }
            // Finds the tssqb linked to this draft; when none exists the link does nothing,
            // because the default open was already cancelled.
            DynamicObject object = jzjtService.loadSingleTssqbByTsjsDraftId(currentSelectedRowInfo.getPrimaryKeyValue());
            if (object != null) {
                // The callback adds a comma-joined "draftIds" entry; for example, linked drafts 11
                // and 12 give "11,12". With no linked drafts the key is not set at all.
                Map<String, Object> customParams = jzjtService.buildMultiSbbCustomParams(object, (sqb, map) -> {
                    DynamicObjectCollection jzjtdraft = sqb.getDynamicObjectCollection("jzjtdraft");
                    if (CollectionUtils.isNotEmpty(jzjtdraft)) {
                        // 这里拼接所有参与汇总的草稿id
                        map.put("draftIds", jzjtdraft.stream().map(draft -> draft.getString("fbasedataid.id")).collect(Collectors.joining(",")));
                    }
                });
                String type = object.getString("templatetype.number");
                // A missing template number becomes an empty string rather than null.
                showDeclarePage(StringUtils.trimToEmpty(type), customParams, null, object);
            }
        } else {
            super.billListHyperLinkClick(args);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The field name comparison ignores case.
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) this.getView()).getBillFormId();
            String appid = this.getView().getFormShowParameter().getAppId();
            List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // 只显示有权限的组织
            QFilter orgQfilter = new QFilter("id", "in", taxpayers.stream().map(o-> o.getLong("orgid")).toArray());
            args.getQfilters().add(orgQfilter);
        } else if("jzjttype.fbasedataid.id".equalsIgnoreCase(args.getFieldName())){
            // 获取汇总集团types
            QFilter bizQfilter = new QFilter("bizdef.number", "=", "jmxmmc_jzjt");
            QFilter statsFilter = new QFilter("status", "=", Boolean.TRUE);
            args.getQfilters().add(bizQfilter);
            args.getQfilters().add(statsFilter);
        }
    }

    /**
     * 格式化申请状态和所属期列
     *
     * @param e 事件参数
     */
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject rowData = e.getRowData();

        if ("tssqzt".equals(columnDesc.getKey())) {
            // The property is checked first, because rows whose type lacks entryentity.tssqb leave
            // the column unformatted.
            if (rowData.getDynamicObjectType().getProperties().containsKey("entryentity.tssqb")) {
                DynamicObject tssqb = rowData.getDynamicObject("entryentity.tssqb");
                if (tssqb != null) {
                    DynamicObjectCollection entryentity = tssqb.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isNotEmpty(entryentity)) {
                        // Only the first entry's bljd value is shown; an empty entry collection
                        // leaves the cell as it is.
                        String bljd = entryentity.get(0).getString("bljd");
                        ComboProp property = (ComboProp) entryentity.getDynamicObjectType().getProperty("bljd");
                        // getItemByName converts the stored combo value into its display item.
                        e.setFormatValue(property.getItemByName(bljd));
                    }
                }
            }
        } else if ("taxperiod".equals(columnDesc.getKey())) {
            // Shows the period as a start-to-end range from skssqq and skssqz, using the current
            // user's date format.
            String date = DateUtils.getStartToEndDate(rowData.getDate("skssqq"), rowData.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        // Reloads the full draft by primary key, because the list row object may not carry its
        // entries.
        DynamicObject jzjtObject = jzjtService.loadSingleTsjsDraft(object.getPkValue());
        DynamicObjectCollection entryentity = jzjtObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(entryentity)) {
            // Only the first entry's sbbid is passed; with no entries the sbbid key is absent from
            // the parameters.
            customParams.put(SBBID, entryentity.get(0).getString("sbbid"));
        }
    }

    @Override
    public String getModelNumber() {
        // Supplies the model number that the base multi-query list uses for this report type.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // This list handles exactly one template type.
        return Collections.singletonList("jzjt_tsjsdg");
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = ((BillList) this.getControl("billlistap"));
        // "new" opens an empty declare page typed by getQuerytype, with no bill object.
        if ("new".equals(operateKey)) {
            String querytype = this.getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            this.showDeclarePage(querytype, custom, null, null);

        } else if ("createsqb".equals(evt.getOperateKey())) {
            // A null or unsuccessful result opens nothing, but the list is still refreshed at the
            // end.
            if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
                // 失败或者null跳过
            } else {
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The five-row limit is enforced again here because this handler reads the
                // selection independently of the btnok click check.
                if (selectedRows.size() > 5) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("生成失败，请最多选择5行数据生成申请表。", "TsjsDraftListPlugin_0", "taxc-tcvat",
                                    new Object[0]));
                    return;
                }
                //参与汇总的草稿
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // 加载草稿
                DynamicObject[] drafts = jzjtService.loadTsjsDraft(primaryKeyValues);
                // A non-blank result means at least one draft failed validation, and the page is
                // not opened.
                StringBuilder message = jzjtService.checkBeforeCreateSqb(drafts, selectedRows);
                if (StringUtils.isNotBlank(message.toString())) {
                    String[] messages = message.toString().split(SEPARATOR);
                    // For example, a message holding "A", the separator and "B" splits into two
                    // parts, so it goes to the modal result instead of a notification.
                    if(messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        //提示语太多显示不全的情况，使用模态框提示
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult);
                    }
                    return;
                }
                Map<String, Object> custom = new HashMap<>(16);
                custom.put("type", "jzjt_tssqb");
                // The organisation is taken from the first loaded draft; the checks above are
                // expected to reject mixed selections.
                custom.put("orgId", drafts[0].getString("org.id"));
                // The ids of all loaded drafts are joined with commas, in the order loadTsjsDraft
                // returned them.
                custom.put("draftIds", Stream.of(drafts).map(draft -> draft.getString("id")).collect(Collectors.joining(",")));

                this.showDeclarePage("jzjt_tssqb", custom, null, null);
            }
        } else if("viewflowchart".equals(evt.getOperateKey()) ) {
            // Only viewflowchart is passed to the base class; other operation keys skip the parent
            // handler.
            super.afterDoOperation(evt);
        }
        // Refreshes the list after every operation except the createsqb error paths, which return
        // before reaching this line.
        billList.refresh();
    }
}
