/*
 * Keeps two copies of a declaration draft's detail and adjustment rows, told apart by the
 * datastatus column: "1" marks the committed set and "0" a working set. Editing clears any old
 * working rows and clones the committed rows into a fresh working set. Recalculating or refetching
 * discards working rows, and saving deletes the committed rows and then flips the working rows to
 * committed. Detail rows are found by their sbbid column matching the draftmainid entry of the
 * request's business map, across tables named by DraftMetaDataDTO. Adjustment rows live in
 * tcvat_draft_edit and are keyed by draftnumber equal to the bill number. The two status filters
 * are built once per instance and reused by every method.
 */
package kd.taxc.tcvat.business.service.declare.rulefetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarerulefetch.service.DeclareRuleFetchService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareRuleFetchDto;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * Implements the declare rule-fetch hooks and holds no per-request state, only the two status
 * values and their filters. One instance can therefore serve successive calls, each of which reads
 * what it needs from the DTO it is passed.
 */
public class TcvatDraftRuleFetchServiceImpl implements DeclareRuleFetchService {

    private static Log logger = LogFactory.getLog(TcvatDraftRuleFetchServiceImpl.class);

    /**
     * Status value for working copies; copyAndSave writes it into datastatus and temporaryFilter
     * matches it.
     */
    private String temporary = "0";
    /**
     * Status value for the committed set; updateDataStatus writes it and finalFilter matches it.
     */
    private String finall = "1";
    /**
     * Both filters are created in the constructor from the two status strings, so changing either
     * string after construction would not change what the filters match.
     */
    private QFilter temporaryFilter;
    private QFilter finalFilter;
    /**
     * The filters are built here because they depend on the instance fields above. Each query
     * method adds one of them to its own key filter, so only one status set is touched at a time.
     */
    public TcvatDraftRuleFetchServiceImpl() {
        temporaryFilter = new QFilter("datastatus", "=", temporary);
        finalFilter = new QFilter("datastatus", "=", finall);
    }

    /**
     * Prepares a working set for editing. Deleting before copying makes the hook repeatable,
     * because a second edit call first removes the copies made by the first. For example, 5
     * committed invoice rows give 5 working rows no matter how often edit runs.
     */
    @Override
    public void editRuleFetchAdjustData(DeclareRuleFetchDto declareRuleFetchDto) {
        //首先清除数据
        deleteDraftDetailData(declareRuleFetchDto, temporaryFilter);
        // Copies only committed detail rows, so the working set starts out equal to what was last
        // saved.
        copyDraftDetailData(declareRuleFetchDto);
        // Adjustment rows follow the same delete-then-copy order as the detail rows, but are keyed
        // by bill number rather than by draft id.
        deleteAdjustData(declareRuleFetchDto, temporaryFilter);
        copyAdjustData(declareRuleFetchDto);
    }

    /**
     * Drops the working detail and adjustment rows and leaves committed rows untouched, so a
     * following edit starts again from the saved state.
     */
    @Override
    public void recalcRuleFetchAdjustData(DeclareRuleFetchDto declareRuleFetchDto) {
        deleteDraftDetailData(declareRuleFetchDto, temporaryFilter);
        deleteAdjustData(declareRuleFetchDto, temporaryFilter);
    }

    /**
     * Unlike recalc, this leaves working adjustment rows in tcvat_draft_edit in place.
     */
    @Override
    public void reGetDataRuleFetchAdjustData(DeclareRuleFetchDto declareRuleFetchDto) {
        //不重算的话，临时数据直接删了
        deleteDraftDetailData(declareRuleFetchDto, temporaryFilter);
    }

    /**
     * Commits the working set, deleting the committed rows first. If the rows were promoted before
     * this delete, the finalFilter delete would also remove the newly promoted rows and lose the
     * edits.
     */
    @Override
    public void saveRuleFetchAdjustData(DeclareRuleFetchDto declareRuleFetchDto) {
        //清理掉最终态的数据
        deleteDraftDetailData(declareRuleFetchDto, finalFilter);
        // Adjustment rows are cleared here but promoted inside saveDetailData, so both kinds of
        // table end the save with the former working rows as the committed set for this draft and
        // bill.
        deleteAdjustData(declareRuleFetchDto, finalFilter);
        //把当前态的数据变为最终态
        DeclareRequestModel requestModel = declareRuleFetchDto.getRequestModel();
        // Passing temporaryFilter selects the working rows to promote; once their status changes
        // they are no longer part of the working set.
        saveDetailData(requestModel, temporaryFilter);
    }

    /**
     * Clones the committed tcvat_draft_edit rows whose draftnumber equals the request's bill
     * number into working copies. When there are no such rows it saves an empty batch.
     */
    private void copyAdjustData(DeclareRuleFetchDto declareRuleFetchDto) {
        DeclareRequestModel requestModel = declareRuleFetchDto.getRequestModel();
        String billNo = requestModel.getBillNo();
        QFilter qFilter = new QFilter("draftnumber", QCP.equals, billNo);
        // Loads every field of the entity as listed by MetadataUtil, so the clones carry the full
        // row content rather than a subset.
        DynamicObject[] draftEdit = BusinessDataServiceHelper.load("tcvat_draft_edit", MetadataUtil.getAllSubFieldString("tcvat_draft_edit"), new QFilter[]{qFilter, finalFilter});
        copyAndSave(draftEdit);
    }

    /**
     * Deletes the tcvat_draft_edit rows for the bill number that also match the given status
     * filter, so the caller chooses whether working or committed rows go.
     */
    private void deleteAdjustData(DeclareRuleFetchDto declareRuleFetchDto, QFilter filter) {
        DeclareRequestModel requestModel = declareRuleFetchDto.getRequestModel();
        String billNo = requestModel.getBillNo();
        QFilter qFilter = new QFilter("draftnumber", QCP.equals, billNo);
        DeleteServiceHelper.delete("tcvat_draft_edit", new QFilter[]{qFilter, filter});
    }



    /**
     * Clones the committed detail rows of each listed table into working copies. The table names
     * come from DraftMetaDataDTO, which picks them by draft purpose and taxpayer type, so the same
     * logical key can resolve to a different entity for each kind of draft.
     */
    private void copyDraftDetailData(DeclareRuleFetchDto declareRuleFetchDto) {
        DeclareRequestModel requestModel = declareRuleFetchDto.getRequestModel();
        Map<String, String> businessMap = requestModel.getBusinessMap();
        // Missing map entries fall back to "nssb" and "zzsybnsr", so a request without these keys
        // is handled as that default draft kind.
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaData(businessMap.getOrDefault("draftpurpose", "nssb"),businessMap.getOrDefault("taxpayertype", "zzsybnsr"));
        // A missing draftmainid becomes -1, so the queries filter on sbbid = -1 instead of
        // failing. A non-numeric value makes Long.valueOf throw NumberFormatException before any
        // row is touched.
        Long draftMainId = Long.valueOf(businessMap.getOrDefault("draftmainid","-1"));
        logger.info("TcvatDraftRuleFetchServiceImpl_saveTempRuleFetchAdjustData:{}",draftMainId.toString());
        // sbbid links each detail row to the draft main record; combined with finalFilter it
        // limits each load to this draft's committed rows.
        QFilter draftmainidFilter = new QFilter("sbbid",QCP.equals,draftMainId);
        DynamicObject[] draftEdit;
        // Each block repeats one pattern per table: resolve the entity name from its metadata
        // group, load all fields for this draft in committed status, then clone and save. The
        // group and key must agree with the matching lines in deleteDraftDetailData and
        // saveDetailData, or a table would be copied but never cleared or promoted.
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_income_invoice"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_income_invoice")), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_accdetail_income"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_accdetail_income")), new QFilter[]{draftmainidFilter,finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff")), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getRollOut().getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getRollOut().getDetailMetaDataNameMap().get("tcvat_accdetail_rollout")), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL)), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL)), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL)), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL)), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL)), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getTaxReduction().getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getTaxReduction().getDetailMetaDataNameMap().get("tcvat_taxreduce_detail")), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getWaitDeduction().getDetailMetaDataNameMap().get("tcvat_wait_deduction_det"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getWaitDeduction().getDetailMetaDataNameMap().get("tcvat_wait_deduction_det")), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre")), new QFilter[]{draftmainidFilter, finalFilter});
        copyAndSave(draftEdit);
    }

    /**
     * Deletes this draft's rows that match the given status filter in each listed detail table. It
     * uses the same name resolution and defaults as copyDraftDetailData, so for one request both
     * resolve to the same tables.
     */
    private void deleteDraftDetailData(DeclareRuleFetchDto declareRuleFetchDto, QFilter filter) {
        DeclareRequestModel requestModel = declareRuleFetchDto.getRequestModel();
        Map<String, String> businessMap = requestModel.getBusinessMap();
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaData(businessMap.getOrDefault("draftpurpose", "nssb"),businessMap.getOrDefault("taxpayertype", "zzsybnsr"));
        Long draftMainId = Long.valueOf(businessMap.getOrDefault("draftmainid","-1"));
        logger.info("TcvatDraftRuleFetchServiceImpl_delRuleFetchData:{}",draftMainId.toString());
        QFilter draftmainidFilter = new QFilter("sbbid",QCP.equals,draftMainId);
        // Deletes run one table at a time in this order, and an exception from one call stops the
        // remaining deletes after it.
        DeleteServiceHelper.delete(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_income_invoice"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_accdetail_income"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getDiffDeduct().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getRollOut().getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getTaxReduction().getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getWaitDeduction().getDetailMetaDataNameMap().get("tcvat_wait_deduction_det"),new QFilter[] {draftmainidFilter, filter});
        DeleteServiceHelper.delete(draftMetaDataDTO.getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre"),new QFilter[] {draftmainidFilter, filter});
    }

    /**
     * Clones each loaded row, marks the clone as working data and saves all clones in a single
     * batch call.
     */
    private void copyAndSave(DynamicObject[] draftEdit) {
        // The two flags configure how CloneUtils copies each object. The loaded row object itself
        // is never changed or saved here; only the clone gets the new status.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        List<DynamicObject> copyList = new ArrayList<>(draftEdit.length);
        for (DynamicObject dynamicObject : draftEdit) {
            DynamicObject dynamicObjectNew = (DynamicObject) cloneUtils.clone(dynamicObject);
            //添加临时标志
            dynamicObjectNew.set("datastatus", temporary);
            copyList.add(dynamicObjectNew);
        }
        // An empty input produces an empty array, which is still passed to save.
        SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
    }


    /**
     * Marks each given row as committed in memory, then saves the whole array in one call. It
     * writes whatever rows it is given, so callers decide which rows change through the filter
     * they used to load them.
     */
    private void updateDataStatus(DynamicObject[] draftEdit) {
        for (DynamicObject dynamicObject : draftEdit) {
            dynamicObject.set("datastatus", finall);
        }
        SaveServiceHelper.save(draftEdit);
    }


    /**
     * Promotes the rows matching filter to committed, first in each detail table for this draft
     * and then in tcvat_draft_edit for the bill number. The save hook passes temporaryFilter, so
     * only working rows change status.
     */
    private void saveDetailData(DeclareRequestModel requestModel, QFilter filter) {
        Map<String, String> businessMap = requestModel.getBusinessMap();
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaData(businessMap.getOrDefault("draftpurpose", "nssb"),businessMap.getOrDefault("taxpayertype", "zzsybnsr"));
        Long draftMainId = Long.valueOf(businessMap.getOrDefault("draftmainid","-1"));
        logger.info("TcvatDraftRuleFetchServiceImpl_saveRuleFetchAdjustData:{}",draftMainId);

        QFilter draftmainidFilter = new QFilter("sbbid",QCP.equals,draftMainId);
        DynamicObject[] draftEdit;

        // Loads all fields of each row before saving it back with only datastatus changed, so the
        // rest of the row is written back as it was read.
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_income_invoice"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_income_invoice")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_accdetail_income"), MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getIncome().getDetailMetaDataNameMap().get("tcvat_accdetail_income")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getRollOut().getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getRollOut().getDetailMetaDataNameMap().get("tcvat_accdetail_rollout")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getJzjtjxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL)), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL)), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL)), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL)), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL)), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getTaxReduction().getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getTaxReduction().getDetailMetaDataNameMap().get("tcvat_taxreduce_detail")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getWaitDeduction().getDetailMetaDataNameMap().get("tcvat_wait_deduction_det"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getWaitDeduction().getDetailMetaDataNameMap().get("tcvat_wait_deduction_det")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);
        draftEdit = BusinessDataServiceHelper.load(draftMetaDataDTO.getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre"),MetadataUtil.getAllSubFieldString(draftMetaDataDTO.getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre")), new QFilter[]{draftmainidFilter, filter});
        updateDataStatus(draftEdit);

        // The adjustment table is keyed by bill number rather than draft id, matching
        // copyAdjustData and deleteAdjustData.
        String billNo = requestModel.getBillNo();
        QFilter qFilter = new QFilter("draftnumber", QCP.equals, billNo);
        // Only the datastatus field is loaded here, which is enough because updateDataStatus sets
        // nothing else; the detail tables above load all fields instead.
        draftEdit = BusinessDataServiceHelper.load("tcvat_draft_edit", "datastatus",new QFilter[]{qFilter, filter});
        updateDataStatus(draftEdit);

    }


}
