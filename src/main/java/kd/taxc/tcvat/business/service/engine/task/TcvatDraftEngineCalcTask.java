/*
 * Runs a scheduled task that calculates a VAT draft for one organization and period. It reads
 * string parameters into a DraftDto, picks a strategy from it, builds an engine model and runs the
 * strategy's engine inside a transaction, then writes check data. Progress is reported at 0, 10,
 * 90 and 100 percent. When calcType is "refetch", the policy confirmation's rule data is refreshed
 * before the engine runs, and the third handler engine is rerun afterwards. Results go back
 * through feedbackCustomdata on the same params map.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * @Description: 计算任务
 **/
public class TcvatDraftEngineCalcTask extends AbstractTask {

	/**
	 * Set partway through execute and read through getMessage; it stays null until the task has
	 * formatted its description.
	 */
	private String message;

	/**
	 * One DraftDto per task instance; execute overwrites its fields on every run.
	 */
	private final DraftDto draftDto = new DraftDto();

	public String getMessage() {
		return message;
	}

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("数据计算中，请稍后", "TcvatDraftPlugin_37", "taxc-tcvat"), null);
		//组织
		String orgId = (String) params.get("orgid");
		// Accepts the camel-case key "orgId" when "orgid" is blank; a missing org id later becomes
		// 0, while a non-numeric one makes Long.parseLong throw.
		if (StringUtil.isBlank(orgId)) {
			orgId = (String) params.get("orgId");
		}
		String orgName = (String) params.get("orgname");
		//开始时间
		Date startdate = DateUtils.stringToDate2((String) params.get("startdate"));
		//结束时间
		Date enddate = DateUtils.stringToDate2((String) params.get("enddate"));
		//纳税人身份类型
		String taxpayertype = (String) params.get("taxpayertype");
		//征收率
		String prelevyrate = (String) params.get("prelevyrate");
		//策略id
		String planid = (String) params.get("planid");
		//草稿用途 计算还是申报
		String draftpurpose = (String) params.get("draftpurpose");
		//申报表id
		String sbbid = (String) params.get("sbbid");
		//底稿状态
		String datastatus = (String) params.get("datastatus");

		//dto
		draftDto.setOrgId(null == orgId ? 0L : Long.parseLong(orgId));
		draftDto.setStartDate(startdate);
		draftDto.setEndDate(enddate);
		draftDto.setTaxPayerType(taxpayertype);
		draftDto.setDraftPurpose(draftpurpose);
		draftDto.setPrelevyrate(prelevyrate);

		// The strategy is chosen from the filled dto, so the setters above must run first.
		TcvatStrategy strategy = TcvatDraftService.getStrategy(draftDto);

		//计算执行的模型
		TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(draftDto, null);
		// Engine code reaches customFeedbackProgress through this reference to report intermediate
		// progress.
		engineModel.setDraftEngineCalcTask(this);//用于反馈进度

		//自定义参数
		engineModel.getCustom().putAll(params);
		engineModel.addCustom("calcType", params.get("calcType"));
		engineModel.addCustom("remove_adjust_by_hand", params.get("remove_adjust_by_hand"));
		engineModel.addCustom("draftnumber", params.get("draftnumber"));
		engineModel.addCustom("sbbid", sbbid);
		engineModel.addCustom("datastatus", datastatus);

		//msg 任务进度
		message = String.format(ResManager.loadKDString("“%1$S”在“%2$S”至“%3$S”的“%4$S”底稿计算任务", "TcvatDraftEngineCalcTask_0", "taxc-tcvat"), orgName,
				params.get("startdate"), params.get("enddate"), ("nssb".equals(draftpurpose) ? ResManager.loadKDString("计税",  "TcvatDraftPlugin_39", "taxc-tcvat") : ResManager.loadKDString("计提", "TcvatDraftPlugin_36", "taxc-tcvat")));

		//反馈进度
		feedbackProgress(10, message, null);

		//重取数据
		if ("refetch".equals(params.get("calcType"))) {
			//更新规则集合
			updateRuleSetting(engineModel);
		}
		//执行引擎
		try (TXHandle h = TX.required()) {
			// Any throwable from the engine marks the transaction for rollback before it is
			// rethrown wrapped in a RuntimeException. No partial engine output is committed.
			try {
				strategy.engineExecute(engineModel);
			} catch (Throwable throwable) {
				h.markRollback();
				throw new RuntimeException(throwable);
			}
		}

		//重取数据
		if ("refetch".equals(params.get("calcType"))) {
			//重取数据处理
			EngineHandler handler = EngineHandlerFactory.createHandler(taxpayertype);
			// Takes the third engine from the handler's list, so the list must hold at least three
			// entries. Its delete and rerun happen outside the transaction above.
			IEngine iEngine = handler.getEngineList().get(2);
			iEngine.deleteData(engineModel);
			iEngine.runEngine(engineModel);
		}
		//反馈进度
		feedbackProgress(90, message, null);

		//写入校验数据
		strategy.insertCheckData(engineModel, orgId, (String) params.get("startdate"), (String) params.get("enddate"), planid);

		//反馈进度
		feedbackProgress(100, message, null);

		// The caller's params map is changed in place and sent back as the task's custom data.
		params.put("success", "true");
		params.put("message", message);
		feedbackCustomdata(params);
	}

	/**
	 * Returns early for the tcvat_ybhz_policy_confirm metadata. Otherwise it loads the policy
	 * confirmation record and fetches sharing and organization rules of all types. The custom
	 * taxPayerType has "zzs" stripped, so "zzsybnsr" becomes "ybnsr". The rules are stored as JSON
	 * in ruledata_tag, and the record is saved through the "save" operation.
	 */
	private void updateRuleSetting(TcvatEngineModel engineModel) {
		String accountMetaDataName = engineModel.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName();
		if ("tcvat_ybhz_policy_confirm".equals(accountMetaDataName)){
			return;
		}
		AccountSelectFormService accountSelectFormService = new AccountSelectFormService();
		DynamicObject policy = accountSelectFormService.queryPolicyConfirm(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), engineModel.getDraftMetaDataDTO().getDraftPurpose(), (String) engineModel.getCustom().get("taxPayerType"), accountMetaDataName);
		Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(engineModel.getOrgId())), RuleTypeEnum.ALL,
				((String) engineModel.getCustom().get("taxPayerType")).replace("zzs",""), engineModel.getDraftMetaDataDTO().getDraftPurpose());
		String ruledata = SerializationUtils.toJsonString(rules);
		policy.set("ruledata_tag", ruledata);
		OperationServiceHelper.executeOperate("save", accountMetaDataName, new DynamicObject[] { policy }, OperateOption.create());
	}

	/**
	 * Forwards to feedbackProgress so engine code holding this task through the engine model can
	 * report progress.
	 */
	public void customFeedbackProgress(int progress, String desc, Map<String, Object> customData) {
		feedbackProgress(progress, desc, customData);
	}
}
