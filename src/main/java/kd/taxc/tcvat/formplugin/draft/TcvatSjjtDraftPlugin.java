/*
 * Runs a VAT accrual draft form. It checks the chosen tax period against the organisation's
 * provision plan, fills in the period fields, and shows or enables the accrual-bill buttons
 * according to the draft's bill status. The org id, period strings, draft purpose and plan id are
 * passed through the page cache, so beforeLoadData must cache "skssqq" and "skssqz" before
 * setButtonVisible or afterDoOperation use them to look up the draft bill. After each form
 * operation the draft bill is queried again. Status operations only refresh the buttons, new and
 * delete run a server operation on "tcvat_sjjt_draft_query", and check opens a list of provision
 * bills.
 */
package kd.taxc.tcvat.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 增值税计提底稿表单插件
 *
 */
public class TcvatSjjtDraftPlugin extends TcvatDraftPlugin {
    private static Log logger = LogFactory.getLog(TcvatSjjtDraftPlugin.class);
    /**
     * One service instance builds the provision-bill list parameter and also turns an operation
     * result into a user message.
     */
    private VatRtaService service = new VatRtaService();
    //查看计提单按钮标识
    public static final String CHECKJTD_KEY = "checkjtd";
    //删除计提单按钮标识
    public static final String DELETEJTD_KEY = "deletejtd";

    @Override
    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        // Ignores the purpose and prefix and replaces every "X" in readNumber, so "X-001" becomes
        // "VATACCURE-001".
        return readNumber.replaceAll("X", "VATACCURE");
    }

    @Override
    public Boolean checkDatas(Date startDate, Date endDate) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The plan checks run only when the form was opened without one or both period parameters,
        // meaning the range came from the user and still needs checking here.
        if (customParams.get("skssqq") == null || customParams.get("skssqz") == null) {
            // Long.parseLong throws if the cached org id is absent or not numeric; the cycle is
            // looked up for this single org over the whole chosen range.
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(getPageCache().get("orgid"))), startDate, endDate);
            logger.info("TcvatSjjtDraftPlugin 入参 " +getPageCache().get("orgid")+"- "+ DateUtils.format(startDate) +"- "+ DateUtils.format(endDate) +"计提查询结果："+cycle);
            if (StringUtils.isBlank(cycle)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TcvatSjjtDraftPlugin_0", "taxc-tcvat"));
                return Boolean.FALSE;
            }
            String taxpayertype = getPageCache().get("taxPayerType");
            if (StringUtils.isBlank(taxpayertype)) {
                taxpayertype = this.getTaxpayerType(getPageCache().get("orgid"), startDate, endDate);
            }
            // A yearly cycle is refused and both period fields are cleared, so the user has to
            // pick a range again; getTaxLimits only offers season and month.
            if ("year".equals(cycle)) {
                this.getView().showErrorNotification(ResManager.loadKDString("增值税计提底稿暂不支持按年计提。", "TcvatSjjtDraftPlugin_2", "taxc-tcvat"));
                this.getModel().setValue("skssqq", null);
                this.getModel().setValue("skssqz", null);
                return Boolean.FALSE;
            }
        }

        // Reached when the plan checks passed or were skipped, so the parent's checks decide the
        // result.
        return super.checkDatas(startDate, endDate);
    }

    @Override
    protected String[] getTaxLimits() {
        // Period granularities this draft accepts, handed to the parent.
        return new String[]{"season", "month"};
    }

    @Override
    protected boolean beforeLoadData(Date date) {
        // The same date is used as start and end, so the cycle returned is the one the plan
        // applies on that day.
        String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(getPageCache().get("orgid"))), date, date);
        if (StringUtils.isBlank(cycle)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TcvatSjjtDraftPlugin_0", "taxc-tcvat"));
            return Boolean.FALSE;
        }
        // The provision period that contains date under this cycle is written to the model as Date
        // values and to the cache as formatted strings; queryDraftBillObject later reads the
        // cached strings.
        Map<String, Date> sjjtDate = PeriodService.nowProvisionPeriod(date, cycle);
        this.getModel().setValue("skssqq", sjjtDate.get("startDate"));
        this.getModel().setValue("skssqz", sjjtDate.get("endDate"));
        this.getPageCache().put("skssqq", DateUtils.format(sjjtDate.get("startDate")));
        this.getPageCache().put("skssqz", DateUtils.format(sjjtDate.get("endDate")));
        //模板类型以orgmsg开头时，提示其后的组织消息
        String templateType = getTemplateType();
        // A template type that starts with "orgmsg" carries a message after its six-character
        // prefix, so "orgmsgABC" shows "ABC". This is the only path that returns true; a blank
        // plan and the normal path both return false.
        if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
            this.getView().showErrorNotification(templateType.substring(6));
            return true;
        }
        return false;
    }

    @Override
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        // Only focus page "1" queries a policy confirmation; every other page gets null. The
        // taxpayer type is derived from the parsed string dates and passed along with the purpose
        // "sjjt" and the cached plan id.
        if ("1".equals(focuspage)) {
            String taxpayerType = this.getTaxpayerType(orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            logger.info("sjjtdraft: taxpayertype : " + taxpayerType);
            return TcvatDraftService.queryPolicyConfirmId("sjjt", taxpayerType, templateType, orgId, startdate, enddate, getPageCache().get("planid"));
        }
        return null;
    }

    @Override
    protected void setButtonVisible(String focuspage) {
        super.setButtonVisible(focuspage);
        // The parent sets visibility first, then this overrides the accrual-bill buttons using the
        // draft bill found for the cached org, period and purpose.
        DynamicObject object = queryDraftBillObject(getTemplateType(), getPageCache().get("orgid"),
                getPageCache().get("skssqq"), getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
        setBtnStatus(object);
    }




    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        //操作名称
        String operateName = operate.getOperateName().getLocaleValue();
        //当前单据
        String entityId = operate.getEntityId();
        //获取草稿单据
        DynamicObject object = queryDraftBillObject(getTemplateType(), getPageCache().get("orgid"),
                getPageCache().get("skssqq"), getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
        // With no draft bill, neither the button refresh nor an accrual operation can run, so the
        // details are logged, the user is asked to refresh, and nothing else happens.
        if (object == null) {
            logger.info("TcvatSjjtDraftPlugin afterDoOperation queryDraftBillObject return null, templateType={}, orgId={}, skssqq={}, skssqz={}, draftpurpose={}",
                    getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
            this.getView().showErrorNotification(ResManager.loadKDString("底稿数据不存在，请刷新后重试。", "TcvatSjjtDraftPlugin_5", "taxc-tcvat"));
            return;
        }
        // Submit, unsubmit, audit and unaudit only refresh the buttons; new and delete share
        // operateJtd, which branches on itemKey; any other key does nothing.
        switch (itemKey) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                //配置按钮状态
                setBtnStatus(object);
                break;
            case "newjtd":
                operateJtd(itemKey, entityId, operateName,object);
                break;
            case TcvatSjjtDraftPlugin.DELETEJTD_KEY:
                operateJtd(itemKey, entityId, operateName,object);
                break;
            case TcvatSjjtDraftPlugin.CHECKJTD_KEY:
                checkJtd(operateName, entityId,object);
                break;
            default:
                break;
        }
    }

    /**
     * Status "A" shows only recalc. Statuses "B" and "C" hide recalc and show the three
     * accrual-bill buttons, enabling check and delete only when generatebusinessdoc is not
     * "false". A null object or any other status leaves the view unchanged.
     */
    private void setBtnStatus(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            String billstatus = dynamicObject.getString("billstatus");
            if ("A".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"recalc"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"newjtd", "checkjtd", "deletejtd"});
            }
            if ("B".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"newjtd", "checkjtd", "deletejtd"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"recalc"});
                if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"checkjtd", "deletejtd"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"checkjtd", "deletejtd"});
                }
            }
            if ("C".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"newjtd", "checkjtd", "deletejtd"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"recalc"});
                if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"checkjtd", "deletejtd"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"checkjtd", "deletejtd"});
                }
            }
        }
    }

    /**
     * 查看计提单
     *
     * @param operateName 按钮名称
     * @param entityId    当前单据标识
     * @param draftObj    草稿单据
     */
    private void checkJtd(String operateName, String entityId,DynamicObject draftObj) {
        // When a draft object is present the provision-bill list opens; otherwise the failure is
        // recorded through OperatorDialogUtils along with the model's draft number.
        if (ObjectUtils.isNotEmpty(draftObj)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            // The list is filtered by the draft's org, tax system and bill number, plus the
            // comma-joined code string "001,006,019,020".
            ListShowParameter parameter = service.getProvistonBillPageParameter(appId, draftObj.getString("org"), draftObj.getString("taxsystem"),
                    draftObj.getString("billno"), String.join(",", Lists.newArrayList("001", "006", "019", "020")));
            this.getView().showForm(parameter);
        }else {
            String operateDescription = String.format(ResManager.loadKDString("查看计提单失败。（编码:%s）", "TcvatSjjtDraftPlugin_4", "taxc-tcvat", new Object[0]), this.getModel().getValue("draftnumber"));
            OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
        }
    }

    /**
     * Runs itemKey as a server operation on the draft's id. On failure the result is shown and the
     * button states stay as they were. On success, a new bill enables check and delete, a deletion
     * disables them, and the service's message is shown only when it is not blank.
     */
    private void operateJtd(String itemKey, String entityId, String operateName, DynamicObject draftObj) {
        Long draftId = draftObj.getLong("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate(itemKey, "tcvat_sjjt_draft_query",
                new Object[]{draftId}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }
        if ("newjtd".equals(itemKey)) {
            //新增计提单
            this.getView().setEnable(Boolean.TRUE, new String[]{TcvatSjjtDraftPlugin.CHECKJTD_KEY, TcvatSjjtDraftPlugin.DELETEJTD_KEY});
        } else if (TcvatSjjtDraftPlugin.DELETEJTD_KEY.equals(itemKey)) {
            //删除计提单
            this.getView().setEnable(Boolean.FALSE, new String[]{TcvatSjjtDraftPlugin.CHECKJTD_KEY, TcvatSjjtDraftPlugin.DELETEJTD_KEY});
        }
        String msg = service.processJtdMsg(operationResult, entityId, operateName);
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showSuccessNotification(msg);
        }
    }


    @Override
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        // Only the "sjjt" purpose adds checks here; any other purpose defers straight to the
        // parent.
        boolean result = true;
        //计提底稿
        if ("sjjt".equals(getPageCache().get("draftpurpose"))) {
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            // getTaxpayerType is called with the model's Date values, not the string parameters;
            // its return value is not used here.
            this.getTaxpayerType(orgId, startDate, endDate);
            //校验提示
            Boolean propertyChanged = strategy.propertyChangedCheck(null, getPageCache(), this.getView());
            // If the strategy reports a change, the org field is cleared and result becomes false.
            if (propertyChanged) {
                this.getModel().setValue("org", null);
            }
            result = !propertyChanged;
        }
        // Because && short-circuits, the parent's step runs only when result is true, so a
        // reported change skips it and returns false.
        return result && super.doCustomInAfterCreateNewData(orgId, skssqq, skssqz);
    }

}
