/*
 * Builds per-row cell formulas for the dynamic block whose row number is "hszz#1" and returns them
 * keyed by a row-numbered cell key. The query override walks each row of that block and reads the
 * row's item type from its xm cell. For each cell of the row, it picks a formula template by cell
 * name when the type is "ybxm" or "jzjtxm". Each template is a string of {Q[...]} references
 * rebuilt with the current row number and the cell's suffix, plus {P[...]} and {A[...]} tokens and
 * if/MIN expressions. Only cells that received a formula reach the result, and nothing is kept
 * between calls.
 */
package kd.taxc.tcvat.business.dynamicrow.draft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.CompareUtils;

/**
 * Holds no fields, so each query call depends only on its argument.
 */
public class TcvatZlbMultiDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {


    /**
     * 查询
     */
    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {

        // Keyed by formulaKey; a later cell or block producing the same key replaces the earlier
        // FormulaVo, since HashMap.put overwrites.
        Map<String, FormulaVo> formulaMap = new HashMap<>();


        // A null or empty list skips all work and yields an empty map.
        if (!ObjectUtils.isEmpty(dynList)) {
            for (DynamicRowModel dyn : dynList) {
                // Only blocks numbered "hszz#1" are handled; if several carry that number, each is
                // processed and their formulas merge into the same map.
                if ("hszz#1".equals(dyn.getDynRowNo())) {
                    // A null row list ends the whole call at once, returning whatever earlier
                    // blocks already added; later blocks in the list are not visited.
                    if (null == dyn.getRowList()) {
                        return formulaMap;
                    }
                    // k is the zero-based row index and the formulas use k + 1 as the one-based
                    // row number, so the third row (k = 2) refers to cells numbered 3.
                    for (int k = 0; k < dyn.getRowList().size(); k++) {

                        // Each row is read through a raw cast as a map from cell key to string
                        // value; only its keys and the xm value are used.
                        Map<String, String> row = (Map) dyn.getRowList().get(k);

                        // The plain "fwdzlb_xm#hszz" key is read first, and only when it is null
                        // the numbered form, e.g. "fwdzlb_xm#2#hszz" for k = 1. A type other than
                        // "ybxm" or "jzjtxm", including null, leaves every cell of the row without
                        // a formula.
                        String xm = null == row.get("fwdzlb_xm#hszz") ? row.get("fwdzlb_xm#" + (k + 1) + "#hszz") : row.get("fwdzlb_xm#hszz");


                        // Every cell key of the row is tried against the templates below; cells
                        // that match none are dropped by the length check at the end.
                        for (Map.Entry<String, String> entry : row.entrySet()) {

                            // A fresh builder per cell keeps one cell's formula text from leaking
                            // into the next.
                            StringBuilder formulaBuilder = new StringBuilder();
                            String[] split = entry.getKey().split("#");

                            String prefixKey = split[0] + '#';

                            // Keeps the last '#' and what follows, e.g. "#hszz"; a key with no '#'
                            // makes lastIndexOf return -1 and substring throw
                            // StringIndexOutOfBoundsException.
                            String suffixKey = entry.getKey().substring(entry.getKey().lastIndexOf("#"));

                            // Created for every cell but stored only when a formula was built.
                            FormulaVo formulaVo = new FormulaVo();
                            // Key "fwdzlb_xse5xsehj#hszz" at k = 0 gives
                            // "fwdzlb_xse5xsehj#1#hszz"; an already numbered key such as
                            // "fwdzlb_xse5xsehj#1#hszz" gives the same result because only the
                            // first and last parts are kept, so both map to one key.
                            String formulaKey = prefixKey + (k + 1)  + suffixKey;

                            // Each condition in this branch is an independent if, so the builder
                            // holds whatever text the matching conditions append.
                            if ("ybxm".equals(xm)) {

                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_xse5xsehj#hszz")) {

                                    // Sums the four sales cells 1 to 4 of the same row number; for
                                    // row 2 the first reference is
                                    // "fwdzlb_xse_1asysljsxse#2#hszz".
                                    formulaBuilder.append("{Q[fwdzlb_xse_1asysljsxse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_xse_2ajybfjsxse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_xse_3mdtbfckxse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_xse_4msxse#").append(k + 1).append(suffixKey).append("]}");
                                }

                                // Cell 9 minus 10 minus 11 plus 12 plus 13, all from the same row.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_qmldse14ydkjxse#hszz")) {

                                    formulaBuilder.append("{Q[fwdzlb_jxse_9jxse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("-{Q[fwdzlb_jxse_10jxsezc#").append(k + 1).append(suffixKey).append("]}")
                                            .append("-{Q[fwdzlb_11mdtytse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_12asysljsdnsjcybjse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_qmldse13sqldse#").append(k + 1).append(suffixKey).append("]}");
                                }

                                // Clamps at zero: yields MIN(cell 24, cell 27 + cell 28) unless
                                // that minimum is negative, then 0. With 100 and 30 the result is
                                // 30; with 100 and -20 the MIN is -20, so 0.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jzxmse25sjjzdjse#hszz")) {
                                    //MIN(fwdzlb_jzxmse_242223jzydjse,(fwdzlb_zzsse27ybjsxm+fwdzlb_zzsse_28jyjsxm))
                                    formulaBuilder.append("if(MIN(").append("{Q[fwdzlb_jzxmse_242223jzydjse#").append(k + 1).append(suffixKey).append("]},")
                                                  .append("({Q[fwdzlb_zzsse27ybjsxm#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse_28jyjsxm#").append(k + 1).append(suffixKey).append("]})) < 0,0,MIN(")
                                                  .append("{Q[fwdzlb_jzxmse_242223jzydjse#").append(k + 1).append(suffixKey).append("]},")
                                                  .append("({Q[fwdzlb_zzsse27ybjsxm#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse_28jyjsxm#").append(k + 1).append(suffixKey).append("]})))");
                                }

                                // Cell 24 minus the clamped cell 25 of the same row, so this
                                // result depends on the formula above.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jzxmse26jzxmqmye#hszz")) {

                                    formulaBuilder.append("{Q[fwdzlb_jzxmse_242223jzydjse#").append(k + 1).append(suffixKey).append("]}")
                                            .append('-').append("{Q[fwdzlb_jzxmse25sjjzdjse#").append(k + 1).append(suffixKey).append("]}");

                                }

                                // When cswhjssenable equals 1, adds cell 36 of this row and of the
                                // next row (k + 2); otherwise 0. For k = 0 this reads rows 1 and
                                // 2.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_cswhjss37jsfyjzzsse#hszz")) {

                                    formulaBuilder.append("if({P[cswhjssenable]} == 1,")
                                                  .append("{Q[fwdzlb_zzsse36ybtse#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse36ybtse#").append(k + 2).append(suffixKey).append("]}")
                                                  .append(",0)");
                                }

                                // When bqsfsyjzzc equals 1, halves cell 41 minus cell 42 of the
                                // row, e.g. (200 - 40) * 0.5 = 80; otherwise 0.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_cswhjss_43xwqylslfjze#hszz")) {

                                    formulaBuilder.append("if({P[bqsfsyjzzc]} == 1,")
                                                  .append("({Q[fwdzlb_cswhjss41bqynsfe#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('-').append("{Q[fwdzlb_cswhjss_42bqjmsfe#").append(k + 1).append(suffixKey).append("]})")
                                                  .append("* 0.5")
                                                  .append(",0)");
                                }

                                // Same two-row sum of cell 36 as cell 37, gated by jyffjenable
                                // instead.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jyffj_46jsfyjzzsse#hszz")) {

                                    formulaBuilder.append("if({P[jyffjenable]} == 1,")
                                                  .append("{Q[fwdzlb_zzsse36ybtse#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse36ybtse#").append(k + 2).append(suffixKey).append("]}")
                                                  .append(",0)");
                                }
                                // Same halving pattern on cells 50 and 51 under the bqsfsyjzzc
                                // switch.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jyffj_52xwqylslfjze#hszz")) {

                                    formulaBuilder.append("if({P[bqsfsyjzzc]} == 1,")
                                                  .append("({Q[fwdzlb_jyffj50bqynsfe#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('-').append("{Q[fwdzlb_jyffj_51bqjmsfe#").append(k + 1).append(suffixKey).append("]})")
                                                  .append("* 0.5")
                                                  .append(",0)");
                                }

                                // Two-row sum of cell 36 gated by dfjyffjenable.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_dfjyfj_56jsfyjzzsse#hszz")) {

                                    formulaBuilder.append("if({P[dfjyffjenable]} == 1,")
                                                  .append("{Q[fwdzlb_zzsse36ybtse#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse36ybtse#").append(k + 2).append(suffixKey).append("]}")
                                                  .append(",0)");
                                }
                                // Halving pattern on cells 60 and 61 under the bqsfsyjzzc switch.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_dfjyfj_62xwqylslfjze#hszz")) {

                                    formulaBuilder.append("if({P[bqsfsyjzzc]} == 1,")
                                                  .append("({Q[fwdzlb_dfjyfj60bqynsfe#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('-').append("{Q[fwdzlb_dfjyfj_61bqjmsfe#").append(k + 1).append(suffixKey).append("]})")
                                                  .append("* 0.5")
                                                  .append(",0)");
                                }

                                // Takes the {A[CSWHJSS]} token when the switch is 1, else 0; cells
                                // 49 and 59 below do the same with JYFFJ and DFJYFJ under their
                                // own switches.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_cswhjss_40sfl#hszz")) {

                                    formulaBuilder.append("if({P[cswhjssenable]} == 1,")
                                                  .append("{A[CSWHJSS]}")
                                                  .append(",0)");
                                }

                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jyffj_49sfl#hszz")) {

                                    formulaBuilder.append("if({P[jyffjenable]} == 1,")
                                                  .append("{A[JYFFJ]}")
                                                  .append(",0)");
                                }

                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_dfjyfj_59sfl#hszz")) {

                                    formulaBuilder.append("if({P[dfjyffjenable]} == 1,")
                                                  .append("{A[DFJYFJ]}")
                                                  .append(",0)");
                                }


                                // The formula is a {P[...]} token named by the cell's own
                                // unnumbered key, not a row-numbered reference.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_69jzjtsjtsetsse#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_69jzjtsjtsetsse#hszz]}");
                                }


                            }


                            // Both type checks are separate ifs, but a row has one xm value, so
                            // only one branch contributes for it.
                            if ("jzjtxm".equals(xm)) {

                                // Sums only the first two sales cells, unlike the four in the
                                // "ybxm" branch.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_xse5xsehj#hszz")) {

                                    formulaBuilder.append("{Q[fwdzlb_xse_1asysljsxse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_xse_2ajybfjsxse#").append(k + 1).append(suffixKey).append("]}");
                                }

                                // Leaves out cells 11 and 12 used in the "ybxm" version.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_qmldse14ydkjxse#hszz")) {

                                    formulaBuilder.append("{Q[fwdzlb_jxse_9jxse#").append(k + 1).append(suffixKey).append("]}")
                                            .append("-{Q[fwdzlb_jxse_10jxsezc#").append(k + 1).append(suffixKey).append("]}")
                                            .append("+{Q[fwdzlb_qmldse13sqldse#").append(k + 1).append(suffixKey).append("]}");
                                }

                                // Same zero-clamped MIN as in the "ybxm" branch.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jzxmse25sjjzdjse#hszz")) {

                                    formulaBuilder.append("if(MIN(").append("{Q[fwdzlb_jzxmse_242223jzydjse#").append(k + 1).append(suffixKey).append("]},")
                                                  .append("({Q[fwdzlb_zzsse27ybjsxm#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse_28jyjsxm#").append(k + 1).append(suffixKey).append("]})) < 0,0,MIN(")
                                                  .append("{Q[fwdzlb_jzxmse_242223jzydjse#").append(k + 1).append(suffixKey).append("]},")
                                                  .append("({Q[fwdzlb_zzsse27ybjsxm#").append(k + 1).append(suffixKey).append("]}")
                                                  .append('+').append("{Q[fwdzlb_zzsse_28jyjsxm#").append(k + 1).append(suffixKey).append("]})))");
                                }

                                // Takes cell 22 from the previous row number k, so row 3 (k = 2)
                                // reads "fwdzlb_jzxmse_22qcye#2#hszz"; for the first row (k = 0)
                                // the reference is numbered 0.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jzxmse_22qcye#hszz")) {

                                    formulaBuilder.append("{Q[fwdzlb_jzxmse_22qcye#").append(k).append(suffixKey).append("]}");
                                }

                                // Same cell 24 minus cell 25 difference as in the "ybxm" branch.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jzxmse26jzxmqmye#hszz")) {

                                    formulaBuilder.append("{Q[fwdzlb_jzxmse_242223jzydjse#").append(k + 1).append(suffixKey).append("]}")
                                            .append('-').append("{Q[fwdzlb_jzxmse25sjjzdjse#").append(k + 1).append(suffixKey).append("]}");

                                }

                                // From here on, each matched cell gets a {P[...]} token with its
                                // own unnumbered key and a trailing space, rather than a computed
                                // expression.
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_cswhjss37jsfyjzzsse#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_cswhjss37jsfyjzzsse#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_cswhjss_40sfl#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_cswhjss_40sfl#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_cswhjss_43xwqylslfjze#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_cswhjss_43xwqylslfjze#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jyffj_46jsfyjzzsse#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_jyffj_46jsfyjzzsse#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jyffj_49sfl#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_jyffj_49sfl#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_jyffj_52xwqylslfjze#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_jyffj_52xwqylslfjze#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_dfjyfj_56jsfyjzzsse#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_dfjyfj_56jsfyjzzsse#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_dfjyfj_59sfl#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_dfjyfj_59sfl#hszz]} ");
                                }
                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_dfjyfj_62xwqylslfjze#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_dfjyfj_62xwqylslfjze#hszz]} ");
                                }

                                if (CompareUtils.judgeCellEqual(entry.getKey(), "fwdzlb_zzsldtsefjsfkcqk_67sqjckyykcdldtse#hszz")) {

                                    formulaBuilder.append("{P[fwdzlb_zzsldtsefjsfkcqk_67sqjckyykcdldtse#hszz]} ");
                                }

                            }


                            // An empty builder adds nothing. Otherwise the formula is stored with
                            // type "1" and data type "number" under the numbered key.
                            if (formulaBuilder.length() > 0) {
                                formulaVo.setFormula(formulaBuilder.toString());
                                formulaVo.setFormulaKey(formulaKey);
                                formulaVo.setFormulaType("1");
                                formulaVo.setDatatype("number");
                                formulaMap.put(formulaKey, formulaVo);
                            }
                        }
                    }
                }

            }
        }

        // Empty when no block matched, no row had a known type, or no cell matched a template.
        return formulaMap;
    }


}
