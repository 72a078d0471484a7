/*
 * Builds formula strings for the tax-reduction dynamic rows of a declaration and for the summary
 * cells that depend on them, keyed by cell address such as tcvat_ybnsr_jsxm#3#bqsjdjse.
 * queryByDeclareRequestModel first loads draft reduction amounts and sums them per taxreductionid,
 * but only for taxpayer type zzsybnsr. It then walks each qualifying dynamic row set, calls
 * buildStaticCellFormula to fill the total and surcharge cells, and adds one bqsjdjse formula per
 * row. Each row formula subtracts the earlier rows' values through buildDynamicFormula, so row
 * order matters. A draft amount found for a row replaces that row's formula with a fixed number.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.constant.TcvatTemplateConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

/**
 * 构建减税项目动态行及相关静态单元格的计算公式
 */
public class TcvatJmxmDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    private static final Log logger = LogFactory.getLog(TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin.class);

    /**
     * 构建减税项目动态行的计算公式
     *
     * @param requestModel 申报请求模型
     * @param dynList      动态行对象
     * @return 计算公式
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {

        // Holds both the static-cell and the per-row formulas; a later put with the same key
        // replaces an earlier one.
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        String taxpayertype = (String) requestModel.getBusinessMap().get("taxpayertype");

        // Only this taxpayer type reads drafts; for any other type the draft map stays empty and
        // every row gets the computed formula.
        boolean isYbnsr = "zzsybnsr".equals(taxpayertype);
        Map<String, BigDecimal> draftswsxdm = new HashMap<>();
        if (isYbnsr) {
            DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaData("nssb", taxpayertype).getTaxReduction();
            // The orgid entry must be a numeric string, since Long.parseLong throws
            // NumberFormatException on null or non-numeric text.
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) requestModel.getBusinessMap().get("orgid")));
            QFilter periodFilter = new QFilter("taxperiod", ">=", requestModel.getBusinessMap().get("startPeriod")).and(new QFilter("taxperiod", "<=", requestModel.getBusinessMap().get("endPeriod")));
            QFilter deadLineFilter = new QFilter("deadline", "=", requestModel.getBusinessMap().get("deadline"));
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", taxpayertype);
            // Draft lines are limited to the organisation, the period range from startPeriod to
            // endPeriod inclusive, the deadline and the taxpayer type.
            DynamicObjectCollection TaxReductionDraftListCollection = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName(), "taxreductionid,taxitem,currentamount", new QFilter[]{orgFilter, periodFilter, payerTypeFilter, deadLineFilter});
            // 取草稿中指定税目的数据，按taxreductionid汇总本期金额
            draftswsxdm = TaxReductionDraftListCollection.stream().filter(t -> "2427752832120660993".equals(t.getString("taxitem")))
                    .collect(Collectors.groupingBy(k -> k.getString("taxreductionid"), Collectors.mapping(v -> v.getBigDecimal("currentamount"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        }

        // With an empty list nothing is built and the map comes back without entries.
        if (!ObjectUtils.isEmpty(dynList)) {
            List<String> logs = new ArrayList<>();
            for (DynamicRowModel dyn : dynList) {
                // Only dynamic row sets with this row number get formulas; if several match, each
                // rewrites the same static keys.
                if (!"tcvat_ybnsr_jsxm#2".equals(dyn.getDynRowNo())) {
                    continue;
                }
                // 构建静态行固定单元格的公式
                buildStaticCellFormula(formulaMap, dyn.getRowList().size(), dyn.getTemplateId());

                String zbNumber = "tcvat_ybnsr_zb";
                // For this one template id the main-table cells in the row formula are read from
                // tcvat_xgm_zb instead of tcvat_ybnsr_zb.
                if (dyn.getTemplateId().compareTo(1155767441758909440L) == 0) {
                    zbNumber = "tcvat_xgm_zb";
                }
                // Stays null for other taxpayer types, so those rows always fall through to the
                // computed formula.
                BigDecimal bqsjdjse = null;
                for (int k = 0; k < dyn.getRowList().size(); k++) {

                    Map<String, String> row = dyn.getRowList().get(k);
                    // 当前动态行的序号
                    int seqno = k + 2;

                    if (isYbnsr) {
                        // 按当前动态行的税务事项代码取草稿中的金额
                        for (Map.Entry<String, String> stringStringEntry : row.entrySet()) {
                            if ("tcvat_ybnsr_jsxm#swsxdm".equals(stringStringEntry.getKey())) {
                                // A missing draft entry for this code yields null, which leads to
                                // the computed formula below.
                                bqsjdjse = draftswsxdm.get(stringStringEntry.getValue());
                                break;
                            }
                        }
                    }

                    for (Map.Entry<String, String> entry : row.entrySet()) {

                        // 动态行公式
                        if ("tcvat_ybnsr_jsxm#bqsjdjse".equals(entry.getKey())) {

                            StringBuilder bqsjdjseFormulaBuilder = new StringBuilder();
                            // Splitting tcvat_ybnsr_jsxm#bqsjdjse gives tcvat_ybnsr_jsxm# and
                            // #bqsjdjse, so seqno 3 produces the key tcvat_ybnsr_jsxm#3#bqsjdjse.
                            String[] split = entry.getKey().split("#");
                            String prefixKey = split[0] + '#';
                            String suffixKey = '#' + split[1];

                            String formulaKey = prefixKey + seqno + suffixKey;
                            // Yields the subtraction of all earlier rows' bqsjdjse, or an empty
                            // string for the first row.
                            String formula = buildDynamicFormula(seqno);

                            // With T as the sum of the four main-table ynse and jybfynse cells and
                            // P as the earlier rows' bqsjdjse: result is 0 if the row-1 bqydjse or
                            // T is negative; this row's bqydjse if the row-1 bqydjse is at most T;
                            // otherwise the greater of 0 and T-P if this row's bqydjse is at least
                            // T-P, else this row's bqydjse. Example T=100, total 130, rows 60 and
                            // 70: row 2 gives 60, row 3 gives min(70, 100-60)=40.
                            bqsjdjseFormulaBuilder.append("if({Q[tcvat_ybnsr_jsxm#1#bqydjse]}<0 ||")
                                    .append(" ({Q[")
                                    .append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber)
                                    .append("#3#ynse]}+{Q[")
                                    .append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber)
                                    .append("#3#jybfynse]}) < 0, 0,")
                                    .append("if({Q[tcvat_ybnsr_jsxm#1#bqydjse]}<={Q[").append(zbNumber)
                                    .append("#1#ynse]}+{Q[").append(zbNumber)
                                    .append("#3#ynse]}+{Q[").append(zbNumber)
                                    .append("#1#jybfynse]}+{Q[").append(zbNumber)
                                    .append("#3#jybfynse]},")
                                    .append("{Q[tcvat_ybnsr_jsxm#").append(seqno)
                                    .append("#bqydjse]},")
                                    .append("if({Q[tcvat_ybnsr_jsxm#").append(seqno)
                                    .append("#bqydjse]}>={Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}").append(formula)
                                    .append(",if({Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber)
                                    .append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}").append(formula).append("<0,0,")
                                    .append("{Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber)
                                    .append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}").append(formula).append(")")
                                    .append(",{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqydjse]}")
                                    .append(")))");

                            FormulaVo formulaVo = new FormulaVo();
                            // 一般纳税人，优先，如果获取到了值，用获取到的值
                            if (null != bqsjdjse) {
                                // A draft amount wins over the formula and is stored as a fixed
                                // number rounded half-up to two places, so 12.345 becomes 12.35.
                                formulaVo.setFormula(bqsjdjse.setScale(2, RoundingMode.HALF_UP).toString());
                            } else {
                                formulaVo.setFormula(bqsjdjseFormulaBuilder.toString());
                            }
                            formulaVo.setFormulaKey(formulaKey);
                            formulaVo.setFormulaType("1");
                            formulaVo.setDatatype("number");
                            formulaMap.put(formulaKey, formulaVo);
                            // Logs only the subtraction part of the formula, not the full
                            // if-expression.
                            logs.add("JsxmDynoRowCalcFormula===key:{" + formulaKey + "}、formula:{" + formula + "}");
                        }
                    }
                }
            }
            // All row entries of this call go out as one log line.
            logger.info(logs.toString());
        }

        return formulaMap;
    }

    /**
     * 构建静态行对应的公式：
     * fb4 第1行 本期实际抵减税额合计和本期发生额合计
     * sb_fjsf 第1、2、3行 一般增值税或限额减免金额
     *
     * @param formulaMap     公式集合
     * @param dynRowListSize 动态行个数
     * @param templateId     模板id
     */
    public void buildStaticCellFormula(Map<String, FormulaVo> formulaMap, int dynRowListSize, Long templateId) {
        StringBuilder fb4_1_bqsjdjse_formula = new StringBuilder();
        StringBuilder fb4_1_bqfse_formula = new StringBuilder();
        StringBuilder fjsf_1_2_3_xejmje_formula = new StringBuilder();
        // One term per dynamic row, rows 2 to size+1, each followed by a plus sign; for two rows
        // the total reads if(...#2...)+if(...#3...)+ before the trailing sign is cut.
        for (int i = 2; i < dynRowListSize + 2; i++) {
            // 构建fb4 第1行 的公式 ---- 本期实际抵减税额合计
            fb4_1_bqsjdjse_formula.append("if({Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]} == 637413735929075712 || {Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]} == 637413735937464320").append(",{Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#bqsjdjse]},0)");
            fb4_1_bqsjdjse_formula.append('+');
            // 构建fb4 第1行 的公式 ---- 本期发生额合计
            fb4_1_bqfse_formula.append("if({Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]} == 637413735929075712 || {Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]} == 637413735937464320").append(",{Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#bqfse]},0)");
            fb4_1_bqfse_formula.append('+');
            // 构建sb_fjsf 第1 2 3行 的公式 ---- 限额减免金额合计
            fjsf_1_2_3_xejmje_formula.append("if({Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} ")
                    .append("==789806480298652672 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806480307039232 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806484249687040 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806484258073600 ")
                    .append("|| {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806484266464256 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806484274850816, {Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]}, 0)");
            fjsf_1_2_3_xejmje_formula.append('+');
        }

        // 没有动态行时补0，去掉末尾的加号后公式仍有效
        if (dynRowListSize == 0) {
            fb4_1_bqsjdjse_formula.append("0 +");
            fb4_1_bqfse_formula.append("0 +");
            fjsf_1_2_3_xejmje_formula.append("0 +");
        }
        // Removes the trailing plus sign left by the loop or by the zero padding.
        fb4_1_bqsjdjse_formula = fb4_1_bqsjdjse_formula.replace(fb4_1_bqsjdjse_formula.length() - 1, fb4_1_bqsjdjse_formula.length(), "");
        FormulaVo fb4_1_bqsjdjse_formulaVo = new FormulaVo();
        fb4_1_bqsjdjse_formulaVo.setFormula(fb4_1_bqsjdjse_formula.toString());
        fb4_1_bqsjdjse_formulaVo.setFormulaKey("tcvat_ybnsr_fb4#1#bqsjdjse");
        fb4_1_bqsjdjse_formulaVo.setFormulaType("1");
        fb4_1_bqsjdjse_formulaVo.setDatatype("number");
        formulaMap.put("tcvat_ybnsr_fb4#1#bqsjdjse", fb4_1_bqsjdjse_formulaVo);
        // 本期发生额合计
        fb4_1_bqfse_formula = fb4_1_bqfse_formula.replace(fb4_1_bqfse_formula.length() - 1, fb4_1_bqfse_formula.length(), "");
        FormulaVo fb4_1_bqfse_formulaVo = new FormulaVo();
        fb4_1_bqfse_formulaVo.setFormula(fb4_1_bqfse_formula.toString());
        fb4_1_bqfse_formulaVo.setFormulaKey("tcvat_ybnsr_fb4#1#bqfse");
        fb4_1_bqfse_formulaVo.setFormulaType("1");
        fb4_1_bqfse_formulaVo.setDatatype("number");
        formulaMap.put("tcvat_ybnsr_fb4#1#bqfse", fb4_1_bqfse_formulaVo);

        // The trimmed sum is reused by all three surcharge rows below, either added into ybzzs or
        // written alone to xejmje.
        fjsf_1_2_3_xejmje_formula = fjsf_1_2_3_xejmje_formula.replace(fjsf_1_2_3_xejmje_formula.length() - 1, fjsf_1_2_3_xejmje_formula.length(), "");
        // 附加税费不含限额减免金额列的模板：限额减免金额计入一般增值税
        if (TcvatTemplateConstant.FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID.contains(templateId)) {
            String resultStr = "{Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]}";
            // For this template id the base amount is taken from four tcvat_ybqyhzsb_fpb row-1
            // cells instead of the two main-table bqybtse cells.
            if (Long.valueOf("1421817293482273792").compareTo(templateId) == 0) {
                // 该模板取分配表的税额
                resultStr = "{Q[tcvat_ybqyhzsb_fpb#1#lwfpse]} + {Q[tcvat_ybqyhzsb_fpb#1#jzjtfpse]}"
                        + "+{Q[tcvat_ybqyhzsb_fpb#1#ysfwfpse]}+{Q[tcvat_ybqyhzsb_fpb#1#ysfwjzjtfpse]}";
            }
            // 按各附加税费的启用参数决定是否计算
            FormulaVo fjsf_1_ybzzs_formulaVo = new FormulaVo();
            // Gives, for example, if({P[cswhjssenable]}==1,base+sum,0), so the cell is 0 whenever
            // the parameter is not 1; rows 2 and 3 follow the same pattern with their own
            // parameter.
            fjsf_1_ybzzs_formulaVo.setFormula("if({P[cswhjssenable]}==1,"+resultStr+"+"+ fjsf_1_2_3_xejmje_formula + ",0)");
            fjsf_1_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#1#ybzzs");
            fjsf_1_ybzzs_formulaVo.setFormulaType("1");
            fjsf_1_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#1#ybzzs", fjsf_1_ybzzs_formulaVo);

            FormulaVo fjsf_2_ybzzs_formulaVo = new FormulaVo();
            fjsf_2_ybzzs_formulaVo.setFormula("if({P[jyffjenable]}==1,"+resultStr+"+"+ fjsf_1_2_3_xejmje_formula + ",0)");
            fjsf_2_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#2#ybzzs");
            fjsf_2_ybzzs_formulaVo.setFormulaType("1");
            fjsf_2_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#2#ybzzs", fjsf_2_ybzzs_formulaVo);

            FormulaVo fjsf_3_ybzzs_formulaVo = new FormulaVo();
            fjsf_3_ybzzs_formulaVo.setFormula("if({P[dfjyffjenable]}==1,"+resultStr+"+"+ fjsf_1_2_3_xejmje_formula + ",0)");
            fjsf_3_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#3#ybzzs");
            fjsf_3_ybzzs_formulaVo.setFormulaType("1");
            fjsf_3_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#3#ybzzs", fjsf_3_ybzzs_formulaVo);
        } else {
            // These three entries carry the same formula text under different row keys.
            FormulaVo fjsf_1_ybzzs_formulaVo = new FormulaVo();
            fjsf_1_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_1_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#1#xejmje");
            fjsf_1_ybzzs_formulaVo.setFormulaType("1");
            fjsf_1_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#1#xejmje", fjsf_1_ybzzs_formulaVo);

            FormulaVo fjsf_2_ybzzs_formulaVo = new FormulaVo();
            fjsf_2_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_2_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#2#xejmje");
            fjsf_2_ybzzs_formulaVo.setFormulaType("1");
            fjsf_2_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#2#xejmje", fjsf_2_ybzzs_formulaVo);

            FormulaVo fjsf_3_ybzzs_formulaVo = new FormulaVo();
            fjsf_3_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_3_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#3#xejmje");
            fjsf_3_ybzzs_formulaVo.setFormulaType("1");
            fjsf_3_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#3#xejmje", fjsf_3_ybzzs_formulaVo);
        }
    }

    /**
     * 构建动态行动态公式：减去之前各动态行的本期实际抵减税额
     *
     * @param seqno 序号
     */
    private String buildDynamicFormula(int seqno) {
        // For seqno 4 this gives
        // -{Q[tcvat_ybnsr_jsxm#2#bqsjdjse]}-{Q[tcvat_ybnsr_jsxm#3#bqsjdjse]}; for seqno 2 the loop
        // does not run and the result is empty.
        StringBuilder formula = new StringBuilder();
        for (int i = 2; i < seqno; i++) {
            formula.append('-').append("{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]}");
        }
        return formula.toString();
    }

}
