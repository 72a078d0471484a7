/*
 * Shows the small-scale current-period payment lines for one declaration in a tree entry grid, and
 * writes each cell edit back through the formula service. afterCreateNewData finds the declaration
 * header with YbnsrService. It then queries the detail rows by org, deadline and header id, fills
 * the grid, and locks or dashes cells per line through setEnable. While filling, it stores each
 * grid row's line number in the page cache under "treeentryentity#<rowIndex>". propertyChanged
 * reads that entry back to build the cell id, so it depends on afterCreateNewData having run
 * first. After saving an edit it records the old and new amounts and refreshes the view.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;

public class SmallScaleCurrentPayFormPlugin extends AbstractFormPlugin implements TreeNodeQueryListener {
    /**
     * Key of the tree entry grid, also used as the prefix of the page-cache keys that map a grid
     * row index to its line number.
     */
    public static final String treeentryentity = "treeentryentity";

    @Override
    public void registerListener(EventObject e) {
        // The grid reports cell clicks to this plugin.
        TreeEntryGrid entryGrid = this.getControl(treeentryentity);
        entryGrid.addCellClickListener(this);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object startDate = customParams.get("startDate");
        Object endDate = customParams.get("endDate");
        Object orgid = customParams.get("orgid");
        String deadLine = (String) customParams.get("deadLine");
        String draftpurpose = (String) customParams.get("draftpurpose");
        String templateType = TaxDeclareHelper.getXgmTemplateType(deadLine, draftpurpose);
        // A draft purpose of "sjjt" switches to the alternative payment entity; the cell id below
        // is built from this name.
        String dataName = "sjjt".equals(draftpurpose) ? "tcvat_xgm_current_pay_jt" : "tcvat_xgm_current_payment";
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldObjValue = changeData.getOldValue();
        // Both amounts default to zero and are parsed only when old and new values are both
        // strings or both BigDecimal; mixed or null pairs are recorded as zero.
        BigDecimal nValue = BigDecimal.ZERO;
        BigDecimal oldValue = BigDecimal.ZERO;
        if (oldObjValue instanceof String && newValue instanceof String) {
            // Thousands separators are removed before the numeric check, so "1,234.50" parses to
            // 1234.50. Text that does not match the plain-number pattern, such as the "——"
            // placeholder, stays zero.
            String newValueStr = ((String) newValue).replace(",", "");
            if (newValueStr.matches("[-+]?\\d+(?:\\.\\d+)?")) {
                nValue = new BigDecimal(newValueStr);
            }
            String oldValueStr = ((String) oldObjValue).replace(",", "");
            if (oldValueStr.matches("[-+]?\\d+(?:\\.\\d+)?")) {
                oldValue = new BigDecimal(oldValueStr);
            }
        }
        if (oldObjValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            nValue = (BigDecimal) newValue;
            oldValue = (BigDecimal) oldObjValue;
        }
        // Cell ids use the row's line number (ewblxh), kept by afterCreateNewData for each grid row:
        // an edit of line 3's incomeincludtax gives "tcvat_xgm_current_payment#3#incomeincludtax".
        String rowNo = this.getPageCache().get(treeentryentity + "#" + changeData.getRowIndex());
        // 当前列字段
        String cellId = dataName + "#" + rowNo + "#" + propertyName;
        // 先公共查询取数入库
        FormulaService.query(this.getPageCache(), templateType, orgid.toString(), startDate.toString(), endDate.toString(), false);
        // 再单元格编辑校验，编辑后值入库
        Map<String, String> newData = FormulaService.cal(getPageCache(), cellId, newValue == null ? "" : newValue.toString());
        // 表保存
        DataSaveService.mapToTable("tcvat_nsrxx", newData);
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        // Logs the numeric old and new values against the draft type and number passed in by the
        // opener.
        RecordDraftModifyDataService.recordModify((String) orgid, oldValue, nValue, "0", drafttype, draftnumber);
        // The refresh reloads the form with the saved values, and sendFormAction pushes the
        // pending view changes to the client.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        Object startDate = customParams.get("startDate");
        Object endDate = customParams.get("endDate");
        String deadLine = (String) customParams.get("deadLine");
        String draftpurpose = (String) customParams.get("draftpurpose");
        // 判断增量数据时期末截止日期
        Date taxEndDate = DateUtils.stringToDate2((String)customParams.get("taxenddate"));
        String templateType = TaxDeclareHelper.getXgmTemplateType(deadLine, draftpurpose);
        // orgid must be a numeric string; Long.parseLong throws on anything else.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid));
        QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
        // 查询数据
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate.toString(), endDate.toString(), null);
        // When no declaration header is found, the grid stays empty, but the collapse, readonly
        // and parent-cache steps below still run.
        String id = "";
        if (null != dyo) {
            String dataName = "sjjt".equals(draftpurpose) ? "tcvat_xgm_current_pay_jt" : "tcvat_xgm_current_payment";
            id = dyo.getString("id");
            QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, id);
            // The query orders by period and then line, but the rows are re-sorted below by line
            // number alone so the grid follows line order.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(dataName, "id,org,pid,serialno,ewblxh,sbbid,taxperiod,description,incomeincludtax,specialincludtax,diffammount,salesincludtax,taxrate,salesexcludtax,taxableamount,taxfreeamount", new QFilter[]{deadLineFilter,orgFilter, sbbidFilter}, "taxperiod,ewblxh");
            if (genericObjects.size() > 0) {
                genericObjects.sort(Comparator.comparing(g -> g.getInt("ewblxh")));
                
                // Decimal format descriptor with two decimals, passed to TemplateUtils.dataFormat
                // to turn the amounts into display strings.
                EntityField field = new EntityField();
                field.setFieldType("Decimal");
                field.setScale(2);
                
                IDataModel model = this.getModel();
                // All loading writes, including the "——" placeholders from setEnable, are
                // bracketed by beginInit and endInit; updateView then repaints the grid once.
                model.beginInit();
                for (DynamicObject dynamicObject : genericObjects) {
                    Date currentDate = DateUtils.stringToDate2(dynamicObject.getString("taxperiod") + "-01");
                    // line is zero-based: ewblxh 25 becomes 24, which is the value the filter
                    // below and setEnable test.
                    int line = Integer.parseInt(dynamicObject.get("ewblxh").toString())-1;
                    /**
                     * 有期末截止日期时，只显示截止日期之前的时期，第25行始终显示
                     */
                    if (null == taxEndDate || (currentDate.before(taxEndDate) || 24 == line)) {
                        // The grid index can differ from the line number because rows after the
                        // cut-off date are skipped. For example, if only ewblxh 25 survives, it
                        // lands at index 0 and the cache maps "treeentryentity#0" to "25".
                        int index = model.createNewEntryRow(treeentryentity);
                        this.getPageCache().put(treeentryentity + "#" + index, String.valueOf(line + 1));
                        model.setValue("id", dynamicObject.get("id"), index);
                        model.setValue("org", dynamicObject.get("org"), index);
                        model.setValue("taxperiod", dynamicObject.get("taxperiod"), index);
                        // 25行其他不设置申报年所属季度
                        if ("25".equals(dynamicObject.get("ewblxh").toString())){
                            this.getView().setEnable(Boolean.FALSE, index, "salesexcludtax");
                            model.setValue("taxperiod", null, index);
                        }
                        model.setValue("serialno", dynamicObject.get("serialno"), index);
                        model.setValue("description", dynamicObject.get("description"), index);
                        model.setValue("incomeincludtax", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("incomeincludtax").setScale(2, RoundingMode.HALF_UP), field), index);
                        model.setValue("specialincludtax", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("specialincludtax").setScale(2, RoundingMode.HALF_UP), field), index);
                        model.setValue("diffammount", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("diffammount").setScale(2, RoundingMode.HALF_UP), field), index);
                        model.setValue("salesincludtax", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("salesincludtax").setScale(2, RoundingMode.HALF_UP), field), index);
                        // A stored rate of exactly 103 shows the localized "1% or 3%" label; any
                        // other rate is rounded to a whole number with a percent sign, so 3.00
                        // becomes "3%".
                        if (dynamicObject.getBigDecimal("taxrate").compareTo(new BigDecimal("103")) != 0) {
                            model.setValue("taxrate", dynamicObject.getBigDecimal("taxrate").setScale(0, RoundingMode.HALF_UP)+"%", index);
                        } else {
                            String taxrate = ResManager.loadKDString("1%或3%", "SmallScaleCurrentPayFormPlugin_0", "taxc-tcvat");
                            model.setValue("taxrate", taxrate, index);
                        }
                        // Unlike the other amounts, salesexcludtax is set as a rounded BigDecimal,
                        // not a formatted string.
                        model.setValue("salesexcludtax", dynamicObject.getBigDecimal("salesexcludtax").setScale(2, RoundingMode.HALF_UP), index);
                        model.setValue("taxableamount", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("taxableamount").setScale(2, RoundingMode.HALF_UP), field), index);
                        model.setValue("taxfreeamount", TemplateUtils.dataFormat(dynamicObject.getBigDecimal("taxfreeamount").setScale(2, RoundingMode.HALF_UP), field), index);
                        // setEnable runs after the values are set so that its "——" placeholders
                        // overwrite the loaded amounts.
                        setEnable(line, index, model);
                    }
                }
                model.endInit();
                this.getView().updateView(treeentryentity);
            }
        }
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Expands every tree node.
        treeEntryGrid.setCollapse(false);
        // The opener must pass the "readonly" custom parameter, because the cast unboxes it
        // directly.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "treeentryentity");
        }
        String entityId = this.getView().getEntityId();
        // Looks up the draft-export plugin class name registered for this form's entity.
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // 数据包分录页面缓存针对二开表单进入方案取不到缓存
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getParentView().getPageCache();
        }
        // The four keys go to the grandparent view's cache only when both ancestor views exist;
        // pluginFeildExpandStr is always set empty.
        if (parentPageCache != null) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", treeentryentity);
            parentPageCache.put("pluginFeildExpandStr", "");
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    /**
     * 设置行样式
     * @param line 行号（ewblxh）减一
     * @param index
     * @param model
     */
    private void setEnable(int line, int index, IDataModel model) {
        // 列设置
        if (4 != line && 12 != line && 20 != line) {
            this.getView().setEnable(Boolean.FALSE, index, "specialincludtax");
        }
        if (3 != line && 11 != line && 19 != line) {
            this.getView().setEnable(Boolean.FALSE, index, "diffammount");
        }
        if (5 == line || 13 == line || 21 == line) {
            this.getView().setEnable(Boolean.FALSE, index, "salesexcludtax");
        }
        if (7 == line || 15 == line || 23 == line || 24 == line) {
            this.getView().setEnable(Boolean.FALSE, index, "salesexcludtax");
        }

        // 单元格设置
        if ((6 <= line && 7 >= line) || (14 <= line && 15 >= line) || (22 <= line && 24 >= line)) {
            // The dash is written as the cell value, replacing the loaded amount. If it is later
            // edited, propertyChanged treats it as zero.
            model.setValue("incomeincludtax", "——", index);
        }
        if ((5 <= line && 7 >= line) || (13 <= line && 15 >= line) || (21 <= line && 24 >= line)) {
            model.setValue("specialincludtax", "——", index);
        }
        if (0 == line || 4 == line || (6 <= line && 8 >= line) || 12 == line || (14 <= line && 16 >= line) || 20 == line|| (22 <= line && 24 >= line)){
            model.setValue("diffammount", "——", index);
            model.setValue("salesincludtax", "——",  index);
        }
        if (0 == line || (4 <= line && 8 >= line) || (12 <= line && 16 >= line) || (20 <= line && 24 >= line)){
            model.setValue("taxrate", "——",  index);
        }
        if ((5 <= line && 6 >= line) || (13 <= line && 14 >= line) || (21 <= line && 22 >= line)) {
            model.setValue("taxableamount", "——", index);
            model.setValue("taxfreeamount", "——", index);
        }
    }

    /**
     * Empty because every row is created up front in afterCreateNewData.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {

    }
}
