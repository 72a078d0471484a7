/*
 * Repairs the accumulated amounts on roll-out summary rows by copying them from the detail rows
 * with the same serial number. The entry point runs the same repair for two entity triples, each
 * made of a detail entity, an nssb summary and an sjjt summary. Within one run the detail rows are
 * indexed once and reused for both summaries, which are each loaded, patched in memory and saved.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

/**
 * 差额征税累计金额错误修复
 */

public class YbnsrRolloutDraftUpgradeService extends AbstractUpgradeFormPlugin {

	private static Log LOGGER = LogFactory.getLog(YbnsrRolloutDraftUpgradeService.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);

		// Arguments are the detail entity, then the nssb summary, then the sjjt summary; the two
		// calls share no state.
		extracted("tcvat_accdetail_rollout","tcvat_roll_out_summary","tcvat_roll_out_sum_sjjt");
		extracted("tcvat_hz_accdetail_rout","tcvat_hz_roll_out_sum","tcvat_hz_rollout_sum_sjjt");
		return result;
	}

	/**
	 * Only nssb summary rows with jzjt "2" and a zero jzjtamount are repaired, while every sjjt
	 * summary row with jzjt "2" is overwritten.
	 */
	private void extracted(String detail,String nssbdraft,String sjjtdraft) {
		//累计不抵不退为0的
		DynamicObject[] roll_out_summary = BusinessDataServiceHelper.load(
				nssbdraft, "serialno,jzjtamount,amountsum,splitrate",
				new QFilter[]{new QFilter("jzjt", QCP.equals, "2"),
						new QFilter("jzjtamount", QCP.equals, 0L)}
		);

		// A null filter loads every detail row, not only those referenced by the summaries.
		DynamicObjectCollection tcvatAccdetailRollout = QueryServiceHelper.query(detail, "taxaccountserialno,jzjtxse,xsehe,hfbl", null);


		// On duplicate serial numbers the first detail row read wins; without the merge function,
		// toMap would throw on a duplicate key.
		Map<String, DynamicObject> taxaccountserialno = tcvatAccdetailRollout.stream()
				.collect(Collectors.toMap(k ->
						k.getString("taxaccountserialno"), v -> v, (k1, k2) -> k1));

		// A matched row takes jzjtamount from jzjtxse, amountsum from xsehe and splitrate from
		// hfbl; an unmatched row is saved unchanged.
		for (DynamicObject dynamicObject : roll_out_summary) {
			if(null!=taxaccountserialno.get(dynamicObject.getString("serialno"))){
				dynamicObject.set("jzjtamount",taxaccountserialno.get(dynamicObject.getString("serialno")).getBigDecimal("jzjtxse"));
				dynamicObject.set("amountsum",taxaccountserialno.get(dynamicObject.getString("serialno")).getBigDecimal("xsehe"));
				dynamicObject.set("splitrate",taxaccountserialno.get(dynamicObject.getString("serialno")).getString("hfbl"));
			}
		}
		SaveServiceHelper.update(roll_out_summary);


		//累计不抵不退
		DynamicObject[] roll_out_summary_sjjt = BusinessDataServiceHelper.load(
				sjjtdraft, "serialno,jzjtamount,amountsum,splitrate",
				new QFilter[]{new QFilter("jzjt", QCP.equals, "2")});
		// With no zero-amount condition, sjjt rows that already hold a nonzero jzjtamount are
		// overwritten as well.
		for (DynamicObject dynamicObject : roll_out_summary_sjjt) {
			if(null!=taxaccountserialno.get(dynamicObject.getString("serialno"))){
				dynamicObject.set("jzjtamount",taxaccountserialno.get(dynamicObject.getString("serialno")).getBigDecimal("jzjtxse"));
				dynamicObject.set("amountsum",taxaccountserialno.get(dynamicObject.getString("serialno")).getBigDecimal("xsehe"));
				dynamicObject.set("splitrate",taxaccountserialno.get(dynamicObject.getString("serialno")).getString("hfbl"));
			}

		}
		SaveServiceHelper.update(roll_out_summary_sjjt);
	}

	@Override
	protected IUpgradeService getService() {
		return this;
	}

	@Override
	protected Log getLogger() {
		return LOGGER;
	}
}
