/*
 * Fills a tree entry grid with roll-out records for one organisation, tax period range and
 * deadline when the form opens, and opens a modal detail form when an amount hyperlink is clicked.
 * afterCreateNewData reads the opener's custom parameters, loads matching records, copies each
 * into a grid row and passes a per-row key to markEditCell. packageData runs as grid cells are
 * formatted and hides or masks values based on the row's jzjt. hyperLinkClick reads the same
 * custom parameters, adds the clicked row's values and passes them to the detail form.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class RolloutFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener, TreeNodeQueryListener {
	/**
	 * Grid key shared by listener registration, row filling and getEntityName.
	 */
	private static final String treeentryentity="treeentryentity";

	private static final String FIELD_ACCOUNTING = "accountingamount";
	private static final String FIELD_JZJT_ROLLOUT_AMOUNT = "jzjtrolloutamount";
    private static final String PAGE_ACCOUNTING = "tcvat_accdetail_rollout";
	private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_accdetail_rollout";

	@Override
	public void registerListener(EventObject e) {
		final TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(treeentryentity);
		// Clicks on amount hyperlinks in this grid reach hyperLinkClick below.
		entryGrid.addHyperClickListener(this);
		entryGrid.addCellClickListener(this);
	}

	@Override
	public void initialize() {
		super.initialize();
		final TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(treeentryentity);
		// Registered here so packageData formats every grid cell, including cells redrawn by
		// updateView.
		entryGrid.addPackageDataListener(this::packageData);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// orgid, skssqq and skssqz are required: a null orgid throws at the parseLong filter, and
		// a non-numeric orgid throws NumberFormatException.
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataInfo rollOutMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getRollOut();

		Object orgid = customParams.get("orgid");
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		String draftnumber = (String) customParams.getOrDefault("draftnumber", "");//草稿编号
		// String.valueOf turns a missing deadline into the text "null", which then becomes the
		// deadline filter value.
		String deadLine = String.valueOf(customParams.get("deadLine"));
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
		QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
		// pid equal to 0 keeps only records without a parent.
		QFilter pidFilter = new QFilter("pid", "=", 0L);
		QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
		IDataModel model = this.getModel();
		// Sorting by taxperiod then rollouttype fixes the grid row order, because rows are filled
		// by index in array order.
		DynamicObject[] genericObjects = BusinessDataServiceHelper.load(rollOutMetaData.getAccountMetaDataName(), "id,ruleid,pid,org,taxperiod,serialno,rollouttype,description,accountingamount,jzjt,jzjtamount,amountsum,splitrate,jzjtrolloutamount,accountorg,bizdimension,taxplan"
				,new QFilter[] { orgFilter, taxPeriodFilter, pidFilter,deadLineFilter }, "taxperiod,rollouttype");
		// With no records the grid stays empty and the accountorg and bizdimension column
		// visibility is left unchanged.
		if (genericObjects.length > 0) {
			model.beginInit();
			// Rows are created in one batch, so rowIndex below must advance exactly once per
			// loaded record to stay aligned.
			model.batchCreateNewEntryRow("treeentryentity", genericObjects.length);
			int rowIndex = 0;
			for (DynamicObject dynamicObject : genericObjects) {
				model.setValue("id", dynamicObject.get("id"), rowIndex);
        		model.setValue("ruleid",dynamicObject.get("ruleid"),rowIndex);
				model.setValue("org",dynamicObject.get("org"),rowIndex);
				model.setValue("taxperiod",dynamicObject.get("taxperiod"),rowIndex);
				model.setValue("serialno",dynamicObject.get("serialno"),rowIndex);
				model.setValue("rollouttype",dynamicObject.get("rollouttype"),rowIndex);
				model.setValue("description",dynamicObject.get("description"),rowIndex);
				model.setValue("accountingamount",dynamicObject.get("accountingamount"),rowIndex);
				model.setValue("jzjt",dynamicObject.get("jzjt"),rowIndex);
				model.setValue("jzjtamount",dynamicObject.get("jzjtamount"),rowIndex);
				model.setValue("amountsum",dynamicObject.get("amountsum"),rowIndex);
				model.setValue("splitrate",dynamicObject.get("splitrate"),rowIndex);
				model.setValue("jzjtrolloutamount",dynamicObject.get("jzjtrolloutamount"),rowIndex);
				// A missing taxplan is stored as an empty string, while missing bizdimension and
				// accountorg references fall back to id 0.
				model.setValue("taxplan",null != dynamicObject.getDynamicObject("taxplan") ? dynamicObject.getDynamicObject("taxplan").getString("id") : "", rowIndex);
				Long bizdimension = null != dynamicObject.getDynamicObject("bizdimension") ? dynamicObject.getDynamicObject("bizdimension").getLong("id") : 0;
				model.setValue("bizdimension", bizdimension, rowIndex);
				Long accountorg = null != dynamicObject.getDynamicObject("accountorg") ? dynamicObject.getDynamicObject("accountorg").getLong("id") : 0;
				model.setValue("accountorg", accountorg, rowIndex);

				// These fallbacks also feed the key, so a record without an account org
				// contributes "0", and a missing draftnumber contributes "".
				String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid),
						dynamicObject.getString("taxperiod"), String.valueOf(accountorg),
						String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
				// markEditCell is handed the key, the model's entity name, the row index and the
				// grid key; that key ties the cells to one draft, org, period, account org,
				// dimension and rule.
				this.markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex,
						"treeentryentity");
				rowIndex++;
			}
			model.endInit();
			String accountOrg = (String) customParams.get("accountorg");
			String businessdimension = (String) customParams.get("businessdimension");
			// Each column is shown only when its parameter is exactly the string "true"; any other
			// value or absence hides it.
			this.getView().setVisible("true".equals(accountOrg), "accountorg");
			this.getView().setVisible("true".equals(businessdimension), "bizdimension");

			// Redraws the grid after initialisation ends so the filled rows appear.
			this.getView().updateView("treeentryentity");
		}
		// Unboxing requires a readonly parameter: if it is absent this throws
		// NullPointerException.
		boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
		if (readonly) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"treeentryentity"});
		}

		// The taxperiod column is visible only when the deadline equals "ajsb", ignoring case.
		this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine),"taxperiod");
		// Runs the superclass afterCreateData with a null event once the rows are in place.
		super.afterCreateData(null);
	}

	/**
	 * Called once for each cell the grid formats; the cast below expects every source to be a
	 * FieldEdit.
	 */
	public void packageData(final PackageDataEvent e) {
		final FieldEdit columnDesc = (FieldEdit) e.getSource();
		final String columnDescKey = columnDesc.getKey();
		// A jzjtrolloutamount cell loses its hyperlink when the row's jzjt is "0", so no detail
		// form can be opened from it.
		if (e.getSource() instanceof DecimalEdit && ("jzjtrolloutamount").equals(((DecimalEdit) e.getSource()).getKey())) {
			if ("0".equals(e.getRowData().get("jzjt"))) {
				e.getNoLinkKey().add(((DecimalEdit) e.getSource()).getFieldKey());
			}
		}
		// These three columns show "--" unless jzjt is "2"; for example a row with jzjt "1" shows
		// "--" in amountsum.
		if (columnDescKey.equals("jzjtamount") || columnDescKey.equals("amountsum") || columnDescKey.equals("splitrate")) {
			final DynamicObject d = e.getRowData();
			final String jzjt = d.getString("jzjt");
			if(!"2".equals(jzjt)) {
				e.setFormatValue("--");
			}
		}
	}

	@Override
	public void hyperLinkClick(final HyperLinkClickEvent evt) {
		final int rowIndex = evt.getRowIndex();
		// The detail parameters are read from the clicked row, addressed by the event's row index.
		String serialno = (String)this.getModel().getValue("serialno",rowIndex);
		final String fieldName = evt.getFieldName();
		final Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataInfo rollOutMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getRollOut();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
		parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
		parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));//纳税人种类
		Object taxperiod = this.getModel().getValue("taxperiod", rowIndex);
		// The row's tax period is passed as the period start.
		parameter.setCustomParam("skssqq", taxperiod);
		String jzjt = (String)this.getModel().getValue("jzjt", rowIndex);
		DynamicObject bizdimension = (DynamicObject) this.getModel().getValue("bizdimension", rowIndex);
		// bizdimensionid stays null when the row has no business dimension.
		String bizdimensionid = null == bizdimension ? null: bizdimension.getString("id");
		parameter.setCustomParam("bizdimensionid", bizdimensionid);
		// The accountingamount and jzjtrolloutamount branches set the same keys and differ only in
		// caption and cellName.
		if (FIELD_ACCOUNTING.equals(fieldName)) {
			String caption= ResManager.loadKDString("进项转出规则取数结果","RolloutFormPlugin_2","taxc-tcvat",new Object[0]);
			parameter.setCaption(caption);
			parameter.setFormId("tcvat_income_invoice_tab");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("taxaccountserialno", serialno);
			parameter.setCustomParam("entry", ROLLOUT_DETAIL_ENTITY);
			parameter.setCustomParam("updateDraft", rollOutMetaData.getAccountMetaDataName());
			parameter.setCustomParam("orgid", customParamMap.get("orgid"));
			parameter.setCustomParam("jzjt", jzjt);
			parameter.setCustomParam("id",this.getModel().getValue("id", rowIndex));
			parameter.setCustomParam("fieldName",fieldName);
			parameter.setCustomParam("cellName", ResManager.loadKDString("转出税额","RolloutFormPlugin_4","taxc-tcvat",new Object[0]));
			parameter.setCustomParam("description", this.getModel().getValue("description", rowIndex));
			// Because fieldName is the clicked column key, amount is the value of the cell that
			// was clicked.
			parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
			parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
			parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));//草稿类型
			parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));

		}
		else if(FIELD_JZJT_ROLLOUT_AMOUNT.equals(fieldName)) {
			String caption= ResManager.loadKDString("即征即退进项转出额明细","RolloutFormPlugin_3","taxc-tcvat",new Object[0]);
			parameter.setCaption(caption);
			parameter.setFormId("tcvat_income_invoice_tab");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("taxaccountserialno", serialno);
			parameter.setCustomParam("entry", ROLLOUT_DETAIL_ENTITY);
			parameter.setCustomParam("updateDraft", rollOutMetaData.getAccountMetaDataName());
			parameter.setCustomParam("orgid", customParamMap.get("orgid"));
			parameter.setCustomParam("id",this.getModel().getValue("id", rowIndex));
			parameter.setCustomParam("fieldName",fieldName);
			parameter.setCustomParam("jzjt", jzjt);
			parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退转出额","RolloutFormPlugin_5","taxc-tcvat",new Object[0]));
			parameter.setCustomParam("description", this.getModel().getValue("description", rowIndex));
			parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
			parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
			parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));//草稿类型
			parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
		}
		// The superclass adds its row-specific entries through buildHyperLinkClickParam before the
		// form is shown.
		this.buildHyperLinkClickParam(parameter.getCustomParams(), rowIndex, "");
		this.getView().showForm(parameter);
	}

	@Override
	public void queryTreeNodeChildren(final TreeNodeEvent evt) {

	}

	@Override
	protected String getEntityName() {
		return treeentryentity;
	}

}
