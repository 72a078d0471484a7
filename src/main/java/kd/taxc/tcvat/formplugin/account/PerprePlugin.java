/*
 * Loads the per-installment prepayment accounting rows for one organisation, tax period range and
 * filing deadline into the "entryentity" grid, then opens a modal detail form when a hyperlink
 * cell in that grid is clicked. The account entity to read and the detail entity to open both come
 * from draft metadata resolved from the form's custom parameters. When the form is created, init
 * fills the rows, marks cells non-editable, sets which columns are visible and publishes keys to
 * the page cache of the view three levels up. The grid can be locked after that, and the base
 * class's afterCreateData then runs.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 分次预缴税款计算表
 */
public class PerprePlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * Without this listener registration the grid's hyperlink cells never reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册超链接
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        init();
        // 查看状态不可编辑
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(false, new String[]{"entryentity"});
        }


        // Runs only after init has filled and marked the rows, and passes a null event.
        super.afterCreateData(null);
    }

    /**
     * 初始化数据
     */
    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameters select the draft metadata, and its perpre part names the account
        // entity loaded below and the detail entity that hyperLinkClick opens.
        DraftMetaDataInfo perpreDraftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getPerpre();


        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String deadLine = (String) customParams.get("deadLine");
        // Defaults to an empty string so the unique key prefix built for each row still gets a
        // draft number part.
        String draftnumber = (String) customParams.getOrDefault("draftnumber", "");
        // The organisation id is parsed from its toString form, so it may arrive as a number or as
        // a numeric string.
        QFilter filterOrgid = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // Matches every tax period that PeriodService lists between the start and end dates.
        QFilter filterdate = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter filterdeadLine = new QFilter("deadline",
                "=", deadLine);
        // Sorting by tax period and then project number fixes the row order, and rowIndex below
        // relies on that same order.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(perpreDraftMetaData.getAccountMetaDataName(),
                "id,ruleid,serialno,taxperiod,bizname,perpreproject,currentamount,accountorg,taxplan,bizdimension",
                new QFilter[]{filterOrgid, filterdate, filterdeadLine}, "taxperiod,perpreproject.number");
        // With no matching rows the grid stays empty, but column visibility and the parent cache
        // are still set below.
        if (dObjects.length > 0) {
            IDataModel model = this.getModel();
            // All rows are created in one batch and filled inside the model's init mode, and the
            // grid is refreshed once after endInit.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("perpreproject", dynamicObject.get("perpreproject"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                // A missing tax plan is stored as an empty string, while a missing business
                // dimension or account organisation is stored as 0L.
                model.setValue("taxplan", null != dynamicObject.getDynamicObject("taxplan") ? dynamicObject.getDynamicObject("taxplan").getString("id") : "", rowIndex);
                Long bizdimension = null != dynamicObject.getDynamicObject("bizdimension") ? dynamicObject.getDynamicObject("bizdimension").getLong("id") : 0L;
                model.setValue("bizdimension", bizdimension, rowIndex);
                Long accountorg = null != dynamicObject.getDynamicObject("accountorg") ? dynamicObject.getDynamicObject("accountorg").getLong("id") : 0L;
                model.setValue("accountorg", accountorg, rowIndex);
                // 统一定义不可编辑字段
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), dynamicObject.getString("taxperiod"), String.valueOf(accountorg), String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
                markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex, "entryentity");
                rowIndex++;

            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // 按季申报时显示税款所属期
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod"});

        setParentCache();
        String accountOrg = (String) customParams.get("accountorg");
        String businessdimension = (String) customParams.get("businessdimension");
        // These columns appear only when the parameter is exactly the string "true"; null or any
        // other value hides them.
        this.getView().setVisible("true".equals(accountOrg), new String[]{"accountorg"});
        this.getView().setVisible("true".equals(businessdimension), new String[]{"bizdimension"});

    }

    /**
     * Publishes this view's page id, entry name, an empty expand string and the class name derived
     * from the entity id. It only writes when the parent, grandparent and great-grandparent views
     * all exist; with fewer levels nothing is written.
     */
    private void setParentCache() {
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);

        IPageCache parentPageCache = null;
        // 三层关系才需要找到主表pagecache
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null && this.getView().getParentView().getParentView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getParentView().getParentView().getPageCache();
        }
        if (parentPageCache != null) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", "entryentity");
            parentPageCache.put("pluginFeildExpandStr", "");
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo draftMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap).getPerpre();

        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();

        // The row must have a project, because its number is read unconditionally further down.
        DynamicObject perpreproject = (DynamicObject) this.getModel().getValue("perpreproject", rowIndex);

        // A missing business dimension becomes "0" here, and that value is later sent as a single
        // space.
        String bizdimensionid = null != this.getModel().getValue("bizdimension", rowIndex) ? ((DynamicObject) this.getModel().getValue("bizdimension", rowIndex)).getString("id") : "0";


        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
        parameter.setCustomParam("orgid", customParamMap.get("orgid"));
        // The clicked column name is passed both as fieldName and as type, and the amount is that
        // column's value in the clicked row.
        parameter.setCustomParam("fieldName", fieldName);
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("description", this.getModel().getValue("bizname", rowIndex));
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
        parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno", rowIndex));

        // The detail entity is looked up by the YBNSR_PERPRE_DETAIL key, and the account entity is
        // passed so the opened form knows which draft table it relates to.
        parameter.setCustomParam("entry", draftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_PERPRE_DETAIL));
        parameter.setCustomParam("updateDraft", draftMetaData.getAccountMetaDataName());
        parameter.setCustomParam("perpreprojectnumber", perpreproject.getString("number"));

        // The row's own tax period is sent as the start date, not the form-level skssqq.
        String taxperiod = (String) this.getModel().getValue("taxperiod", rowIndex);
        parameter.setCustomParam("skssqq", taxperiod);
        parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);

        // The base class adds its own parameters into the same map before the form is shown.
        buildHyperLinkClickParam(parameter.getCustomParams(), rowIndex, "");
        // Only the current-amount column gets a caption and a cellName; other hyperlink columns
        // open without them.
        if ("currentamount".equals(fieldName)) {
            String caption = ResManager.loadKDString("分次预缴项目本期发生额取数明细表", "PerprePlugin_0", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "PerprePlugin_1", "taxc-tcvat", new Object[0]));
        }
        this.getView().showForm(parameter);
    }
}
