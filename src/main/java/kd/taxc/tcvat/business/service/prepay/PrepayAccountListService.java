/*
 * Generates the prepay ledger for one organization and tax period by running the prepay engine,
 * then marks the prepay status and resets the declaration progress. All three steps run in one
 * required transaction, and any failure rolls back all of them. The other two helpers check
 * whether the custom parameters carry an application id, and write a declare serial number onto a
 * prepay application record.
 */
package kd.taxc.tcvat.business.service.prepay;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.PrepayStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.prepay.engine.util.PrepayEngineUtils;

public class PrepayAccountListService {
	/**
	 * 根据日期以及组织，进行台账的生成
	 * @param skssqq 税款所属期起
	 * @param skssqz 税款所属期止
	 * @param orgid
	 * @param customParams customParams：projectid：项目id    taxPayerType：纳税人分类    declareserialno：申报流水号
	 */
	public static void initAccount(Date skssqq, Date skssqz, String orgid, Map<String, Object> customParams, IFormView getView) {
		// Dates are formatted before they reach the engine model, and the custom keys are copied
		// under lowercase names, so "taxPayerType" from the caller is stored as "taxpayertype".
		TcvatEngineModel engineModel = new TcvatEngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz));
		engineModel.addCustom("projectid", customParams.get("projectid"));
		engineModel.addCustom("taxpayertype", customParams.get("taxPayerType"));
		engineModel.addCustom("taxorg", customParams.get("taxorg"));
		engineModel.addCustom("declareserialno", customParams.get("declareserialno"));
		engineModel.addCustom("applyid", customParams.get("applyid"));
		try(TXHandle h = TX.required()) {
			try {
				PrepayEngineUtils.execute(RequestContext.getOrCreate(), engineModel);
				// The status update reads the period bounds as strings from customParams, not from
				// the Date arguments above, so the caller must supply both forms.
				new PrepayStatusService().updateStatus(orgid, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), "1", (String) customParams.get("projectid"), (String) customParams.get("declareserialno"));
				DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcvatDraftYbnsr().size(),"1", "1", getView);// 更新申报进度
			} catch (Throwable e) {
				// Marking rollback undoes the engine writes and the status update together, and
				// wrapping in RuntimeException lets checked throwables leave this method.
				h.markRollback();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 当前税款所属期，是否有预缴申报记录
	 */
	public static boolean havePrepayApplication(Map<String, Object> customParams) {
		String applyid = (String) customParams.get("applyid");
		// Only whether the key is present matters, so an empty string still counts as an existing
		// application.
		if(applyid == null) {
			return false;
		}
		return true;
	}

	public static void setPrepareNumber(String applyid, String declareserialno) {
		// Loads the whole application record by id, overwrites only declarenumber, then saves it
		// back with update.
		DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(applyid,"tcvat_prepay_application");
		perpayApplication.set("declarenumber", declareserialno);
		SaveServiceHelper.update(perpayApplication);
	}

}
