/*
 * Reads income draft rows and recomputes their tax figures. The model overload passes the model's
 * income rows and the DTO's column name to the list overload. That overload derives each channel's
 * tax as amount times rate and writes the row totals. The rows and the income entity's column
 * names are then stored under INCOME_DYNAMIC_ROW_LIST_KEY and set back on the model. queryIncome
 * fetches every income field for an org, the listed periods and a deadline.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * 增值税收入草稿
 */

public class IncomeDraftService {

    public DynamicObjectCollection queryIncome(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO,String deadLine){

        String accountMetaDataName = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // The filter matches every period that PeriodService lists for the skssqq to skssqz range.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        DynamicObjectCollection draftCollection =
                QueryServiceHelper.query(accountMetaDataName, MetadataUtil.getAllSubFieldString(accountMetaDataName),
                        new QFilter[]{orgFilter, taxPeriodFilter,deadLineFilter});
        return draftCollection;

    }
    public void updateIncomeDraft(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) {
        List<DynamicObject> dynamicObjects = this.updateIncomeDraft(model.getDraftMetaDataDTO().getIncome().getDynamicRowList(),draftDynamicRowDTO.getColName());
        Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        ruleFetchMap.put(DraftDynamicRowDTO.INCOME_DYNAMIC_ROW_LIST_KEY, dynamicObjects);
        collnameMap.put(DraftDynamicRowDTO.INCOME_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName()));
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        model.getDraftMetaDataDTO().getIncome().setDynamicRowList(dynamicObjects);
    }

    /**
     *
     * @param incomeSummaryList 本期收入汇总
     * @return
     */
    public List<DynamicObject> updateIncomeDraft(List<DynamicObject> incomeSummaryList,String colName) {


        //循环遍历主表的每一行记录
        for (DynamicObject incomeObject : incomeSummaryList) {
            // The three amounts are added to give the total before tax, which is stored as
            // taxamount below.
            BigDecimal totalAmount = incomeObject.getBigDecimal("specialinvoiceamount").add(incomeObject.getBigDecimal("otherinvoiceamount")).add(incomeObject.getBigDecimal("accountingamount"));
            //注意给taxrate赋值时需保存成 "17(%)"的样式
            String taxrateStr = StringUtils.isBlank(incomeObject.getString("taxrate")) ? "0" :incomeObject.getString("taxrate");
            // Only digits and the decimal point are kept, so "17(%)" becomes "17" and then 0.17,
            // and "1.5(%)" becomes "1.5" and then 0.015.
            String rate = taxrateStr.replaceAll("[^0-9.]", "");
            // Ten decimal places keep a rate such as 0.015 exact, and only the per-channel tax is
            // rounded to two places.
            BigDecimal taxrate = new BigDecimal(rate).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP); //计算机进行精确计算时，BigDecimal 比 double 更加准确，而且不会产生精度丢失的问题
            String buttonstatus = incomeObject.getString("buttonstatus");

            // A tax column is recomputed only when buttonstatus does not contain its name and
            // colName contains its matching amount column; otherwise the stored value stays. For
            // example, specialinvoiceamount 1000 at "13(%)" gives specialtaxamount 130.00.
            if (!buttonstatus.contains("specialtaxamount") && colName.contains("specialinvoiceamount")) {
                incomeObject.set("specialtaxamount", incomeObject.getBigDecimal("specialinvoiceamount").multiply(taxrate).setScale(2,RoundingMode.HALF_UP));
            }
            if (!buttonstatus.contains("othertaxamount") && colName.contains("otherinvoiceamount")){
                incomeObject.set("othertaxamount", incomeObject.getBigDecimal("otherinvoiceamount").multiply(taxrate).setScale(2,RoundingMode.HALF_UP));
            }
            if (!buttonstatus.contains("nonetaxamount") && colName.contains("accountingamount")){
                incomeObject.set("nonetaxamount", incomeObject.getBigDecimal("accountingamount").multiply(taxrate).setScale(2,RoundingMode.HALF_UP));
            }
            // The total tax is taken from the stored tax columns, whether or not they were just
            // recomputed.
            BigDecimal totalTaxAmount =  incomeObject.getBigDecimal("specialtaxamount").add(incomeObject.getBigDecimal("othertaxamount")).add(incomeObject.getBigDecimal("nonetaxamount"));
            incomeObject.set("taxamount",totalAmount);
            incomeObject.set("totaltaxamount",totalTaxAmount);
            // pricetaxamount is taxamount plus totaltaxamount, so 1000 plus 130 gives 1130.
            incomeObject.set("pricetaxamount",totalAmount.add(totalTaxAmount));
        }
        return incomeSummaryList;
    }
}
