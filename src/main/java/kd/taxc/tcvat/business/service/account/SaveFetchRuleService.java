/*
 * Saves a manual adjustment to one amount on a tax draft and spreads the change to every amount
 * and draft that depends on it. txUpdate is the entry point: inside a new transaction it writes
 * the value into the draft through updateDraftCell, which recomputes tax, totals, prepayment rows
 * and linked deduction drafts. It then writes adjustment history rows and flags the draft as
 * modified. After the transaction it reruns recalculation engines chosen by the draft type. Two
 * maps carry the shared state: customParams holds the request and gets written back to
 * (taxamountchangestatus, buttonstatus, fieldName), and modelParam holds the amounts and the
 * parsed tax rate.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.hzsb.HzRolloutAmountDetailsService;
import kd.taxc.tcvat.business.service.account.hzsb.YbHzAccountingDetailsService;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.RollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzRollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.service.DiffDeductionEngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.JjdjEngineService;
import kd.taxc.tcvat.business.service.engine.impl.service.JjdjJxseEngineService;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.AddDeductionRelateEnum;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * 保存取数规则相关数据服务
 */
public class SaveFetchRuleService  implements SaveFetchRuleExtensionService {

	private static final Log LOGGER = LogFactory.getLog(SaveFetchRuleService.class);

	/**
	 * 保存取数规则扩展实现
	 */
	private SaveFetchRuleExtensionService saveFetchRuleExtensionService;

	/**
	 * Recomputes the jjdj_jxse value when a jjdj input-tax summary draft is edited in
	 * updateDraftCell.
	 */
	private JjdjJxseEngineService jjdjJxseEngineService = new JjdjJxseEngineService();

	/**
	 * Refreshes the add-deduction draft from handleAddDeductionDraft once a related draft has
	 * changed.
	 */
	private JjdjEngineService jjdjEngineService = new JjdjEngineService();

	/**
	 * Looks up the original tax amount that the linked tax adjustment record in
	 * saveEditRecordAndMarkDraftModified is measured against.
	 */
	private TcvatDraftService tcvatDraftService = new TcvatDraftService();

    /**
     * Picks the extension that receives the updateFiled and addRollOutRecord hooks, based on the
     * list form the edit came from. For example, "tcvat_income_invoice_list" selects
     * InvoiceDetailsService. Any other id, including null, matches no branch and leaves the field
     * unset.
     */
    public SaveFetchRuleService(String formId) {
		// 核算明细入口
		if (formId != null && "tcvat_accdetail_list".equals(formId)) {
			saveFetchRuleExtensionService = new AccountingDetailFormService();
		}
		// 汇总申报-转出金额入口
		else if (formId != null && "tcvat_hz_rollout_amo_list".equals(formId)) {
			saveFetchRuleExtensionService = new HzRolloutAmountDetailsService();
		}
		// 一般纳税人转出金额入口
		else if (formId != null && "tcvat_rollout_amount_list".equals(formId)) {
			saveFetchRuleExtensionService = new RolloutAmountDetailsService();
		}
		// 一般纳税人汇总申报入口
		else if (formId != null && "tcvat_ybhz_accdetail_list".equals(formId)) {
			saveFetchRuleExtensionService = new YbHzAccountingDetailsService();
		}
		else if (formId != null && "tcvat_income_invoice_list".equals(formId)) {
			saveFetchRuleExtensionService = new InvoiceDetailsService();
		}
		// The fallback to this means the field is never null after construction, so the hook calls
		// in updateDraftCell and saveEditRecordAndMarkDraftModified can be made without a null
		// check.
		if (saveFetchRuleExtensionService == null) {
			saveFetchRuleExtensionService = this;
		}
	}

	@Override
	public void afterSave(Map<String, Object> customParams) {
		// The identity check stops an endless loop: when the fallback is this, delegating would
		// call this same method again, so in that case nothing is done.
		if (saveFetchRuleExtensionService != null && saveFetchRuleExtensionService != this) {
			saveFetchRuleExtensionService.afterSave(customParams);
		}
	}

    /**
     * The adjusted value is read from modelParam under adjustsumamount. customParams names the
     * draft entity (updateDraft), the record id, the field, the draft number, the org and the
     * period. Steps that must commit together run inside a requiresNew transaction. Steps that
     * must see the committed result run after it.
     */
    public void txUpdate(Map<String, Object> customParams, Map<String, Object> modelParam) {
		// A missing key counts as true. A value that is present must be a Boolean, because it is
		// unboxed here.
		boolean draftChangeSyn = (boolean) customParams.getOrDefault("draftchangesyn", true);
		String fieldName = (String) customParams.get("fieldName");
		// 表字段值修改与记录修改合并一个事务操作
		try (TXHandle h = TX.requiresNew()) {
			// Any failure marks the transaction for rollback and is rethrown. The cell update and
			// the edit records are therefore saved together or not at all.
			try {
				// 判断是否为收入底稿, 收入底稿需要根据调整后的金额重新计算税额
				String updateDraft = (String) customParams.get("updateDraft");
				// For income drafts, the rate is parsed into modelParam before updateDraftCell
				// runs, and the tax-changed flag is preset to true. updateDraftCell may overwrite
				// that flag with the real result of calculateTaxAmount.
				if (isIncomeDraft(updateDraft)
						&& Arrays.asList("specialinvoiceamount", "otherinvoiceamount", "noneinvoiceamount", "accountingamount").contains(fieldName)) {
					String taxrateStr = (String) customParams.get("taxrate");
					if (null != taxrateStr) {
						setTaxrate(modelParam, taxrateStr);
					}
					// 税额是否需要随之变更
					customParams.put("taxamountchangestatus", true);
				}
				// When sync is off, only the edit records are written. The draft cell is left as
				// it is, and the post-commit recalculation below is skipped too.
				if (draftChangeSyn) {
					updateDraftCell(customParams, modelParam);
				}
				saveEditRecordAndMarkDraftModified(customParams, modelParam);
			} catch (Throwable t) {
				h.markRollback();
				LOGGER.error("DATA UPGRADE FAILURE!!!!", t);
				throw new RuntimeException(t);
			}
		}
		// The engines below run after the transaction block has closed, so a failure in them
		// cannot roll back the edit that was already committed.
		if (!draftChangeSyn) {
			return;
		}
		String updateDraft = (String) customParams.get("updateDraft");
		// Editing a general-taxpayer income summary reruns the difference-deduction draft first
		// and the roll-out draft second.
		if (DraftConstant.YBNSR_INCOME_SUMMARY_SJJT.equals(updateDraft) || DraftConstant.YBNSR_INCOME_SUMMARY.equals(updateDraft)) {
			this.reCalDiffDraft(customParams);
			this.reCalRollOutDraft(customParams);
		}
		// Editing a consolidated income summary reruns three engines in order: difference
		// deduction, immediate-refund input tax, then roll-out.
		if (DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft) || DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY.equals(updateDraft)) {
			this.reCalHzDiffDraft(customParams);
			this.reCalHzJzjtJxseDraft(customParams);
			this.reCalHzRolloutDraft(customParams);
		}
		// Called for every draft type; the method itself filters by AddDeductionRelateEnum. The
		// org comes from mainorgid if present, otherwise from orgid. If both are missing, toString
		// throws.
		this.handleAddDeductionDraft(updateDraft, customParams.getOrDefault("mainorgid", customParams.get("orgid")).toString(), (String) customParams.getOrDefault("taxpayertype",""), customParams);
		String draftpurpose = (String) customParams.get("draftpurpose");
		// These four small-scale drafts are exactly the ones handleAddDeductionDraft returns early
		// for. For small-scale taxpayers they are instead followed by a rebuild of the
		// current-payment draft for the request period.
		if("zzsxgmnsr".equals(customParams.get("taxpayertype")) && AddDeductionRelateEnum.mapping(updateDraft)) {
			// 小规模收入汇总或差额扣除底稿变动时重算小规模当期底稿
			if(updateDraft.equals("tcvat_xgm_account_summary") || updateDraft.equals("tcvat_diffdeduct_temp")
					|| updateDraft.equals("tcvat_xgm_account_sum_jt") || updateDraft.equals("tcvat_diffdeduct_sjjt")) {
				SmallScaleCurrentPaymentEngine smallScaleCurrentPaymentEngine = new SmallScaleCurrentPaymentEngine();
				smallScaleCurrentPaymentEngine.createDraft((String)customParams.get("orgid"),(String)customParams.get("skssqq"),
						(String)customParams.get("skssqz"),(String)customParams.get("deadline"),draftpurpose,new PageCache(""));
			}
		}
	}

    /**
     * Turns a rate string into a fraction at scale 4 and stores it in modelParam under taxrate.
     * For example, "13%" splits to "13", and 13 / 100 = 0.1300. A string without "%" parses the
     * same way. An empty string gives zero.
     */
    private BigDecimal setTaxrate(Map<String, Object> modelParam, String taxrateStr) {
		BigDecimal taxrate = BigDecimal.ZERO;
		if (taxrateStr.length() > 0) {
			String[] taxrates = taxrateStr.split("%");
			taxrate = new BigDecimal(taxrates[0]).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
		}
		modelParam.put("taxrate", taxrate);
		return taxrate;
	}

	/**
	 * Looks up the draft header by bill number. Numbers starting with VATACCURE are stored in
	 * tpo_declare_main_tsd, whose period columns skssqq and skssqz are aliased to startdate and
	 * enddate so the code below reads one set of names. "draft_" and "_sjjt" are stripped from the
	 * template type, so "draft_x_sjjt" becomes "x". The result goes in the slot where
	 * handleAddDeductionDraft passes the taxpayer type.
	 */
	private void reCalHzJzjtJxseDraft(Map<String, Object> customParams) {
		String entryName = ((String) customParams.get("draftnumber")).startsWith("VATACCURE")?"tpo_declare_main_tsd":"tctb_draft_main";
		String selectFileds = ((String) customParams.get("draftnumber")).startsWith("VATACCURE")?"skssqq as startdate,skssqz as enddate,templatetype,draftpurpose":"startdate,enddate,templatetype,draftpurpose";
		DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
			new QFilter[]{ new QFilter("billno", "=", customParams.get("draftnumber")) });
		if(draft != null){
			String startdateStr = DateUtils.format(draft.getDate("startdate"));
			String enddateStr = DateUtils.format(draft.getDate("enddate"));
			TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(String.valueOf(customParams.getOrDefault("mainorgid", "0")), startdateStr, enddateStr,
				draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
			// refetch tells the engine to take its data again instead of reusing cached results.
			// An exception from call() is caught here and not passed on. If no header is found,
			// nothing runs.
			engineModel.getCustom().put("calcType", "refetch");
			YbhzJzjtJxseEngine ybhzJzjtJxseEngine = new YbhzJzjtJxseEngine();
			ybhzJzjtJxseEngine.setCtx(RequestContext.getOrCreate());
			ybhzJzjtJxseEngine.setEngineModel(engineModel);
			try{
				ybhzJzjtJxseEngine.call();
			}catch (Exception e){
			}
		}
	}

	/**
	 * Same header lookup and engine-model setup as reCalHzJzjtJxseDraft, but it runs the
	 * consolidated roll-out engine. The org comes from mainorgid, or "0" when that key is absent.
	 */
	private void reCalHzRolloutDraft(Map<String, Object> customParams) {
		String entryName = ((String) customParams.get("draftnumber")).startsWith("VATACCURE")?"tpo_declare_main_tsd":"tctb_draft_main";
		String selectFileds = ((String) customParams.get("draftnumber")).startsWith("VATACCURE")?"skssqq as startdate,skssqz as enddate,templatetype,draftpurpose":"startdate,enddate,templatetype,draftpurpose";
		DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
			new QFilter[]{ new QFilter("billno", "=", customParams.get("draftnumber")) });
		if(draft != null){
			String startdateStr = DateUtils.format(draft.getDate("startdate"));
			String enddateStr = DateUtils.format(draft.getDate("enddate"));
			TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(String.valueOf(customParams.getOrDefault("mainorgid", "0")), startdateStr, enddateStr,
				draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
			engineModel.getCustom().put("calcType", "refetch");
			YbhzRollOutEngine ybhzRollOutEngine = new YbhzRollOutEngine();
			ybhzRollOutEngine.setCtx(RequestContext.getOrCreate());
			ybhzRollOutEngine.setEngineModel(engineModel);
			try{
				ybhzRollOutEngine.call();
			}catch (Exception e){
			}
		}
	}

    /**
     * Loads the draft record by id, with updateDraft as the entity name, and writes the adjusted
     * sum into fieldName. It then recomputes whatever hangs on that field in this record or in
     * linked drafts. All changes to this record are persisted by the single update at the end.
     */
    public void updateDraftCell(Map<String, Object> customParams, Map<String, Object> modelParam) {
		// 加载待更新的底稿
		String updateDraft = (String) customParams.get("updateDraft");
		DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(customParams.get("id"), updateDraft);
		String fieldName = (String) customParams.get("fieldName");
		if (("tcvat_hz_account_summary".equals(updateDraft) || DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft)) && "noneinvoiceamount".equals(fieldName)) {
			// 汇总收入底稿的无票金额写入账载金额字段
			fieldName = "accountingamount";
		}
		Object adjustsumamount = modelParam.get(DraftConstant.ADJUSTSUMAMOUNT);
		// A field found on the header entity is written on the header. A field that is not found
		// is assumed to belong to the entryentity row at rowindex, which must be an Integer.
		IDataEntityProperty entryentity = draftObj.getDataEntityType().getProperties().get(fieldName);
		BigDecimal original;
		if (null == entryentity) {
			((DynamicObject)draftObj.getDynamicObjectCollection("entryentity").get((int)customParams.get("rowindex"))).set(fieldName, adjustsumamount);
			original = ((DynamicObject)draftObj.getDynamicObjectCollection("entryentity").get((int)customParams.get("rowindex"))).getBigDecimal(fieldName);
		} else {
			// original keeps the header value from before the write. The difference-deduction
			// branches below use it to work out how much the amount moved.
			original = draftObj.getBigDecimal(fieldName);
			draftObj.set(fieldName, adjustsumamount);
		}
		//数据更新钩子
		saveFetchRuleExtensionService.updateFiled(draftObj, fieldName, adjustsumamount,updateDraft);
		// 收入类底稿处理, 需要重新计算税额、价税合计
		if (isIncomeDraft(updateDraft)) {
			// The tax field is chosen from the field name the request sent, not from the remapped
			// local name.
			String taxAmountField = getTaxAmountField(updateDraft, (String) customParams.get("fieldName"));
			String buttonstatus = draftObj.getString("buttonstatus");
			// buttonstatus lists the tax fields whose tax has already been adjusted by hand. It is
			// copied into customParams so that saveEditRecordAndMarkDraftModified applies the same
			// lock.
			customParams.put("buttonstatus", buttonstatus);
			// Tax is recomputed only when an amount field was edited and its tax field is not
			// locked in buttonstatus.
			if (Arrays.asList("specialinvoiceamount", "otherinvoiceamount", "noneinvoiceamount", "accountingamount").contains(fieldName)
			//如果按钮状态为已调整税额，就不要重新计算税额
				&& !buttonstatus.contains(taxAmountField)) {
				// 计算税额
				Boolean isChanged = calculateTaxAmount(draftObj, fieldName, updateDraft, modelParam);
				// Replaces the flag preset in txUpdate with whether the tax actually changed. If
				// this branch is skipped, the preset value stays.
				customParams.put("taxamountchangestatus", isChanged);
			}
			// 合计金额
			BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(draftObj.getBigDecimal("specialinvoiceamount"),
					draftObj.getBigDecimal("otherinvoiceamount"),
					//小规模收入汇总(含即征即退)取无票金额
					!"tcvat_xgm_account_summary".equals(updateDraft) && !"tcvat_xgm_account_sum_jt".equals(updateDraft)
							? draftObj.getBigDecimal("accountingamount")
							: draftObj.getBigDecimal("noneinvoiceamount"));
			// Small-scale summaries add noneinvoiceamount and store the total in
			// totalinvoiceamount. Other income drafts add accountingamount and store it in
			// taxamount. For example, 100 + 50 + 20 = 170 goes into taxamount.
			draftObj.set(!"tcvat_xgm_account_summary".equals(updateDraft) && !"tcvat_xgm_account_sum_jt".equals(updateDraft)
							? "taxamount" : "totalinvoiceamount", totalAmount);
			//合计税额
			BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(
					draftObj.getBigDecimal("specialtaxamount"),
					draftObj.getBigDecimal("othertaxamount"),
					draftObj.getBigDecimal("nonetaxamount"));
			// totaltaxamount is the sum of the three tax fields. pricetaxamount is the total
			// amount plus that tax, for example 170 + 22.10 = 192.10.
			draftObj.set("totaltaxamount", totaltaxamount);
			// 价税合计
			draftObj.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount,totaltaxamount));
		}

		// The customParams fieldName is replaced here. This must happen before
		// saveEditRecordAndMarkDraftModified runs, because that method builds each record's
		// rowcode from it.
		if("tcvat_project_account".equals(updateDraft)){
			customParams.put("fieldName", this.prepayAccountFieldName(customParams)); //获取预缴项目底稿的预缴金额字段
			//计算预缴金额、增值税预缴率、其他税种预缴金额、预缴税款
			DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgNsrxx(draftObj.getDynamicObject("orgid").getLong("id"), draftObj.getDate("startdate"), draftObj.getDate("enddate"), "tcvat");
			// The taxpayer type comes from the tax-org registration for the draft's org and
			// period. It is null when no registration is found.
			String taxPayerType = taxOrgObject == null ? null : taxOrgObject.getString("taxpayertype");
			// The project record provides the stamp-duty and water-fund basis settings that
			// otherTaxTypeEntry reads.
			DynamicObject project = BusinessDataServiceHelper.loadSingle(draftObj.get("projectid"), "tcvat_prepay_project_info");
			DynamicObjectCollection entryCollection = draftObj.getDynamicObjectCollection("entryentity");
			String prepayProjectType = draftObj.getString("prepaytype");
			BigDecimal prepayAmount = BigDecimal.ZERO;
			// Each row is computed from its seq and its rate with "%" removed. After the seq 1 row
			// is computed, its prepayamount becomes the base for the water-fund rows that come
			// after it. Rows before it get zero.
			for(DynamicObject object:entryCollection){
				//计算预缴金额
				AccountEngineService.calculateEntryAmount(object.getInt("seq"),new BigDecimal(object.getString("prepayrate").replace("%","")),prepayProjectType, taxPayerType, draftObj, object, prepayAmount);
				//获取预缴金额
				if(object.getInt("seq") == 1){
					prepayAmount = object.getBigDecimal("prepayamount");
				}
				//其他类型处理
				this.otherTaxTypeEntry(object,project,prepayAmount,draftObj.getBigDecimal("salesamount"));
				// Runs a second engine pass with seq 0 and no rate, after the stamp-duty and
				// water-fund overrides have been applied to the row.
				AccountEngineService.calculateEntryAmount(0, null, prepayProjectType, taxPayerType, draftObj, object, null);
			}
		}
		// In a difference summary, a change to currentamount and a change to deductamount each
		// push their own delta into the matching actual-deductible draft.
		if(DraftConstant.YBNSR_DIFF_SUMMARY.equals(updateDraft) || DraftConstant.YBNSR_DIFF_SUMMARY_SJJT.equals(updateDraft)){
			//如果改的是本期用于抵减金额字段，则影响实际进项可抵金额
			if("currentamount".equals(fieldName)){
				this.updateRelateCellWhileFseChange(draftObj,updateDraft,original,customParams);
			}

			//如果改的是抵减后实际可抵减金额字段，则影响实际进项可抵金额
			if("deductamount".equals(fieldName)){
				this.updateRelateCellWhileMsKceChange(draftObj,updateDraft,original,customParams);
			}
		}
		// The actual-deductible draft recomputes its own dependent amounts. Only the edited field
		// decides which ones are recomputed.
		if(DraftConstant.YBNSR_SJKCE_SUMMARY.equals(updateDraft) || DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT.equals(updateDraft)){
			//实际可抵减金额发生变化，联动修改相关金额
			this.updateRelateCellWhileKceChange(draftObj,updateDraft,fieldName,customParams);
		}
		// Consolidated versions of the two difference-summary cases above. The target draft is
		// matched by taxpayer type, deadline and start date instead of by tax period.
		if(DraftConstant.YBHZ_DIFF_SUMMARY.equals(updateDraft) || DraftConstant.YBHZ_DIFF_SUMMARY_SJJT.equals(updateDraft)){
			//如果改的是本期用于抵减金额字段，则影响实际进项可抵金额
			if("currentamount".equals(fieldName)){
				this.hzUpdateRelateCellWhileFseChange(draftObj,updateDraft,original,customParams);
			}

			//如果改的是抵减后实际可抵减金额字段，则影响实际进项可抵金额
			if("deductamount".equals(fieldName)){
				this.hzUpdateRelateCellWhileMsKceChange(draftObj,updateDraft,original,customParams);
			}
		}
		if(DraftConstant.YBHZ_SJKCE_SUMMARY.equals(updateDraft) || DraftConstant.YBHZ_SJKCE_SUMMARY_SJJT.equals(updateDraft)){
			//实际可抵减金额发生变化，联动修改相关金额
			this.hzUpdateRelateCellWhileKceChange(draftObj,updateDraft,fieldName,customParams);
		}
		// Recomputes the jjdj input tax from this record's wfhf, org, input tax, export sales and
		// current-period sales.
		if(DraftConstant.YBNSR_JJDj_JXSE_SUMMARY.equals(updateDraft) || DraftConstant.YBNSR_JJDj_JXSE_SUMMARY_SJJT.equals(updateDraft)){
			// 重新计算加计抵减进项税额
			BigDecimal jjdjjxse = jjdjJxseEngineService.calcjjdjJxse(draftObj.getString("wfhf"), draftObj.getDynamicObject("org").getLong("id"), draftObj.getBigDecimal("inputtax"),
					draftObj.getBigDecimal("exportsales"), draftObj.getBigDecimal("currentperiodsales"));
			draftObj.set("jjdj_jxse",jjdjjxse);
		}

		// Persists everything set on draftObj above. Linked drafts are saved by their own methods.
		SaveServiceHelper.update(draftObj);
	}

    /**
	 * 计算税额
	 * */
	private Boolean calculateTaxAmount(DynamicObject draftObj, String fieldName, String updateDraft, Map<String, Object> modelParam) {
		// Parses the draft's own rate string and also stores the result in modelParam under
		// taxrate, which the type 3 edit record uses later.
		String taxrateStr = draftObj.getString("taxrate");
		BigDecimal taxrate = this.setTaxrate(modelParam, taxrateStr);
		// 调整后税额
		BigDecimal taxAmountChange = draftObj.getBigDecimal(fieldName).multiply(taxrate)
				.setScale(2, RoundingMode.HALF_UP);
		// New tax is amount × rate at 2 decimals, HALF_UP. For example, 1000.00 × 0.1300 = 130.00.
		// When that equals the stored tax, false is returned and the tax fields in modelParam are
		// left unset.
		String taxAmountField = this.getTaxAmountField(updateDraft, fieldName);
		BigDecimal taxAmount = draftObj.getBigDecimal(taxAmountField);
		// 税额无变动则不保存
		if (taxAmountChange.compareTo(taxAmount) == 0) {
			return Boolean.FALSE;
		}
		// 保存调整后的税额和原始税额
		modelParam.put("taxAmountChange", taxAmountChange);
		// The old tax is kept under origntaxAmount. saveEditRecordAndMarkDraftModified uses it as
		// the default origin amount.
		modelParam.put("origntaxAmount", taxAmount);
		draftObj.set(taxAmountField, taxAmountChange);
		return Boolean.TRUE;
	}

	/**
	 * Maps an amount field to its tax field: special → specialtaxamount, other → othertaxamount,
	 * and both none and accounting → nonetaxamount. Every other field gets an empty string.
	 */
	public String getTaxAmountField(String updateDraft, String amountField) {
		if ("specialinvoiceamount".equals(amountField)) {
			return "specialtaxamount";
		} else if ("otherinvoiceamount".equals(amountField)) {
			return "othertaxamount";
		} else if ("noneinvoiceamount".equals(amountField) || "accountingamount".equals(amountField)) {
			return "nonetaxamount";
		}
		return "";
	}

	/**
	 * Covers six draft entities: the general, consolidated and small-scale income summaries, each
	 * in a plain and an immediate-refund (sjjt) variant.
	 */
	private boolean isIncomeDraft(String updateDraft) {
		return DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft) || DraftConstant.YBNSR_INCOME_SUMMARY_SJJT.equals(updateDraft)
				|| "tcvat_account_summary".equals(updateDraft) || "tcvat_hz_account_summary".equals(updateDraft)
				|| "tcvat_xgm_account_summary".equals(updateDraft) || DraftConstant.XGMNSR_ACCOUNT_SUMMARY_SJJT.equals(updateDraft);
	}
	/**
	 * 获取预缴项目底稿中修改的预缴税款的字段
	 * @return
	 */
	public String prepayAccountFieldName(Map<String, Object> customParams){
		// The result replaces the edited field name in customParams for project prepayment drafts;
		// see updateDraftCell.
		return TaxDeclareHelper.prepayAccountFieldName(customParams);
	}
	/**
	 * 保存编辑记录、标记底稿已修改
	 * @param customParams
	 * @param modelParam
	 */
    public void saveEditRecordAndMarkDraftModified(Map<String, Object> customParams, Map<String, Object> modelParam) {
		// Up to three records are built: type 1 for a rule adjustment, type 2 for a manual
		// adjustment, and type 3 for a tax change caused by a sales change. Anything the
		// addRollOutRecord hook adds is also saved.
		List<DynamicObject> saveList = new ArrayList<>();
		// Old amounts arrive as strings, defaulting to "0". New amounts arrive as BigDecimal.
		// compareTo is used below, so 1.0 and 1.00 count as equal.
		BigDecimal oldRuleAdjustAmount = new BigDecimal((String) modelParam.getOrDefault("oldRuleAdjustAmount","0"));
		BigDecimal ruleAdjustAmount = (BigDecimal) modelParam.getOrDefault(DraftConstant.CARDADJUSTAMOUNT, BigDecimal.ZERO);
		BigDecimal oldManualAdjustAmount =  new BigDecimal((String) modelParam.getOrDefault("oldManualAdjustAmount","0"));
		BigDecimal manualAdjustAmount = (BigDecimal) modelParam.getOrDefault("manualAdjustAmount", BigDecimal.ZERO);
		BigDecimal adjustsumamount = (BigDecimal)modelParam.getOrDefault("adjustsumamount",BigDecimal.ZERO);

		String tzsm0 = (String) modelParam.get("tzsm0");
		Object oldRuleTzsm = modelParam.get("oldRuleTzsm");
		Object oldManualTzsm = modelParam.get("oldManualTzsm");
		String updateDraft = (String) customParams.get("updateDraft");
		Boolean taxAmountChangeStatus = (Boolean)customParams.getOrDefault("taxamountchangestatus",Boolean.FALSE);
		String uniquekeyprefix = (String)customParams.getOrDefault("uniquekeyprefix","");
		// 正常输入调整金额时做记录
		if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0
				|| (oldRuleTzsm != null && !Objects.equals(tzsm0, oldRuleTzsm))) {
			// A type 1 record is written when the rule amount changed, or when an earlier
			// explanation existed and the new one differs. With no earlier explanation, a changed
			// explanation alone writes nothing.
			DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
			adjustObj.set("adjusttype", "1"); // 调整类型
			adjustObj.set("datastatus", customParams.getOrDefault("datastatus",DraftDynamicRowDTO.FINAL));
			adjustObj.set("itemname", customParams.get("description")); // 申报项目
			adjustObj.set("taxorg", customParams.get("orgid")); //征收主体
			adjustObj.set("tzszq", oldRuleAdjustAmount); //调整前
			adjustObj.set("tzszh", ruleAdjustAmount);
			adjustObj.set("tzsm", tzsm0);
			adjustObj.set("draftid", customParams.get("id"));
			adjustObj.set("drafttype", customParams.get("drafttype"));
			// The rowcode is the unique-key prefix plus the draft-type mapping of the edited
			// field. For project prepayment drafts this is the field substituted in
			// updateDraftCell.
			adjustObj.set("rowcode", uniquekeyprefix + DraftFieldEnum.mapping((String) customParams.get("drafttype"),(String) customParams.get("fieldName")));
			adjustObj.set("originamount",modelParam.get(DraftConstant.CARDORIGINAMOUNT));
			adjustObj.set("draftnumber",customParams.get("draftnumber"));
			adjustObj.set("creator", RequestContext.get().getUserId());
			adjustObj.set("createtime", new Date());
			adjustObj.set("isrefreshmodify",Boolean.FALSE);
			saveList.add(adjustObj);
		}

		String tzsm1 = (String) modelParam.get("tzsm1");
		if (!(manualAdjustAmount.compareTo(oldManualAdjustAmount) == 0)
				|| (oldManualTzsm != null && !Objects.equals(tzsm1, oldManualTzsm))) {
			// Manual records store "--" as item and tax org. In queryManualAdjustAmount, type 3
			// records are told apart by similar markers.
			DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
			adjustObj.set("adjusttype", "2"); // 调整类型
			adjustObj.set("datastatus", customParams.getOrDefault("datastatus",DraftDynamicRowDTO.FINAL));
			adjustObj.set("itemname", "--"); // 申报项目
			adjustObj.set("taxorg", "--"); //征收主体
			adjustObj.set("tzszq", oldManualAdjustAmount);
			adjustObj.set("tzszh", manualAdjustAmount);
			adjustObj.set("tzsm", tzsm1);
			adjustObj.set("draftid", customParams.get("id"));
			adjustObj.set("drafttype", customParams.get("drafttype"));
			adjustObj.set("rowcode", uniquekeyprefix + DraftFieldEnum.mapping((String) customParams.get("drafttype"),(String) customParams.get("fieldName")));
			adjustObj.set("originamount",modelParam.get(DraftConstant.CARDORIGINAMOUNT));
			adjustObj.set("draftnumber",customParams.get("draftnumber"));
			adjustObj.set("creator", RequestContext.get().getUserId());
			adjustObj.set("createtime", new Date());
			adjustObj.set("isrefreshmodify",Boolean.FALSE);
			saveList.add(adjustObj);
		}
		// A type 3 record is written only when the tax was recomputed for an income draft and the
		// tax field is not locked in buttonstatus. This is the same check updateDraftCell applies.
		if (this.isIncomeDraft(updateDraft) && taxAmountChangeStatus) {
			String taxAmountField = this.getTaxAmountField(updateDraft, (String)customParams.get("fieldName"));
			String buttonstatus = (String)customParams.getOrDefault("buttonstatus","");
			if(Arrays.asList("specialinvoiceamount", "otherinvoiceamount", "noneinvoiceamount", "accountingamount").contains(customParams.get("fieldName")) && !buttonstatus.contains(taxAmountField)){
				String rowcode = uniquekeyprefix + DraftFieldEnum.mapping((String) customParams.get("drafttype"),taxAmountField);
				//查询调整记录
				HashMap<String, BigDecimal> adjustAmountMap = new HashMap<>(8);
				// The old tax seeds originAmount. queryManualAdjustAmount replaces it only when
				// earlier records exist, and adds the old rule and manual amounts in any case.
				adjustAmountMap.put("originAmount",(BigDecimal) modelParam.getOrDefault("origntaxAmount",BigDecimal.ZERO));
				// General taxpayers, read from the key taxPayerType, query across every draft of
				// the type. Others are filtered by this draft's id, which must be a Long.
				Long draftId = "zzsybnsr".equals(customParams.get("taxPayerType")) ? null : (Long) customParams.getOrDefault("id", 0L);
				this.queryManualAdjustAmount(adjustAmountMap,(String)customParams.get("drafttype"),draftId,rowcode);
				//将各联动来源区分开
				String type = "";
				// The request type is mapped to the linked-source type: 5 → 6, 1 → 2, 3 → 4. Any
				// other value leaves an empty string.
				if("5".equals(customParams.get("type"))){
					type = "6";
				}
				if("1".equals(customParams.get("type"))){
					type = "2";
				}
				if("3".equals(customParams.get("type"))){
					type = "4";
				}
				BigDecimal originAmount = tcvatDraftService.queryOriginamountAmount((String) customParams.get("taxaccountserialno"),
						(String) customParams.get("datastatus"), (String) customParams.get("entry"), "taxamount",
						type);

				DynamicObject adjustTaxAmountObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
				adjustTaxAmountObj.set("adjusttype", "3"); // 调整类型
				adjustTaxAmountObj.set("datastatus", customParams.getOrDefault("datastatus",DraftDynamicRowDTO.FINAL));
				adjustTaxAmountObj.set("itemname", customParams.get("description")); // 申报项目
				adjustTaxAmountObj.set("taxorg", customParams.get("orgid")); //征收主体
				adjustTaxAmountObj.set("tzszq", adjustAmountMap.getOrDefault("oldRuleAdjustAmount",BigDecimal.ZERO));
				// The after-value is the adjusted sum × rate − origin − the previous manual
				// adjustment. For example, 1000 × 0.13 − 100 − 10 = 20. No rounding is applied.
				// The rate defaults to zero when modelParam has none.
				adjustTaxAmountObj.set("tzszh", adjustsumamount.multiply((BigDecimal)modelParam.getOrDefault("taxrate",BigDecimal.ZERO))
						.subtract(originAmount).subtract(adjustAmountMap.getOrDefault("oldManualAdjustAmount",BigDecimal.ZERO)));
				adjustTaxAmountObj.set("tzsm", ResManager.loadKDString("销售额手工调整，税额联动变更", "SaveFetchRuleService_0", "taxc-tcvat", new Object[0]));
				adjustTaxAmountObj.set("draftid", customParams.get("id"));
				adjustTaxAmountObj.set("drafttype", customParams.get("drafttype"));
				adjustTaxAmountObj.set("rowcode", rowcode);
				adjustTaxAmountObj.set("originamount", originAmount);
				adjustTaxAmountObj.set("draftnumber",customParams.get("draftnumber"));
				adjustTaxAmountObj.set("creator", RequestContext.get().getUserId());
				adjustTaxAmountObj.set("createtime", new Date());
				adjustTaxAmountObj.set("isrefreshmodify",Boolean.FALSE);
				saveList.add(adjustTaxAmountObj);
			}
		}
		// Extension hook that may append further records, such as roll-out records, before saving.
		saveFetchRuleExtensionService.addRollOutRecord(tzsm0,tzsm1,oldRuleTzsm,oldManualTzsm,customParams,saveList,modelParam);
		// Saving and flagging the draft as modified happen only when there is at least one record.
		// An edit that changes nothing leaves the flag untouched.
		if (saveList.size() > 0) {
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			markDraftModified((String) customParams.get("draftnumber"));
		}
	}


	/**
	 * Looks up the header the same way as reCalHzJzjtJxseDraft, but takes the org from orgid and
	 * passes the draft number to the engine. It also preloads the income rows whose sbbid equals
	 * the header id into the model, so the difference-deduction engine works from the stored rows.
	 * Exceptions from call() are caught here.
	 */
	public void reCalDiffDraft(Map<String, Object> customParams) {
		String entryName = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"tpo_declare_main_tsd":"tctb_draft_main";
		String selectFileds = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"id,skssqq as startdate,skssqz as enddate,templatetype,draftpurpose":"id,startdate,enddate,templatetype,draftpurpose";
		DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
				new QFilter[]{ new QFilter("billno", "=", customParams.get("draftnumber")) });
		if(draft != null){
			String startdateStr = DateUtils.format(draft.getDate("startdate"));
			String enddateStr = DateUtils.format(draft.getDate("enddate"));
			TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel((String)customParams.get("orgid"), startdateStr, enddateStr,
					draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
			engineModel.getCustom().put("draftnumber", customParams.get("draftnumber"));
			engineModel.getCustom().put("calcType", "refetch");
			DiffDeductionEngine diffDeductionEngine = new DiffDeductionEngine();
			diffDeductionEngine.setCtx(RequestContext.getOrCreate());
			diffDeductionEngine.setEngineModel(engineModel);
			String incomeEntryName = ((TcvatEngineModel) diffDeductionEngine.getEngineModel()).getDraftMetaDataDTO().getIncome().getAccountMetaDataName();
			DynamicObject[] incomeCollection = BusinessDataServiceHelper.load(incomeEntryName, MetadataUtil.getAllFieldToQuery(incomeEntryName), new QFilter[]{ new QFilter("sbbid", "=", draft.getString("id")) });
			((TcvatEngineModel) diffDeductionEngine.getEngineModel()).getDraftMetaDataDTO().getIncome().setDynamicRowList(Arrays.asList(incomeCollection));
			try {
				diffDeductionEngine.call();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same setup as reCalDiffDraft, including preloading income rows by sbbid, but it runs the
	 * general roll-out engine.
	 */
	public void reCalRollOutDraft(Map<String, Object> customParams) {
		String entryName = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"tpo_declare_main_tsd":"tctb_draft_main";
		String selectFileds = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"id,skssqq as startdate,skssqz as enddate,templatetype,draftpurpose":"id,startdate,enddate,templatetype,draftpurpose";
		DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
				new QFilter[]{ new QFilter("billno", "=", customParams.get("draftnumber")) });
		if(draft != null){
			String startdateStr = DateUtils.format(draft.getDate("startdate"));
			String enddateStr = DateUtils.format(draft.getDate("enddate"));
			TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel((String)customParams.get("orgid"), startdateStr, enddateStr,
					draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
			engineModel.getCustom().put("draftnumber", customParams.get("draftnumber"));
			engineModel.getCustom().put("calcType", "refetch");
			RollOutEngine rollOutEngine = new RollOutEngine();
			rollOutEngine.setCtx(RequestContext.getOrCreate());
			rollOutEngine.setEngineModel(engineModel);
			String incomeEntryName = ((TcvatEngineModel) rollOutEngine.getEngineModel()).getDraftMetaDataDTO().getIncome().getAccountMetaDataName();
			DynamicObject[] incomeCollection = BusinessDataServiceHelper.load(incomeEntryName, MetadataUtil.getAllFieldToQuery(incomeEntryName), new QFilter[]{ new QFilter("sbbid", "=", draft.getString("id")) });
			((TcvatEngineModel) rollOutEngine.getEngineModel()).getDraftMetaDataDTO().getIncome().setDynamicRowList(Arrays.asList(incomeCollection));
			try {
				rollOutEngine.call();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 汇总差额扣除底稿重新计算
	 * @param customParams
	 */
	private void reCalHzDiffDraft(Map<String, Object> customParams) {
		// Unlike the non-consolidated version, the org comes from mainorgid, defaulting to "0". No
		// draft number is passed and no income rows are preloaded.
		String entryName = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"tpo_declare_main_tsd":"tctb_draft_main";
		String selectFileds = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"id,skssqq as startdate,skssqz as enddate,templatetype,draftpurpose":"id,startdate,enddate,templatetype,draftpurpose";
		DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
				new QFilter[]{ new QFilter("billno", "=", customParams.get("draftnumber")) });
		if(draft != null){
			String startdateStr = DateUtils.format(draft.getDate("startdate"));
			String enddateStr = DateUtils.format(draft.getDate("enddate"));
			TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(String.valueOf(customParams.getOrDefault("mainorgid","0")), startdateStr, enddateStr,
					draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose"));
			engineModel.getCustom().put("calcType", "refetch");
			HzDiffDeductionEngine hzDiffDeductionEngine = new HzDiffDeductionEngine();
			hzDiffDeductionEngine.setCtx(RequestContext.getOrCreate());
			hzDiffDeductionEngine.setEngineModel(engineModel);
			try {
				hzDiffDeductionEngine.call();
			} catch (Exception e) {
			}
		}
	}

    /**
	 *  其他税种处理
	 */
	private void otherTaxTypeEntry(DynamicObject object,DynamicObject project,BigDecimal prepayAmount, BigDecimal salesamount){
		// Tax types are matched against the localized label text of these resources, so rows whose
		// taxtype holds other text are left unchanged.
		String sljsjj = ResManager.loadKDString("水利建设基金", "AbstractEditPopFormPlugin_8", "taxc-tcvat");
		String yhs = ResManager.loadKDString("印花税", "AbstractEditPopFormPlugin_10", "taxc-tcvat");
		String taxtype = object.getString("taxtype");
		//印花税
		if(yhs.equals(taxtype)){
			// When the stamp-duty basis is "1", the base is the draft's sales amount and the
			// prepay is base × rate / 100 at 2 decimals. For example, 10000 at "0.03%" gives 3.00.
			String yhstaxbasis = project.getString("yhstaxbasis");
			//销售额
			if("1".equals(yhstaxbasis)){
				object.set("prepaybase",salesamount);
				BigDecimal prepayrate = new BigDecimal(object.getString("prepayrate").replace("%",""));
				object.set("prepayamount",object.getBigDecimal("prepaybase").multiply(prepayrate).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
			}
		}
		//水利建设基金
		if(sljsjj.equals(taxtype)){
			// When the water-fund basis is "1", the base is the VAT prepay taken from the seq 1
			// row. With any other basis, the row keeps what calculateEntryAmount set.
			String sljsjjbillingbasis = project.getString("sljsjjbillingbasis");
			//增值税预缴税额
			if("1".equals(sljsjjbillingbasis)){
				object.set("prepaybase",prepayAmount);
				BigDecimal prepayrate = new BigDecimal(object.getString("prepayrate").replace("%",""));
				object.set("prepayamount",object.getBigDecimal("prepaybase").multiply(prepayrate).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
			}
		}
	}


	/**
	 * 如果改的是本期用于抵减金额字段，则联动修改实际可抵减金额底稿
	 *
	 * @param upperDraft 免退税抵减
	 */
    private void updateRelateCellWhileFseChange(DynamicObject upperDraft, String upperDraftName, BigDecimal original
		,Map<String, Object> customParams) {
		//取出实际可抵金额底稿
		DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(upperDraftName.contains("sjjt") ? DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT : DraftConstant.YBNSR_SJKCE_SUMMARY, new QFilter[]{
			new QFilter("org", "=", upperDraft.get("org.id")),
			new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate2((String) customParams.get("skssqq")),DateUtils.stringToDate2((String) customParams.get("skssqz")))),
			new QFilter("difftype", "=", upperDraft.get("difftype.id"))
		});
		// No matching actual-deductible draft for this org, period and difference type means there
		// is nothing to carry the change into.
		if (draftObj == null) {
			return ;  //可以能是新增企业，还未生成任何底稿，需兼容旧数据，先保存了免退税，再生成底稿
		}
		// The delta is the new currentamount minus the value before the edit. For example, going
		// from 500 to 800 adds 300 to both currentamount and predeductamount on the target.
		BigDecimal amount=upperDraft.getBigDecimal("currentamount").subtract(original);
		draftObj.set("currentamount",draftObj.getBigDecimal("currentamount").add(amount)); //本期用于抵减金额=本期用于抵减金额+变动量
		draftObj.set("predeductamount",draftObj.getBigDecimal("predeductamount").add(amount)); //抵减前实际可抵减金额=抵减前实际可抵减金额+变动量
		// When the target draft's rule has minswitch on, deductamount is capped. For example,
		// min(1000, 1200) = 1000. equalsjkce then copies the result into jzjtdeductamount.
		DynamicObject diffRule = QueryServiceHelper.queryOne("tcvat_rule_diff", "minswitch,equalsjkce", new QFilter[] {
			new QFilter("id", "=", draftObj.getLong("ruleid")) });
		//是否开启本期抵减(申报)金额仅得大于0时,小于0时按0算
		if(diffRule != null){
			if(diffRule.getBoolean("minswitch")){
				BigDecimal notaxamount=draftObj.getBigDecimal("notaxamount");
				BigDecimal predeductamount=draftObj.getBigDecimal("predeductamount");
				draftObj.set("deductamount",notaxamount.min(predeductamount)); //本期抵减（申报）金额=min(免退税申报量,抵减前实际可抵减金额)
			}
			if(diffRule.getBoolean("equalsjkce")){ //存量实际抵减金额等于存量可抵减金额
				draftObj.set("jzjtdeductamount",draftObj.get("deductamount"));
			}
		}
		// After endamount, this call passes jzjtdeductamount, so only jzjtynse is recomputed. ynse
		// is not recomputed on this path.
		draftObj.set("endamount",draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount"))); //抵减后实际可抵减金额=抵减前实际可抵减金额-本期抵减（申报）金额
		//抵减后实际可抵减金额变化重算其他字段
		updateRelateCellWhileKceChange(draftObj,upperDraftName,"jzjtdeductamount",customParams);
		// The Kce call above only sets fields on the record, so this single update saves both
		// steps.
		SaveServiceHelper.update(draftObj);
	}

	/*
	 * 如果改免退税申报底稿的抵减后实际可抵减金额字段，影响本期抵减（申报）金额
	 * */
	private void updateRelateCellWhileMsKceChange(DynamicObject upperDraft, String upperDraftName, BigDecimal original
		,Map<String, Object> customParams) {
		//取出实际可抵金额底稿
		DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(upperDraftName.contains("sjjt") ? DraftConstant.YBNSR_SJKCE_SUMMARY_SJJT : DraftConstant.YBNSR_SJKCE_SUMMARY, new QFilter[]{
			new QFilter("org", "=", upperDraft.get("org.id")),
			new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate2((String) customParams.get("skssqq")),DateUtils.stringToDate2((String) customParams.get("skssqz")))),
			new QFilter("difftype", "=", upperDraft.get("difftype.id"))
		});
		if (draftObj == null) {
			return ;
		}
		// The delta of deductamount is applied unchanged to the target's deductamount. For
		// example, going from 300 to 250 subtracts 50. Then endamount is realigned, and no other
		// field is touched.
		BigDecimal amount=upperDraft.getBigDecimal("deductamount").subtract(original);
		//免退税申报底稿本期抵减（申报）金额与用于抵减存量实际可抵金额底稿本期抵减（申报）金额相等，变动量一致
		draftObj.set("deductamount",draftObj.getBigDecimal("deductamount").add(amount));
		//这里只对齐本期抵减（申报）金额和抵减后实际可抵减金额
		draftObj.set("endamount",draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));  //抵减后实际可抵减金额=抵减前实际可抵减金额-本期抵减（申报）金额
		SaveServiceHelper.update(draftObj);
	}

	/**
	 * Consolidated counterpart of updateRelateCellWhileFseChange. The target is found by org,
	 * difference type, start date inside the request period, and the upper draft's taxpayer type
	 * and deadline.
	 */
	private void hzUpdateRelateCellWhileFseChange(DynamicObject upperDraft, String upperDraftName, BigDecimal original
		,Map<String, Object> customParams) {
		String taxpayertype = upperDraft.getString("taxpayertype");
		String deadline = upperDraft.getString("deadline");
		QFilter SkssqFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(DateUtils.stringToDate2((String) customParams.get("skssqq")))).and(new QFilter("startdate", "<=", DateUtils.getDayLast(DateUtils.stringToDate2((String) customParams.get("skssqz")))));
		QFilter taxpayertypeFilter = new QFilter("taxpayertype","=",taxpayertype);
		QFilter deadlineFilter = new QFilter("deadline","=",deadline);
		//取出实际可抵金额底稿
		DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(upperDraftName.contains("sjjt") ? DraftConstant.YBHZ_SJKCE_SUMMARY_SJJT : DraftConstant.YBHZ_SJKCE_SUMMARY, new QFilter[]{
			new QFilter("org", "=", upperDraft.get("org.id")),
			SkssqFilter,
			taxpayertypeFilter,
			deadlineFilter,
			new QFilter("difftype", "=", upperDraft.get("difftype.id")),
		});
		if (draftObj == null) {
			return ;  //可以能是新增企业，还未生成任何底稿，需兼容旧数据，先保存了免退税，再生成底稿
		}
		BigDecimal amount=upperDraft.getBigDecimal("currentamount").subtract(original);
		draftObj.set("currentamount",draftObj.getBigDecimal("currentamount").add(amount)); //本期用于抵减金额=本期用于抵减金额+变动量
		draftObj.set("predeductamount",draftObj.getBigDecimal("predeductamount").add(amount)); //抵减前实际可抵减金额=抵减前实际可抵减金额+变动量
		DynamicObject diffRule = QueryServiceHelper.queryOne("tcvat_rule_diff", "minswitch,equalsjkce", new QFilter[] {
			new QFilter("id", "=", draftObj.getLong("ruleid")) });
		//是否开启本期抵减(申报)金额仅得大于0时,小于0时按0算
		if(diffRule != null){
			if(diffRule.getBoolean("minswitch")){
				BigDecimal notaxamount=draftObj.getBigDecimal("notaxamount");
				BigDecimal predeductamount=draftObj.getBigDecimal("predeductamount");
				draftObj.set("deductamount",notaxamount.min(predeductamount)); //本期抵减（申报）金额=min(免退税申报量,抵减前实际可抵减金额)
			}
			if(diffRule.getBoolean("equalsjkce")){ //存量实际抵减金额等于存量可抵减金额
				draftObj.set("jzjtdeductamount",draftObj.get("deductamount"));
			}
		}
		draftObj.set("endamount",draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount"))); //抵减后实际可抵减金额=抵减前实际可抵减金额-本期抵减（申报）金额
		//抵减后实际可抵减金额变化重算其他字段
		this.hzUpdateRelateCellWhileKceChange(draftObj,upperDraftName,"jzjtdeductamount",customParams);
		SaveServiceHelper.update(draftObj);
	}

	/*
	 * 如果改免退税申报底稿的抵减后实际可抵减金额字段，影响本期抵减（申报）金额
	 * */
	private void hzUpdateRelateCellWhileMsKceChange(DynamicObject upperDraft, String upperDraftName, BigDecimal original
		,Map<String, Object> customParams) {
		// Consolidated counterpart of updateRelateCellWhileMsKceChange, using the same org,
		// period, taxpayer-type and deadline match as hzUpdateRelateCellWhileFseChange.
		QFilter SkssqFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(DateUtils.stringToDate2((String) customParams.get("skssqq")))).and(new QFilter("startdate", "<=", DateUtils.getDayLast(DateUtils.stringToDate2((String) customParams.get("skssqz")))));
		String taxpayertype = upperDraft.getString("taxpayertype");
		String deadline = upperDraft.getString("deadline");
		QFilter taxpayertypeFilter = new QFilter("taxpayertype","=",taxpayertype);
		QFilter deadlineFilter = new QFilter("deadline","=",deadline);
		//取出实际可抵金额底稿
		DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(upperDraftName.contains("sjjt") ? DraftConstant.YBHZ_SJKCE_SUMMARY_SJJT : DraftConstant.YBHZ_SJKCE_SUMMARY, new QFilter[]{
			new QFilter("org", "=", upperDraft.get("org.id")),
			SkssqFilter,
			taxpayertypeFilter,
			deadlineFilter,
			new QFilter("difftype", "=", upperDraft.get("difftype.id"))
		});
		if (draftObj == null) {
			return ;
		}
		BigDecimal amount=upperDraft.getBigDecimal("deductamount").subtract(original);
		//免退税申报底稿本期抵减（申报）金额与用于抵减存量实际可抵金额底稿本期抵减（申报）金额相等，变动量一致
		draftObj.set("deductamount",draftObj.getBigDecimal("deductamount").add(amount));
		//这里只对齐本期抵减（申报）金额和抵减后实际可抵减金额
		draftObj.set("endamount",draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));  //抵减后实际可抵减金额=抵减前实际可抵减金额-本期抵减（申报）金额
		SaveServiceHelper.update(draftObj);
	}


	/**
	 * Loads the income summaries for the org and period (the sjjt variant when the name contains
	 * sjjt) and splits them into normal and immediate-refund lists by difference type. Fields are
	 * only set on draftObj; the caller persists them.
	 */
	private void updateRelateCellWhileKceChange(DynamicObject draftObj,String updateDraftName, String fieldName
		, Map<String, Object> customParams) {

		//收入底稿
		DynamicObject[] incomeAccountCollection = BusinessDataServiceHelper.load(updateDraftName.contains("sjjt")
				? DraftConstant.YBNSR_INCOME_SUMMARY_SJJT
				: DraftConstant.YBNSR_INCOME_SUMMARY,
			"businesstype,taxrate,taxmethodtype,pricetaxamount,jzjt,totaltaxamount",
			new QFilter[]{
				new QFilter("org", "=", draftObj.getLong("org.id")),
				new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate2((String) customParams.get("skssqq")), DateUtils.stringToDate2((String) customParams.get("skssqz"))))
			});
		DiffRuleTypeEnum diffTypeEnum = DiffRuleTypeEnum.getEnumById(draftObj.getLong("difftype.id"));
		//收入列表
		List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffTypeEnum, false);
		//即征即退收入列表
		List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffTypeEnum, true);

		// For deductamount: recomputes endamount, and recomputes ynse from the summed
		// totaltaxamount of the normal list, which is zero when the list is empty. equalsjkce then
		// copies deductamount into jzjtdeductamount, without recomputing jzjtynse on this path.
		if ("deductamount".equals(fieldName)) {
			draftObj.set("endamount", draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));//抵后实抵=抵前实抵-本期抵减
			draftObj.set("ynse", DiffDeductionEngineService.calYnse(incomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), draftObj, diffTypeEnum));
			DynamicObject diffRule = QueryServiceHelper.queryOne("tcvat_rule_diff", "equalsjkce", new QFilter[]{
				new QFilter("id", "=", draftObj.getLong("ruleid"))});
			//是否开启存量实际抵减金额等于存量可抵减金额
			if(diffRule != null){
				if(diffRule.getBoolean("equalsjkce")){ //存量实际抵减金额等于存量可抵减金额
					draftObj.set("jzjtdeductamount",draftObj.get("deductamount"));
				}
			}
		}
		// jzjtynse is recomputed only when the field passed in is jzjtdeductamount. It uses the
		// summed tax of the immediate-refund income list.
		if ("jzjtdeductamount".equals(fieldName)) {
			draftObj.set("jzjtynse",DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO),draftObj,diffTypeEnum)); //即征即退应纳税额 跟着变化
		}
	}

	/**
	 * Consolidated counterpart. Income summaries match by org, taxpayer type, deadline, a start
	 * date at or after the period's first day, and an end date at or before its last day.
	 */
	private void hzUpdateRelateCellWhileKceChange(DynamicObject draftObj,String updateDraftName, String fieldName
		, Map<String, Object> customParams) {

		String taxpayertype = draftObj.getString("taxpayertype");
		String deadline = draftObj.getString("deadline");
		QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxpayertype);
		QFilter deadlineFilter = new QFilter("deadline", "=", deadline);
		QFilter SkssqFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(DateUtils.stringToDate2((String) customParams.get("skssqq")))).and(new QFilter("enddate", "<=", DateUtils.getDayLast(DateUtils.stringToDate2((String) customParams.get("skssqz")))));
		//汇总收入底稿
		DynamicObject[] incomeAccountCollection = BusinessDataServiceHelper.load(updateDraftName.contains("sjjt")
				? DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT
				: DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY,
			"businesstype,taxrate,taxmethodtype,pricetaxamount,jzjt,totaltaxamount",
			new QFilter[]{
				new QFilter("org", "=", draftObj.getLong("org.id")),
				SkssqFilter,
				taxpayertypeFilter,
				deadlineFilter,
			});
		DiffRuleTypeEnum diffTypeEnum = DiffRuleTypeEnum.getEnumById(draftObj.getLong("difftype.id"));
		//收入列表
		List<DynamicObject> incomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffTypeEnum, false);
		//即征即退收入列表
		List<DynamicObject> jzjtIncomeList = DiffDeductionEngineService.doGetIncomeList(incomeAccountCollection, diffTypeEnum, true);

		if ("deductamount".equals(fieldName)) {
			draftObj.set("endamount", draftObj.getBigDecimal("predeductamount").subtract(draftObj.getBigDecimal("deductamount")));//抵后实抵=抵前实抵-本期抵减
			draftObj.set("ynse", DiffDeductionEngineService.calYnse(incomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), draftObj, diffTypeEnum));
			DynamicObject diffRule = QueryServiceHelper.queryOne("tcvat_rule_diff", "equalsjkce", new QFilter[]{
				new QFilter("id", "=", draftObj.getLong("ruleid"))});
			//是否开启存量实际抵减金额等于存量可抵减金额
			if(diffRule != null){
				if(diffRule.getBoolean("equalsjkce")){ //存量实际抵减金额等于存量可抵减金额
					draftObj.set("jzjtdeductamount",draftObj.get("deductamount"));
				}
			}
		}
		if ("jzjtdeductamount".equals(fieldName)) {
			draftObj.set("jzjtynse",DiffDeductionEngineService.calJzjtYnse(jzjtIncomeList.stream().map(e -> e.getBigDecimal("totaltaxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO),draftObj,diffTypeEnum));
		}
	}

	/**
	 * 联动刷新加计抵减相关底稿
	 * @param updateDraft
	 * @param orgid
	 * @param taxpayerType
	 * @param customParams
	 */
    public void handleAddDeductionDraft(String updateDraft, String orgid, String taxpayerType, Map<String, Object> customParams) {
		// Only drafts listed in AddDeductionRelateEnum trigger a refresh. The four small-scale
		// drafts return at once, because txUpdate rebuilds their current-payment draft instead.
		if (AddDeductionRelateEnum.mapping(updateDraft)) {
			if(updateDraft.equals("tcvat_xgm_account_summary") || updateDraft.equals("tcvat_diffdeduct_temp")
					|| updateDraft.equals("tcvat_xgm_account_sum_jt") || updateDraft.equals("tcvat_diffdeduct_sjjt") ) {
				return;
			}
			String entryName = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"tpo_declare_main_tsd":"tctb_draft_main";
			String selectFileds = ((String)customParams.get("draftnumber")).startsWith("VATACCURE")?"id,org,skssqq as startdate,skssqz as enddate,templatetype,draftpurpose":"id,org,startdate,enddate,templatetype,draftpurpose";
			DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
				new QFilter[]{ new QFilter("billno", "=", customParams.get("draftnumber")) });

			// Names containing "hz" take the consolidated path, which runs only for three
			// consolidated taxpayer types. For income summaries the immediate-refund input tax is
			// recomputed first. A failure there is logged and rethrown as KDBizException, which
			// reaches the caller after the edit has already been committed.
			if (updateDraft.contains("hz")){
				if(draft != null){
					String startdateStr = DateUtils.format(draft.getDate("startdate"));
					String enddateStr = DateUtils.format(draft.getDate("enddate"));
					TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, startdateStr, enddateStr,
						taxpayerType,null,(String) customParams.get("draftpurpose"));
					if("zzsybnsr_yz_zjg".equals(taxpayerType) || "zzsybnsr_ybhz".equals(taxpayerType) || "zzsybnsr_hz_zjg".equals(taxpayerType)){
						if(AddDeductionRelateEnum.INCOME_HZ_DRAFT.getDraft().equals(updateDraft) || AddDeductionRelateEnum.INCOME_HZ_DRAFT_SJJT.getDraft().equals(updateDraft)){
							try{
								// 先重算即征即退进项税额底稿
								YbhzJzjtJxseEngine jzjtJxseEngine = new YbhzJzjtJxseEngine();
								engineModel.getCustom().put("calcType", "refetch");  // 联动自动刷新
								jzjtJxseEngine.calcData(engineModel);
							}catch (Exception e){
								LOGGER.error(e);
								String sgtzBizname = ResManager.loadKDString("联动刷新即征即退进项税额底稿，发生错误，请联系开发人员分析。", "AbstractEditPopFormPlugin_9", "taxc-tcvat");
								throw new KDBizException(sgtzBizname);
							}
						}
						// 刷新汇总加计抵减底稿
						YbhzAddDeductionEngine ybhzAddDeductionEngine = new YbhzAddDeductionEngine();
						// The period dates are parsed back from the formatted header dates before
						// the consolidated add-deduction data is rebuilt.
						ybhzAddDeductionEngine.insertData(engineModel,orgid,DateUtils.stringToDate2(startdateStr),DateUtils.stringToDate2(enddateStr));
					}
				}
			}else {
				// In the non-consolidated path, a jjdj input-tax draft only triggers the
				// add-deduction refresh. Any other related draft first updates the add-deduction
				// drafts through DeductionRolloutService, then refreshes. draftpurpose is read
				// from customParams, not from the header.
				if(draft != null){
					if(DraftConstant.YBNSR_JJDj_JXSE_SUMMARY.equals(updateDraft) || DraftConstant.YBNSR_JJDj_JXSE_SUMMARY_SJJT.equals(updateDraft)){
						// 刷新加计抵减底稿
						DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
						jjdjEngineService.jjdjJxseRelationJjdjFlex(draft, draftMetaDataDTO, (String) customParams.get("datastatus"));
					}else {
						// 更新加计抵减相关底稿
						DeductionRolloutService deductionRolloutService = new DeductionRolloutService();
						deductionRolloutService.updateAddDeductionDraft(customParams);
						// 刷新加计抵减底稿
						DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
						jjdjEngineService.jjdjJxseRelationJjdjFlex(draft, draftMetaDataDTO, (String) customParams.get("datastatus"));
					}
				}
			}
		}
	}

	/**
	 * Sets the modified flag to 1 on the draft with this bill number.
	 */
	private void markDraftModified(String draftnumber) {
		TaxDeclareHelper.markDraftModified(draftnumber, 1);
	}
    /**
     * Finds the edit records for a draft type (and draft id when given) and a rowcode, passed in
     * as fieldName. It writes the latest rule and manual adjustment amounts into the map, using
     * zero when there are none. originAmount is replaced only when records exist, so a value the
     * caller seeded survives otherwise.
     */
    public void queryManualAdjustAmount(Map<String, BigDecimal> adjustAmountMap, String drafttype, Long draftid, String fieldName) {
		QFilter draftTypeFilter = new QFilter("drafttype", "=", drafttype);
		if(null != draftid){
			QFilter draftIdFilter = new QFilter("draftid", "=", draftid);
			draftTypeFilter.and(draftIdFilter);
		}
		QFilter rowFilter = new QFilter("rowcode", "=", fieldName);
		DynamicObjectCollection collect = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber,drafttype,creator,createtime,taxorg_id,creator_id", new QFilter[]{
				draftTypeFilter,rowFilter});
		BigDecimal ruleAdjust = BigDecimal.ZERO;//规则调整值
		BigDecimal manualAdjust = BigDecimal.ZERO;//手工调整值
		BigDecimal originAmount = BigDecimal.ZERO;//原始值
		if (!CollectionUtils.isEmpty(collect)) {
			// Records are grouped by adjusttype: "1" is rule, "2" is manual, and "3" is a linked
			// tax change.
			Map<String, List<DynamicObject>> adjustTypeMap = collect.stream().collect(Collectors.groupingBy(o2 -> o2.getString("adjusttype")));
			List<DynamicObject> ruleList = adjustTypeMap.getOrDefault("1", new ArrayList<>(10));
			List<DynamicObject> manualList = adjustTypeMap.getOrDefault("2", new ArrayList<>(10));
			List<DynamicObject> relationChangeList = adjustTypeMap.getOrDefault("3",new ArrayList<>(10));
			// A type 3 record counts as manual only when its item is "--" and its tax org is "0".
			// Every other type 3 record is treated as a rule record.
			List<DynamicObject> ruleRelationChangeList = relationChangeList.stream().filter(r -> !"--".equals(r.getString("itemname")) || !"0".equals(r.getString("taxorg"))).collect(Collectors.toList());
			List<DynamicObject> manuallationChangeList = relationChangeList.stream().filter(r -> "--".equals(r.getString("itemname")) && "0".equals(r.getString("taxorg"))).collect(Collectors.toList());
			//规则值取原始值和 最新一条记录的调整值
			if(!CollectionUtils.isEmpty(ruleList) || !CollectionUtils.isEmpty(ruleRelationChangeList)){
				ruleList.addAll(ruleRelationChangeList);
				// The highest id is taken as the latest record. For example, rule records 10
				// (tzszh 5) and 12 (tzszh 8) give 8.
				DynamicObject ruleObj = ruleList.stream().sorted((d1,d2)->{
					Long id1 = d1.getLong("id");
					Long id2 = d2.getLong("id");
					return id2.compareTo(id1);
				}).findFirst().get();
				ruleAdjust = ruleObj.getBigDecimal("tzszh");
				originAmount = ruleObj.getBigDecimal("originamount");
			}
			//手工调整值取原始值和 最新一条记录的调整值
			if(!CollectionUtils.isEmpty(manualList) || !CollectionUtils.isEmpty(manuallationChangeList)){
				manualList.addAll(manuallationChangeList);
				DynamicObject manualObj = manualList.stream().sorted((d1,d2)->{
					Long id1 = d1.getLong("id");
					Long id2 = d2.getLong("id");
					return id2.compareTo(id1);
				}).findFirst().get();
				manualAdjust = manualObj.getBigDecimal("tzszh");
				// When both kinds exist, the manual record's originamount replaces the one taken
				// from the rule record.
				originAmount = manualObj.getBigDecimal("originamount");
			}
			adjustAmountMap.put("originAmount",originAmount);
		}
		adjustAmountMap.put("oldRuleAdjustAmount",ruleAdjust);
		adjustAmountMap.put("oldManualAdjustAmount",manualAdjust);
	}
}
