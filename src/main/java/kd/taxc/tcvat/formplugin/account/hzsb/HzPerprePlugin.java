/*
 * Lists the pre-paid VAT account rows of a declaring organization for a tax period in an entry
 * grid. It opens a modal detail form when a hyperlinked cell is clicked. registerListener must
 * attach the grid's hyperlink listener for clicks to reach hyperLinkClick. After new data is
 * created, init builds filters on org, period, taxpayer type and a computed deadline, then loads
 * the rows and fills the grid. The grid is then disabled if the caller asked for read-only. On a
 * click, the clicked row's serial number, project, sub-org, id and value are passed, with draft
 * parameters from the opening form, to the detail form.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * 汇总申报取数-分次预缴增值税明细
 */
public class HzPerprePlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Without this registration hyperLinkClick is never called for grid cells.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // The readonly custom parameter must be present, because casting a null Object to
        // primitive boolean throws a NullPointerException.
        boolean readonly= (boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly)
            this.getView().setEnable(Boolean.FALSE,new String[]{"entryentity"});
        super.afterCreateData(null);
    }


    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo perpre = metaData.getPerpre();
        IDataModel model = this.getModel();
        //声明申报的org id
        Object orgid = customParams.get("orgid");
        // Period bounds arrive as strings and are parsed here; both skssqq and skssqz must be
        // present.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // orgid must be non-null and its string form must parse as a long.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // Widening the start to the first day and the end to the last day makes rows dated
        // anywhere on either boundary day match.
        QFilter SkssqFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq)).and(new QFilter("startdate", "<=", DateUtils.getDayLast(skssqz)));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        // The deadline comes from the draft purpose, org and period, and it serves twice: as a
        // query filter and, at the end of init, to decide whether the taxperiod column shows.
        String deadLine= TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(),orgid.toString(),skssqq,skssqz);
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);

        // load returns full objects, so suborg is a referenced object whose id is read below; rows
        // come ordered by start date, level name, sub-org and project number.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(perpre.getAccountMetaDataName(), "suborg,levelname,declaretype,id," +
                "startdate,serialno,bizname,perpreproject,currentamount", new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter,deadLineFilter}, "startdate,levelname,suborg,perpreproject.number");

        if (dObjects.length > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", dynamicObject.getDate("startdate"), rowIndex);
                // Every loaded row needs a sub-org, or getDynamicObject returns null and the id
                // lookup fails.
                model.setValue("suborg", dynamicObject.getDynamicObject("suborg").get("id"), rowIndex);
                model.setValue("levelname", dynamicObject.getString("levelname"), rowIndex);
                model.setValue("declaretype", dynamicObject.get("declaretype"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("perpreproject", dynamicObject.get("perpreproject"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                markEditCell(model,rowIndex,"entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // The tax period column shows only when the deadline equals "ajsb", ignoring case, and is
        // hidden for any other deadline.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine),new String[]{"taxperiod"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo perpre = metaData.getPerpre();
        // Every value sent to the detail form is read from the clicked row, by this index.
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        DynamicObject perpreproject = (DynamicObject) this.getModel().getValue("perpreproject", rowIndex);
        // Project and sub-org are read as objects and dereferenced below, so the clicked row must
        // have both set.
        DynamicObject suborg = (DynamicObject) this.getModel().getValue("suborg", rowIndex);

        String fieldName = evt.getFieldName();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("perpreprojectnumber", perpreproject.getString("number"));
        parameter.setCustomParam("taxaccountserialno",serialno);
        // The detail form gets the detail entity mapped under the YBHZ_PERPRE_DET key as its query
        // entry and the account entity as the draft to update.
        parameter.setCustomParam("entry", perpre.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_PERPRE_DET));
        parameter.setCustomParam("updateDraft", perpre.getAccountMetaDataName());
        parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
        //征期数据 分支机构orgid
        parameter.setCustomParam("orgid", suborg.get("id"));
        //主体id
        parameter.setCustomParam("mainorgid", customParamMap.get("orgid"));

        // The account row id lets the detail form find the row it was opened from.
        parameter.setCustomParam("id",this.getModel().getValue("id", rowIndex));

        parameter.setCustomParam("fieldName", fieldName);
        // The clicked field name is sent both as fieldName and as type, and amount carries that
        // column's value on the clicked row.
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额","HzPerprePlugin_0","taxc-tcvat",new Object[0]));
        parameter.setCustomParam("description", this.getModel().getValue("bizname", rowIndex));
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));

        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        // Only the first seven characters of skssqq are sent, which is the year-month part when
        // the string is in year-month-day form.
        parameter.setCustomParam("taxperiod", ((String) customParamMap.get("skssqq")).substring(0, 7));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));

        parameter.setCustomParam("datastatus", DraftDynamicRowDTO.FINAL);
        // Only a click on currentamount sets a caption; cellName is set again with the same text
        // already set above.
        if("currentamount".equals(fieldName)){
            String caption=ResManager.loadKDString("分次预缴本期发生额取数明细表","HzPerprePlugin_1","taxc-tcvat",new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额","HzPerprePlugin_0","taxc-tcvat",new Object[0]));
        }
        this.getView().showForm(parameter);
    }
}
