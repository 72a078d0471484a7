/*
 * Drives the prepay project account list. It filters the list to one project, organisation, tax
 * period and declaration serial number taken from the form's custom parameters. It seeds account
 * data when the prepay status is "0", and it adapts the columns to whether a prepay application
 * accompanies the parameters. initialize applies the filter and hyperlink flags;
 * afterCreateNewData then hides buttons and columns, runs initDatas and marks the matching account
 * row for editing. Hyperlink clicks open either a modal drill-down on an amount or, for
 * applicationno, the linked prepay application bill, while the fast-setting button opens the
 * prepay rule bill with the same custom parameters.
 */
package kd.taxc.tcvat.formplugin.prepay.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.PrepayStatusService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;
import kd.taxc.tcvat.business.service.prepay.PrepayAccountListService;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

public class PrepayAccountListPugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    private static final String ORGID_KEY = "orgid";

    /**
     * The button key and its companion control key are shown or hidden together in
     * afterCreateNewData; only the button key is registered for clicks.
     */
    private static final String BTN_FASTSETTING = "btnfastsetting";
    private static final String BTN_FASTSETTING_AP = "vectorap";

    /**
     * Form id of the prepay application bill, used both as the form to open and as the entity
     * queried by billno.
     */
    private static final String PREPAY_APPLICATION= "tcvat_prepay_application";

    @Override
    public void registerListener(EventObject e) {
        // Calling super first keeps the base accounting plugin's listeners; the plugin then
        // listens to its own button and to hyperlink clicks on the list, which arrive in
        // hyperLinkClick.
        super.registerListener(e);
        addClickListeners(BTN_FASTSETTING);
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        BillList billList = this.getControl("billlistap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The filter is set before any data loads, so the list only shows rows for the current
        // project, org, period and serial number.
        billList.setFilter(getFilter());

        // When a prepay application accompanies the parameters, the application number column is
        // shown and the four amount columns lose their hyperlinks, so drill-down is offered only
        // without an application.
        boolean isApplication = PrepayAccountListService.havePrepayApplication(customParams);
        this.getView().setVisible(isApplication, "applicationno");

        DecimalListColumn salesAmountColumn = this.getView().getControl("salesamount");
        salesAmountColumn.setHyperlink(!isApplication);
        DecimalListColumn deductionAmountColumn = this.getView().getControl("deductionamount");
        deductionAmountColumn.setHyperlink(!isApplication);
        DecimalListColumn taxreductionamount = this.getView().getControl("taxreductionamount");
        taxreductionamount.setHyperlink(!isApplication);
        DecimalListColumn reductionamount = this.getView().getControl("reductionamount");
        reductionamount.setHyperlink(!isApplication);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The fast-setting button and its companion control are shown only when no "from"
        // parameter was passed.
        this.getView().setVisible(null == customParams.get("from"),BTN_FASTSETTING,BTN_FASTSETTING_AP);

        // initDatas runs before the account query below, and that query uses the same filter as
        // the list.
        initDatas(customParams);
        String prapaytype = (String)customParams.get("prepaytype");
        //按预缴项目类型隐藏“抵减金额”和“证照/备案号”
        if("VAT_YJXMLX_003".equals(prapaytype) || "VAT_YJXMLX_005".equals(prapaytype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"deductionamount"});
        }
        // Type 005 matches both checks, so it hides both the deduction amount and the licence code
        // columns.
        if("VAT_YJXMLX_004".equals(prapaytype) || "VAT_YJXMLX_005".equals(prapaytype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"licensecode"});
        }
        BillList billList = this.getControl("billlistap");
        // Only the first account matching the list filter is marked; if none matches, no cell is
        // marked.
        DynamicObject prepayObj = QueryServiceHelper.queryOne("tcvat_project_account", "id", new QFilter[]{getFilter()});
        if (null != prepayObj) {
            AbstractAccountService.markEditCell(billList, prepayObj.getLong("id"), "tcvat_project_accountlist", 0);
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
    }

    /**
     * Builds an equality filter over five fields from the custom parameters; a missing projectid
     * becomes 0, so the list then matches only rows with project id 0. orgid must be a numeric
     * string, and skssqq and skssqz must be present and parseable by DateUtils.stringToDate, since
     * each is converted without a null check.
     */
    private QFilter getFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //项目id
        Object projectid = customParams.get("projectid");
        String declareserialno = (String)customParams.get("declareserialno");
        QFilter filter = new QFilter("projectid", "=", Long.parseLong(projectid == null ? "0" : String.valueOf(projectid)))
                .and(new QFilter(ORGID_KEY, "=", Long.valueOf(Long.parseLong((String) customParams.get(ORGID_KEY)))))
                .and(new QFilter("startdate", "=", DateUtils.stringToDate(customParams.get("skssqq").toString())))
                .and(new QFilter("enddate", "=", DateUtils.stringToDate(customParams.get("skssqz").toString())))
                .and(new QFilter("declareserialno", "=", declareserialno));
        return filter;
    }

    /**
     * Seeds account rows only when PrepayStatusService reports status "0" for the org, period,
     * project and serial number; any other status leaves the data as it is. A missing orgid is
     * passed on as "0".
     */
    public void initDatas(Map<String, Object> customParams) {
        // 没有项目id时清空列表，不需要初始化数据
        if (null == customParams.get("projectid")) {
            BillList billList = this.getControl("billlistap");
            billList.clearData();
            return;
        }
        String orgid = customParams.get(ORGID_KEY) != null?(String)customParams.get(ORGID_KEY):"0";
        PrepayStatusService prepayStatusService = new PrepayStatusService();
        String status = prepayStatusService.getStatus(orgid, (String)customParams.get("skssqq"), (String)customParams.get("skssqz"), (String)customParams.get("projectid"), (String)customParams.get("declareserialno"));
        if ("0".equals(status)) {
            // The period is parsed from the same strings that were passed to getStatus, so both
            // calls see the same period.
            Date start = DateUtils.stringToDate((String)customParams.get("skssqq"));
            Date end = DateUtils.stringToDate((String)customParams.get("skssqz"));
            PrepayAccountListService.initAccount(start, end, orgid, customParams, this.getView());
        }
    }

    /**
     * Resolves the clicked account row, then maps the clicked column to a property path:
     * salesamount and deductionamount are read from the account header, and every other column
     * from the entryentity row at the clicked index. For example, clicking taxreductionamount on
     * row 2 yields "entryentity.taxreductionamount" with the amount taken from entry row 2, while
     * clicking salesamount yields "salesamount" with detail type "sales". The modal drill-down
     * opens only when no application is present.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_project_account");
        String serialno = object.getString("serialno");
        String fieldName = "salesamount".equals(evt.getFieldName()) || "deductionamount".equals(evt.getFieldName()) ? evt.getFieldName() : "entryentity." + evt.getFieldName();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        boolean isApplication = PrepayAccountListService.havePrepayApplication(customParams);
        if (!isApplication) {
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();

            //主表
            IDataEntityProperty entryentity = (IDataEntityProperty)object.getDataEntityType().getProperties().get(fieldName);
            // When the header type has no property under the computed name, the entry row type is
            // searched with the bare field name, and the row's tax type decides whether the click
            // may proceed.
            if (null == entryentity) {
                entryentity = (IDataEntityProperty)object.getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties().get(evt.getFieldName());
                String taxType = ((DynamicObject)object.getDynamicObjectCollection("entryentity").get(evt.getRowIndex())).getString("taxtype");

                // The three tax types listed here skip both checks below. For any other type,
                // reductionamount is refused unless the type is yhs, and taxreductionamount is
                // always refused, each with a tip naming the tax type.
                if (!AccountEngineService.prepayTaxType.get("edufjsf").equals(taxType)
                        && !AccountEngineService.prepayTaxType.get("localedufjsfs").equals(taxType)
                        && !AccountEngineService.prepayTaxType.get("cswhjss").equals(taxType)) {
                    if (evt.getFieldName().equals("reductionamount") && !AccountEngineService.prepayTaxType.get("yhs").equals(taxType)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不涉及六税两费减免政策, 不支持编辑\"六税两费减征额\"。","PrepayAccountListPugin_1","taxc-tcvat", new Object[0]), taxType));
                        return;
                    }

                    if (evt.getFieldName().equals("taxreductionamount")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不涉及预缴税费减免政策, 不支持编辑\"减免税费额\"。","PrepayAccountListPugin_2","taxc-tcvat", new Object[0]), taxType));
                        return;
                    }
                }
            }
            // The property's localised display name becomes both the caption text and the cellName
            // parameter.
            String fieldlocaleName = entryentity.getDisplayName().getLocaleValue();
            String caption = String.format(ResManager.loadKDString("%s取数明细列表","PrepayAccountListPugin_0","taxc-tcvat", new Object[0]), fieldlocaleName);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("taxpayertype", "zzsyjskb");
            parameter.setCustomParam("taxaccountserialno", serialno);
            parameter.setCustomParam("updateDraft", "tcvat_project_account");
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", currentSelectedRowInfo.getPrimaryKeyValue());
            parameter.setCustomParam("fieldName", evt.getFieldName());
            parameter.setCustomParam("cellName", fieldlocaleName);
            parameter.setCustomParam("description", object.getString("name"));
            // The amount comes from the clicked entry row when the path starts with
            // "entryentity.", otherwise from the header field.
            parameter.setCustomParam("amount", fieldName.startsWith("entryentity.")
                    ? ((DynamicObject)object.getDynamicObjectCollection("entryentity").get(evt.getRowIndex())).getBigDecimal(evt.getFieldName())
                    : object.getBigDecimal(fieldName));
            parameter.setCustomParam("draftnumber", customParamMap.get("declareserialno"));
            parameter.setCustomParam("drafttype", "tcvat_project_accountlist");
            parameter.setCustomParam("rowindex", evt.getRowIndex());
            parameter.setCustomParam("datastatus", DraftDynamicRowDTO.FINAL);
            // Every column other than salesamount, including deductionamount and the entry
            // columns, is sent with detail type "deduction".
            parameter.setCustomParam("detailtype", "salesamount".equals(fieldName) ? "sales" : "deduction");
            parameter.setCustomParam("entry", "tcvat_prepay_account_deta");
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }

        // This check runs whatever the application flag is, after any drill-down form has been
        // shown.
        if ("applicationno".equals(evt.getFieldName())) {
            BillShowParameter param = new BillShowParameter();
            param.setFormId(PREPAY_APPLICATION);
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The application is looked up by its bill number, and the edit form is then opened on
            // that bill's id in a new main tab.
            String applicationNo = object.getString(evt.getFieldName());
            //查询预缴申请单
            DynamicObject application = QueryServiceHelper.queryOne(PREPAY_APPLICATION, "id",new QFilter[] {new QFilter("billno", "=", applicationNo)});
            param.setPkId(application.get("id"));
            getView().showForm(param);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the fast-setting button is acted on; the rule bill opens in a new main tab in edit
        // mode and receives this form's custom parameters unchanged.
        if (evt.getSource() instanceof Button) {
            if (((Button) evt.getSource()).getKey().equals(BTN_FASTSETTING)) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                BillShowParameter billParam = new BillShowParameter();
                billParam.setFormId("tcvat_rule_prepay");
                billParam.setStatus(OperationStatus.EDIT);
                billParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billParam.setCustomParams(customParams);
                getView().showForm(billParam);
            }
        }
    }
}
