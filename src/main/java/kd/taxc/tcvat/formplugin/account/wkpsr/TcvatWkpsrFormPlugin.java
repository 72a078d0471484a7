/*
 * Drives the form for a tax organization's monthly unbilled-income ledger, built on the shared
 * declare-report plugin. On creation it picks a permitted default organization and a tax period,
 * then caches the org id and the month's first and last day (skssqq, skssqz) in the page cache,
 * which nearly every later method reads. Changes to org or taxperiod revalidate and reload the
 * embedded declare page through showInnerPage, which picks edit or read mode from the declare
 * record's billstatus. Save checks the child page's cached data first; the finished save task
 * syncs ledger data, and submit or audit operations copy billstatus to it.
 */
package kd.taxc.tcvat.formplugin.account.wkpsr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tcvat.business.service.wkpsr.TcvatWkpsrService;

public class TcvatWkpsrFormPlugin extends AbstractDeclareReportPluginNew {
	private static Log LOGGER = LogFactory.getLog(TcvatWkpsrFormPlugin.class);
    /**
     * Shared service instance that syncs ledger data after a save and copies the declare record's
     * billstatus to it.
     */
    private TcvatWkpsrService wkpsrService = TcvatWkpsrService.getInstance();
    private static final String TAXPERIOD = "taxperiod";
    private static final String BTN_FASTSETTING = "btnfastsetting";
    private static final String VIEWFLOWCHART = "viewflowchart";
    /**
     * Entity key used to generate bill numbers and as the list target of submission.
     */
    private static final String WKPSR_QUERY_LIST = "tcvat_wkpsr_query_list";
    /**
     * Prefix removed from a data entry key to leave the row label shown in the negative-amount
     * error.
     */
    private static final String WKPSR_DATA = "tcvat_wkpsr_data";
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click below reacts only to the fast-setting key; "recalc" also comes back as a confirm
        // callback id in confirmCallBack.
        this.addClickListeners(new String[]{"recalc", "btnfastsetting"});
        this.addItemClickListeners(new String[]{"toolbarapdeclare"});
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The result may be null when no permitted org can be chosen, so it is null-checked before
		// caching.
		Long orgid = this.getDefaultHashPermOrg(customParams);
		String orgId = String.valueOf(orgid);
		if (orgid != null) {
			this.getPageCache().put("orgid", orgId);
		}
		//初始化税期
		this.initTaxPeriod((String) customParams.get("taxperiod"));
		this.setBtnStatus(orgId, getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), "edit");
		// A false result from OrgCheckUtil.check is the case that keeps the org; a true result
		// clears both the model org and the cached id.
		boolean checkResult = OrgCheckUtil.check(this.getView(), orgId, "tcvat", "zzs");
		if (orgid != null && !checkResult) {
			this.getModel().setValue("org", orgid);
			this.getPageCache().put("orgid", orgId);
		} else {
			this.getModel().setValue("org", null);
			this.getPageCache().put("orgid", null);
		}
		// The base class runs only after the model org and the cached period are in place.
		super.afterCreateNewData(e);
	}

    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
	    // Parses orgid as a long, so a non-numeric id throws NumberFormatException; when the org's
	    // zerodeclare parameter is on, the ledger is refused and false is returned.
	    boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong(orgid));
	    if (zerodeclare) {
    	    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
    		// Falls back to an empty name in the message when the model has no org.
    		String orgname = org != null ? org.getString("name") : "";
    		this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持生成未开票收入台账。", "TcvatWkpsrFormPlugin_9", "taxc-tcvat", new Object[0]), orgname));
    		return false;
	    }
		return true;
	}

	/**
	 * 获取默认税务组织
	 */
	private Long getDefaultHashPermOrg(Map<String, Object> customParams) {
		// A non-blank "orgid" custom parameter wins over the request context's org; setDefaultOrg
		// then resolves it against the list of orgs the user holds permission for.
		String paramOrg = (String)customParams.get("orgid");
		long org = StringUtils.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();

		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,true);
        return OrgCheckUtil.setDefaultOrg(getView(), org, col);
    }
	
    public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeData = e.getChangeSet();
		if (e.getProperty().getName().equals("org")) {
			Object object = changeData[0].getNewValue();
            // Clearing the org is kept only when the check on the old org returns true; otherwise
            // the old org is put back and processing goes on with it.
            if (null == object && null != changeData[0].getOldValue()) {
            	boolean checkResult = OrgCheckUtil.check(this.getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvat", this.getTaxType());
            	if (checkResult) {
            		return;
            	} else {
            		this.getModel().setValue("org", changeData[0].getOldValue());
            	}
            }
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (null == org) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
                return;
			}
			Object value = this.getModel().getValue(TAXPERIOD);
            if (value == null) {
            	this.getView().showErrorNotification(ResManager.loadKDString("请先选择所属税期。", "TcvatWkpsrFormPlugin_1", "taxc-tcvat", new Object[0]));
				return;
			}
            String orgid = org.getString("id");
            // Both checks run before the taxpayer type is read, and the page loads only when the
            // org check is false and zero declaration is off.
            boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, "tcvat", this.getTaxType());
            boolean checkOrgTaxConfig = this.checkOrgTaxConfig(orgid, this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"));
            
            //纳税人变更记录
            DynamicObject type = OrgChangeRecordUtil.loadChangeRecord(orgid, DateUtils.stringToDate(this.getPageCache().get("skssqq")), DateUtils.stringToDate(this.getPageCache().get("skssqz")));
            
            String taxPayType = type != null ? type.getString("taxpayertype") : "";
            if (!(checkResult) && checkOrgTaxConfig) {
            	// Only "ybnsr" taxpayers may open the ledger; any other or missing type restores
            	// the previous org.
            	if (!taxPayType.equals("ybnsr")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("功能暂未对小规模纳税人开放。", "TcvatWkpsrFormPlugin_5", "taxc-tcvat", new Object[0]));
        			this.restoreOrg(changeData[0].getOldValue());
                } else {
                	// The org id is cached before loading because initBill, run inside
                	// showInnerPage, reads the org from the cache.
                	this.getPageCache().put("orgid", orgid);
                    this.showInnerPage(org.getString("id"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), false, "edit");
                }
            } else {
            	this.restoreOrg(changeData[0].getOldValue());
            }
		} else if (e.getProperty().getName().equals(TAXPERIOD)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (null == org) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
                return;
			}
			Date taxperiod = (Date) changeData[0].getNewValue();
            if (taxperiod != null) {
				// The picked date is widened to its whole month; for example a date mid-month
				// gives that month's first day as skssqq and its last day as skssqz.
				String skssqq = DateUtils.format(DateUtils.getFirstDateOfMonth(taxperiod));
                this.getPageCache().put("skssqq", skssqq);
				String skssqz = DateUtils.format(DateUtils.getLastDateOfMonth(taxperiod));
                this.getPageCache().put("skssqz", skssqz);
			} else {
                // With the keys removed, showInnerPage gets blank dates and returns without
                // loading.
                this.getPageCache().remove("skssqq");
                this.getPageCache().remove("skssqz");
			}
            this.showInnerPage(org.getString("id"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), false, "edit");
		}
	}
	
	private void restoreOrg(Object oldValue) {
		if (oldValue == null) {
			// Clearing is done between beginInit and endInit, then updateView pushes the empty
			// field to the client.
			this.getModel().beginInit();
			this.getModel().setValue("org", null);
			this.getModel().endInit();
			this.getView().updateView("org");
		} else {
			this.getModel().setValue("org", oldValue);
		}
	}
	
	public void itemClick(ItemClickEvent evt) {
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		Object value = this.getModel().getValue(TAXPERIOD);
        // Every operation needs a tax period; without one nothing below runs, the base handler
        // included.
        if (value == null) {
        	this.getView().showErrorNotification(ResManager.loadKDString("请先选择所属税期。", "TcvatWkpsrFormPlugin_1", "taxc-tcvat", new Object[0]));
			return;
		}
        OperationResult operationResult = args.getOperationResult();
		String operateKey = args.getOperateKey();
		if (operationResult != null && operationResult.isSuccess()) {
			// Save and view-flowchart are fully handled here and do not reach
			// super.afterDoOperation.
			if ("save".equals(operateKey) || VIEWFLOWCHART.equals(operateKey)) {
				if ("save".equals(operateKey)) {
					DynamicObject org = (DynamicObject) this.getModel().getValue("org");
					if (null == org) {
		                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
		                return;
		            }
					// The service result's data is cast to Boolean; a false value blocks saving
					// for an org that is not an approved, usable main record.
					if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
						this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TcvatWkpsrFormPlugin_7", "taxc-tcvat", new Object[0]));
						return;
					}
					
					// The embedded declare page is found through the page id cached under
					// "declarepageid"; its own page cache holds the edited data.
					String pageid = this.getPageCache().get("declarepageid");
	                IFormView childView = this.getView().getView(pageid);
	                IPageCache childPageCache = childView.getService(IPageCache.class);
	                JSONObject declareData = null;
	                // Stays true when the child cache has no "declareData"; otherwise it becomes
	                // false once any dynRowList entry has a non-empty rowList, e.g. entries with
	                // [] and [x] give false, and an empty dynRowList counts as no data.
	                boolean noData = true;
	                if (StringUtils.isNotBlank(childPageCache.get("declareData"))) {
	                    //取缓存增量数据
	                    declareData = SerializationUtils.fromJsonString(childPageCache.get("declareData"), JSONObject.class);
	                    // 转化为json确定是否有数据
	                    noData = declareData.getJSONArray("dynRowList").stream().map(o -> (JSONObject)JSON.toJSON(o))
	                                                                            .map(o -> o.getJSONArray("rowList"))
	                                                                            .allMatch(JSONArray::isEmpty);
	                }
	                if (noData) {
	                    this.getView().showErrorNotification(ResManager.loadKDString("无可保存数据。", "TcvatWkpsrFormPlugin_2", "taxc-tcvat", new Object[0]));
	                    return;
	                }
	                
	                Boolean wkpsrNegative = (Boolean) SystemParamUtil.getAppParameter("tcvat", "negativedeclare", org.getLong("id"));
	                // The negative check runs only when the parameter is exactly FALSE; a null
	                // parameter skips it.
	                if (Boolean.FALSE.equals(wkpsrNegative)) {
		                //添加负数校验
		                @SuppressWarnings("unchecked")
						Map<String, Object> data = (Map<String, Object>)TreeUtils.getCache(childPageCache, "updata_cellid_save", Map.class);
		                if (declareData != null && data == null) {
		                    JSONObject dataJson = declareData.getJSONObject("data");
		                    data = dataJson.getInnerMap();
		                }
		                if (data != null) {
		                    // Selects keys ending in "bqyysbdwkjfpxse" whose value parses below
		                    // zero; a value that is not numeric text makes new BigDecimal throw.
		                    List<String> lessThanZero = data.entrySet().stream().filter(e1 -> e1.getKey().endsWith("bqyysbdwkjfpxse") && BigDecimal.ZERO.compareTo(new BigDecimal(e1.getValue().toString())) > 0)
                                                                                .map(Map.Entry::getKey).collect(Collectors.toList());
		                    if (!lessThanZero.isEmpty()) {
		                        String msg = ResManager.loadKDString("当前税务组织未开票收入不允许负数申报，请检查第%s行的“本期用于申报的未开具发票销售额”。", "TcvatWkpsrFormPlugin_6", "taxc-tcvat", new Object[0]);
		                        StringBuilder sb = new StringBuilder();
		                        for (String lessKey : lessThanZero) {
		                            // Keys are split on "#": part 0 is the data entry key, part 1
		                            // is ewblxh, and only ewblxh "1" is reported; e.g.
		                            // "tcvat_wkpsr_data3#1#..." yields row "3".
		                            String[] split = lessKey.split("#");
		                            String dataEntry = split[0];
		                            String ewblxh = split[1];
		                            if ("1".equals(ewblxh)) {
		                                sb.append(dataEntry.replace(WKPSR_DATA, "")).append('、');
		                            }
		                        }
		                        // The trailing "、" is cut off before formatting; if no key had
		                        // ewblxh "1" the builder stays empty and saving continues.
		                        if (sb.length() > 0) {
		                            this.getView().showErrorNotification(String.format(msg, sb.substring(0, sb.length() - 1)));
		                            return;
		                        }
		                    }
		                }
	                }
					LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "TcvatWkpsrFormPlugin_8", "taxc-tcvat", new Object[0]));
	                // Shows a 3000 ms loading mask before starting the save.
	                this.getView().showLoading(saveMsg, 3000);
					this.save();
				} else {
					OpenStyle openStyle = new OpenStyle();
					openStyle.setShowType(ShowType.MainNewTabPage);
					try {
						// The flowchart opens in a new main tab for the declare id cached under
						// "cache_sbbid"; any exception is logged and reported as the bill not
						// being in a flow.
						WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getPageCache().get("cache_sbbid"),
								openStyle);
					} catch (Exception e) {
						LOGGER.error("viewFlowchart ---- " + ThrowableHelper.toString(e));
						this.getView().showErrorNotification(
								ResManager.loadKDString("单据不在流程中，无法查看流程图。", "TcvatWkpsrFormPlugin_3", "taxc-tcvat", new Object[0]));
					}
				}
			} else {
				super.afterDoOperation(args);
				String key = args.getOperateKey();
		        // After these status-changing operations the declare record is read again and its
		        // billstatus is copied to the ledger data for the cached declare id.
		        if ("submit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "unaudit".equals(key)) {
		        	// 更新未开票收入台账数据单据状态
		        	DynamicObject declareMain = getDeclareMain(getPageCache().get("orgid"),
		                    getPageCache().get("skssqq"), getPageCache().get("skssqz"), this.getTemplateType());
		            wkpsrService.updateWkpsrDataBillStatus(this.getPageCache().get("cache_sbbid"), declareMain.getString("billstatus"));
		        }
			}
		}
    }
	@Override
	public void declareTaskFinish(IFormView view, String operateKey, TaskInfo taskInfo) {
		switch (operateKey) {
			case "save":
				//同步未开票收入台账数据
				this.wkpsrService.syncWkpsrData(this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), this.getTemplateType(), this.getPageCache().get("cache_sbbid"));
				String sbbidStr = this.getPageCache().get("cache_sbbid");
				// Long.parseLong throws if "cache_sbbid" is missing or not numeric.
				long sbbid = Long.parseLong(sbbidStr);
				DynamicObject sbb = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
				
				// The tcvat_nsrxx record for the declare id is stamped with the current user and
				// time as creator and create time.
				sbb.set("creator", RequestContext.get().getCurrUserId());
				sbb.set("createtime", new Date());
				SaveServiceHelper.update(sbb);
				break;
			default:
				break;
		}
		// The base handler runs for every operation key, after the save-specific steps.
		super.declareTaskFinish(view, operateKey, taskInfo);
	}
    
    public void click(EventObject evt) {
    	// Opens the rule configuration tree list in a new main tab with the cached org id and a
    	// fixed parent id as custom parameters.
    	if (evt.getSource() instanceof Button && ((Button) evt.getSource()).getKey().equals(BTN_FASTSETTING)) {
    		String orgid = this.getPageCache().get("orgid");
    		Map<String, Object> customParams = new HashMap<>();
    		customParams.put("orgid", orgid);
    		customParams.put("parent", "1890542731327992832");
			PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_tz_rule_config", this.getView(), customParams, null);
		}
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    	String callBackId = e.getCallBackId();
    	String orgId = this.getPageCache().get("orgid");
    	String skssqq = this.getPageCache().get("skssqq");
		String skssqz = this.getPageCache().get("skssqz");
    	// A "recalc" answer needs a cached org; on Yes the inner page is reloaded with refresh
    	// true in edit mode, and other callback ids go to the base class.
    	if ("recalc".equals(callBackId)) {
    		if (orgId == null) {
    			this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatWkpsrFormPlugin_0", "taxc-tcvat", new Object[0]));
    			return;
    		}
    		if (e.getResult() == MessageBoxResult.Yes) {
                this.showInnerPage(orgId, skssqq, skssqz, true, "edit");
    		}
    	} else {
    		super.confirmCallBack(e);
    	}
    }
    
	public void init() {
	}

	/**
	 * Tax type passed to the org checks.
	 */
	public String getTaxType() {
		return "zzs";
	}

	/**
	 * Template type used for every declare-record lookup, bill number key and unique key.
	 */
	public String getTemplateType() {
		return "zzstz";
	}

	public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
	}
	
    public void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId,
            Map<String, Object> customParams) {
		// Only the taxperiod custom parameter is used; the model, cache and org arguments are not
		// read.
		initTaxPeriod((String) customParams.get(TAXPERIOD));
    }
	
	@Override
	public void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
		// Returns without loading when org or either date is blank, e.g. after the tax period is
		// cleared.
		if(StringUtils.isBlank(orgid) || StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)){
			return;
		}
		DynamicObject declareMain = this.getDeclareMain(orgid, startDate, endDate, this.getTemplateType());
		// Precedence: in-flow pages are always read-only; with no declare record the page is
		// refreshed for editing; status "A" honours refresh, so refresh false gives read mode; any
		// other status is read-only.
		if (this.isInFlow()) {
			super.showInnerPage(orgid, startDate, endDate, false, "read");
		} else if (declareMain == null) {
			super.showInnerPage(orgid, startDate, endDate, true, "edit");
		} else if ("A".equals(declareMain.getString("billstatus"))) {
			super.showInnerPage(orgid, startDate, endDate, refresh, refresh ? "edit" : "read");
		} else {
			super.showInnerPage(orgid, startDate, endDate, false, "read");
		}
		// The bill number and status fields are refreshed after every load path.
		this.initBill();
	}
	
	private boolean isInFlow() {
        // Only the exact string "true" counts as in flow.
        String inFlow = (String)this.getView().getFormShowParameter().getCustomParam("inFlow");
        return "true".equals(inFlow);
    }
	
	public void submit(String key) {
		String sbbid = null;
		// The declare id is taken from the ledger's declare record for the cached org and period,
		// not from "cache_sbbid".
		DynamicObject declare = YbnsrService.queryYbnsr(this.getPageCache().get("orgid"),
				this.getTemplateType(), this.getPageCache().get("skssqq"),
				this.getPageCache().get("skssqz"), null);
		if (declare != null) {
			sbbid = declare.getString("id");
		}
		if (!StringUtils.isEmpty(sbbid)) {
			boolean flag = DeclareUtils.submit(this.getView(), Collections.singletonList(sbbid), key,
					WKPSR_QUERY_LIST, false);
			// Buttons switch to read mode only when submission reports success.
			if (flag) {
				String orgId = this.getPageCache().get("orgid");
				String startDate = this.getPageCache().get("skssqq");
				String endDate = this.getPageCache().get("skssqz");
				this.setBtnStatus(orgId, startDate, endDate, "read");
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删，请重新生成。", "TcvatWkpsrFormPlugin_4", "taxc-tcvat", new Object[0]));
		}
		// Runs whether or not a declare record was found.
		this.operationSbb("read");
	}
	
	@Override
	public void operationSbb(String operationType) {
		DynamicObject declareMain = this.getDeclareMain(this.getPageCache().get("orgid"),
				this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), this.getTemplateType());
		// With no declare record the page stays editable whatever mode was asked for; only status
		// "A" honours the requested mode, and every other status forces read.
		if (declareMain == null) {
			super.operationSbb("edit");
		} else if ("A".equals(declareMain.getString("billstatus"))) {
			super.operationSbb(operationType);
		} else {
			super.operationSbb("read");
		}
		// Buttons get the requested mode, not the mode chosen above.
		this.setBtnStatus(this.getPageCache().get("orgid"), this.getPageCache().get("skssqq"),
				this.getPageCache().get("skssqz"), operationType);
		this.initBill();
    }
	@Override
	public void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
		String templateType = this.getTemplateType();
		// The declare record is looked up before the in-flow branch even though only the read
		// branch uses it.
		DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate, endDate, null);
		if (isInFlow()) {
			// Inside a flow the declare toolbar, recalc and fast-setting buttons are hidden and
			// billstatus-based states are not applied.
			this.getView().setVisible(Boolean.FALSE, new String[] { "toolbarapdeclare", "recalc", BTN_FASTSETTING });
		} else {
			// Status-based buttons apply only in read mode with an existing record; a status other
			// than A, B or C changes nothing.
			if (dyo != null && "read".equals(operationStatus)) {
				String billstatus = dyo.getString("billstatus");
				this.getModel().setValue("billstatus", billstatus);
				if ("A".equals(billstatus)) { //暂存
					this.getView().setVisible(Boolean.TRUE, new String[]{"submit", "edit", "close"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"save", "audit"});
					this.getView().setEnable(Boolean.TRUE, new String[]{"submit", "recalc", "save"});
					this.getView().setEnable(Boolean.FALSE, new String[]{"unsubmit"});
				}
				if ("B".equals(billstatus)) { //已提交
					this.getView().setVisible(Boolean.TRUE, new String[]{"audit", "submit", "close"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"save", "recalc", "edit"});
					this.getView().setEnable(Boolean.FALSE, new String[]{"submit", "unaudit"});
					this.getView().setEnable(Boolean.TRUE, new String[]{"audit", "unsubmit"});
				}
				if ("C".equals(billstatus)) { //已审核
					this.getView().setVisible(Boolean.TRUE, new String[]{"audit", "close"});
					this.getView().setVisible(Boolean.FALSE, new String[]{"save", "edit", "recalc", "submit"});
					this.getView().setEnable(Boolean.FALSE, new String[]{"audit"});
					this.getView().setEnable(Boolean.TRUE, new String[]{"unaudit"});
				}
			} else {
				// The second call runs last, so "close" ends up visible along with recalc and
				// save.
				this.getView().setVisible(Boolean.FALSE, new String[]{"edit", "close", "submit", "audit"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"recalc", "save", "close"});
			}
		}
	}
	
	private void initBill() {
		String orgId = this.getPageCache().get("orgid");
		DynamicObject object = this.getDeclareMain(orgId, this.getPageCache().get("skssqq"),
				this.getPageCache().get("skssqz"), this.getTemplateType());
		// An existing declare record supplies status and number; otherwise a number is generated
		// once and cached under "billno" so later reloads reuse it.
		if (object != null) {
			this.getModel().setValue("billstatus", object.get("billstatus"));
			this.getModel().setValue("billno", object.get("billno"));
		} else {
			String billno = this.getPageCache().get("billno");
			if (StringUtils.isBlank(billno)) {
				billno = DeclareServiceHelper.generateSBBNo(WKPSR_QUERY_LIST, orgId);
				this.getPageCache().put("billno", billno);
			}
			this.getModel().setValue("billstatus", null);
			this.getModel().setValue("billno", billno);
		}
	}
    
    private void initTaxPeriod(String taxperiodStr) {
		Date taxperiod = (Date) this.getModel().getValue(TAXPERIOD);
        // An existing model value wins; next the passed string; otherwise the first day of the
        // previous month.
        if (taxperiod == null) {
            if (StringUtils.isNotBlank(taxperiodStr)) {
                taxperiod = DateUtils.stringToDate(taxperiodStr);
			} else {
            	Date lastMonth = DateUtils.addMonth(new Date(), -1);
                taxperiod = DateUtils.getFirstDateOfMonth(lastMonth);
			}
            this.getModel().setValue(TAXPERIOD, taxperiod);
		}
		// The period cache is always rewritten from the chosen date, even when the model already
		// held one.
		String skssqq = DateUtils.format(DateUtils.getFirstDateOfMonth(taxperiod));
        this.getPageCache().put("skssqq", skssqq);
		String skssqz = DateUtils.format(DateUtils.getLastDateOfMonth(taxperiod));
        this.getPageCache().put("skssqz", skssqz);
    }

	protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
		// Each "%Ns" is a string with minimum width N, so these short widths add no padding; e.g.
		// "12", "a", "b", "zzstz" give "12_a_b_zzstz".
		return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
		
	}
}
