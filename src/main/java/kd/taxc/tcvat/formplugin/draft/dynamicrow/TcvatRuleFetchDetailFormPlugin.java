/*
 * Opens a modal detail dialog for a hyperlinked cell in a tax draft, filled with custom parameters
 * that tell the dialog which detail entity to list, which account entity to update, and which
 * caption and cell name to show. showDetailDialog reads the hyperlink's string parameters and
 * deserializes the declare request. It resolves draft metadata from the draft purpose and taxpayer
 * type, and writes the parameters every dialog shares into one FormShowParameter. It then
 * dispatches on entryname to a branch or private helper that adds or overwrites entry-specific
 * parameters on that same object. Last, it opens the form with a close callback routed back to the
 * calling plugin.
 */
package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.ruletemplate.RuleTypeEnum;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * 规则取数明细弹框
 */
public class TcvatRuleFetchDetailFormPlugin extends AbstractFormPlugin {

    /**
     * Form id opened for every entry type; the branches change only the parameters passed to it,
     * never the form itself.
     */
    public static final String PAGE_TAB = "tcvat_income_invoice_tab";
    private static final String FIELD_ACCOUNTING = "accountingamount";
    /**
     * Field name that selects the immediate-refund rollout branch in rolloutDetailDialgo; any
     * other rollout field except FIELD_ACCOUNTING gets no caption or entry.
     */
    private static final String FIELD_JZJT_ROLLOUT_AMOUNT="jzjtrolloutamount";

    /**
     * Every hyperlink value is cast to String, so a caller must put numbers and ids in as strings,
     * not as JSON numbers, or the casts throw ClassCastException. isCal is the exception and must
     * be a Boolean. Parameters are written in a fixed order: shared ones first, then the entry
     * branch. A branch can therefore overwrite description, fieldName, uniquekeyprefix or
     * taxPayerType, and the value it writes is the one the dialog receives.
     */
    public void showDetailDialog(String cellid, JSONObject hyperLinkParams, IFormView iFormView, IFormPlugin iFormPlugin) {
        cellid.replace("#", "_");
        String taxperiod = (String) hyperLinkParams.get("taxperiod");
        // Falls back to "0" only when the key is absent; the value is used as text in the unique
        // key prefix here, and parsed as a Long in incomeDetailDialgo.
        String ruleid = (String) hyperLinkParams.getOrDefault("ruleid","0");
        String fieldName = (String) hyperLinkParams.get("fieldname");
        String entryname = (String) hyperLinkParams.get("entryname");
        String cellvalue = (String) hyperLinkParams.get("cellvalue");
        String operation = (String) hyperLinkParams.get("operation");
        String locked = (String) hyperLinkParams.get("locked");
        String serialno = (String) hyperLinkParams.get("serialno");
        String bizdimensionid = (String) hyperLinkParams.get("bizdimensionid");
        String accoutorg = (String) hyperLinkParams.getOrDefault("accountorg","0");
        // Parsed eagerly, so a rowid that is present but not numeric throws NumberFormatException
        // before any dialog is built. An absent rowid yields 0.
        Long rowid = Long.valueOf((String) hyperLinkParams.getOrDefault("rowid","0"));
        Boolean isCal = (Boolean) hyperLinkParams.get("isCal");
        String description = (String) hyperLinkParams.get("description");
        String drafttype = (String) hyperLinkParams.get("drafttype");

        // The declare request arrives as a JSON string inside the hyperlink parameters. Only its
        // bill number is used, for draftnumber and the unique key prefixes.
        DeclareRequestModel declareRequestModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String) hyperLinkParams.get("declareRequestData"), DeclareRequestModel.class);
        // Unchecked cast: businessParams must be a Map with String values. The getOrDefault calls
        // below assume it is not null.
        Map<String,String> businessParams = (Map<String, String>) hyperLinkParams.get("businessParams");
        // Metadata is resolved with defaults for a missing draft purpose or taxpayer type. The
        // dialog parameters below copy the raw values, which can be null when the metadata used a
        // default.
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaData(businessParams.getOrDefault("draftpurpose", "nssb"), businessParams.getOrDefault("taxpayertype", "zzsybnsr"));

        // 弹框
        FormShowParameter dialgoParameter = new FormShowParameter();
        dialgoParameter.setCustomParam("draftpurpose", businessParams.get("draftpurpose"));
        dialgoParameter.setCustomParam("taxPayerType", businessParams.get("taxpayertype"));
        dialgoParameter.setCustomParam("draftnumber", declareRequestModel.getBillNo());
        dialgoParameter.setCustomParam("drafttype", drafttype);
        dialgoParameter.setCustomParam("billstatus", businessParams.get("billstatus"));
        dialgoParameter.setCustomParam("orgid", businessParams.get("orgid"));
        dialgoParameter.setCustomParam("fieldName", fieldName);
        dialgoParameter.setCustomParam("amount", cellvalue);
        dialgoParameter.setCustomParam("taxaccountserialno", serialno);
        dialgoParameter.setCustomParam("description", description);
        dialgoParameter.setCustomParam("cellid", cellid);
        // An "edit" operation marks the drilled data as TEMPORARY; any other operation, including
        // null, marks it FINAL.
        String drillDetailReadOnly = "edit".equals(operation) ? DraftDynamicRowDTO.TEMPORARY : DraftDynamicRowDTO.FINAL;
        dialgoParameter.setCustomParam("datastatus", drillDetailReadOnly);
        dialgoParameter.setCustomParam("operation", operation);
        dialgoParameter.setCustomParam("id", rowid);
        // Always false when opened from here, whatever the entry type.
        dialgoParameter.setCustomParam("draftchangesyn", false);
        dialgoParameter.setCustomParam("accountorg", accoutorg);
        // Default prefix keyed on the rule id. The deduction, deductionsplit, waitdeduct and some
        // diff branches rebuild it, swapping the rule id for a business-definition id or the
        // hyperlink period for businessParams' taxperiod.
        dialgoParameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(declareRequestModel.getBillNo(), businessParams.get("orgid"), taxperiod, accoutorg, bizdimensionid, ruleid));
        // 销售额
        if ("income".equals(entryname)) {
            // The income helper replaces the whole custom-parameter map with an enlarged copy, so
            // every parameter set above must already be in place before this call.
            incomeDetailDialgo(fieldName, bizdimensionid, hyperLinkParams, businessParams, draftMetaDataDTO, dialgoParameter);
        }

        /*
         * 进项转出
         */
        if ("rollout".equals(entryname)) {
            rolloutDetailDialgo(hyperLinkParams, fieldName, businessParams, draftMetaDataDTO, dialgoParameter);
        }

        /**
         * 进项抵扣单来源
         */
        if ("deduction".equals(entryname)) {
            // The deduction type id travels in the "description" key. It must parse as a Long or
            // NumberFormatException is thrown; an absent key queries id 0.
            String deductiontype = (String) hyperLinkParams.getOrDefault("description","0");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef","id,name",
                    new QFilter[]{new QFilter("id","=",Long.valueOf(deductiontype))});

            // Replaces the id-valued description with the business definition's display name, or
            // "" when no row matches.
            dialgoParameter.setCustomParam("description",null == dynamicObject ? "" : dynamicObject.getString("name"));
            // Rebuilt with the matched business definition id in place of the rule id, or "0" when
            // no row matches, so detail rows key on the deduction type.
            dialgoParameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(declareRequestModel.getBillNo(), businessParams.get("orgid"), taxperiod, accoutorg, bizdimensionid, null == dynamicObject ? "0" : dynamicObject.getString("id")));
            deductionDetailDialgo(fieldName, businessParams, draftMetaDataDTO, dialgoParameter);
        }

        /**
         * 进项抵扣单拆分
         */
        if ("deductionsplit".equals(entryname)) {
            // Same id-in-description convention as the deduction branch; only the metadata and
            // detail entity differ, in deductionSplitDetailDialgo.
            String deductiontype = (String) hyperLinkParams.getOrDefault("description","0");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef","id,name",
                    new QFilter[]{new QFilter("id","=",Long.valueOf(deductiontype))});

            // Shown name of the deduction type, "" when the id has no business definition row.
            dialgoParameter.setCustomParam("description",null == dynamicObject ? "" : dynamicObject.getString("name"));
            // Keyed on the business-definition id, or "0" when none is found, instead of the rule
            // id.
            dialgoParameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(declareRequestModel.getBillNo(), businessParams.get("orgid"), taxperiod, accoutorg, bizdimensionid, null == dynamicObject ? "0" : dynamicObject.getString("id")));
            deductionSplitDetailDialgo(fieldName, businessParams, draftMetaDataDTO, dialgoParameter);
        }

        /**
         * 分次预缴取数
         */
        if ("perpre".equals(entryname)) {
            // Needs the raw hyperlink parameters because the helper looks up the prepayment
            // project by its own key.
            perpreDetailDialgo(hyperLinkParams, fieldName, businessParams, draftMetaDataDTO, dialgoParameter);
        }

        /*
         * 即征即退进项税额
         */
        if ("jzjt".equals(entryname)) {
            // Uses only business parameters and metadata; no hyperlink-specific value beyond the
            // shared ones.
            jzjtDetailDialgo(businessParams, draftMetaDataDTO, dialgoParameter);
        }

        /**
         * 待抵扣池
         */
        if ("waitdeduct".equals(entryname)) {
            // Unlike the deduction branches, the id comes from a dedicated "deductiontype" key,
            // default "0". It must still parse as a Long.
            String deductiontype = (String) hyperLinkParams.getOrDefault("deductiontype", "0");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "id,name",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(deductiontype))});

            // The prefix is set before the helper runs; the helper changes description and the
            // other entry-specific keys, not the prefix.
            dialgoParameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(declareRequestModel.getBillNo(), businessParams.get("orgid"), taxperiod, accoutorg, bizdimensionid, null == dynamicObject ? "0" : dynamicObject.getString("id")));
            // The already-queried business definition row is passed along so its name is not
            // fetched twice.
            waitdeductDetailDialgo(hyperLinkParams, fieldName, draftMetaDataDTO, dialgoParameter, dynamicObject);
        }

        /**
         * 减免税台账
         */
        if ("taxreduce".equals(entryname)) {
            // No private helper for this entry type: the caption, detail entry and account entity
            // are all set inline from the tax reduction metadata.
            DraftMetaDataInfo taxReductionDraftMetaData = draftMetaDataDTO.getTaxReduction();
            String caption = ResManager.loadKDString("减免税台账取数明细列表",
                    "TaxReductionAccountFormPlugin_0", "taxc-tcvat");
            dialgoParameter.setCaption(caption);
            // Detail entity resolved from the metadata's detail map; if the key is missing the
            // parameter is set to null.
            dialgoParameter.setCustomParam("entry", taxReductionDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_TAX_REDUCTION_DETAIL));
            dialgoParameter.setCustomParam("updateDraft", taxReductionDraftMetaData.getAccountMetaDataName());
            dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                    "本期发生额",
                    "TaxReductionAccountFormPlugin_1", "taxc-tcvat"));
        }

        /**
         * 差额扣除
         */
        if ("diff".equals(entryname)) {
            // For diff cells the project text from the hyperlink becomes the description. The
            // field-specific blocks below may replace it with a business-definition value.
            String project = (String) hyperLinkParams.getOrDefault("project","0");
            dialgoParameter.setCustomParam("description",project);
            dialgoParameter.setCustomParam("taxPayerType", businessParams.get("taxpayertype"));
            dialgoParameter.setCustomParam("skssqq",businessParams.get("skssqq"));
            dialgoParameter.setCustomParam("skssqz",businessParams.get("skssqz"));
            // Base metadata for every diff field. The deductamount1 and jzjtdeductamount blocks
            // switch updateDraft to the diff-deduct metadata, while entry stays on the diff detail
            // entity.
            DraftMetaDataInfo diffDraftMetaData = draftMetaDataDTO.getDiff();
            dialgoParameter.setCustomParam("updateDraft",diffDraftMetaData.getAccountMetaDataName());
            dialgoParameter.setCustomParam("entry",diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL));
            // These field blocks are independent ifs, but fieldName can match only one of them. A
            // diff field outside this list keeps just the shared diff parameters and gets no
            // caption.
            if("currentamount".equals(fieldName)){
                String caption = ResManager.loadKDString(
                        "差额扣除本期发生额取数明细表",
                        "DiffDeductionPlgin_2", "taxc-tcvat");
                dialgoParameter.setCaption(caption);
                dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                        "本期发生额",
                        "DiffDeductionPlgin_3", "taxc-tcvat"));
            }
            if("deductamount".equals(fieldName)){
                String caption = ResManager.loadKDString(
                        "差额扣除免税项目的实际扣除额取数明细表",
                        "DiffDeductionPlgin_4", "taxc-tcvat");
                dialgoParameter.setCaption(caption);
                dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                        "免税项目的本期实际扣除额",
                        "DiffDeductionPlgin_5", "taxc-tcvat"));
            }
            if("deductamount1".equals(fieldName)){
                // Uses taxperiod from businessParams, not from the hyperlink, so this prefix can
                // differ from the default even for the same rule id.
                dialgoParameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(declareRequestModel.getBillNo(), businessParams.get("orgid"), businessParams.get("taxperiod"), accoutorg, bizdimensionid, ruleid));
                diffDraftMetaData = draftMetaDataDTO.getDiffDeduct();
                dialgoParameter.setCustomParam("updateDraft",diffDraftMetaData.getAccountMetaDataName());
                String difftype1 = (String) hyperLinkParams.getOrDefault("difftype","0");
                // The diff type id must parse as a Long. A missing row leaves description "".
                // Other amounts below are forwarded as strings defaulting to "0".
                DynamicObject difftype = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity","value",
                        new QFilter[]{new QFilter("id","=",Long.valueOf(difftype1))});
                String rulecheckbox = (String) hyperLinkParams.getOrDefault("rulecheckbox","0");
                String notaxamount = (String) hyperLinkParams.getOrDefault("notaxamount","0");
                String predeductamount = (String) hyperLinkParams.getOrDefault("predeductamount","0");
                String deductamount1 = (String) hyperLinkParams.getOrDefault("deductamount1","0");

                dialgoParameter.setCustomParam("description",null == difftype ? "" : difftype.getString("value"));
                dialgoParameter.setCustomParam("updateDraft",draftMetaDataDTO.getDiffDeduct().getAccountMetaDataName());
                dialgoParameter.setCustomParam("rulecheckbox",rulecheckbox);
                // The hyperlink's notaxamount is passed on under the key "jshj", and the two
                // deduction amounts below under "bqykce" and "bqsjkce".
                dialgoParameter.setCustomParam("jshj",notaxamount);
                dialgoParameter.setCustomParam("bqykce",predeductamount);
                dialgoParameter.setCustomParam("bqsjkce",deductamount1);
                // Strips every "1", so "deductamount1" reaches the dialog as "deductamount"; a
                // field name with more 1s would lose them all.
                dialgoParameter.setCustomParam("fieldName",fieldName.replace("1",""));
                String caption = ResManager.loadKDString(
                        "差额扣除实际扣除额取数明细表",
                        "DiffDeductionPlgin_6", "taxc-tcvat");
                dialgoParameter.setCaption(caption);
                dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                        "本期实际扣除额",
                        "DiffDeductionPlgin_7", "taxc-tcvat"));
            }
            // Unlike deductamount1, fieldName is forwarded unchanged as "jzjtdeductamount", and no
            // notaxamount or prededuct amount is passed.
            if("jzjtdeductamount".equals(fieldName)){
                diffDraftMetaData = draftMetaDataDTO.getDiffDeduct();
                // Rebuilt the same way as the deductamount1 prefix, with businessParams' taxperiod
                // and the rule id.
                dialgoParameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(declareRequestModel.getBillNo(), businessParams.get("orgid"), businessParams.get("taxperiod"), accoutorg, bizdimensionid, ruleid));
                dialgoParameter.setCustomParam("updateDraft",diffDraftMetaData.getAccountMetaDataName());
                String difftype1 = (String) hyperLinkParams.getOrDefault("difftype","0");
                DynamicObject difftype = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity","value",
                        new QFilter[]{new QFilter("id","=",Long.valueOf(difftype1))});
                String rulecheckbox = (String) hyperLinkParams.getOrDefault("rulecheckbox","0");
                String deductamount1 = (String) hyperLinkParams.getOrDefault("deductamount1","0");
                String jzjtdeductamount = (String) hyperLinkParams.getOrDefault("jzjtdeductamount","0");

                dialgoParameter.setCustomParam("description",null == difftype ? "" : difftype.getString("value"));
                dialgoParameter.setCustomParam("rulecheckbox",rulecheckbox);
                dialgoParameter.setCustomParam("bqsjkce",deductamount1);
                // Both the regular and the immediate-refund actual deduction amounts are sent, so
                // the dialog has the two figures side by side.
                dialgoParameter.setCustomParam("jzjtbqsjkce",jzjtdeductamount);
                String caption = ResManager.loadKDString(
                        "差额扣除即征即退的实际扣除额取数明细表",
                        "DiffDeductionPlgin_8", "taxc-tcvat");
                dialgoParameter.setCaption(caption);
                dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                        "即征即退的实际扣除额",
                        "DiffDeductionPlgin_9", "taxc-tcvat"));
            }

            // This block reads the diff type from "difftype11" and keeps updateDraft on the base
            // diff metadata; the uniquekeyprefix stays the default.
            if("deductamount11".equals(fieldName)){
                // Declaration deadline, defaulting to "aysb" when businessParams has none;
                // forwarded as-is.
                String deadLine = businessParams.getOrDefault("deadline", "aysb");
                String difftype11 = (String) hyperLinkParams.getOrDefault("difftype11","0");
                DynamicObject difftype = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity","value,number",
                        new QFilter[]{new QFilter("id","=",Long.valueOf(difftype11))});
                // "deductamount11".replace("11","") gives "deductamount", so the dialog receives
                // the same field name as the deductamount1 block.
                dialgoParameter.setCustomParam("fieldName",fieldName.replace("11",""));
                dialgoParameter.setCustomParam("description",null == difftype ? "" : difftype.getString("value"));
                // Both the display value and the number of the diff type are sent; both become ""
                // when the id matches no row.
                dialgoParameter.setCustomParam("difftype",null == difftype ? "" : difftype.getString("number"));
                dialgoParameter.setCustomParam("deadline",deadLine);
                String caption = ResManager.loadKDString(
                        "差额扣除实际扣除额取数明细表",
                        "DiffDeductionPlgin_6", "taxc-tcvat");
                dialgoParameter.setCaption(caption);
                dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                        "本期实际扣除额",
                        "DiffDeductionPlgin_7", "taxc-tcvat"));
            }

            // Mirror of the deductamount11 block for the immediate-refund field, with only the
            // caption and cell-name resource keys differing.
            if("jzjtdeductamount11".equals(fieldName)){
                String deadLine = businessParams.getOrDefault("deadline", "aysb");
                String difftype11 = (String) hyperLinkParams.getOrDefault("difftype11","0");
                DynamicObject difftype = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity","value,number",
                        new QFilter[]{new QFilter("id","=",Long.valueOf(difftype11))});
                // "jzjtdeductamount11" becomes "jzjtdeductamount" for the dialog.
                dialgoParameter.setCustomParam("fieldName",fieldName.replace("11",""));
                dialgoParameter.setCustomParam("description",null == difftype ? "" : difftype.getString("value"));
                dialgoParameter.setCustomParam("difftype",null == difftype ? "" : difftype.getString("number"));
                dialgoParameter.setCustomParam("deadline",deadLine);
                String caption = ResManager.loadKDString(
                        "差额扣除即征即退的实际扣除额取数明细表",
                        "DiffDeductionPlgin_8", "taxc-tcvat");
                dialgoParameter.setCaption(caption);
                dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                        "即征即退的实际扣除额",
                        "DiffDeductionPlgin_10", "taxc-tcvat"));
            }
        }

        // 打开模式
        dialgoParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 页面标签
        dialgoParameter.setFormId(PAGE_TAB);
        // On close, the platform calls the calling plugin's close callback with action id
        // "cell_click_popup", so that plugin must handle this id to react to the dialog.
        CloseCallBack closeCallBack = new CloseCallBack(iFormPlugin, "cell_click_popup");
        dialgoParameter.setCloseCallBack(closeCallBack);
        // Opens the dialog for every entryname, including unrecognised ones, which get only the
        // shared parameters and no caption.
        iFormView.showForm(dialgoParameter);
    }

    /**
     * dynamicObject is the business definition row already queried by the caller and may be null.
     * In that case the caption becomes "明细列表" with an empty name.
     */
    private void waitdeductDetailDialgo(JSONObject hyperLinkParams, String fieldName, DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter, DynamicObject dynamicObject) {
        String deductiontype = (String) hyperLinkParams.getOrDefault("deductiontype","0");
        String name = null == dynamicObject ? "" : dynamicObject.getString("name");
        dialgoParameter.setCustomParam("description",name);
        // The raw id string is forwarded alongside the resolved name.
        dialgoParameter.setCustomParam("deductiontype",deductiontype);
        DraftMetaDataInfo waitDeductionDraftMetaData = draftMetaDataDTO.getWaitDeduction();
        dialgoParameter.setCustomParam("updateDraft",waitDeductionDraftMetaData.getAccountMetaDataName());
        // The clicked field name is passed as "type" so the dialog can tell which amount column
        // was drilled.
        dialgoParameter.setCustomParam("type",fieldName);
        dialgoParameter.setCustomParam("entry", waitDeductionDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
        // The localized pattern has one %s slot, filled with the deduction type name.
        dialgoParameter.setCaption(String.format(ResManager.loadKDString("%s明细列表","WaitDeductionFormPlugin_1","taxc-tcvat"), name));
    }

    /**
     * Sets the immediate-refund input-tax detail entity, account entity and period bounds
     * (skssqq/skssqz) with fixed captions; it reads no hyperlink values.
     */
    private void jzjtDetailDialgo(Map<String,String> businessParams,DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter) {
        DraftMetaDataInfo jzjtDraftMetaData = draftMetaDataDTO.getJzjtjxse();
        dialgoParameter.setCustomParam("entry", jzjtDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL));
        dialgoParameter.setCustomParam("updateDraft",jzjtDraftMetaData.getAccountMetaDataName());
        dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                "即征即退进项税额",
                "YbnsrJzjtJxseDraftFormPlugin_1", "taxc-tcvat"));
        dialgoParameter.setCustomParam("taxPayerType", businessParams.get("taxpayertype"));
        dialgoParameter.setCustomParam("skssqq",businessParams.get("skssqq"));
        dialgoParameter.setCustomParam("skssqz",businessParams.get("skssqz"));
        dialgoParameter.setCaption(ResManager.loadKDString(
                "即征即退进项税额取数明细",
                "YbnsrJzjtJxseDraftFormPlugin_0", "taxc-tcvat"));
    }

    /**
     * Besides the shared metadata-driven parameters, resolves the prepayment project id from the
     * hyperlink into its number.
     */
    private void perpreDetailDialgo(JSONObject hyperLinkParams, String fieldName,Map<String,String> businessParams, DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter) {
        DraftMetaDataInfo perpreDraftMetaData = draftMetaDataDTO.getPerpre();
        String caption = ResManager.loadKDString(
                "分次预缴项目本期发生额取数明细表",
                "PerprePlugin_0", "taxc-tcvat");
        dialgoParameter.setCaption(caption);
        dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                "本期发生额",
                "PerprePlugin_1", "taxc-tcvat"));
        dialgoParameter.setCustomParam("type",fieldName);
        dialgoParameter.setCustomParam("taxPayerType", businessParams.get("taxpayertype"));
        dialgoParameter.setCustomParam("entry",perpreDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_PERPRE_DETAIL));
        dialgoParameter.setCustomParam("updateDraft",perpreDraftMetaData.getAccountMetaDataName());
        // Default "0" when absent; a non-numeric value throws NumberFormatException from
        // Long.valueOf.
        String perpreprojectid = (String) hyperLinkParams.getOrDefault("perpreprojectid","0");
        DynamicObject perpreproject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity","number",
                new QFilter[]{new QFilter("id","=",Long.valueOf(perpreprojectid))});
        // When no project row matches, perpreprojectnumber is left unset rather than sent as
        // empty.
        if(null != perpreproject){
            dialgoParameter.setCustomParam("perpreprojectnumber",perpreproject.getString("number"));
        }
    }

    /**
     * The cell name is derived from the clicked field by DeductionService.getCellName, with an
     * empty second argument.
     */
    private void deductionDetailDialgo(String fieldName, Map<String,String> businessParams, DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter) {
        DraftMetaDataInfo deductionDraftMetaData = draftMetaDataDTO.getDeduction();
        dialgoParameter.setCustomParam("taxPayerType", businessParams.get("taxpayertype"));
        // Reads the deduction metadata through a second getter call; it is the same source as
        // deductionDraftMetaData above.
        dialgoParameter.setCustomParam("updateDraft",draftMetaDataDTO.getDeduction().getAccountMetaDataName());
        dialgoParameter.setCustomParam("cellName", DeductionService.getCellName(fieldName, ""));
        dialgoParameter.setCustomParam("entry",deductionDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL));
        dialgoParameter.setCustomParam("type",fieldName);
        dialgoParameter.setCaption(ResManager.loadKDString(
                "进项抵扣明细列表",
                "DeductionService_14", "taxc-tcvat"));
    }

    /**
     * Same shape as deductionDetailDialgo but built on the deduction-split metadata. Its detail
     * entity is looked up under the wait-deduction detail key, and it reuses the deduction list
     * caption.
     */
    private void deductionSplitDetailDialgo(String fieldName, Map<String,String> businessParams, DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter) {
        DraftMetaDataInfo deductionDraftMetaData = draftMetaDataDTO.getDeductionSplit();
        dialgoParameter.setCustomParam("taxPayerType", businessParams.get("taxpayertype"));
        dialgoParameter.setCustomParam("updateDraft",deductionDraftMetaData.getAccountMetaDataName());
        dialgoParameter.setCustomParam("cellName", DeductionService.getCellName(fieldName, ""));
        dialgoParameter.setCustomParam("entry",deductionDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
        dialgoParameter.setCustomParam("type",fieldName);
        dialgoParameter.setCaption(ResManager.loadKDString(
                "进项抵扣明细列表",
                "DeductionService_14", "taxc-tcvat"));
    }

    /**
     * Builds a new parameter map rather than calling setCustomParam, then swaps it in whole with
     * setCustomParams at the end. The copy at the start keeps every shared parameter already set.
     */
    private void incomeDetailDialgo(String fieldName, String bizdimensionid, JSONObject hyperLinkParams, Map<String,String> businessParams, DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter) {
        DraftMetaDataInfo incomeDraftMetaData = draftMetaDataDTO.getIncome();
        // Parsed separately from the string rule id used in the unique key prefix, and used here
        // to load the income rule's three invoice-source flags.
        Long ruleid = Long.valueOf((String) hyperLinkParams.getOrDefault("ruleid","0"));
        String taxrate = (String) hyperLinkParams.getOrDefault("taxrate","0");
        Map<String,Object> customParams = new HashMap<>();
        customParams.putAll(dialgoParameter.getCustomParams());

        DynamicObject rule = QueryServiceHelper.queryOne(RuleTypeEnum.INCOME.getEntry(), "invoiceseqs,wkpseqs,qtfpseqs",
                new QFilter[]{new QFilter("id", "=", ruleid)});
        // The flags are sent as the strings "true"/"false", not booleans. A missing rule yields
        // "false" for all three, e.g. ruleid "0" with no row.
        customParams.put("invoiceseqs", rule != null && rule.getBoolean("invoiceseqs") ? "true" : "false");
        customParams.put("wkpseqs", rule != null && rule.getBoolean("wkpseqs") ? "true" : "false");
        customParams.put("qtfpseqs", rule != null && rule.getBoolean("qtfpseqs") ? "true" : "false");
        customParams.put("updateDraft", draftMetaDataDTO.getIncome().getAccountMetaDataName());
        customParams.put("skssqq",businessParams.get("skssqq"));
        customParams.put("skssqz",businessParams.get("skssqz"));
        customParams.put("bizdimensionid",bizdimensionid);
        customParams.put("taxrate",taxrate);
        // A fieldName outside these six cases adds no entry, type or caption, so the dialog gets a
        // null caption. A null fieldName throws NullPointerException from the String switch.
        switch (fieldName) {
            case "specialinvoiceamount":
                customParams.put("cellName", ResManager.loadKDString(
                        "销售额",
                        "IncomeFormPlugin_5", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString(
                        "增值税专用发票不含税销售额取数明细列表",
                        "IncomeFormPlugin_0", "taxc-tcvat"));
                customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
                // Only the two special-invoice cases use the invoice detail entity; the other four
                // use the general income detail entity.
                customParams.put("type",RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                break;
            case "specialtaxamount":
                customParams.put("cellName", ResManager.loadKDString(
                        "税额",
                        "IncomeFormPlugin_6", "taxc-tcvat"));
                customParams.put("customCaption", ResManager.loadKDString(
                        "增值税专用发票税额取数明细列表",
                        "IncomeFormPlugin_00", "taxc-tcvat"));
                customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_INVOICE_DETAIL));
                customParams.put("type",RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                break;
            case "otherinvoiceamount":
                customParams.put("cellName", ResManager.loadKDString(
                        "销售额",
                        "IncomeFormPlugin_5", "taxc-tcvat"));
                customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams.put("customCaption", ResManager.loadKDString(
                        "开具其他发票销售额取数明细列表",
                        "IncomeFormPlugin_1", "taxc-tcvat"));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSR);
                break;
            case "othertaxamount":
                customParams.put("cellName", ResManager.loadKDString(
                        "税额",
                        "IncomeFormPlugin_6", "taxc-tcvat"));
                customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams.put("customCaption", ResManager.loadKDString(
                        "开具其他发票税额取数明细列表",
                        "IncomeFormPlugin_2", "taxc-tcvat"));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_QTSE);
                break;
            case "noneinvoiceamount":
                customParams.put("cellName", ResManager.loadKDString(
                        "销售额",
                        "IncomeFormPlugin_5", "taxc-tcvat"));
                customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                // Only this case overrides fieldName, replacing the clicked field with
                // accountingamount for the dialog.
                customParams.put("fieldName", FIELD_ACCOUNTING);
                customParams.put("customCaption", ResManager.loadKDString(
                        "未开票销售额取数明细列表",
                        "IncomeFormPlugin_3", "taxc-tcvat"));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                break;
            case "nonetaxamount":
                customParams.put("cellName", ResManager.loadKDString(
                        "税额",
                        "IncomeFormPlugin_6", "taxc-tcvat"));
                customParams.put("entry",incomeDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_INCOME_DETAIL));
                customParams.put("customCaption", ResManager.loadKDString(
                        "未开票税额取数明细列表",
                        "IncomeFormPlugin_4", "taxc-tcvat"));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                break;
        }
        // Caption comes from the map, so it is null when no case above set customCaption.
        dialgoParameter.setCaption((String) customParams.get("customCaption"));
        // Replaces every custom parameter at once with the enlarged copy built above.
        dialgoParameter.setCustomParams(customParams);
    }

    /**
     * Only two rollout fields get a caption, entry and cell name; any other field receives just
     * updateDraft and the jzjt flag.
     */
    private void rolloutDetailDialgo(JSONObject hyperLinkParams, String fieldName, Map<String, String> businessParams, DraftMetaDataDTO draftMetaDataDTO, FormShowParameter dialgoParameter) {
        DraftMetaDataInfo rollOutMetaData = draftMetaDataDTO.getRollOut();
        dialgoParameter.setCustomParam("updateDraft", rollOutMetaData.getAccountMetaDataName());
        // Forwarded as given, possibly null when the hyperlink has no jzjt key.
        String jzjt = (String) hyperLinkParams.get("jzjt");
        dialgoParameter.setCustomParam("jzjt",jzjt);

        if (FIELD_ACCOUNTING.equals(fieldName)) {
            String caption = ResManager.loadKDString(
                    "进项转出规则取数结果",
                    "RolloutFormPlugin_2", "taxc-tcvat");
            dialgoParameter.setCaption(caption);
            // Both rollout fields read the same "tcvat_accdetail_rollout" detail entity and differ
            // only in caption and cell name.
            dialgoParameter.setCustomParam("entry",rollOutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"));
            dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                    "转出税额",
                    "RolloutFormPlugin_4", "taxc-tcvat"));
        }
        if (FIELD_JZJT_ROLLOUT_AMOUNT.equals(fieldName)) {
            String caption = ResManager.loadKDString(
                    "即征即退进项转出额明细",
                    "RolloutFormPlugin_3", "taxc-tcvat");
            dialgoParameter.setCaption(caption);
            dialgoParameter.setCustomParam("entry",rollOutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"));
            dialgoParameter.setCustomParam("cellName", ResManager.loadKDString(
                    "即征即退转出额",
                    "RolloutFormPlugin_5", "taxc-tcvat"));
            // Re-sets orgid from businessParams, the same source as the shared value written
            // earlier.
            dialgoParameter.setCustomParam("orgid", businessParams.get("orgid"));
        }

    }
}
