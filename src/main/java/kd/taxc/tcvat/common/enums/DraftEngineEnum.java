/*
 * Deletes stored draft records for three draft types, one enum constant each. Each constant clears
 * header ("account") entities and their detail entities, whose names come from the model's
 * DraftMetaDataDTO. Every method reads the org id, the start and end date strings and a custom map
 * from the TcvatEngineModel, turns them into QFilters, and calls QueryServiceHelper and
 * DeleteServiceHelper. The usual path reads the header rows' serialno values first, then deletes
 * detail rows whose taxaccountserialno is among them; detail rows are reachable only through those
 * serial numbers, so the read must come before the header delete. The static getDeadLine resolves
 * the deadline value that most filters share.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * 应税申报-草稿引擎,用于删除草稿
 */
public enum DraftEngineEnum {

    /**
     * Draft type whose deletes mostly find header rows by the filing id stored under "sbbid" in
     * the custom map, and which honours a datastatus value. With FINAL, header rows are removed by
     * id as well; with any other status, only detail rows carrying that status are removed and the
     * headers stay.
     */
    YBNSR("ybnsr") {
        // 清删应税申报-收入总表、收入明细-发票、收入会计明细、税额抵减主表
        @Override
        public void deleteIncome(TcvatEngineModel model) {
            // Income metadata supplies the header entity name and the map from fixed detail keys
            // to the detail entity names used further down.
            DraftMetaDataInfo income = model.getDraftMetaDataDTO().getIncome();
            // Status defaults to TEMPORARY when the caller stored none. The cast throws
            // ClassCastException if a non-String value was stored. The same value later narrows
            // the two detail deletes that take datastatusFilter.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            // String.valueOf turns whatever object is stored, for instance a Long id, into text,
            // so the equality filter compares strings.
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            // Only id and serialno are fetched: ids feed the optional header delete, and serial
            // numbers are the only link to the detail rows.
            DynamicObjectCollection incomeCollect = QueryServiceHelper.query(income.getAccountMetaDataName(),
                    "id,serialno", new QFilter[]{
                            sbbidFilter});
            // No header rows means no serial numbers to reach detail rows with, so the method ends
            // without deleting anything. This also keeps an empty list out of the "in" filters
            // below.
            if (incomeCollect.size() == 0) {
                return;
            }
            List<String> idList = incomeCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                // 定稿则需要删除主表数据，否则只需删除子表数据即可
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(income.getAccountMetaDataName()), idList.toArray());
            }
            // Serial numbers come from the query result held in memory, so they are still
            // available after the header rows were deleted just above.
            List<String> serialnoList = incomeCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            QFilter serialnoFilter = new QFilter("serialno", "in", serialnoList);
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            // Accounting and invoice detail rows are linked by taxaccountserialno and also limited
            // to the current status, so a TEMPORARY run leaves rows of any other status in place.
            DeleteServiceHelper.delete(income.getDetailMetaDataNameMap().get("tcvat_accdetail_income"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            DeleteServiceHelper.delete(income.getDetailMetaDataNameMap().get("tcvat_income_invoice"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            // The entity under key tcvat_taxdeduce_sum is matched on its own serialno column and
            // has no status filter, so its rows for these serial numbers are removed whatever
            // datastatus is.
            DeleteServiceHelper.delete(income.getDetailMetaDataNameMap().get("tcvat_taxdeduce_sum"), new QFilter[]{serialnoFilter});
        }

        // 清删应税申报-差异主表、差异抵减主表及差异明细表
        @Override
        public void deleteDiff(TcvatEngineModel model) {
            // Two header entities are handled, diff and diffDeduct, and both are found by the same
            // filing id filter.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection diffCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            sbbidFilter});
            // Both queries run before any delete. Each result set is then processed in its own
            // block, so an empty diff result does not skip the diffDeduct block.
            DynamicObjectCollection diffDeductCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            sbbidFilter});
            // A single status filter is shared by the detail deletes of both blocks.
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            // With FINAL, diff header rows are removed by id first. The detail entity under key
            // tcvat_accdetail_diff is then cleared for their serial numbers and the same status.
            if (!CollectionUtils.isEmpty(diffCollect)) {
                if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName()), diffCollect.stream().map(i -> i.getString("id")).toArray());
                }
                List<String> serialnoList = diffCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
                QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            }
            // This block uses the same detail key, tcvat_accdetail_diff, but looks it up in the
            // diffDeduct metadata map, so the entity name it resolves to may differ from the diff
            // block's.
            if (!CollectionUtils.isEmpty(diffDeductCollect)) {
                if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName()), diffDeductCollect.stream().map(i -> i.getString("id")).toArray());
                }
                List<String> serialnoList = diffDeductCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
                QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiffDeduct().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            }
        }

        // 清删应税申报-转出主表、转出明细表
        @Override
        public void deleteRollOut(TcvatEngineModel model) {
            // Unlike the income and diff deletes, rollout headers must match org, tax period
            // range, deadline and filing id together.
            DraftMetaDataInfo rolloutMetaData = model.getDraftMetaDataDTO().getRollOut();
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            PeriodService periodService = new PeriodService();
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            // Long.parseLong throws NumberFormatException when the org id is null or not numeric,
            // so the method fails before any query runs.
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            // Period bounds come from PeriodService.getTaxPeriod applied to the start and end date
            // strings, and together they form an inclusive range on taxperiod.
            QFilter periodFilter = new QFilter("taxperiod", ">=", periodService.getTaxPeriod(model.getStartDate())).and(new QFilter("taxperiod", "<=", periodService.getTaxPeriod(model.getEndDate())));
            // getDeadLine takes the value from the custom map or, failing that, from
            // TaxDeclareHelper; its own comment gives the order of the lookups.
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(rolloutMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,periodFilter,deadLineFilter,sbbidFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(rolloutMetaData.getAccountMetaDataName()), idList.toArray());
            }
            // The status filter applies only to the detail delete below; the header delete above
            // depends on FINAL alone.
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            // Detail rows under key tcvat_accdetail_rollout are matched by serial number and
            // status. No other rollout detail entity is cleared here.
            DeleteServiceHelper.delete(rolloutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // 清删应税申报-减按计征主表、减按计征会计明细表
        @Override
        public void deleteJzjtJxse(TcvatEngineModel model) {
            // Uses the same filing-id-only lookup as deleteIncome; org, period and deadline play
            // no part for this header.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            DraftMetaDataInfo draftMetaDataInfo = model.getDraftMetaDataDTO().getJzjtjxse();
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(draftMetaDataInfo.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            sbbidFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(draftMetaDataInfo.getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            // The detail entity name is resolved from the metadata map under
            // DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL.
            String detailEntity = draftMetaDataInfo.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL);
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            DeleteServiceHelper.delete(detailEntity, new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // 清删应税申报-已抵减税额清单總表、已抵减税额清单子表
        @Override
        public void deleteDeduction(TcvatEngineModel model) {
            // Deduction headers are matched by org, month range, deadline and filing id. All four
            // detail deletes below share one serial-number filter and one status filter.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            DraftMetaDataInfo deductionMetaData = model.getDraftMetaDataDTO().getDeduction();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            // substring(0, 7) keeps the first seven characters of each date string, which is the
            // year and month when the string starts in yyyy-MM form. The comparison is then done
            // as text, which orders correctly for that form. A string shorter than seven
            // characters throws StringIndexOutOfBoundsException.
            QFilter periodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(deductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,periodFilter,deadLineFilter,sbbidFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            // Four detail entities are cleared in turn. Each is resolved from the map by its
            // DraftConstant key, and each is filtered by the same taxaccountserialno list and
            // status.
            String detailEntity = deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL);
            DeleteServiceHelper.delete(detailEntity, new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            String detailBillEntity = deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL);
            DeleteServiceHelper.delete(detailBillEntity, new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            String customDeduction = deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL);
            DeleteServiceHelper.delete(customDeduction, new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            String deductInputAuthDeduction = deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL);
            DeleteServiceHelper.delete(deductInputAuthDeduction, new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // 清删应税申报-减免税信息
        @Override
        public void deleteTaxReduce(TcvatEngineModel model) {
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
            // taxPayerType has no default, so a missing entry leaves it null and the replace call
            // below throws NullPointerException.
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            QFilter periodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            // Payer type matches either the stored value or that value with every "zzs" removed.
            // For example, "zzsxyz" gives the list "zzsxyz" and "xyz"; a value without "zzs" gives
            // the same string twice, which the "in" filter treats as one.
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String [] {taxPayerType, taxPayerType.replace("zzs","")}));
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,periodFilter,deadLineFilter,payerTypeFilter,sbbidFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            // Rows under key tcvat_taxreduce_detail follow the usual rule: serial number plus
            // status.
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
            // Rows under key tcvat_taxreduce_sum are matched on serialno alone, so they are
            // removed whatever the status.
            QFilter serialnoFilter = new QFilter("serialno", "in", serialnoList);
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_sum"), new QFilter[]{serialnoFilter});
        }

        // 清删应税申报-待抵扣主表、待抵扣明细表
        @Override
        public void deleteWait(TcvatEngineModel model) {
            // Headers from the wait-deduction metadata are matched by org, month range, deadline
            // and filing id, with the same FINAL rule for the header delete.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            DraftMetaDataInfo waitDeductionMetaData = model.getDraftMetaDataDTO().getWaitDeduction();
            String orgId = model.getOrgId();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter taxPeriodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(waitDeductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,taxPeriodFilter,deadLineFilter,sbbidFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(waitDeductionMetaData.getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            // Uses detail key tcvat_wait_deduction_det; deleteDeductionSplit reads the same key
            // from its own metadata map.
            DeleteServiceHelper.delete(waitDeductionMetaData.getDetailMetaDataNameMap().get("tcvat_wait_deduction_det"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // 清删应税申报-抵扣拆分主表、待抵扣明细表
        @Override
        public void deleteDeductionSplit(TcvatEngineModel model) {
            // Same steps as deleteWait, except that header and detail names come from the
            // deduction-split metadata.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            DraftMetaDataInfo deductionSplitMetaData = model.getDraftMetaDataDTO().getDeductionSplit();
            String orgId = model.getOrgId();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter taxPeriodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(deductionSplitMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,taxPeriodFilter,deadLineFilter,sbbidFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(deductionSplitMetaData.getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            DeleteServiceHelper.delete(deductionSplitMetaData.getDetailMetaDataNameMap().get("tcvat_wait_deduction_det"), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // Removes add-deduction headers (FINAL only) and their detail rows, found by filing id.
        // The detail key DraftConstant.YBNSR_JJDj_JXSE_DETAIL is the same one deleteJjdjJxse uses,
        // but here it is read from the add-deduction map.
        @Override
        public void deleteAddDeduction(TcvatEngineModel model) {
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection jjdjCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            sbbidFilter});
            if (jjdjCollect.size() == 0) {
                return;
            }
            // Status is read only after the empty check. The deletes that follow behave the same
            // as in the methods that read it first.
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            List<String> idList = jjdjCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getAddDeduction().getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = jjdjCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getAddDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // Same steps as deleteAddDeduction, applied to the JjdjJxse metadata and its detail
        // entity.
        @Override
        public void deleteJjdjJxse(TcvatEngineModel model) {
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection jjdjCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getJjdjJxse().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            sbbidFilter});
            if (jjdjCollect.size() == 0) {
                return;
            }
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            List<String> idList = jjdjCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getJjdjJxse().getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = jjdjCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getJjdjJxse().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_JJDj_JXSE_DETAIL), new QFilter[]{taxaccountserialnoFilter, datastatusFilter});

        }

        // Perpre headers are matched by org, month range, deadline and filing id; the detail
        // entity is looked up under key tcvat_accdetail_perpre.
        @Override
        public void deletePerpre(TcvatEngineModel model) {
            String orgId = model.getOrgId();
            String datastatus = (String) model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY);
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter taxPeriodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            String sbbid = String.valueOf(model.getCustom().getOrDefault("sbbid", ""));
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            DynamicObjectCollection perpreCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getPerpre().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,taxPeriodFilter,deadLineFilter,sbbidFilter});
            if (perpreCollect.size() == 0) {
                return;
            }
            List<String> idList = perpreCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            if (DraftDynamicRowDTO.FINAL.equals(datastatus)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getPerpre().getAccountMetaDataName()), idList.toArray());
            }
            QFilter datastatusFilter = new QFilter("datastatus", "=", datastatus);
            List<String> serialnoList = perpreCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            String detailEntity = model.getDraftMetaDataDTO().getPerpre().getDetailMetaDataNameMap().get("tcvat_accdetail_perpre");
            DeleteServiceHelper.delete(detailEntity, new QFilter[]{taxaccountserialnoFilter, datastatusFilter});
        }

        // Nothing is cleared here for this draft type; the XGMNSR constant is the one whose
        // deleteCurrentPay removes data.
        @Override
        public void deleteCurrentPay(TcvatEngineModel model) {

        }

        // Finds the draft query record that covers the model's date range, then deletes the cell
        // edit records filed under its bill number that carry the current status.
        @Override
        public void deleteDraftCellEditRecord(TcvatEngineModel model) {
            QFilter filterList;
            // Purpose sjjt keeps its period in skssqq and skssqz; other purposes keep it in
            // startdate and enddate. Either way, the record's start must be on or before the
            // model's start and its end on or after the model's end, so a record covering a wider
            // range also matches.
            if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
                filterList = new QFilter("org", "=", Long.parseLong(model.getOrgId()))
                        .and(new QFilter("skssqq", "<=", DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("skssqz", ">=", DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", "in", model.getDraftMetaDataDTO().getTemplateType()));
            } else {
                filterList = new QFilter("org", "=", Long.parseLong(model.getOrgId()))
                        .and(new QFilter("startdate", "<=", DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("enddate", ">=", DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", "in", model.getDraftMetaDataDTO().getTemplateType()));
            }
            // The query page entity comes from TemplateEnum, chosen by the DTO's template type.
            // queryOne yields a single row, so only one record's billno is used even if several
            // records cover the range.
            DynamicObject object = QueryServiceHelper.queryOne(TemplateEnum.getEnumByDraftType(model.getDraftMetaDataDTO().getTemplateType()).getDraftQueryPage(),
                    "billno", new QFilter[]{filterList});
            // With no covering query record there is no draft number to match, so the method
            // returns without deleting anything.
            if (null == object) {
                return;
            }
            // The status value goes into the filter as the raw map object, with no cast, and
            // defaults to TEMPORARY.
            QFilter datastatusFilter = new QFilter("datastatus", "=", model.getCustom().getOrDefault("datastatus", DraftDynamicRowDTO.TEMPORARY));
            QFilter qFilter = new QFilter("draftnumber", "=", object.getString("billno"));
            // Edit records are matched by draft number and status together, so records of other
            // statuses under the same draft remain.
            DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter, datastatusFilter});
        }
    },
    /**
     * Draft type that matches rows by org, month range and deadline. Its header and detail deletes
     * run without any status or filing-id filter.
     */
    XGMNSR("xgmnsr") {
        // 清删小规模-收入总表
        // 清 tcvat_accdetail_income
        // 清 tcvat_income_invoice
        // 清 tcvat_taxdeduce_sum
        @Override
        public void deleteIncome(TcvatEngineModel model) {
            DraftMetaDataInfo income = model.getDraftMetaDataDTO().getIncome();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            QFilter periodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            // getOrDefault returns the stored "deadLine" value as it is, even when blank. Because
            // Java evaluates arguments first, getDeadLine(model), including any TaxDeclareHelper
            // fallback, runs even when the key is present.
            Object deadLine = model.getCustom().getOrDefault("deadLine", getDeadLine(model));
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
            DynamicObjectCollection incomeCollect = QueryServiceHelper.query(income.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,periodFilter,deadLineFilter});
            if (incomeCollect.size() == 0) {
                return;
            }
            List<String> idList = incomeCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            List<String> serialnoList = incomeCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            QFilter serialnoFilter = new QFilter("serialno", "in", serialnoList);
            // Headers are deleted by id with no status check. The three detail entities are then
            // cleared by literal entity names rather than through the metadata map.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(income.getAccountMetaDataName()), idList.toArray());
            DeleteServiceHelper.delete("tcvat_accdetail_income", new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete("tcvat_income_invoice", new QFilter[]{taxaccountserialnoFilter});
            // The entity tcvat_taxdeduce_sum is matched on serialno; the two entities before it
            // are matched on taxaccountserialno.
            DeleteServiceHelper.delete("tcvat_taxdeduce_sum", new QFilter[]{serialnoFilter});
        }

        @Override
        // 清删小规模差异
        public void deleteDiff(TcvatEngineModel model) {
            String orgId = model.getOrgId();
            // The cast requires the resolved deadline to be a String; deleteIncome and
            // deleteTaxReduce keep it as Object instead.
            String deadLine = (String) model.getCustom().getOrDefault("deadLine", getDeadLine(model));
            QFilter taxPeriodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
            DynamicObjectCollection diffCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,taxPeriodFilter,deadLineFilter});
            if (diffCollect.size() == 0) {
                return;
            }
            List<String> idList = diffCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            // Headers are removed first, then the tcvat_accdetail_diff rows for their serial
            // numbers. Unlike in YBNSR, no diffDeduct entity is touched.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = diffCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiff().getDetailMetaDataNameMap().get("tcvat_accdetail_diff"), new QFilter[]{taxaccountserialnoFilter});
        }

        // For this draft type the rollout, deduction, wait, deduction-split, add-deduction,
        // JjdjJxse and perpre deletes are empty, and deleteJzjtJxse falls back to the empty base
        // method.
        @Override
        public void deleteRollOut(TcvatEngineModel model) {

        }

        @Override
        public void deleteDeduction(TcvatEngineModel model) {

        }

        // Works like the YBNSR version without the filing id and status: org, month range,
        // resolved deadline and payer types select the headers, which are deleted outright
        // together with their detail and summary rows.
        @Override
        // 清删小规模减免税主表、减免税明细表、减免税汇总表
        public void deleteTaxReduce(TcvatEngineModel model) {
            DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
            // taxPayerType has no default; a null value makes the replace call below throw
            // NullPointerException.
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            QFilter periodFilter = new QFilter("taxperiod", ">=", model.getStartDate().substring(0, 7)).and(new QFilter("taxperiod", "<=", model.getEndDate().substring(0, 7)));
            Object deadLine = model.getCustom().getOrDefault("deadLine", getDeadLine(model));
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType, taxPayerType.replace("zzs","")}));
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,periodFilter,deadLineFilter,payerTypeFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            QFilter serialnoFilter = new QFilter("serialno", "in", serialnoList);
            // Headers are removed first, then detail rows by taxaccountserialno, then summary rows
            // by serialno, all without a status filter.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName()), idList.toArray());
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), new QFilter[]{taxaccountserialnoFilter});
            DeleteServiceHelper.delete(taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_sum"), new QFilter[]{serialnoFilter});

        }

        @Override
        public void deleteWait(TcvatEngineModel model) {

        }

        @Override
        public void deleteDeductionSplit(TcvatEngineModel model) {

        }

        @Override
        public void deleteAddDeduction(TcvatEngineModel model) {

        }

        @Override
        public void deleteJjdjJxse(TcvatEngineModel model) {

        }

        @Override
        public void deletePerpre(TcvatEngineModel model) {

        }

        // Deletes report data through TemplateUtils.deleteReport for the org and the parsed date
        // range instead of querying draft tables.
        @Override
        public void deleteCurrentPay(TcvatEngineModel model) {
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // This method reads the lower-case keys "draftpurpose" and "deadline", not the DTO's
            // draft purpose or the resolved deadLine used elsewhere.
            String draftpurpose = (String) model.getCustom().get("draftpurpose");
            Object deadline = model.getCustom().get("deadline");
            // 按草稿用途和期限删除对应的财报
            if ("nssb".equals(draftpurpose)) {
                // Purpose nssb picks the month report type when deadline equals "month" and the
                // plain type otherwise. The last argument is passed as null.
                TemplateUtils.deleteReport(Long.valueOf(Long.parseLong(model.getOrgId())),
                        "month".equals(deadline) ? "zzsaccountmonth" : "zzsaccount",
                        startDate, endDate, null);
            } else if ("sjjt".equals(draftpurpose)) {
                // Purpose sjjt picks the same pair of report types with an _sjjt suffix. Any other
                // purpose, including null, deletes nothing.
                TemplateUtils.deleteReport(Long.valueOf(Long.parseLong(model.getOrgId())),
                        "month".equals(deadline) ? "zzsaccountmonth_sjjt" : "zzsaccount_sjjt",
                        startDate, endDate, null);
            }
        }

        // Uses the same lookup as the YBNSR version, but deletes the cell edit records by draft
        // number alone, without a status filter.
        @Override
        public void deleteDraftCellEditRecord(TcvatEngineModel model) {
            QFilter filterList;
            if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
                filterList = new QFilter("org", "=", Long.parseLong(model.getOrgId()))
                        .and(new QFilter("skssqq", "<=", DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("skssqz", ">=", DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", "in", model.getDraftMetaDataDTO().getTemplateType()));
            } else {
                filterList = new QFilter("org", "=", Long.parseLong(model.getOrgId()))
                        .and(new QFilter("startdate", "<=", DateUtils.stringToDate(model.getStartDate())))
                        .and(new QFilter("enddate", ">=", DateUtils.stringToDate(model.getEndDate())))
                        .and(new QFilter("templatetype", "in", model.getDraftMetaDataDTO().getTemplateType()));
            }
            DynamicObject object = QueryServiceHelper.queryOne(TemplateEnum.getEnumByDraftType(model.getDraftMetaDataDTO().getTemplateType()).getDraftQueryPage(),
                    "billno", new QFilter[]{filterList});
            if (null == object) {
                return;
            }
            QFilter qFilter = new QFilter("draftnumber", "=", object.getString("billno"));
            DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter});
        }
    },
    /**
     * Draft type that matches headers by org, a date range, both payer-type spellings and the
     * deadline. Most of its methods read serial numbers first and then delete headers by filter
     * rather than by id.
     */
    YBHZ("ybhz") {
        @Override
        // 清删应税汇总-收入总表
        public void deleteIncome(TcvatEngineModel model) {
            DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
            DraftMetaDataInfo income = draftMetaDataDTO.getIncome();
            // 应税汇总收入总表
            String incomeSummary = income.getAccountMetaDataName();
            Map<String, String> incomeSummaryDetailMap = income.getDetailMetaDataNameMap();
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            String orgId = model.getOrgId();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // Only headers whose own range fits inside the model's range are matched: startdate
            // must be at or after DateUtils.getDayFirst of the start, and enddate at or before
            // DateUtils.getDayLast of the end.
            QFilter skssqqzFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(startDate)).and(new QFilter("enddate", "<=", DateUtils.getDayLast(endDate)));
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType, taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            // Serial numbers are read before the header delete below; afterwards the same filter
            // would find nothing, and the detail rows could no longer be reached.
            DynamicObjectCollection serialnos = QueryServiceHelper.query(incomeSummary, "serialno", new QFilter[]{orgFilter,
                    skssqqzFilter, payerTypeFilter, deadLineFilter});
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            // Headers are deleted by filter. The accounting and invoice details then follow by
            // serial number, and the deduction summary is deleted by the same org, date,
            // payer-type and deadline filter rather than by serial number.
            DeleteServiceHelper.delete(incomeSummary, new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter,
                    deadLineFilter});
            //应税汇总收入-会计分录明细
            DeleteServiceHelper.delete(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
            //应税汇总收入-发票信息明细
            DeleteServiceHelper.delete(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_INVOICE_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
            //应税汇总收入-税额抵减汇总
            DeleteServiceHelper.delete(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM), new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter,
                    deadLineFilter});
        }

        @Override
        // 清删应税汇总-差异主表、差异抵减主表及差异明细表
        public void deleteDiff(TcvatEngineModel model) {
            DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
            String orgId = model.getOrgId();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // Headers are chosen by startdate falling between the start and end dates inclusive;
            // enddate is not checked here.
            QFilter skssqqzFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String [] {taxPayerType,taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            // The diff and diffDeduct headers use the same four filters, and both queries run
            // before any delete.
            DynamicObjectCollection diffCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,skssqqzFilter,payerTypeFilter,deadLineFilter});
            DynamicObjectCollection diffDeductCollect = QueryServiceHelper.query(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,skssqqzFilter,payerTypeFilter,deadLineFilter});
            // Diff headers are removed by id without a status check, then the detail rows under
            // DraftConstant.YBHZ_DIFF_DETAIL for their serial numbers.
            if (!CollectionUtils.isEmpty(diffCollect)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiff().getAccountMetaDataName()), diffCollect.stream().map(i -> i.getString("id")).toArray());
                List<String> serialnoList = diffCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
                QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiff().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DIFF_DETAIL), new QFilter[]{taxaccountserialnoFilter});
            }
            if (!CollectionUtils.isEmpty(diffDeductCollect)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getDiffDeduct().getAccountMetaDataName()), diffDeductCollect.stream().map(i -> i.getString("id")).toArray());
                // Blank serial numbers are dropped before the diffDeduct detail delete.
                List<String> serialnoList = diffDeductCollect.stream().map(i -> i.getString("serialno")).filter(i-> StringUtils.isNotBlank(i)).collect(Collectors.toList());
                // When every serial number was blank the method returns. Because this is the last
                // step, the diff block above has already run.
                if(serialnoList.size()==0){
                    return;
                }
                QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getDiffDeduct().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DIFF_DETAIL), new QFilter[]{taxaccountserialnoFilter});
            }
        }

        @Override
        // 清删应税汇总-转出主表、转出会计明细表
        public void deleteRollOut(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo rollOut = dto.getRollOut();
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter orgFilter =  new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
            Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
            // Both bounds are compared against startdate only. Despite the variable names, they
            // hold the model's own start and end dates.
            QFilter skssqqzFilter = new QFilter("startdate", ">=", lastMonthFirstDay).and(new QFilter("startdate", "<=", lastMonthLastDay));
            QFilter payerTypeFilter =  new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType, taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            DynamicObjectCollection serialnos = QueryServiceHelper.query(rollOut.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter,
                            skssqqzFilter,
                            payerTypeFilter,deadLineFilter});
            // The serial numbers gathered here came from a query that included the deadline
            // filter.
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            // The header delete filters by org, date and payer type; the deadline filter used by
            // the query above is not part of it.
            DeleteServiceHelper.delete(rollOut.getAccountMetaDataName(), new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter});
            // Accounting details under DraftConstant.YBHZ_ACCOUNTING_DETAIL are removed for the
            // serial numbers read before the header delete.
            DeleteServiceHelper.delete(rollOut.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_ACCOUNTING_DETAIL),
                    new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
        }

        @Override
        // 清删应税汇总-减按计征主表、减按计征会计明细表
        public void deleteJzjtJxse(TcvatEngineModel model) {
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType,taxPayerType.replace("zzs","")}));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // Unlike the other YBHZ deletes, these headers are queried for id and deleted by id,
            // with an early return when none match.
            QFilter skssqqzFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            DraftMetaDataInfo draftMetaDataInfo = model.getDraftMetaDataDTO().getJzjtjxse();
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(draftMetaDataInfo.getAccountMetaDataName(), "id,serialno", new QFilter[]{
                            orgFilter,skssqqzFilter,payerTypeFilter,deadLineFilter});
            if (draftCollect.size() == 0) {
                return;
            }
            List<String> idList = draftCollect.stream().map(i -> i.getString("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(draftMetaDataInfo.getAccountMetaDataName()), idList.toArray());
            List<String> serialnoList = draftCollect.stream().map(i -> i.getString("serialno")).collect(Collectors.toList());
            // The accounting-detail delete below adds the org filter to the serial-number match.
            QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "in", serialnoList);
            // 减按计征会计明细表
            DeleteServiceHelper.delete(draftMetaDataInfo.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL), new QFilter[]{orgFilter, taxaccountserialnoFilter});
        }

        @Override
        // 清删应税汇总-抵扣总表、抵扣子表
        public void deleteDeduction(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo deduction = dto.getDeduction();
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType, taxPayerType.replace("zzs","")}));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            // Deduction headers are chosen by startdate within the range. Serial numbers are read
            // with the deadline filter, the headers are then deleted without it, and two detail
            // entities are cleared by those serial numbers.
            QFilter dateFilter =  new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            DynamicObjectCollection serialnos = QueryServiceHelper.query(deduction.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter,
                            dateFilter,
                            payerTypeFilter,deadLineFilter});
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            DeleteServiceHelper.delete(deduction.getAccountMetaDataName(), new QFilter[]{orgFilter,
                    dateFilter,
                    payerTypeFilter});
            // Both detail deletes reuse the serial-number array. An empty header result gives an
            // empty array to the "in" filter.
            DeleteServiceHelper.delete(deduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCTION_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
            // 已抵扣
            DeleteServiceHelper.delete(deduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
        }

        @Override
        // 清删应税汇总-减免税主表、减免税明细表、减免税汇总表
        public void deleteTaxReduce(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo taxReduction = dto.getTaxReduction();
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
            Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
            // Serial numbers are read with the deadline filter. The headers and the summary entity
            // are then deleted by org, date and payer type, and the detail entity by serial
            // number.
            QFilter skssqqzFilter = new QFilter("startdate", ">=", lastMonthFirstDay).and(new QFilter("startdate", "<=", lastMonthLastDay));
            QFilter payerTypeFilter =  new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType,taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            DynamicObjectCollection serialnos = QueryServiceHelper.query(taxReduction.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter,
                            skssqqzFilter,
                            payerTypeFilter,deadLineFilter});
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            DeleteServiceHelper.delete(taxReduction.getAccountMetaDataName(), new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter});
            DeleteServiceHelper.delete(taxReduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL),
                    new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
            // The summary entity is matched by the header filters, not by serial number.
            DeleteServiceHelper.delete(taxReduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_TAX_REDUCETION_SUM),
                    new QFilter[]{orgFilter,
                            skssqqzFilter,
                            payerTypeFilter});
        }

        @Override
        //应税汇总待扣原始
        public void deleteWait(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo waitDeduction = dto.getWaitDeduction();
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            // Wait headers follow the same read-then-delete order; only one detail entity,
            // DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET, is cleared.
            QFilter skssqqzFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
            QFilter payerTypeFilter =  new QFilter("taxpayertype", "in",
                    Arrays.asList(new String[] {taxPayerType, taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            DynamicObjectCollection serialnos = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
                    "serialno", new QFilter[]{orgFilter,
                            skssqqzFilter,
                            payerTypeFilter,deadLineFilter});
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            DeleteServiceHelper.delete(waitDeduction.getAccountMetaDataName(), new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter
            });
            // 删除明细
            DeleteServiceHelper.delete(waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET),
                    new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
        }

        // There is nothing to clear here for this draft type.
        @Override
        public void deleteDeductionSplit(TcvatEngineModel model) {
        }

        @Override
        // 清删应税汇总-加计抵减信息表
        public void deleteAddDeduction(TcvatEngineModel model) {
            DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
            DraftMetaDataInfo addDeduction = dto.getAddDeduction();
            String taxPayerType = (String) model.getCustom().get("taxPayerType");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
            QFilter taxPeriodFilter = new QFilter("startdate", ">=", DateUtils.stringToDate(model.getStartDate()))
                    .and(new QFilter("startdate", "<=", DateUtils.stringToDate(model.getEndDate())));
            QFilter payerTypeFilter =  new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[]{taxPayerType,taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            // Only the add-deduction header entity is cleared, directly by filter with the
            // deadline included. No query runs and no detail entity is touched.
            DeleteServiceHelper.delete(addDeduction.getAccountMetaDataName(), new QFilter[]{orgFilter,
                    taxPeriodFilter,
                    payerTypeFilter,
                    deadLineFilter});
        }

        @Override
        public void deleteJjdjJxse(TcvatEngineModel model) {

        }

        @Override
        // 清删应税汇总-预缴税款计算信息表
        public void deletePerpre(TcvatEngineModel model) {
            DraftMetaDataInfo perpre = model.getDraftMetaDataDTO().getPerpre();
            String entity = perpre.getAccountMetaDataName();
            Map<String, String> detailMap = perpre.getDetailMetaDataNameMap();
            String orgId = model.getOrgId();
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            QFilter skssqqzFilter = new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
            String taxPayerType = (String)model.getCustom().get("taxPayerType");
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(
                    new String[] {taxPayerType,taxPayerType.replace("zzs","")}));
            QFilter deadLineFilter = new QFilter("deadline", "=", getDeadLine(model));
            // Perpre serial numbers are read with the deadline filter before the header delete;
            // the detail entity under DraftConstant.YBHZ_PERPRE_DET is then cleared by them.
            DynamicObjectCollection serialnos = QueryServiceHelper.query(entity, "serialno", new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter,deadLineFilter});
            Object[] serialnoList = serialnos.stream().map(s -> s.getString("serialno")).toArray();
            DeleteServiceHelper.delete(entity, new QFilter[]{orgFilter,
                    skssqqzFilter,
                    payerTypeFilter});
            DeleteServiceHelper.delete(detailMap.get(DraftConstant.YBHZ_PERPRE_DET), new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoList)});
        }

        // There is no current-pay data to clear for this draft type.
        @Override
        public void deleteCurrentPay(TcvatEngineModel model) {
        }

        @Override
        public void deleteDraftCellEditRecord(TcvatEngineModel model) {
            // A fixed template type and query entity are used instead of the DTO's values, and the
            // query record must cover the model's date range.
            QFilter filterList = new QFilter("org", "=", Long.parseLong(model.getOrgId()))
                    .and(new QFilter("startdate", "<=", DateUtils.stringToDate(model.getStartDate())))
                    .and(new QFilter("enddate", ">=", DateUtils.stringToDate(model.getEndDate())))
                    .and(new QFilter("templatetype", "in", Collections.singletonList("draft_zzsybnsr_ybhz")));
            DynamicObject object = QueryServiceHelper.queryOne("tcvat_query_ybnsr",
                    "billno", new QFilter[]{filterList});
            if (null == object) {
                return;
            }
            // Edit records are removed by draft number only, with no status filter.
            QFilter qFilter = new QFilter("draftnumber", "=", object.getString("billno"));
            DeleteServiceHelper.delete(DraftConstant.TCVAT_DRAFT_EDIT, new QFilter[]{qFilter});
        }
    };

    /**
     * Code given to each constant at declaration: "ybnsr", "xgmnsr" or "ybhz".
     */
    private final String drafttype;

    DraftEngineEnum(String drafttype) {
        this.drafttype = drafttype;
    }

    // 清删收入相关数据
    public abstract void deleteIncome(TcvatEngineModel model);

    // 差异调整单
    public abstract void deleteDiff(TcvatEngineModel model);

    /**
     * Implemented by YBNSR and YBHZ; empty in XGMNSR.
     */
    public abstract void deleteRollOut(TcvatEngineModel model);

    /**
     * Implemented by YBNSR and YBHZ; empty in XGMNSR.
     */
    public abstract void deleteDeduction(TcvatEngineModel model);

    // 小规模没有减按计征
    public void deleteJzjtJxse(TcvatEngineModel model) {
    }

    /**
     * Implemented by all three constants, each with its own filters.
     */
    public abstract void deleteTaxReduce(TcvatEngineModel model);

    /**
     * Implemented by YBNSR and YBHZ; empty in XGMNSR.
     */
    public abstract void deleteWait(TcvatEngineModel model);

    /**
     * Only YBNSR deletes anything here; the other two constants leave it empty.
     */
    public abstract void deleteDeductionSplit(TcvatEngineModel model);

    /**
     * Implemented by YBNSR and YBHZ; empty in XGMNSR.
     */
    public abstract void deleteAddDeduction(TcvatEngineModel model);

    // 小规模不需要
    public abstract void deleteJjdjJxse(TcvatEngineModel model);

    /**
     * Implemented by YBNSR and YBHZ; empty in XGMNSR.
     */
    public abstract void deletePerpre(TcvatEngineModel model);

    /**
     * Only XGMNSR deletes anything here, through TemplateUtils.deleteReport.
     */
    public abstract void deleteCurrentPay(TcvatEngineModel model);

    /**
     * 删除草稿单元格编辑表
     */
    public abstract void deleteDraftCellEditRecord(TcvatEngineModel model);

    /**
     * Resolves the deadline in three steps. A non-blank "deadLine" entry in the custom map is
     * returned as it is. Otherwise the lower-case "deadline" entry is converted by
     * TaxDeclareHelper.convert2DeadLine. If that yields null, TaxDeclareHelper.getDeadLine derives
     * the value from the draft purpose, the org id and the dates parsed by
     * DateUtils.stringToDate2. For example, a blank "deadLine" with "deadline" set goes through
     * the conversion, and stops there unless the conversion returns null.
     */
    public static Object getDeadLine(TcvatEngineModel model) {
        Object deadLine = model.getCustom().get("deadLine");
        // A present but blank entry falls through to the conversion, the same as a missing one.
        if (StringUtils.isBlank(deadLine)) {
            deadLine = TaxDeclareHelper.convert2DeadLine((String) model.getCustom().get("deadline"));
        }
        // Only a null result from the conversion triggers the lookup by purpose, org and dates.
        if (deadLine == null) {
            deadLine = TaxDeclareHelper.getDeadLine(model.getDraftMetaDataDTO().getDraftPurpose(),
                    model.getOrgId(),
                    DateUtils.stringToDate2(model.getStartDate()),
                    DateUtils.stringToDate2(model.getEndDate()));
        }
        // The value may still be null if the last lookup returns null; callers put it straight
        // into an equality filter on deadline.
        return deadLine;
    }


}
