/*
 * Lists the adjustment records saved for one draft cell when this form opens, and closes itself
 * and its parent when a "close" operation finishes. On creation it builds three filters from the
 * caller's custom parameters: which draft, which row code and which data status. It queries the
 * draft edit entity with them, ordered by create time. Each record returned is copied into one row
 * of "entryentity", and the grid is then refreshed.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 *
 * 变动明细
 */
public class DraftEditFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        // Records are matched by draft id by default. For taxpayer type "zzsybnsr" this filter is
        // replaced, so matching is by draft number only.
        QFilter qFilter = new QFilter("draftid", "=", customParams.get("id"));
        if ("zzsybnsr".equals(customParams.get("taxPayerType"))) {
            qFilter = new QFilter("draftnumber", "=", customParams.get("draftnumber"));
        }
        // The row code is the optional "uniquekeyprefix" followed by the field name mapped for the
        // draft type. When a "rowindex" parameter is present, the helper's prepay account name
        // replaces the whole value, prefix included.
        String fieldName = customParams.getOrDefault("uniquekeyprefix", "") + DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName"));
        if (null != customParams.get("rowindex")) {
            fieldName = TaxDeclareHelper.prepayAccountFieldName(customParams);
        }
        QFilter qFilter2 = new QFilter("rowcode", "=", fieldName);
        // When the caller passes no "datastatus", only final records are listed.
        QFilter qFilter3 = new QFilter("datastatus", "=", customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        DynamicObjectCollection collect = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,creator,createtime", new QFilter[]{qFilter, qFilter2, qFilter3},"createtime");
        // 调整变动面板-(待抵扣清卡）主表taxorg字段不显示
        String updateDraft = (String) customParams.getOrDefault("updateDraft","");
        // The tax organisation column is hidden only for the two summary drafts named here.
        if(Arrays.asList("tcvat_hz_deduction_sum","tcvat_hz_wait_deduct_sum").contains(updateDraft)){
            this.getView().setVisible(Boolean.FALSE, "taxorg");
        }
        if(collect.size()>0){
            // Rows are created in one batch sized to the result, then filled by index i in the
            // query's createtime order. Nothing is added when the query returns no records.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", collect.size());
            int i = 0;
            for (DynamicObject dynamicObject : collect) {
                model.setValue("adjusttype", dynamicObject.get("adjusttype"), i);
                model.setValue("itemname", dynamicObject.get("itemname"), i);
                model.setValue("taxorg", dynamicObject.get("taxorg"), i);
                model.setValue("tzszq", dynamicObject.get("tzszq"), i);
                model.setValue("tzszh", dynamicObject.get("tzszh"), i);
                model.setValue("tzsm", dynamicObject.get("tzsm"), i);
                model.setValue("creator", dynamicObject.get("creator"), i);
                model.setValue("createtime", dynamicObject.get("createtime"), i);
                i++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a Donothing operation whose key is "close" triggers closing. Every other operation
        // is ignored here.
        if (args.getSource() instanceof Donothing && "close".equals(((Donothing) args.getSource()).getOperateKey())) {
            this.close();
        }
    }

    /**
     * The parent view is closed first and then sent as a form action, so its closing reaches the
     * client before this view closes itself.
     */
    private void close() {
        IFormView parentView = this.getView().getParentView();
        parentView.close();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

}
