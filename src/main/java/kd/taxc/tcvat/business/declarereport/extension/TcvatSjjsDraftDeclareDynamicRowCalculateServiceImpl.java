/*
 * Derives dependent cells for two sheets when cells change, and returns them as changed cells.
 * Cell keys have three parts joined by #. A sibling cell in the same row is addressed by keeping
 * the first two parts and swapping the last for another field name. For account summary amount
 * cells, the matching tax cell is set to amount times the row's rate divided by 100. For the
 * roll-out accounting amount, the carry-over amount cell receives the entered amount when the
 * row's mode allows it. Row settings are read from oldData and entered amounts from changeCellMap.
 */
package kd.taxc.tcvat.business.declarereport.extension;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service.DeclareDynamicRowCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

/**
 * @Description 动态行联动计算扩展实现
 */
public class TcvatSjjsDraftDeclareDynamicRowCalculateServiceImpl implements DeclareDynamicRowCalculateService {

    /**
     * Maps each amount field suffix to the tax field suffix computed from it.
     */
    public static Map<String, String> relationMap = new HashMap<String, String>(16);

    static{
        relationMap.put("tcvat_account_sum_sjjt_specialinvoiceamount","tcvat_account_sum_sjjt_specialtaxamount");
        relationMap.put("tcvat_account_sum_sjjt_otherinvoiceamount","tcvat_account_sum_sjjt_othertaxamount");
        relationMap.put("tcvat_account_sum_sjjt_accountingamount","tcvat_account_sum_sjjt_nonetaxamount");
    }

    @Override
    public DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(Map<String, String> changeCellMap,
                                                                       DeclareRequestModel requestModel,
                                                                       DeclareResponseModel responseModel,
                                                                       Map<String, String> oldData,
                                                                       Map<String, String> hiddenSheetData){
        // No changes gives null rather than an empty result.
        if (ObjectUtils.isEmpty(changeCellMap)){
            return null;
        }
        DeclareDynamicRowCalculateServiceResult result = new DeclareDynamicRowCalculateServiceResult(
                new HashMap<>(16),
                new HashMap<>(16),
                new HashMap<>(16));
        Set<String> keyedSet = relationMap.keySet();
        changeCellMap.entrySet().stream().forEach(entry -> {
            String entryKey = entry.getKey();
            if (ObjectUtils.isEmpty(entryKey)){
                return;
            }
            // 联动计算 得出  specialtaxamount、othertaxamount
            if (entryKey.startsWith("tcvat_account_sum_sjjt_1")){
                String tempsetkey = "" ;
                // Finds the first amount suffix the key ends with. If none matches, tempsetkey
                // stays empty and the containsKey check below skips the key.
                for (String key : keyedSet) {
                    if (entryKey.endsWith(key)){
                        tempsetkey = key ;
                        break;
                    }
                }
                if(relationMap.containsKey(tempsetkey)){
                    String[] split = entryKey.split("#");
                    // Keys that do not split into exactly three parts are ignored.
                    if (ObjectUtils.isNotEmpty(split) && split.length == 3){
                        // Worked example: A#B#tcvat_account_sum_sjjt_otherinvoiceamount targets
                        // A#B#tcvat_account_sum_sjjt_othertaxamount. The rate is read from
                        // A#B#tcvat_account_sum_sjjt_taxrate.
                        String tempkey = split[0] + "#" + split[1] + "#" + relationMap.get(tempsetkey);

                        String ratekey = split[0] + "#" + split[1] + "#" + "tcvat_account_sum_sjjt_taxrate" ;
                        // A missing or empty rate counts as 0. A trailing percent sign is removed,
                        // so 13% and 13 are both read as 13.
                        String rateStr = oldData.containsKey(ratekey) && ObjectUtils.isNotEmpty(oldData.get(ratekey)) ?
                                oldData.get(ratekey) : "0";
                        if(rateStr.endsWith("%")){
                            rateStr = rateStr.substring(0, rateStr.length() - 1);
                        }

                        String value = ObjectUtils.isEmpty(changeCellMap.get(entryKey)) ?
                                "0" : changeCellMap.get(entryKey);
                        // Worked example: amount 1000 at rate 13% gives 1000 × 13 = 13000, then
                        // 130, then 130.00 after rounding half up to two places. Division by 100
                        // always terminates, so divide without a scale cannot throw. A non-numeric
                        // amount or rate makes new BigDecimal throw NumberFormatException.
                        BigDecimal newValue = new BigDecimal(value).multiply(new BigDecimal(rateStr));// 金额*税率
                        newValue = newValue.divide(new BigDecimal("100"));// 税率为百分数
                        newValue = newValue.setScale(2, RoundingMode.HALF_UP);
                        result.getChangeCells().put(tempkey, newValue.toString());
                    }
                }
            }
            if (entryKey.startsWith("tcvat_roll_out_sum_sjjt_1")){
                // 结转方式为1时取进项转出金额；为2且分拆比例为百分数时同样取进项转出金额

                String jzjtSuffix = "tcvat_roll_out_sum_sjjt_jzjt" ;
                String zcseSuffix = "tcvat_roll_out_sum_sjjt_accountingamount" ;
                String hfblsSuffix = "tcvat_roll_out_sum_sjjt_splitrate" ;
                String jzjtxsetSuffix = "tcvat_roll_out_sum_sjjt_jzjtrolloutamount" ;

                // Only an edit of the accounting amount cell triggers the roll-out copy; the mode
                // and split rate come from the same row in oldData.
                if (entryKey.endsWith(zcseSuffix)){
                    String[] split = entryKey.split("#");
                    if (ObjectUtils.isNotEmpty(split) && split.length == 3){
                        String jzjtStr = split[0] + "#" + split[1] + "#" + jzjtSuffix;
                        String zcseStr = split[0] + "#" + split[1] + "#" + zcseSuffix;
                        String hfblStr = split[0] + "#" + split[1] + "#" + hfblsSuffix;
                        String jzjtxsetStr = split[0] + "#" + split[1] + "#" + jzjtxsetSuffix;

                        // A missing or empty mode is read as 0, which writes nothing.
                        String jzjt = oldData.containsKey(jzjtStr) && ObjectUtils.isNotEmpty(oldData.get(jzjtStr)) ?
                                oldData.get(jzjtStr) : "0";
                        // 进项转出金额
                        String zcse = ObjectUtils.isEmpty(changeCellMap.get(zcseStr)) ? "0" : changeCellMap.get(zcseStr);
                        // Mode 1 always copies the entered amount. Mode 2 copies it only when the
                        // split rate ends with a percent sign: 30% copies, while 0.3 or an empty
                        // rate writes nothing. Any other mode writes nothing.
                        if ("1".equals(jzjt)){
                            result.getChangeCells().put(jzjtxsetStr, zcse);
                        } else if ("2".equals(jzjt)){
                            String hfbl = oldData.containsKey(hfblStr) && ObjectUtils.isNotEmpty(oldData.get(hfblStr)) ?
                                    oldData.get(hfblStr) : "0";
                            if (ObjectUtils.isNotEmpty(hfbl) && hfbl.endsWith("%")){
                                result.getChangeCells().put(jzjtxsetStr, zcse);
                            }
                        }
                    }
                }
            }
        });
        return result;
    }
}
