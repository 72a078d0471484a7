/*
 * Rewrites the rowcode of stored draft edit records into a full unique key built from the draft
 * each record belongs to. beforeExecuteSqlWithResult loads draft metadata for nssb and then sjjt
 * and passes each set to draftEditUpdate. draftEditUpdate calls extracted once per draft category
 * with that category's entity name, fields and row codes. extracted joins the edit records to
 * their drafts and batch-updates t_tcvat_draft_edit, with getUniqueKeyPrefix building each key.
 * Nothing here catches exceptions, so a failure ends the run without returning a result.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

public class YbnsrDraftDetailUpgradeService extends AbstractUpgradeFormPlugin {
    private static Log LOGGER = LogFactory.getLog(YbnsrDraftDetailUpgradeService.class);
    // 抵扣类型id到抵扣规则编码的映射
    private static Map<String, String> deductionTypeMap = new HashMap<>(8);
    static {
        // Only getUniqueKeyPrefix reads this map, for wait-deduction drafts; a type id not listed
        // here gives a null rule id.
        deductionTypeMap.put("1376869835392332800", "VAT_JXDK_DDK_1");
        deductionTypeMap.put("1377431169297156096", "VAT_JXDK_DDK_2");
        deductionTypeMap.put("1377431391268112384", "VAT_JXDK_DDK_3");
        deductionTypeMap.put("1377431643949655040", "VAT_JXDK_DDK_4");
        deductionTypeMap.put("1377431845309801472", "VAT_JXDK_DDK_5");
        deductionTypeMap.put("1377432071919657984", "VAT_JXDK_DDK_6");
        deductionTypeMap.put("1377432278506014720", "VAT_JXDK_DDK_7");
        deductionTypeMap.put("1377432503522035712", "VAT_JXDK_DDK_8");
        deductionTypeMap.put("1377432726046640128", "VAT_JXDK_DDK_9");
        deductionTypeMap.put("1692068927112539136", "VAT_JXDK_DDK_00");
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set up front and never changed; errors from the updates propagate instead.
        result.setSuccess(true);
        DraftMetaDataDTO nssbMetaDto = DraftMetaDataDTO.getMetaData("nssb","zzsybnsr");
        draftEditUpdate(nssbMetaDto);
        LOGGER.info("YbnsrDraftDetailUpgradeService nssb updated");
        DraftMetaDataDTO sjjtMetaDto = DraftMetaDataDTO.getMetaData("sjjt","zzsybnsr");
        draftEditUpdate(sjjtMetaDto);
        LOGGER.info ("YbnsrDraftDetailUpgradeService sjjt updated");
        return result;
    }

    private void draftEditUpdate(DraftMetaDataDTO metaDto) {
        // 收入

        List<String> rowcodeList = Arrays.asList("specialinvoiceamount", "specialtaxamount", "otherinvoiceamount", "othertaxamount", "noneinvoiceamount", "nonetaxamount", "accountingamount");
        // Each selectField must contain the columns getUniqueKeyPrefix reads for that draft name,
        // since only these fields reach the joined rows.
        String selectField = "id,org,taxperiod,accountorg,bizdimension,ruleid";
        extracted(metaDto.getIncome().getAccountMetaDataName(), selectField, "tcvat_income_list", rowcodeList);

        // 差额
        selectField = "id,org,taxperiod,accountorg,bizdimension,ruleid";
        rowcodeList = Arrays.asList("currentamount", "deductamount", "jzjtdeductamount");
        extracted(metaDto.getDiff().getAccountMetaDataName(), selectField,"tcvat_diff_page", rowcodeList);

        // 差额数
        selectField = "id,org,taxperiod,ruleid";
        // No accountorg or bizdimension is selected here; getUniqueKeyPrefix fills those key parts
        // from ruleid for the tcvat_sjkce_summary names.
        rowcodeList = Arrays.asList("deductamount", "jzjtdeductamount");
        extracted(metaDto.getDiffDeduct().getAccountMetaDataName(), selectField, "tcvat_diff_page", rowcodeList);


        // 进项
        selectField = "id,org,taxperiod,accountorg,bizdimension,deductiontype";
        rowcodeList = Arrays.asList("count", "amount", "taxamount");
        extracted(metaDto.getDeduction().getAccountMetaDataName(), selectField, "tcvat_deduction_list", rowcodeList);
        extracted(metaDto.getDeductionSplit().getAccountMetaDataName(), selectField, "tcvat_deduction_list", rowcodeList);
        extracted(metaDto.getWaitDeduction().getAccountMetaDataName(), selectField, "tcvat_wait_deduction_list", rowcodeList);

        // 转出
        selectField = "id,org,taxperiod,accountorg,bizdimension,ruleid";
        rowcodeList = Arrays.asList("accountingamount", "jzjtrolloutamount");
        extracted(metaDto.getRollOut().getAccountMetaDataName(), selectField, "tcvat_roll_out_list", rowcodeList);

        // 加计抵减
        selectField = "id,org,taxperiod,accountorg,bizdimension,ruleid";
        rowcodeList = Arrays.asList("currentamount", "currentdecrease");
        // Add-deduction and the JjdjJxse category use their own entity name as the drafttype
        // filter.
        extracted(metaDto.getAddDeduction().getAccountMetaDataName(), selectField, metaDto.getAddDeduction().getAccountMetaDataName(), rowcodeList);

        rowcodeList = Arrays.asList("inputtax", "exportsales", "currentperiodsales");
        extracted(metaDto.getJjdjJxse().getAccountMetaDataName(), selectField, metaDto.getJjdjJxse().getAccountMetaDataName(), rowcodeList);

        selectField = "id,org,taxperiod,accountorg,bizdimension,ruleid";
        rowcodeList = Collections.singletonList("currentamount");
        extracted(metaDto.getPerpre().getAccountMetaDataName(), selectField, "tcvat_perpre_list", rowcodeList);


        // 减免税额
        selectField = "id,org,taxperiod,accountorg,bizdimension,ruleid";
        rowcodeList = Collections.singletonList("currentamount");
        extracted(metaDto.getTaxReduction().getAccountMetaDataName(), selectField, "tcvat_taxreduce_account", rowcodeList);
    }

    private void extracted(String draftName, String selectField, String draftType, List<String> rowcodeList) {
        String ybnsrDeductSql = "update t_tcvat_draft_edit set frowcode =  ? where fid  = ?";
        // drafttype picks edit records of one category, and rowcodeList keeps only the listed
        // rows.
        QFilter filter = new QFilter("drafttype", "=", draftType).and("rowcode", "in", rowcodeList);
        DataSet detail = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "tcvat_draft_edit", "id as detailid,draftnumber,draftid,rowcode", new QFilter[]{filter}, null);

        DataSet draft = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                draftName, selectField, new QFilter[]{null}, null);

        // Joins edit records to drafts on draftid = id, keeping detailid, draftnumber and rowcode
        // from the records plus every selected draft field.
        DataSet detailJoinDraft = detail.join(draft).on("draftid", "id")
                .select(new String[]{"detailid", "draftnumber", "rowcode"}, selectField.split(",")).finish();
        Iterator<Row> iterator = detailJoinDraft.iterator();
        // 数据拼接成唯一约束key，以&加行次结尾
        // 草稿编号_组织_税款所属期_核算组织_业务维度_规则
        List<Object[]> paramList = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String uniquekeyprefix = this.getUniqueKeyPrefix(draftName, row);
            String detailid = row.getString("detailid");
            // Each entry sets frowcode of the edit record whose fid is detailid to the whole key,
            // so the original row code survives only after the '&'.
            paramList.add(new Object[]{uniquekeyprefix, Long.valueOf(detailid)});
        }

        // With no matched rows, no batch is sent.
        if (!paramList.isEmpty()) {
            DBUtils.executeBatch(ybnsrDeductSql, paramList);
        }
    }

    public String getUniqueKeyPrefix(String draftName, Row row) { //NOSONAR
        String draftnumber = row.getString("draftnumber");
        String org = row.getString("org");
        String taxperiod = row.getString("taxperiod");
        String accountorg;
        String bizdimension;
        // Summary drafts put ruleid into both the account-org and business-dimension slots.
        if ("tcvat_sjkce_summary".equals(draftName) || "tcvat_sjkce_summary_sjjt".equals(draftName)) {
            accountorg = row.getString("ruleid");
            bizdimension = row.getString("ruleid");
        } else {
            accountorg = row.getString("accountorg");
            bizdimension = row.getString("bizdimension");
        }
        String ruleid;
        if ("tcvat_deduction_summary".equals(draftName) || "tcvat_deduction_sum_sjjt".equals(draftName)
                || "tcvat_input_deduct_split".equals(draftName) || "tcvat_inpudeduct_split_jt".equals(draftName))
        {
            // 这些表从字段deductiontype取值作为ruleid
            ruleid = row.getString("deductiontype");
        } else if ("tcvat_wait_deduct_summary".equals(draftName) || "tcvat_waitdeduct_sum_sjjt".equals(draftName)){
            // 待抵扣表没有ruleid字段，根据deductiontype映射ruleid
            ruleid = deductionTypeMap.get(row.getString("deductiontype"));
        } else {
            ruleid = row.getString("ruleid");
        }
        String rowcode = row.getString("rowcode");

        // For example, draft number D1, org 10, period 2023-05, accountorg 20, bizdimension 30,
        // ruleid 40 and rowcode amount give D1_10_2023-05_20_30_40&amount; a null part, such as an
        // unmapped deduction type, appears as "null".
        return draftnumber + "_" + org + "_" + taxperiod + "_" + accountorg + "_" + bizdimension + "_" + ruleid + "&" + rowcode;
    }

    @Override
    public IUpgradeService getService() {
        return this;
    }

    @Override
    public Log getLogger() {
        return LOGGER;
    }
}
