/*
 * Builds the tax-reduction ledger for REDUCE rules matching the stripped payer type across the
 * months of the real quarter. executeRuleFetch is shared by both entry points. It keeps rules
 * whose deduction type falls within the model's start and end dates, runs two
 * YbnsrNewRuleSettingTask passes per rule (entryentity, then entryentity1), and groups the
 * combined detail rows by accounting org and dimension. It then emits one summary per month per
 * dimension key, carrying over prior draft edits found by unique-key prefix, and stores the
 * summary and grouped rows on the model's draft metadata before deleting old reductions. execute
 * sorts and submits all three row lists for saving, while dynamicRowListFetch places them in the
 * DTO and saves only the detail rows.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;
import kd.taxc.tcvat.business.service.engine.impl.service.EngineService;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.YbnsrNewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class TaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
		private static Log logger = LogFactory.getLog(TaxReductionEngine.class);
		/**
		 * Helper instances are held per engine object and used only inside executeRuleFetch.
		 */
		private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();
		private EngineService engineService = new EngineService();

		@Override
		protected DynamicObject execute() throws Exception {
				logger.info("开始执行减免税台账引擎");
				long start = System.currentTimeMillis();
				List<DynamicObject> summaryList = new ArrayList<>(10);
				List<DynamicObject> summaryAccountingList = new ArrayList<>(10);
				List<DynamicObject> groupSummaryDataList = new ArrayList<>(10);
				TcvatEngineModel model = getEngineModel();
				executeRuleFetch(model, summaryList, summaryAccountingList, groupSummaryDataList);

				// Rows with a blank taxperiod are dropped, and the rest are ordered by the period
				// string, which is chronological for year-month text; the list stored on the model
				// in executeRuleFetch keeps the unsorted order.
				summaryList = summaryList.stream()
								.filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
								.sorted(Comparator.comparing(s -> s.getString("taxperiod")))
								.collect(Collectors.toList());
				// All three saves are handed to the thread pool, and execute returns without
				// waiting for them.
				ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
				ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
				ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));

				logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
				return null;
		}

		/**
		 * The three lists are filled in place for the caller; both entry points pass empty lists.
		 */
		private void executeRuleFetch(TcvatEngineModel model, List<DynamicObject> summaryList,
																	List<DynamicObject> summaryAccountingList, List<DynamicObject> groupSummaryDataList) throws Exception {
				DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
				String rulePurpose = (String) model.getCustom().get("rulePurpose");
				// The zzs prefix is stripped, for example zzsybnsr becomes ybnsr, to match the
				// rule lookup and the taxpayertype field of each rule.
				String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");

				Date skssqq = DateUtils.stringToDate2(model.getStartDate());
				Date skssqz = DateUtils.stringToDate2(model.getEndDate());


				Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(model);

				// When the model carries no draftid, 0 is used as the draft main id for the amount
				// relation rows.
				Long draftmainid = (Long) model.getCustom().getOrDefault("draftid", 0L);
				// getOrDefault yields an empty list rather than null when no REDUCE rules exist,
				// and the date-range filter drops rules whose deduction type lies outside skssqq
				// to skssqz.
				List<DynamicObject> rules = ((List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(model.getOrgId())), RuleTypeEnum.REDUCE, taxpayertype, rulePurpose).getOrDefault(RuleTypeEnum.REDUCE, new ArrayList<>())).stream()
								.filter(engineService.dateRangePredicate(skssqq, skssqz, "deductiontype")).collect(Collectors.toList());
				if (rules != null && rules.size() > 0) {
						// These months drive both rule tasks and the per-month summary loop below.
						List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
						// 获取草稿编辑列数据
						DynamicObject[] draftEditArr = DraftEditService.getDraftEditList((String) model.getCustom().getOrDefault("draftnumber", ""), (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
						for (DynamicObject rule : rules) {
								// A shared rule for another payer type is skipped here even though
								// it was returned by the lookup.
								if (!rule.getString("taxpayertype").equals(taxpayertype)) {
										continue;
								}
								// Filled by groupByAccountOrgAndDimension with one entry per
								// dimension key; each entry yields a summary row per month.
								Map<String, String> dimensionMap = new ConcurrentHashMap<>(64);
								String serialno = UUID.randomUUID();

								// The first pass reads entryentity with suffix "", and the second
								// reads entryentity1 with suffix "1"; both share serialno and
								// dateList.
								YbnsrNewRuleSettingTask ruleSettingTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(),
												new ConcurrentHashMap<>(),
												rule,
												model,
												rule.getDynamicObjectCollection("entryentity"),
												serialno,
												taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),
												null,
												"",
												null,
												dateList);
								List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
								List<DynamicObject> accountingList = getFutureList(futures);

								summaryAccountingList.addAll(accountingList);

								YbnsrNewRuleSettingTask ruleSettingTask1 = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(),
												new ConcurrentHashMap<>(),
												rule,
												model,
												rule.getDynamicObjectCollection("entryentity1"),
												serialno,
												taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),
												null,
												"1",
												null,
												dateList);

								List<Future<Object>> futures1 = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask1);
								List<DynamicObject> accountingList1 = getFutureList(futures1);
								summaryAccountingList.addAll(accountingList1);
								// Second-pass rows go into summaryAccountingList once, and are
								// also appended to accountingList so that grouping sees both
								// passes.
								accountingList.addAll(accountingList1);

								Map<String, List<DynamicObject>> amountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(accountingList,
												dimensionMap,
												groupByFunction);


								// Summaries are produced per month per dimension key, so three
								// months and two keys give six rows for one rule.
								for (String date : dateList) {
										// The map is reused and cleared per entry; the amount call
										// fills it, and absent keys fall back to "0" below.
										Map<String, String> dimensionInfoMap = new HashMap<>(8);
										for (Map.Entry<String, String> entry : dimensionMap.entrySet()) {
												dimensionInfoMap.clear();
												// A new serial number per summary row links that row
												// to the detail relation recorded by the amount
												// call.
												String summaryAndDetailRelationSerialno = UUID.randomUUID();
												BigDecimal amount = YbnsrNewRuleSettingUtils.getSaleAmountOrTaxAmount(summaryAndDetailRelationSerialno,
																amountDetailMap,
																entry,
																"amount",
																dimensionInfoMap,
																draftmainid,
																"skssqq",
																date);

												// setCommon receives the whole rule's detail list,
												// while the amount set below is the one for this
												// month and dimension.
												DynamicObject summary = ReductionUtils.setCommon(model,
																accountingList,
																rule,
																summaryAndDetailRelationSerialno,
																taxReductionMetaData);
												summary.set("islevyrefund", rule.getString("islevyrefund"));
												summary.set("taxitem", rule.getDynamicObject("taxitem").getLong("id"));
												summary.set("currentamount", amount);
												// A missing accountorg becomes 0 rather than causing
												// a parse of null.
												summary.set("accountorg", Long.valueOf(dimensionInfoMap.getOrDefault("accountorg", "0")));
												summary.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
												summary.set("taxplan", dimensionInfoMap.getOrDefault("taxplan", "0"));
												// Guarded because the summary entity may lack an
												// sbbid property.
												if (summary.containsProperty("sbbid")) {
														summary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
												}
												summary.set("taxperiod", date);
												// Only for purpose sjjt; date is parsed as yyyy-MM.
												if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
														// 所属日期取该属期月份的最后一天
														summary.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM")));
												}
												List<DynamicObject> editList = new ArrayList<>(10);
												// The prefix is built from draft number, org, month,
												// accountorg, bizdimension and rule id; taxplan is
												// not part of it, so rows that differ only in
												// taxplan match the same edits.
												String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) model.getCustom().getOrDefault("draftnumber", ""), model.getOrgId(), date, dimensionInfoMap.getOrDefault("accountorg", "0"), dimensionInfoMap.getOrDefault("bizdimension", "0"), rule.getString("id"));
												// With no saved edit records, editList stays empty
												// and the summary keeps its fetched amount.
												if (draftEditArr.length > 0) {
														editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
												}
												// 保留重新取数前的变更金额
												Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);

												DraftEditService.updateDraftEditOriginAmount(summary, rowEditAmountMap, editList);

												DraftEditService.addEditAmount(summary, rowEditAmountMap);

												summaryList.add(summary);
										}
								}
						}
						// Grouping runs once after all rules, over every summary row.
						groupSummaryDataList.addAll(ReductionUtils.groupSummaryData("zzsybnsr", model, summaryList));
				}
				// Set even when no rule matched, in which case both lists are empty.
				model.getDraftMetaDataDTO().getTaxReduction().setDynamicRowList(summaryList);
				model.getDraftMetaDataDTO().getDeclareTaxReduction().setDynamicRowList(groupSummaryDataList);
				// Old reductions are deleted after the new rows are built but before execute
				// submits any save.
				DraftEngineEnum.YBNSR.deleteTaxReduce(model);
		}

		/**
		 * 重新取数并填充动态行数据
		 *
		 * @param model
		 * @param draftDynamicRowDTO
		 * @throws Exception
		 */
		public void dynamicRowListFetch(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) throws Exception {
				List<DynamicObject> summaryList = new ArrayList<>(10);
				List<DynamicObject> summaryAccountingList = new ArrayList<>(10);
				List<DynamicObject> groupSummaryDataList = new ArrayList<>();
				Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
				Map<String, List<String>> collnameMap = new HashMap<>(16);
				// Runs the same fetch as execute, including writing rows onto the model and
				// deleting old reductions.
				executeRuleFetch(model, summaryList, summaryAccountingList, groupSummaryDataList);
				summaryList = summaryList.stream()
								.filter(s -> StringUtils.isNotBlank(s.getString("taxperiod")))
								.sorted(Comparator.comparing(s -> s.getString("taxperiod")))
								.collect(Collectors.toList());
				ruleFetchMap.put(DraftDynamicRowDTO.TAXREDUCTION_DYNAMIC_ROW_LIST_KEY, summaryList);
				collnameMap.put(DraftDynamicRowDTO.TAXREDUCTION_DYNAMIC_ROW_LIST_KEY,
								draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getTaxReduction().getAccountMetaDataName()));

				// Grouped rows use this entity type, so their column names come from its name
				// rather than from the account metadata.
				MainEntityType entityType = ReductionUtils.getEntityType("zzsybnsr", model.getDraftMetaDataDTO().getTaxReduction());
				ruleFetchMap.put(DraftDynamicRowDTO.TAXREDUCE_DYNAMIC_ROW_LIST_KEY, groupSummaryDataList);
				collnameMap.put(DraftDynamicRowDTO.TAXREDUCE_DYNAMIC_ROW_LIST_KEY,
								draftDynamicRowDTO.getCollNameList(entityType.getName()));

				// putAll replaces any earlier lists under these two keys.
				draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
				draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);

				// Only detail rows are saved here; summary and grouped rows are returned through
				// the DTO.
				ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
		}

}
