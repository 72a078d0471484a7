/*
 * Supplies the draft workflow for one taxpayer type on top of TcvatStrategy. It builds an engine
 * model with extra custom entries, runs the engines, writes invoice check data, and turns fetched
 * DynamicObject rows into string-valued dynamic row models. executeRuleFetch first calls
 * beforeExecute, which calls buildEngineModel and then loads cached pre-filing data into the
 * model's custom map. Only after that does it run the fetch engines in a fixed order on that one
 * shared model. executeRuleFetchByTable instead takes a caller-supplied model and refreshes only
 * the summary tables it is asked for. buildFetchRowList, buildDynamicRowModelList and mapExchange
 * are the shared path from DynamicObject lists to row models.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.DistributeCacheHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.DeflaterUtils;
import kd.taxc.tcvat.business.dynamicrow.draft.TcvatZlbMultiFetchDataPlugin;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.account.IncomeDraftService;
import kd.taxc.tcvat.business.service.account.JzjtJxseDraftService;
import kd.taxc.tcvat.business.service.account.RolloutDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.PerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.RollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.TaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.WaitDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrIncomeEngine;
import kd.taxc.tcvat.business.service.engine.util.EngineUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * Most overrides call the TcvatStrategy version first and then add their own steps;
 * getDeclareMapAndStatusMap and engineExecute replace it outright.
 */
public class YbnsrStrategyImpl extends TcvatStrategy {

	@Override
	public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
		// The step and page map comes straight from TaxStepsConstant's draft set for this taxpayer
		// type.
		return TaxStepsConstant.getTcvatDraftYbnsr();
	}

	@Override
	public TcvatEngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache,
			String draftPurpose, String dataStatus) {
		// The parent's result is cast so that the custom entries below can be added to it.
		TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose, dataStatus);
		// orgId must be a numeric string, because Long.parseLong throws NumberFormatException
		// otherwise.
		List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
		//增值税事前备案表
		engineModel.addCustom("policyconfirmentry", "tcvat_policy_confirm");

		//查询配置的关联核算主体
		Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(
				curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
		// The relation map is looked up for the period bounded by skssqq and skssqz and stored
		// under "OrgRelationMap", so any later step holding the model can read it.
		engineModel.addCustom("OrgRelationMap", orgRelationMap);
		return engineModel;
	}

	@Override
	public TcvatEngineModel engineExecute(TcvatEngineModel engineModel)
			throws InterruptedException, ExecutionException, TimeoutException {
		// Runs with the current request context and returns the same model instance that was
		// passed in, filled in by the run.
		EngineUtils.execute(RequestContext.getOrCreate(), engineModel);
		return engineModel;
	}

	@Override
	public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
		// The parent's check data is written first; this class then adds the two invoice check
		// tables.
		super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
		//生成重复发票和无规则发票校验数据
		Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
		String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
		// One filter serves both deletes, so old rows for this org, period and purpose are removed
		// before fresh ones are saved and a rerun does not duplicate them.
		QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
		DeleteServiceHelper.delete("tcvat_ybnsr_repeat_invoic", new QFilter[] { filter });
		DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[] { filter });
		// The repeat-invoice check uses the end date as given, while the rule check on the next
		// line widens it to the last day of that date's month.
		saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_ybnsr_repeat_invoic", null);
		saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate),
				DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate)), invoiceTypeMap, "tcvat_ybnsr_rule_invoice",null);
	}

	@Override
	public StringBuilder validDeductionDraft(DraftDto draftDto) {
		// Delegates unchanged to the parent check.
		return super.validDeductionDraft(draftDto);
	}

	@Override
	public TcvatEngineModel beforeExecute(DraftDynamicRowDTO draftDynamicRowDTO) {
    	// A null page cache is passed because this path starts from a DTO, not from a form page.
    	TcvatEngineModel engineModel=buildEngineModel(draftDynamicRowDTO.getOrgId().toString(), DateUtils.format(draftDynamicRowDTO.getStartDate()),
    			DateUtils.format( draftDynamicRowDTO.getEndDate()), draftDynamicRowDTO.getTaxPayerType(), null,
				draftDynamicRowDTO.getDraftPurpose(),draftDynamicRowDTO.getDataStatus());
    	//获取事前备案信息
    	String cacheKey = String.format("%s_%s_%s_%s_%s", draftDynamicRowDTO.getOrgId().toString(), DateUtils.format(draftDynamicRowDTO.getStartDate()),
    			DateUtils.format( draftDynamicRowDTO.getEndDate()),draftDynamicRowDTO.getDraftPurpose(),draftDynamicRowDTO.getTaxPayerType());
    	// The key joins org, start, end, purpose and taxpayer type with underscores after the
    	// "policyConfirm" prefix, so whatever writes this cache must build the same string.
    	Map<String,String> policyConfirmMap = DistributeCacheHelper.getAll("policyConfirm"+cacheKey);
    	// A missing tag falls back to an empty string before it is unzipped, because the cached
    	// value is stored compressed.
    	String ruledata_tag =policyConfirmMap.getOrDefault("ruledata_tag","");
    	ruledata_tag = DeflaterUtils.unzipString(ruledata_tag);
    	// The rate may be absent from the cache, so it can be null here.
    	String deductionrate = policyConfirmMap.get("deductionrate");

    	// A missing rate or "N" means no deduction and becomes "0"; any other value must be percent text, turned
    	// into a fraction rounded to two places, e.g. "15%" → 15 / 100 → "0.15".
    	deductionrate = (deductionrate == null || "N".equals(deductionrate))?"0":BigDecimalUtil.divideObject(BigDecimalUtil.toBigDecimal(deductionrate.replace("%", "")),100,2).toPlainString();
		engineModel.getCustom().put("ruledata_tag", ruledata_tag);
		engineModel.getCustom().put("deductionrate", deductionrate);
		
    	// 草稿等级
		Long accountOrg = draftDynamicRowDTO.getAccountorg();
		Long bizDimension = draftDynamicRowDTO.getBizdimension();
		// The level is "orther" only when both ids are 0 and "leaf" otherwise; for example
		// accountOrg 0 with bizDimension 5 gives "leaf". Both values must be non-null, because
		// comparing them with 0L unboxes them.
		String draftLevel = 0L == accountOrg && 0L == bizDimension ? "orther" : "leaf";
		engineModel.getCustom().put("draftlevel", draftLevel);
		engineModel.getCustom().put("accountorg", accountOrg);
		engineModel.getCustom().put("bizdimension", bizDimension);
		engineModel.getCustom().put("accrualplanid", draftDynamicRowDTO.getAccrualplanId());
		engineModel.getCustom().put("datastatus", draftDynamicRowDTO.getDataStatus());
		engineModel.getCustom().put("draftnumber", draftDynamicRowDTO.getDraftNumber());
		engineModel.getCustom().put("draftid", draftDynamicRowDTO.getDraftId());
		return engineModel;

	}

	@Override
	public List<DynamicRowModel> executeRuleFetch(DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
    	// Every engine call below reads and writes this one model, so the custom entries set in
    	// beforeExecute are visible to all of them.
    	TcvatEngineModel engineModel = beforeExecute(draftDynamicRowDTO);
    	new YbnsrIncomeEngine().dynamicRowListFetch(engineModel, draftDynamicRowDTO);//增值税销售额溯源表
		new DiffDeductionEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//异名不抵扣明细表
		new RollOutEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//视同销售转出明细表

		new YbnsrDeductionEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//进项发票汇总
		new YbnsrJzjtJxseEngine().dynamicRowListFetch(engineModel, draftDynamicRowDTO);//建筑服务预缴
		new WaitDeductionEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//待抵扣票据信息表
		new TaxReductionEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//增值税减免税明细表
		new PerpreEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//预缴税款
		new AddDeductionEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);//进项税额加计抵减情况表
		//增值税附加税计算表
		List<Map<String, Object>> zlbDynamicRowList = new TcvatZlbMultiFetchDataPlugin().getDynamicRowList_3x(engineModel.getDraftMetaDataDTO(), draftDynamicRowDTO);
		// The plugin's rows are converted to string values, the form DynamicRowModel expects.
		List<Map<String, String>> DynamicRowList = mapExchange(zlbDynamicRowList);
		DynamicRowModel zlbDynamicRowModel = new DynamicRowModel();
		zlbDynamicRowModel.setTemplateId(draftDynamicRowDTO.getTemplateId());
		// The surtax rows always go under the fixed row number "hszz#1".
		zlbDynamicRowModel.setDynRowNo("hszz#1");
		zlbDynamicRowModel.setRowList(DynamicRowList);

		List<DynamicRowModel> dynamicRowModelList = new ArrayList<>(100);
		Map<String, List<DynamicObject>> ruleFetchMap = draftDynamicRowDTO.getRuleFetchMap();
		Map<String, List<String>> collNubmerMap = draftDynamicRowDTO.getCollNameMap();
		// Each key in ruleFetchMap needs a column list under the same key in collNameMap whenever
		// it has rows. In "new" mode the rows are numbered 1, 2, … in list order.
		ruleFetchMap.forEach((key, AccountSumList) -> {
			List<String> collNubmerList = collNubmerMap.get(key);
			Map<String, List<Map<String, Object>>> buildFetchRowList = buildFetchRowList(AccountSumList, collNubmerList, key, "new");
			dynamicRowModelList.addAll(buildDynamicRowModelList(draftDynamicRowDTO.getTemplateId(), buildFetchRowList));
		});
		//增值税附加税计算表
		dynamicRowModelList.add(zlbDynamicRowModel);

		// The surtax model is always appended last, after the rule-fetch models.
		return dynamicRowModelList;
	}

	@Override
	public Map<String, List<Map<String, Object>>> executeRuleFetchByTable(DraftDynamicRowDTO draftDynamicRowDTO,
			List<String> tables, TcvatEngineModel engineModel) throws Exception {
		// An empty result is returned when there are no tables or no model, and none of the
		// updates below run.
		Map<String, List<Map<String, Object>>> result = new HashMap<>();
    	if (CollectionUtils.isEmpty(tables) || null == engineModel) {
    		return result;
    	}
    	//销售额明细表
    	if (tables.contains(DraftConstant.YBNSR_INCOME_SUMMARY)) {
    		// Each table named in tables triggers its own update on the shared model; tables that
    		// are not listed are left as they are.
    		new IncomeDraftService().updateIncomeDraft(engineModel, draftDynamicRowDTO);
    	}
    	//出租差额扣除明细表
    	if (tables.contains(DraftConstant.YBNSR_ROLLOUT_SUMMARY)) {
    		new RolloutDraftService().updateRolloutDraft(engineModel, draftDynamicRowDTO);
    	}
    	//增值税异名不抵扣楼盘汇总表
    	if (tables.contains(DraftConstant.YBNSR_DIFF_SUMMARY)) {
    		new DiffDeductionService().updateDiffDeductOfBqsjkceDraft(engineModel, draftDynamicRowDTO);
    	}
    	//长期待摊费用汇总表更新
    	if (tables.contains(DraftConstant.YBNSR_SJKCE_SUMMARY)) {
    		new DiffDeductionService().updateDiffDeductOfBqsjkceDraft(engineModel, draftDynamicRowDTO);
    	}
    	//加计抵减明细表
    	if (tables.contains(DraftConstant.YBNSR_INCOME_ADD_TEMP)) {
    		new AddDeductionEngine().dynamicRowListFetch(engineModel,draftDynamicRowDTO);
    	}
    	//建筑预缴情况汇总表
    	if (tables.contains(DraftConstant.YBNSR_JZJT_JXSE_SUMMARY)) {
    		new JzjtJxseDraftService().updateJzjtJxseDraft(engineModel, draftDynamicRowDTO);
    	}

    	// After the updates, rows are rebuilt in "modify" mode, so each row keeps its stored
    	// ewblxh as its row index instead of being renumbered.
    	Map<String, List<DynamicObject>> ruleFetchMap = draftDynamicRowDTO.getRuleFetchMap();
		Map<String, List<String>> collNubmerMap = draftDynamicRowDTO.getCollNameMap();
		ruleFetchMap.forEach((key, AccountSumList) -> {
			List<String> collNubmerList = collNubmerMap.get(key);
			Map<String, List<Map<String, Object>>> buildFetchRowList = buildFetchRowList(AccountSumList, collNubmerList, key, "modify");
			result.putAll(buildFetchRowList);
		});
    	return result;
	}


	/**
	 * Builds a one-entry map keyed by dynRowNo. For example, dynRowNo "abc_def#1" gives prefix
	 * "abc_def" and entity "abc", so column "amount" in row 2 becomes the key
	 * "abc_def#2#abc_amount". The prefix must contain "_", or substring throws.
	 */
	private Map<String, List<Map<String, Object>>> buildFetchRowList(List<DynamicObject> collection, List<String> columns, String dynRowNo, String opertionKey) {
		Map<String, List<Map<String, Object>>> map = new HashMap<>();
		List<Map<String, Object>> datas = new ArrayList<>(16);
		// An empty or null collection still produces an entry with an empty list, so the caller
		// still creates a row model with no rows.
		if (CollectionUtils.isEmpty(collection)) {
			map.put(dynRowNo, datas);
			return map;
		}
		String prefix = dynRowNo.split("#")[0];
		String entity = dynRowNo.substring(0, prefix.lastIndexOf("_"));
		for (int i = 0; i < collection.size(); i++) {
			//kds的dynamicObject是引用，所以此处判断在set行号之前
			DynamicObject data = collection.get(i);
			// rowIndex stays 0 for any opertionKey other than "new" or "modify".
			int rowIndex = 0;
			if ("new".equals(opertionKey)) {
				rowIndex = i + 1;
			}
			if ("modify".equals(opertionKey)) {
				rowIndex = data.getInt("ewblxh");
			}
			// This changes the caller's object: every call gives it a new id from DB.genLongId for
			// its entity type, so repeated calls change the ids again.
			data.set("id", DB.genLongId(data.getDataEntityType().getName()));
			DataEntityPropertyCollection properties = data.getDataEntityType().getProperties();
			Map<String, Object> row = new HashMap<>(16);
			for (String column : columns) {
				// A reference property stores the referenced object's id rather than the object. A
				// column the entity lacks becomes null instead of being skipped, so every row has
				// the same set of keys.
				if (properties.containsKey(column) && data.get(column) instanceof DynamicObject) {
					row.put(prefix + "#" + rowIndex + "#" + entity + "_" + column, ((DynamicObject)data.get(column)).getLong("id"));
				} else {
					row.put(prefix + "#" + rowIndex + "#" + entity + "_" + column, properties.containsKey(column) ? data.get(column) : null);
				}
			}
			datas.add(row);
		}
		map.put(dynRowNo, datas);
		return map;
	}

	/**
	 * A null map gives an empty list; otherwise one row model is built per map entry, all sharing
	 * templateId.
	 */
	private List<DynamicRowModel> buildDynamicRowModelList(Long templateId, Map<String, List<Map<String, Object>>> dataListMap) {
		List<DynamicRowModel> list = new ArrayList<>(8);
		if (null == dataListMap) {
			return list;
		}
		for (Map.Entry<String, List<Map<String, Object>>> entry : dataListMap.entrySet()) {
			DynamicRowModel dynamicRowModel = new DynamicRowModel();
			dynamicRowModel.setTemplateId(templateId);
			dynamicRowModel.setDynRowNo(entry.getKey());
			List<Map<String, String>> rowList = mapExchange(entry.getValue());
			dynamicRowModel.setRowList(rowList);
			list.add(dynamicRowModel);
		}
		return list;
	}

	private List<Map<String, String>> mapExchange(List<Map<String, Object>> listMaps) {
		List<Map<String, String>> rowList = new ArrayList<>(8);
		// Each source row is copied into a new map whose values are turned into strings by
		// ObjectUtils.getStringByType. listMaps must not be null, because forEach is called on it
		// directly.
		listMaps.forEach(row -> rowList.add(new HashMap<String, String>() {
			{
				for (Map.Entry<String, Object> rowEntry : row.entrySet()) {
					put(rowEntry.getKey(), ObjectUtils.getStringByType(rowEntry.getValue()));
				}
			}
		}));
		return rowList;
	}

	@Override
	public List<DraftDto> getRepeadDraft(String draftPurpose, String orgid, Date startDate, Date endDate, String taxpayertype) {
		List<DraftDto> repeadDraftList = super.getRepeadDraft(draftPurpose, orgid, startDate, endDate, taxpayertype);
		//查询同期存在小规模纳税人变换为一般纳税人而产生的变更草稿
		taxDeclareHelper.checkXgmnsrChangeToYbnsrDraftRepeat(taxpayertype, orgid, startDate, repeadDraftList);
		return repeadDraftList;
	}

	@Override
	public void calculate(String orgId,String startdate,String enddate,String templateType,IPageCache pageCache) {
		// The template type is stored under "originaltype" before the formula query runs.
		pageCache.put("originaltype",templateType);
		Map<String, String> dataMap = FormulaService.query(pageCache, templateType, orgId, startdate,enddate, true);
		DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaData(pageCache.get("draftpurpose"), pageCache.get("taxpayertype"));
		// A draft purpose of "sjjt" selects the sjjt multi template type and its id; every other
		// purpose gets the default pair.
		String multiTemplateType = "sjjt".equals(metaDataDTO.getDraftPurpose())
				? "draft_zzsybnsr_sjjt_multi" : "draft_zzsybnsr_multi";
		Long multiTemplateId = "sjjt".equals(metaDataDTO.getDraftPurpose()) ? 2100796652448266240L : 2091317939117510656L;
		DeclareRequestModel requestModel = tcvatDraftService.getParamByEdit(orgId, startdate, enddate, multiTemplateType,
				multiTemplateId, 1472330177106149376L, metaDataDTO.getDraftPurpose());
		requestModel.getExtendParams().put("taxPayerType",pageCache.get("taxPayerType"));
		requestModel.getExtendParams().put("drafttemplatetype",templateType);
		requestModel.getExtendParams().put("templatetype",multiTemplateType);
		requestModel.getExtendParams().put("deadLine",pageCache.get("deadLine"));
		requestModel.getExtendParams().put("zlbdatamap",dataMap);
		// The whole page cache becomes the business map, and the request is serialized to JSON
		// before report data is created from it.
		requestModel.setBusinessMap(pageCache.getAll());
		MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));


	}
}
