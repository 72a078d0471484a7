/*
 * Fills and formats a two-grid draft form from a draft's stored account data. When new data is
 * created, init reads the custom show parameters and finds the draft record. It loads that draft's
 * account rows into entryentity and its input-tax rows into entryentity1, highlights cells
 * recorded as edited, and sets column visibility from the loaded rows, the parameters and the
 * policy-confirmation rule JSON. While either grid renders, packageData masks amounts as "--" and
 * removes their links, and a click on a linked cell collects the row's values and opens a modal
 * detail list for that amount.
 */
package kd.taxc.tcvat.formplugin.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AddDeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * Fields of the second grid carry the suffix "1" (id1, ruleid1, inputtax1, and so on).
 * hyperLinkClick and markEditCell1 rely on this and address the matching field by appending the
 * suffix.
 */
public class AddDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * Supplies the rows of the second grid through queryJjdjJxseDraft.
     */
    private AddDeductionService addDeductionService = new AddDeductionService();

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid1 = this.getControl("entryentity1");
        // The same packageData handler serves both grids and branches only on the column key, so
        // the two grids' column keys must stay distinct, as the "1" suffix keeps them.
        entryGrid1.addPackageDataListener(this::packageData);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid1 = this.getControl("entryentity1");
        // This plugin is the click listener of both grids; hyperLinkClick tells them apart by the
        // grid's entry key.
        entryGrid1.addHyperClickListener(this);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    public void afterCreateNewData(EventObject e){
        // init runs first, so both grids are filled before the view is disabled and the page id is
        // published.
        init();
        // The readonly parameter is cast and unboxed directly, so it is expected in the show
        // parameters. Only the first grid is disabled; entryentity1 keeps its state.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly){
            this.getView().setEnable(Boolean.FALSE,"entryentity");
        }
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // Each ancestor is checked before the next is read, so a form opened with fewer than three
        // ancestor views skips publishing instead of dereferencing null.
        if (this.getView().getParentView() != null
                && this.getView().getParentView().getParentView() != null
                && this.getView().getParentView().getParentView().getParentView() != null){
            parentPageCache = this.getView().getParentView().getParentView().getParentView().getPageCache();
        }
        if (parentPageCache != null){
            // These entries tell the page three levels up which draft page, grid and plugin class
            // to use; pluginFeildExpandStr is cleared with null.
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", "entryentity");
            parentPageCache.put("pluginFeildExpandStr",null);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    /**
     * Loads both grids from the draft named by the custom parameters, then sets column visibility.
     * Several setVisible calls target the same columns, so the last one reached decides.
     */
    public void init() {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO addDeductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String draftnumber = (String) customParams.getOrDefault("draftnumber", "");
        Object orgid =customParams.get("orgid");
		DraftMetaDataDTO dto = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
		// The period strings are parsed to dates only for the deadline lookup; the draft query
		// below takes them as strings.
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // orgid has toString called on it with no null check, so it must be present. The deadline
        // type decides later whether the tax period columns show.
        String deadLine = TaxDeclareHelper.getDeadLine(dto.getDraftPurpose(), customParams.get("orgid").toString(),skssqq,skssqz);
        // The draft is found by template type, org, period start and end and draft purpose. Its id
        // links the account rows through sbbid and the policy record through getPolicyConfirm.
        DynamicObject draftObject = StatusUtils.queryOne(addDeductionMetaData.getTemplateType(), (String)orgid,(String)  customParams.get("skssqq"),( String) customParams.get("skssqz"),addDeductionMetaData.getDraftPurpose());
        QFilter sbbidFilter =  new QFilter("sbbid", "=", draftObject.getString("id"));
        // Rows come back sorted by tax period, service type and jjdj, and that order becomes the
        // grid row order.
        DynamicObjectCollection jjdjCollection = QueryServiceHelper.query(addDeductionMetaData.getAddDeduction().getAccountMetaDataName(),
                "id,servicetype,description,serialno,ruleid,jjdj_currentdecrease,jjdj_currentamount,jjdj_rate,jjdj,taxperiod,currentamount,currentdecrease,rowno,accountorg,bizdimension,taxplan", new QFilter[] {sbbidFilter},
                "taxperiod,servicetype,jjdj");
        if (jjdjCollection.size() > 0) {
            // Bulk writes happen between beginInit and endInit, and updateView afterwards
            // refreshes the grid display.
            model.beginInit();
            // All rows are created at once and rowIndex advances with the loop, so grid row i
            // holds query record i.
            model.batchCreateNewEntryRow("entryentity", jjdjCollection.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : jjdjCollection) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                // ruleid, taxplan, bizdimension and accountorg are written as Long ids;
                // hyperLinkClick later reads the two reference fields back as DynamicObject.
                model.setValue("ruleid", dynamicObject.getLong("ruleid"), rowIndex);
                model.setValue("description", dynamicObject.get("description"), rowIndex);
                model.setValue("servicetype", dynamicObject.get("servicetype"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("jjdj", dynamicObject.get("jjdj"), rowIndex);
                model.setValue("jjdj_rate", dynamicObject.get("jjdj_rate"), rowIndex);
                model.setValue("jjdj_currentamount", dynamicObject.get("jjdj_currentamount"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("jjdj_currentdecrease", dynamicObject.get("jjdj_currentdecrease"), rowIndex);
                model.setValue("currentdecrease", dynamicObject.get("currentdecrease"), rowIndex);
                model.setValue("rowno", dynamicObject.get("rowno"), rowIndex);
                model.setValue("taxplan", dynamicObject.getLong("taxplan"), rowIndex);
                Long bizdimension = dynamicObject.getLong("bizdimension");
                model.setValue("bizdimension", bizdimension,
                        rowIndex);
                Long accountorg = dynamicObject.getLong("accountorg");
                model.setValue("accountorg",accountorg,
                        rowIndex);
                // The prefix combines draft number, org, tax period, account org, business
                // dimension and rule id, so an edit record matches only the row with all six
                // values.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), dynamicObject.getString("taxperiod"), String.valueOf(accountorg),
                        String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
                // markEditCell receives the full grid key here, while markEditCell1 below receives
                // only the suffix.
                markEditCell(uniquekeyprefix,addDeductionMetaData.getAddDeduction().getAccountMetaDataName(),rowIndex,"entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        else{
        	// With no account rows, description and jjdj are hidden and the rate and amount
        	// columns are shown. The setVisible calls at the end of init can override both
        	// choices.
        	this.getView().setVisible(false, "description" ,"jjdj");
        	this.getView().setVisible(true, "jjdj_rate", "jjdj_currentamount", "jjdj_currentdecrease");
        }
        // The flag is first set from the input-tax rows' calcjjdj values; the policy check below
        // may force it true before it is last used.
        boolean fieldVisableStatus = false;
        DynamicObjectCollection jjdjJxseDraftCollection = this.addDeductionService.queryJjdjJxseDraft(addDeductionMetaData, draftObject.getString("id"));
        if (jjdjJxseDraftCollection.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity1",jjdjJxseDraftCollection.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : jjdjJxseDraftCollection) {
                model.setValue("id1", dynamicObject.get("id"), rowIndex);
                model.setValue("serialno1", dynamicObject.get("serialno"), rowIndex);
                model.setValue("ruleid1", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("taxperiod1",dynamicObject.get("taxperiod"),rowIndex);
                model.setValue("taxplan1",dynamicObject.getString("taxplan"),rowIndex);
                Long bizdimension = dynamicObject.getLong("bizdimension");
                model.setValue("bizdimension1", bizdimension,
                        rowIndex);
                Long accountorg = dynamicObject.getLong("accountorg");
                model.setValue("accountorg1",accountorg,
                        rowIndex);
                model.setValue("description1", dynamicObject.get("description"), rowIndex);
                model.setValue("servicetype1", dynamicObject.get("servicetype"), rowIndex);
                model.setValue("jjdj1", dynamicObject.get("jjdj"), rowIndex);
                model.setValue("not_jjdj_type1",dynamicObject.get("not_jjdj_type"),rowIndex);
                String calcjjdj = dynamicObject.getString("calcjjdj");
                // One row with calcjjdj "1" is enough to set the flag, and later rows cannot reset
                // it.
                if("1".equals(calcjjdj)) {
                	fieldVisableStatus = true;
                }
                model.setValue("calcjjdj1",calcjjdj,rowIndex);
                model.setValue("wfhf1",dynamicObject.get("wfhf"),rowIndex);
                model.setValue("inputtax1", dynamicObject.get("inputtax"), rowIndex);
                model.setValue("exportsales1", dynamicObject.get("exportsales"), rowIndex);
                model.setValue("currentperiodsales1", dynamicObject.get("currentperiodsales"), rowIndex);
                model.setValue("jjdj_jxse1", dynamicObject.get("jjdj_jxse"), rowIndex);

                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), dynamicObject.getString("taxperiod"), String.valueOf(accountorg),
                        String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
                // Edit records are looked up under the input-tax account type and painted on the
                // "1" grid.
                markEditCell1(uniquekeyprefix,addDeductionMetaData.getJjdjJxse().getAccountMetaDataName(),rowIndex,"1");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity1");

        }
        else {
        	// With no input-tax rows the flag stays false and the whole jjdj_jxse_flex container
        	// is hidden.
        	fieldVisableStatus = false;
        	this.getView().setVisible(false,  "jjdj_jxse_flex");
		}
        // This call sets the final visibility of the three rate and amount columns: they show only
        // when some input-tax row has calcjjdj "1". Example: the first grid is empty and no row is
        // flagged, so the columns are shown above and then hidden here.
        this.getView().setVisible(fieldVisableStatus, "jjdj_rate", "jjdj_currentamount", "jjdj_currentdecrease");
		String accountOrg = (String) customParams.get("accountorg");
		String businessdimension = (String) customParams.get("businessdimension");
		// Both flags arrive as strings, and any value other than "true", including null, hides the
		// columns in both grids.
		this.getView().setVisible("true".equals(accountOrg), "accountorg", "accountorg1");
		this.getView().setVisible("true".equals(businessdimension), "bizdimension", "bizdimension1");
		// Tax period columns show only when the deadline type equals "ajsb", ignoring case.
		this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod", "taxperiod1");

		// The policy record is dereferenced directly, so one is expected for every draft that
		// reaches this point.
		DynamicObject policyConfirm = TaxDeclareHelper.getPolicyConfirm(addDeductionMetaData.getPolicyConfirm().getAccountMetaDataName(), draftObject.getLong("id"));
		String ruledata = policyConfirm.getString("ruledata_tag");
		JSONObject ruleJson = JSONObject.parseObject(ruledata);
		// A null parsed object and a missing JJDJ array are treated alike; both leave rules null.
		JSONArray rules = null == ruleJson ? null : ruleJson.getJSONArray(RuleTypeEnum.JJDJ.name());
		// Without JJDJ rules the flag is forced true, and the account org and business dimension
		// columns of the first grid are hidden even when the accountorg or businessdimension
		// parameter was "true".
		if (null == rules) {
			fieldVisableStatus = true;
			this.getView().setVisible(false, "accountorg", "bizdimension");
		}
		// description and jjdj show only when no input-tax row is flagged and JJDJ rules exist.
		// Example: a single row with calcjjdj "1" hides them whatever the rules say.
		this.getView().setVisible(!fieldVisableStatus, "description" ,"jjdj");
    }

    /**
     * Runs for each cell while a grid renders. The source is the column's FieldEdit, and the
     * column key alone picks the rule, so one handler covers both grids.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        String columnDescKey = columnDesc.getKey();
        if (columnDescKey.equals("exportsales1") || columnDescKey.equals("currentperiodsales1")) {
            DynamicObject d = e.getRowData();
            String jzjt = d.getString("wfhf1");
            // A wfhf1 value of "0" masks both sales amounts on that row and removes both links,
            // while inputtax1 on the same row stays linked.
            if ("0".equals(jzjt)) {
                e.setFormatValue("--");
                e.setNoLinkKey(Arrays.asList("exportsales1", "currentperiodsales1"));
            }
        }
        /*
         * 本期调减类型的行不显示本期发生额，且不可穿透
         * */
        if (columnDescKey.equals("currentamount")) {
            DynamicObject d = e.getRowData();
            String jjdj = d.getString("jjdj");
            if ("currentreduction".equals(jjdj)) {
                e.setFormatValue("--");
                e.setNoLinkKey(Collections.singletonList("currentamount"));
            }
            // Rows whose ruleid is 0 lose the links on both amount columns, whatever their jjdj
            // type.
            if (d.getLong("ruleid") == 0) {
                e.setNoLinkKey(Arrays.asList("currentamount", "currentdecrease"));
            }
        }
        /*
         * 本期发生类型的行不显示调减额，且不可穿透
         * */
        if (columnDescKey.equals("currentdecrease")) {
            DynamicObject d = e.getRowData();
            String jjdj = d.getString("jjdj");
            if ("currentoccurrence".equals(jjdj)) {
                e.setFormatValue("--");
                e.setNoLinkKey(Collections.singletonList("currentdecrease"));
            }
            // Repeats the ruleid check so the rule holds whichever of the two amount columns
            // renders.
            if (d.getLong("ruleid") == 0) {
                e.setNoLinkKey(Arrays.asList("currentamount", "currentdecrease"));
            }
        }
		if (columnDescKey.equals("not_jjdj_type1")) {
            DynamicObject d = e.getRowData();
            // An empty not_jjdj_type1 reference shows "--" instead of a blank cell.
            if (null==d.getDynamicObject("not_jjdj_type1")) {
                e.setFormatValue("--");
            }
        }
    }

    /**
     * Highlights the cells of one grid row whose values are recorded as edited. A rowcode belongs
     * to the row when it starts with uniquekeyprefix, and its text after the last "&" names the
     * field. Example: with suffix "1", a rowcode ending in "&inputtax" paints cell inputtax1 at
     * rowIndex.
     */
    private void markEditCell1(String uniquekeyprefix, String dadraftType, int rowIndex,String  suffix) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 本表标记
        QFilter draftTypeFilter = new QFilter("drafttype", "=", dadraftType);
        QFilter draftIdFilter = new QFilter("draftnumber", "=", customParams.get("draftnumber"));
        // The edit table is queried once for each row. Each query returns every edit record of the
        // draft type and number, which is then narrowed in memory by prefix.
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[] {draftTypeFilter, draftIdFilter});

        // Nothing is styled when the draft has no edit records.
        if (!CollectionUtils.isEmpty(editList)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity"+suffix);
            // The Set drops duplicate field names, so each cell is styled once. A rowcode with no
            // "&" yields the whole string, because lastIndexOf returns -1.
            Set<String> rowCodeSet = editList.stream().filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).map(d -> {
                String rowcode = d.getString("rowcode");
                return rowcode.substring(rowcode.lastIndexOf("&") + 1, rowcode.length());
            }).collect(Collectors.toSet());

            rowCodeSet.forEach(r -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(rowIndex);
                cellStyle.setFieldKey(r+suffix);
                cellStyle.setBackColor("#DCFAE4");
                // Each field is sent as its own single-element style list.
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
            });
        }
    }
    
    /**
     * Opens the detail list for a clicked amount. The suffix is the grid key minus "entryentity":
     * empty for the account grid and "1" for the input-tax grid. It is appended to every field
     * name read from the clicked row.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo jjdjJxseDraftMetaData = draftMetaDataDTO.getJjdjJxse();
        EntryGrid source =(EntryGrid) evt.getSource();
        String entryKey = source.getEntryKey();
        String suffix = entryKey.replace("entryentity", "");
        int rowIndex = evt.getRowIndex();
        Long ruleid = (Long) this.getModel().getValue("ruleid" + suffix, rowIndex);
        // Reference fields hold DynamicObjects, and an empty reference becomes the id "0".
        String accoutorg = null != this.getModel().getValue("accountorg"+ suffix, rowIndex) ? ((DynamicObject)this.getModel().getValue("accountorg"+ suffix, rowIndex)).getString("id") : "0";
        String bizdimensionid = null != this.getModel().getValue("bizdimension"+ suffix, rowIndex) ? ((DynamicObject)this.getModel().getValue("bizdimension"+ suffix, rowIndex)).getString("id") : "0";
        String fieldName = evt.getFieldName();
        HashMap<String, Object> customParams = new HashMap<String, Object>();
		String serialno = (String) this.getModel().getValue("serialno" + suffix, rowIndex);
		customParams.put("taxaccountserialno", serialno);
        customParams.put("orgid", customParamMap.get("orgid"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("id", this.getModel().getValue("id" + suffix, rowIndex));
        customParams.put("ruleid", String.valueOf(ruleid));
        // replace removes every occurrence of the suffix, so "inputtax1" becomes "inputtax"; with
        // an empty suffix the name is unchanged.
        customParams.put("fieldName", fieldName.replace(suffix, ""));
        customParams.put("description", this.getModel().getValue("description" + suffix, rowIndex));
        // amount uses the suffixed field name, so it carries the value of the clicked cell itself.
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("taxPayerType", customParamMap.get("taxpayertype"));
        String currentSkssq = (String) this.getModel().getValue("taxperiod" + suffix, rowIndex);
        // The detail query is narrowed to the row's own tax period, while startDate and endDate
        // keep the draft's full period.
        customParams.put("skssqq", currentSkssq);
        customParams.put("skssqz", currentSkssq);
        customParams.put("startDate", customParamMap.get("skssqq"));
        customParams.put("endDate", customParamMap.get("skssqz"));
        // A missing business dimension is passed as a single space, whereas a missing account org
        // stays "0".
        customParams.put("bizdimensionid", "0".equals(bizdimensionid)? " " : bizdimensionid);
        customParams.put("accountorg", accoutorg);
        // This helper runs before the switch, so the case-specific keys below overwrite any
        // same-named entries it puts into the map.
        buildHyperLinkClickParam(customParams,rowIndex,suffix);
		// The switch uses the suffixed field name, and any other clicked column falls to default
		// and opens nothing.
		switch (fieldName) {
            case "currentamount":
                // Both amount columns of the account grid update and query the add-deduction
                // account type, replacing the drafttype copied from the show parameters, and use
                // detail type inputtax4.
                customParams.put("updateDraft",draftMetaDataDTO.getAddDeduction().getAccountMetaDataName());
                customParams.put("drafttype",draftMetaDataDTO.getAddDeduction().getAccountMetaDataName());
                customParams.put("cellName", ResManager.loadKDString("加计抵减本期发生额", "AddDeductionEngine_2", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString("增值税加计抵减本期发生额细列表", "AddDeductionEngine_3", "taxc-tcvat"));
                customParams.put("entry", draftMetaDataDTO.getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL));
                customParams.put("type", "inputtax4");
                // The list opens modally with this plugin passed as the callback target.
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams,this);
                break;

            case "currentdecrease":
                customParams.put("updateDraft",draftMetaDataDTO.getAddDeduction().getAccountMetaDataName());
                customParams.put("drafttype",draftMetaDataDTO.getAddDeduction().getAccountMetaDataName());
                customParams.put("cellName", ResManager.loadKDString("加计抵减本期调减额", "AddDeductionEngine_4", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString("增值税加计抵减本期调减额细列表", "AddDeductionEngine_5", "taxc-tcvat"));
                customParams.put("entry", draftMetaDataDTO.getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL));
                customParams.put("type", "inputtax4");
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams,this);
                break;

            case "inputtax1":
                // Input-tax grid cases use the input-tax account type, and their type value equals
                // the suffixed field name.
                customParams.put("updateDraft", jjdjJxseDraftMetaData.getAccountMetaDataName());
                customParams.put("drafttype", draftMetaDataDTO.getJjdjJxse().getAccountMetaDataName());
                customParams.put("cellName", ResManager.loadKDString("进项税额", "AddDeductionEngine_6", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString("增值税加计抵减进项税额细列表", "AddDeductionEngine_7", "taxc-tcvat"));
                customParams.put("entry",
                    draftMetaDataDTO.getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL));
                customParams.put("type", "inputtax1");
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "exportsales1":
                customParams.put("updateDraft", jjdjJxseDraftMetaData.getAccountMetaDataName());
                customParams.put("drafttype", draftMetaDataDTO.getJjdjJxse().getAccountMetaDataName());
                customParams.put("cellName", ResManager.loadKDString("出口业务的销售额", "AddDeductionEngine_8", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString("增值税加计抵减出口业务的销售额细列表", "AddDeductionEngine_9", "taxc-tcvat"));
                customParams.put("entry",
                    jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL));
                customParams.put("type", "exportsales1");
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "currentperiodsales1":
                customParams.put("updateDraft", jjdjJxseDraftMetaData.getAccountMetaDataName());
                customParams.put("drafttype", draftMetaDataDTO.getJjdjJxse().getAccountMetaDataName());
                customParams.put("cellName", ResManager.loadKDString("当期全部销售额", "AddDeductionEngine_10", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString("增值税加计抵减当期全部销售额细列表", "AddDeductionEngine_11", "taxc-tcvat"));
                customParams.put("entry",jjdjJxseDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL));
                customParams.put("type", "currentperiodsales1");
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            default:
                break;
		}
	}
}
