/*
 * Drives the main deduction page of a VAT draft, which holds two grids. "entryentity" takes
 * general-taxpayer deduction draft rows from DeductionService. "entryentity1" takes ledger rows
 * whose deduction type is one of the DOWN_DEDUCTION business items, and its field keys carry the
 * suffix "1". Each loaded row gets cell highlights from the draft-edit records whose row code
 * starts with that row's unique key prefix. A hyperlink click rebuilds the same kind of prefix and
 * opens the invoice tab modally with it. packageData shows count and amount as "--" for one
 * deduction type.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 *<p>抵扣插件，主页面
 */
public class DeductFormPlugin extends AbstractListPlugin implements HyperLinkClickListener {
	/**
	 * The form that hyperLinkClick opens as a modal.
	 */
	static final String PAGE_TAB = "tcvat_income_invoice_tab";
	public static final String ENTRYENTITY = "entryentity";
	public static final String ENTRYENTITY1 = "entryentity1";
	/**
	 * One service instance per plugin instance. It is used both to load the draft rows and to
	 * build the click parameters.
	 */
	private DeductionService deductionService = new DeductionService();
	@Override
	public void initialize() {
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.summary();
		entryGrid.addPackageDataListener(this::packageData);
	}
	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.summary();
		entryGrid.addHyperClickListener(this);

		EntryGrid entryGrid1 = this.getControl(ENTRYENTITY1);
		entryGrid1.addHyperClickListener(this);
	}

	/**
	 * Loads both grids, sets column visibility and editability, and finally registers this page in
	 * the page cache three levels up.
	 */
	public void afterCreateNewData(EventObject e) {
		IDataModel model = getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
		draftMetaDataDTO.getDeduction();
		Object orgid = customParams.get("orgid");
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		// The end date moves to the last day of its month, so the period list covers whole months.
		Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate((String) customParams.get("skssqz")));
		// A missing draft number becomes "", so the key prefixes built below then start from an
		// empty draft id.
		String draftnumber = (String)customParams.getOrDefault("draftnumber","");//草稿编号
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
		QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq,skssqz));
		// deadLine is compared with "ajsb" near the end to decide whether the tax-period columns
		// are shown.
		String deadLine = TaxDeclareHelper.getDeadLine(draftMetaDataDTO.getDraftPurpose(), orgid
				.toString(),skssqq, skssqz);

		DraftDto draftDto = new DraftDto();
		draftDto.setOrgId(Long.valueOf(orgid.toString()));
		draftDto.setStartDate(skssqq);
		draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
		draftDto.setDraftPurpose((String)customParams.get("draftpurpose"));
		draftDto.setTaxPayerType((String)customParams.get("taxpayertype"));
		DynamicObjectCollection genericObjects = deductionService.queryYbnsrDeductionDraftData(draftDto);
		if(genericObjects.size()>0){
			model.beginInit();
			model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.size());
			int rowIndex = 0;
			for (DynamicObject dynamicObject:genericObjects) {
				// Each property of the returned row is written to the grid field with the same
				// key.
				for (IDataEntityProperty prop : dynamicObject.getDynamicObjectType().getProperties()) {
					model.setValue(prop.getName(), dynamicObject.get(prop.getName()),rowIndex);
				}
				// A blank dimension, account org or deduction type becomes "0", which matches the
				// "0" that hyperLinkClick uses when the same value is null.
				String bizdimension = StringUtil.isNotBlank(dynamicObject.getString("bizdimension")) ? dynamicObject.getString( "bizdimension") : "0";
				String accountorg = StringUtil.isNotBlank(dynamicObject.getString("accountorg")) ? dynamicObject.getString( "accountorg") : "0";
				String deductiontype = StringUtil.isNotBlank(dynamicObject.getString("deductiontype")) ? dynamicObject.getString( "deductiontype") : "0";
				// uniqueKeyPrefix = 草稿id_orgid_period_accountorgid_bizdimension_deductiontypeid
				String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), dynamicObject.getString("taxperiod"), String.valueOf(accountorg)
						, String.valueOf(bizdimension), deductiontype);
				// An empty suffix sends the highlights to "entryentity".
				markEditCell(model, rowIndex,"",uniquekeyprefix);
				rowIndex +=1;
			}
			model.endInit();
			this.getView().updateView(ENTRYENTITY);
		}
		//查找DOWN_DEDUCTION对应的业务项，并获取其id
		DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{new QFilter("number", "in", DeductionService.DOWN_DEDUCTION)});

		//根据业务项id，查询对应台账数据
		QFilter qFilter = new QFilter("deductiontype", "in", query.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // The ledger entity name comes from the draft metadata. Results are sorted by tax period,
        // then by deduction type.
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query(draftMetaDataDTO.getDeductionSplit().getAccountMetaDataName(),
                "id,org,taxperiod,serialno,count,amount,taxamount,deductiontype,accountorg,bizdimension,taxplan",
				new QFilter[]{qFilter, orgFilter, taxPeriodFilter},"taxperiod,deductiontype");
		//查询结果赋值给entryentity1，字段名后缀为1

		if (!gjbdcObjects.isEmpty()) {
			model.batchCreateNewEntryRow(ENTRYENTITY1, gjbdcObjects.size());
			int  rowIndex = 0;
			for (DynamicObject gjbdcObject : gjbdcObjects) {
				for (IDataEntityProperty gjbdcProp : gjbdcObject.getDynamicObjectType()
						.getProperties()) {
					// Each property goes to the field with "1" appended, e.g. "taxamount" becomes
					// "taxamount1".
					model.setValue(gjbdcProp.getName()+ "1", gjbdcObject.get(gjbdcProp.getName()), rowIndex);
				}
				String bizdimension = StringUtil.isNotBlank(gjbdcObject.getString("bizdimension")) ? gjbdcObject.getString( "bizdimension") : "0";
				String accountorg = StringUtil.isNotBlank(gjbdcObject.getString("accountorg")) ? gjbdcObject.getString( "accountorg") : "0";
				String deductiontype = StringUtil.isNotBlank(gjbdcObject.getString("deductiontype")) ? gjbdcObject.getString( "deductiontype") : "0";
				// uniqueKeyPrefix = 草稿id_orgid_period_accountorgid_bizdimension_deductiontypeid
				String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), gjbdcObject.getString("taxperiod"), String.valueOf(accountorg)
						, String.valueOf(bizdimension), deductiontype);
				markEditCell(model, rowIndex,"1",uniquekeyprefix);
				rowIndex +=1;
			}
		} else {
			// With no ledger rows, the second grid is hidden.
			this.getView().setVisible(Boolean.FALSE, new String []{ENTRYENTITY1});
		}
		String accountOrg = (String)customParams.get("accountorg");
		String businessdimension = (String)customParams.get("businessdimension");
		//accountOrg =true字符串
		this.getView().setVisible("true".equals(accountOrg), new String []{"accountorg","accountorg1"});
		this.getView().setVisible("true".equals(businessdimension), new String []{"bizdimension","bizdimension1" });
		//收起分录
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.setCollapse(true);
		EntryGrid entryGrid1 = this.getControl(ENTRYENTITY1);
		entryGrid1.setCollapse(true);

		// "readonly" must be a Boolean custom parameter. When it is true, both grids are disabled.
		boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
		if (readonly) {
			this.getView().setEnable(false, ENTRYENTITY );
			this.getView().setEnable(false, ENTRYENTITY1 );
		}
		// The period columns show only when deadLine equals "ajsb", ignoring case.
		this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod","taxperiod1"});
		String entityId = getView().getEntityId();
		//pluginName就是列表插件的类名
		String pluginName = DraftExportConstant.getClassName(entityId);
		IPageCache parentPageCache = null;
		// The cache is written only when three levels of parent view exist.
		if (getView().getParentView() != null && getView().getParentView().getParentView() != null && getView().getParentView().getParentView().getParentView() != null) {
			parentPageCache = getView().getParentView().getParentView().getParentView().getPageCache();
		}
		if (parentPageCache != null) {
			parentPageCache.put("draftPageId", this.getView().getPageId());
			parentPageCache.put("entryEntityName", ENTRYENTITY);
			parentPageCache.put("pluginFeildExpandStr", "1");//控制是否触发监听 0表示不触发 1表示触发
			parentPageCache.put("draftDataDtoPluginName", pluginName);
		}
	}

	/**
	 * Formats cells of "entryentity" as they are packaged for display.
	 */
	public void packageData(PackageDataEvent e){
		//抵扣类型VAT_JXDK_BQDK_24的数量和金额显示为--
		if(e.getSource() instanceof DecimalEdit &&("count".equals(((DecimalEdit) e.getSource()).getKey())||"amount".equals(((DecimalEdit) e.getSource()).getKey()))) {
			// The row's deductiontype is a reference object, and its "number" property is compared
			// with the code.
			if ("VAT_JXDK_BQDK_24".equals(e.getRowData().getDynamicObject("deductiontype").getString("number"))) {
				// Adding the field key to the no-link set removes the hyperlink, and the cell
				// shows "--" in place of its value.
				e.getNoLinkKey().add(((DecimalEdit) e.getSource()).getFieldKey());
				e.setFormatValue("--");
			}
		}
	}

/**
 * Builds the page parameters for the clicked cell, then opens PAGE_TAB modally with this plugin as
 * the callback listener.
 */
public void hyperLinkClick(HyperLinkClickEvent evt) {
	String entryKey = (String)((EntryGrid)evt.getSource()).getEntryKey();
	int rowIndex = evt.getRowIndex();
	DynamicObject selectedRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
	String fieldName = evt.getFieldName();
	Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

	customParamMap.put("id",this.getModel().getValue("id",rowIndex));
	customParamMap.put("id1",this.getModel().getValue("id1",rowIndex));
	// "amount" carries the value of the clicked cell, whichever field was clicked.
	customParamMap.put("amount", this.getModel().getValue(fieldName, rowIndex));
	// 根据类型和流水号、FieldName 查询相关参数。
	Map<String, Object> customParams = deductionService.createPageShowParams(customParamMap, selectedRow, fieldName,entryKey);

	// entryentity1的字段名以1结尾，entryentity的字段名无后缀
	String suffix = entryKey.replace(ENTRYENTITY, "");
    // Each reference field contributes its id, or "0" when the field is empty.
    String accoutorg = (null != this.getModel().getValue("accountorg"+suffix, rowIndex))?((DynamicObject)this.getModel().getValue("accountorg"+suffix, rowIndex)).getString("id")
            :"0";
    String deductiontype = (null != this.getModel().getValue("deductiontype"+suffix, rowIndex))?((DynamicObject)this.getModel().getValue("deductiontype"+suffix, rowIndex)).getString("id")
            :"0";
	customParams.put("accountorg", accoutorg);
    String bizdimensionid = (null != this.getModel().getValue("bizdimension"+suffix, rowIndex))?((DynamicObject)this.getModel().getValue("bizdimension"+suffix, rowIndex)).getString("id")
            :"0";
	customParams.put("bizdimensionid", bizdimensionid);//多维度的id
	// Here a missing draft number or org id becomes "0".
	String draftnumber = (String)customParams.getOrDefault("draftnumber","0");
	String orgid = (String)customParams.getOrDefault("orgid","0");
	// The period is cut to its first seven characters, the length of a "yyyy-MM" value. An empty
	// period uses "0000000", which already has that length.
	String taxperiod = (null != this.getModel().getValue("taxperiod"+suffix, rowIndex))?(String)this.getModel().getValue("taxperiod"+suffix, rowIndex)
			:"0000000";
	// uniqueKeyPrefix = 草稿id_orgid_period_accountorgid_bizdimension_deductiontypeid
	customParams.put("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, orgid, taxperiod.substring(0,7), accoutorg
			, bizdimensionid, deductiontype));

	PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
}

	/**
	 * 标记编辑单元格，使其背景颜色发生变化
	 */
	private void  markEditCell(IDataModel model,int rowIndex,String suffix,String uniquekeyprefix) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		QFilter qFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
		QFilter qFilter2 = new QFilter("draftnumber", "=", customParams.get("draftnumber"));
		DynamicObjectCollection collection = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode",
				new QFilter[]{qFilter,qFilter2});
		if(!CollectionUtils.isEmpty(collection)){
			Set<String> rowCodeSet = collection.stream().filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).map(d -> {
				String rowcode = d.getString("rowcode");
				// A row code with no "&" gives lastIndexOf −1, so the whole code is used as the
				// field key.
				return rowcode.substring(rowcode.lastIndexOf("&")+1,rowcode.length());
			}).collect(Collectors.toSet());
			EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY+suffix);
			rowCodeSet.forEach(r -> MetadataUtil.setCellColor(entryGrid, rowIndex, r+suffix, "#DCFAE4"));
		}

	}
}
