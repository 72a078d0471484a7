/*
 * Lists the difference-deduction ledger rows for one org, deadline and every period from skssqq to
 * skssqz, and opens a detail list when a current-amount link is clicked. The ledger and detail
 * entity names come from the diff metadata that DraftMetaDataDTO resolves from the form's custom
 * parameters. Both init and hyperLinkClick resolve it the same way, so the grid and the detail
 * form point at the same ledger.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class SmallScaleDiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks on the entry grid are routed to hyperLinkClick.
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        this.init();
        // The "readonly" custom parameter must be present, because the cast unboxes it.
        boolean readonly = (Boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity"});
        }
        // Runs after the grid rows exist and readonly has been applied.
        super.afterCreateData(null);
    }
    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo diffDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getDiff();
        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));

        List<QFilter> filters = new ArrayList<QFilter>();
        // orgid goes through String.valueOf before parsing, so a missing orgid becomes "null" and
        // parsing throws.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(String.valueOf(orgid)));
        // 当前期间的所有期间,小规模季度详情存放序时账
        QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.in, PeriodService.getPeriodList(skssqq,skssqz));
        QFilter deadLineFilter = new QFilter("deadline", QCP.equals, customParams.get("deadLine"));
        filters.add(deadLineFilter);
        filters.add(orgFilter);
        filters.add(taxPeriodFilter);

        // Rows load ordered by tax period and then difference type, and the grid keeps that order.
        // rowno is selected but not copied to the grid.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(diffDraftMetaData.getAccountMetaDataName(), "id,taxperiod,serialno,project,difftype,deductiontype,currentamount,rowno", filters.toArray(new QFilter[0]),"taxperiod,difftype");
        if (dObjects.length > 0){
            model.beginInit();
            // All rows are created in one batch, so grid row i holds dObjects[i], counting from 0.
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            // 序时账汇总到申报
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // The deduction type is read through its number property and left unset when that
                // is null.
                Object deductiontypeNum = dynamicObject.get("deductiontype.number");
                if(!Objects.isNull(deductiontypeNum)){
                    model.setValue("deductiontype", deductiontypeNum, rowIndex);
                }
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                // markEditCell runs for each row inside the init bracket.
                markEditCell(model,rowIndex,"entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the currentamount column opens a form; clicks on any other hyperlink field do
        // nothing.
        int rowIndex = evt.getRowIndex();
        String serialno = (String)this.getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo diffDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getDiff();
        if ("currentamount".equals(fieldName)) {
            // 差额扣除本期发生额取数明细列表
            String caption = ResManager.loadKDString("差额扣除本期发生额取数明细列表", "SmallScaleDiffDeductionPlgin_1", "taxc-tcvat");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
            // Passes the detail entity mapped under "tcvat_accdetail_diff" as the entry, and the
            // ledger entity as updateDraft.
            parameter.setCustomParam("entry", diffDraftMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_diff"));
            parameter.setCustomParam("updateDraft", diffDraftMetaData.getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            // The row id, project and amount identify the clicked ledger line to the detail form.
            parameter.setCustomParam("id", this.getModel().getValue("id",rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "SmallScaleDiffDeductionPlgin_2", "taxc-tcvat"));
            parameter.setCustomParam("description", this.getModel().getValue("project",rowIndex));
            parameter.setCustomParam("amount", this.getModel().getValue(fieldName,rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            // The opener's "deadLine" is forwarded under the lower-case key "deadline".
            parameter.setCustomParam("deadline", customParamMap.get("deadLine"));
            parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
            parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            // The detail form always opens with datastatus set to DraftDynamicRowDTO.FINAL.
            parameter.setCustomParam("datastatus", DraftDynamicRowDTO.FINAL);
            this.getView().showForm(parameter);
        }
    }
}
