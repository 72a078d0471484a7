/*
 * Loads saved account rows into an entry grid, masks three amount columns on one row type, and
 * opens a modal detail form when an inputtax cell is clicked. registerListener attaches the
 * hyperlink listener and initialize attaches the cell-formatting listener, both on the same grid.
 * afterCreateNewData loads rows matching the org, period range and deadline in the custom params
 * and copies them into the grid. It also builds a key prefix for each row and hands it to
 * markEditCell. hyperLinkClick sends the clicked row's values and the draft context to the detail
 * form, with a close callback back to this plugin.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class YbnsrJzjtJxseDraftFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener{

    /**
     * 即征即退进项税额（行项）
     */
    private static final String FIELD_CURRENT_AMOUNT = "inputtax";
    /**
     * Key of the entry grid; the listeners, row creation and view refresh all use it.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on any grid column arrive in hyperLinkClick, which acts only on
        // inputtax.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
    	EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The grid calls packageData for each cell it formats for display.
        entryGrid.addPackageDataListener(this::packageData);
    }
    public void packageData(PackageDataEvent e) {
        // 即征即退类型的行，这几列显示为 --
        FieldEdit columnDesc = (FieldEdit)e.getSource();
        String columnDescKey = columnDesc.getKey();
        // Only the displayed text changes; the model value stays intact. For example, a row with
        // jzjtlx "jzjt" shows "--" in jzjtamount, while rows with any other or a null jzjtlx keep
        // normal formatting.
        if (columnDescKey.equals("jzjtamount") || columnDescKey.equals("amountsum") || columnDescKey.equals("splitrate")) {
            DynamicObject d = e.getRowData();
            String jzjtlx = d.getString("jzjtlx");
            if ("jzjt".equals(jzjtlx)) {
                e.setFormatValue("--");
            }
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    	// The metadata chosen from the custom params supplies the account entity loaded here and
    	// the detail entity names used on hyperlink click.
    	DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getJzjtjxse();
    	Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        // A missing draftnumber becomes an empty string rather than null in the key prefix built
        // below.
        String draftnumber = (String) customParams.getOrDefault("draftnumber","");
        Object deadLine = customParams.get("deadLine");
        // orgid must be present and numeric: a null value throws on toString and non-digits make
        // parseLong throw.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // With no deadline, the filter compares against an empty string instead of null.
        QFilter deadLineFilter = new QFilter("deadline","=", Objects.isNull(deadLine) ? "" : deadLine);
    	// Matches any tax period in the list PeriodService derives from the start and end dates.
    	QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        IDataModel model = this.getModel();
		// The field list must include every field read in the loop below. Sorting by taxperiod
		// then jzjtlx fixes the row order in the grid.
		DynamicObject[] genericObjects = BusinessDataServiceHelper.load(
				taxReductionMetaData.getAccountMetaDataName(),
				"id,ruleid,taxperiod,serialno,bizname,deadline,jzjtlx,inputtax,jzjtamount,amountsum,splitrate,jzjtjxtax,accountorg,bizdimension,taxplan",
				new QFilter[] { orgFilter,taxPeriodFilter,deadLineFilter }, "taxperiod,jzjtlx");
		// With no matching rows the grid stays empty, but the column visibility and base hook
		// below still run.
		if (genericObjects.length > 0) {
			// beginInit and endInit bracket the whole fill as an initialization pass, so the
			// values are written as loaded data rather than as user edits.
			model.beginInit();
			// All rows are created first, and rowIndex then addresses them as 0 to n-1 in load
			// order.
			model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.length);
			int rowIndex = 0;
			for (DynamicObject dynamicObject : genericObjects) {
				model.setValue("id", dynamicObject.get("id"), rowIndex);
				model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("jzjtlx", dynamicObject.get("jzjtlx"), rowIndex);
                model.setValue("inputtax", dynamicObject.get("inputtax"), rowIndex);
                model.setValue("jzjtamount", dynamicObject.get("jzjtamount"), rowIndex);
                model.setValue("amountsum", dynamicObject.get("amountsum"), rowIndex);
                model.setValue("splitrate", dynamicObject.get("splitrate"), rowIndex);
                model.setValue("jzjtjxtax", dynamicObject.get("jzjtjxtax"), rowIndex);
                // Stores the plan id as a string, or an empty string when the row has no plan.
                model.setValue("taxplan", null != dynamicObject.getDynamicObject("taxplan") ? dynamicObject.getDynamicObject("taxplan").getString("id") : "", rowIndex);
                // A missing dimension is stored as 0 and also enters the key prefix as "0".
                Long bizdimension = null != dynamicObject.getDynamicObject("bizdimension") ? dynamicObject.getDynamicObject("bizdimension").getLong("id"): 0l;
                model.setValue("bizdimension", bizdimension, rowIndex);
                Long accountorg = null != dynamicObject.getDynamicObject("accountorg") ? dynamicObject.getDynamicObject("accountorg").getLong("id") : 0l;
                model.setValue("accountorg", accountorg, rowIndex);
                // The prefix combines draft number, org, period, accountorg, bizdimension and
                // ruleid. A row without an accounting org therefore contributes "0" in that slot.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), dynamicObject.getString("taxperiod"), String.valueOf(accountorg), String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
                // The base class receives the prefix with the model's entity name and the row
                // index.
                markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex, ENTRYENTITY);
                ++rowIndex;
            }
            model.endInit();
            // The grid is refreshed only after endInit so it renders the completed rows.
            this.getView().updateView(ENTRYENTITY);
        }
		// The taxperiod column is shown only when deadLine equals "ajsb", ignoring case. A null
		// deadLine hides it.
		this.getView().setVisible("ajsb".equalsIgnoreCase(Objects.isNull(deadLine) ? "" : String.valueOf(deadLine)), new String[] {"taxperiod"});
		super.afterCreateData(null);
	}

	@Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();

        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        String bizdimensionid = null != this.getModel().getValue("bizdimension", rowIndex) ? ((DynamicObject)this.getModel().getValue("bizdimension", rowIndex)).getString("id"): "0";

        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);

        // Only the inputtax column opens the detail form; clicks on other hyperlink columns do
        // nothing.
        if (FIELD_CURRENT_AMOUNT.equals(fieldName)) {
            String caption = ResManager.loadKDString("即征即退进项税额取数明细", "YbnsrJzjtJxseDraftFormPlugin_0", "taxc-tcvat",
                new Object[0]);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            // entry names the detail entity registered under the YBNSR_JZJT_JXSE_ACCDETAIL key of
            // this draft's metadata.
            parameter.setCustomParam("entry",metaData.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL));
            parameter.setCustomParam("updateDraft", metaData.getJzjtjxse().getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退进项税额", "YbnsrJzjtJxseDraftFormPlugin_1", "taxc-tcvat",
                    new Object[0]));
            parameter.setCustomParam("description", this.getModel().getValue("bizname", rowIndex));
            // amount is the clicked row's current inputtax value.
            parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
            parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
            
            // Start and end are both set to the row's own period, so the detail form covers just
            // that period.
            String currentSkssq = (String) this.getModel().getValue("taxperiod", rowIndex);
            parameter.setCustomParam("skssqq", currentSkssq);
            parameter.setCustomParam("skssqz", currentSkssq);

            // Lets the base class add row-based entries to the same parameter map before the form
            // opens.
            buildHyperLinkClickParam(parameter.getCustomParams(), rowIndex, "");

            // The modal's close is reported back to this plugin under the action id
            // hyperLinkClick.
            CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClick");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }
}
