/*
 * Fills a read-only summary form for a general VAT taxpayer's return, using figures the parent
 * view has already cached. When new data is created, the form hides its eight panels. On a client
 * callback it parses the parent page cache's "datamap" JSON, whose keys are built as
 * table#row#field. It then totals fields from the main table, schedules one to five, the relief
 * section and, for the "zzsybnsr_ybhz" taxpayer type only, the head-office and branch allocation
 * table. Each step writes straight into this form's model. The main-table step runs first and
 * gates every later step.
 */
package kd.taxc.tcvat.formplugin.declare.dataFlex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.declare.DataFlexService;

/**
 * Form plugin that holds no state of its own: its inputs are the parent view's page cache and its
 * output is this view's model.
 */
public class YbnsrDataFlexPlugin extends AbstractFormPlugin {

    /**
     * Used only to record a failed write of the first main-table value.
     */
    private static final Log logger = LogFactory.getLog(YbnsrDataFlexPlugin.class);
    /**
     * Control keys handed to setVisible in afterCreateNewData, one for each summary panel.
     */
    private static final String ZB = "zb";
    private static final String FB1 = "fb1";
    private static final String FB2 = "fb2";
    private static final String FB3 = "fb3";
    private static final String FB4 = "fb4";
    private static final String FB5 = "fb5";
    private static final String JMS = "jms";
    private static final String ASSIGN = "assign";

    @Override
    public void afterCreateNewData(EventObject e) {
        // All eight panels start hidden on a new record.
        getView().setVisible(Boolean.FALSE, ZB, FB1, FB2, FB3, FB4, FB5, JMS, ASSIGN);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {

        // Needs a parent view, because both cached JSON strings are read from the parent's page
        // cache.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        // Keys look like "tcvat_ybnsr_zb#1#bqybtse", meaning table, row, then field; every setter
        // below reads amounts by key from this one map.
        Map<String, String> dataMap = JsonUtil.fromJson(pageCache.get("datamap"), Map.class);
        List<Map> dynamicList = JsonUtil.fromJson(pageCache.get("dynRowList"), List.class);
        // Objects.equals compares without unboxing, so a null flag would still let the later
        // sections run.
        Boolean flag = setYbnsrZB(dataMap);
        // If the main table could not be written, the callback returns before touching any
        // schedule, so those fields keep their earlier values.
        if (Objects.equals(flag, Boolean.FALSE)) {
            return;
        }
        setYbnsrFB1(dataMap);
        setYbnsrFB2(dataMap);
        setYbnsrFB3(dataMap);
        setYbnsrFB4(dataMap);
        setYbnsrFB5(dataMap, dynamicList);
        setYbnsrJMS(dataMap);
        // Only this taxpayer type gets the head-office and branch figures; for any other type
        // those fields are not written here.
        if ("zzsybnsr_ybhz".equals(pageCache.get( "taxPayerType"))) {
            setYbnsrAssign(dataMap);
        }
    }
// 增值税纳税申报表（一般纳税人） 主表
    private Boolean setYbnsrZB(Map<String, String> dataMap) {

        // 本期应补（退）税额 = 一般项目 + 即征即退项目
        BigDecimal normalCurrentMonth = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#bqybtse"));
        // Each main-table figure adds row 1, the general items, to row 3, the immediate-refund
        // items, as the Chinese comments above describe.
        BigDecimal jzjtCurrentMonth = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#bqybtse"));
        // Only this first write is wrapped; an exception is logged and false is returned, which
        // makes clientCallBack skip every later section.
        try {
            getModel().setValue("bqybtse", normalCurrentMonth.add(jzjtCurrentMonth));
        }catch (Exception e){
            logger.error("please click slow!",e);
            return false;
        }

        // 销售额合计 = 适用税率计税销售额 + 简易办法计税销售额（一般项目 + 即征即退项目） + 免抵退办法出口销售额 + 免税销售额
        BigDecimal normalSysl = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#asysljsxse"));
        BigDecimal jzjtSysl = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#asysljsxse"));
        BigDecimal normalJyjs = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#ajybfjsxse"));
        BigDecimal jzjtJyjs = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#ajybfjsxse"));
        BigDecimal normalMdt = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#mdtbfckxse"));
        BigDecimal normalMs = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#msxse"));
        // Free-of-credit export sales and tax-exempt sales are taken from row 1 only. For example
        // 1000 + 0 + 200 + 0 + 50 + 30 gives 1280.
        BigDecimal amount = normalSysl.add(jzjtSysl).add(normalJyjs).add(jzjtJyjs).add(normalMdt)
                .add(normalMs);
        // 税负率 = 应纳税额合计 / 销售额合计
        String sfl = "0.00%";// 默认税负率为0
        // Total tax payable also sums row 1 and row 3, so the rate is combined tax over combined
        // sales.
        BigDecimal ynsehj = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#ynsehj"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#ynsehj")));
        // intValue drops the fraction, so any total strictly between -1 and 1, such as 0.60, is
        // treated as zero and the rate stays "0.00%".
        if (0 != amount.intValue()) {
            // The quotient is rounded to four places before it is multiplied by 100, which leaves
            // two decimal places of percent. For example 13 / 100 gives 0.1300, then 13.0000, then
            // "13.00%"; 1 / 3 gives 0.3333, then "33.33%".
            sfl = ynsehj.divide(amount, 4, BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(100L)).setScale(
                    2, RoundingMode.HALF_UP).toString() + "%";
        }
        getModel().setValue("sfl", sfl);

        // 销项税额 = 一般项目 + 即征即退项目
        BigDecimal normalXxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#xxse"));
        BigDecimal jzjtXxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#xxse"));
        getModel().setValue("xxse", normalXxse.add(jzjtXxse));

        // 进项税额 = 一般项目 + 即征即退项目
        BigDecimal normalJxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#jxse"));
        BigDecimal jzjtJxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#jxse"));
        getModel().setValue("jxse", normalJxse.add(jzjtJxse));

        // 进项税额转出 = 一般项目 + 即征即退项目
        BigDecimal normalJxsezc = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#jxsezc"));
        BigDecimal jzjtJxsezc = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#jxsezc"));
        getModel().setValue("jxsezc", normalJxsezc.add(jzjtJxsezc));
        // 附加税费应补（退）税额 = cswhjssbqybtse + jyffjbqybtsfe + dfjyfjbqybtsfe
        BigDecimal fjsfybtse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#cswhjssbqybtse"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#jyffjbqybtsfe")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#dfjyfjbqybtsfe")));
        getModel().setValue("fjsfybtse", fjsfybtse);

        return Boolean.TRUE;
    }
// 增值税及附加税费申报表（一般纳税人）附表一
    // 一般项目 销售额
    private void setYbnsrFB1(Map<String, String> dataMap) {
        // 一般计税方法计税销售额
        BigDecimal row1 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#1#xse"));
        // The variable row3 reads row index 23 of schedule one, not row 3.
        BigDecimal row2 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#2#xse"));
        BigDecimal row3 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#23#xse"));
        BigDecimal row4 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#4#xse"));
        BigDecimal row5 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#5#xse"));
        // General-method sales are rows 1, 2, 23, 4 and 5.
        BigDecimal ybjsxse = row1.add(row2).add(row3).add(row4).add(row5);
        getModel().setValue("ybjsxse", ybjsxse);

        // 简易计税方法计税销售额
        BigDecimal row8 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#8#xse"));
        BigDecimal row9a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#9#xse"));
        BigDecimal row10 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#10#xse"));
        BigDecimal row11 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#11#xse"));
        BigDecimal row12 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#12#xse"));
        // row9b reads row 22 and row13b reads row 20; both count toward simple-method sales.
        BigDecimal row9b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#22#xse"));
        BigDecimal row13a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#13#xse"));
        BigDecimal row13b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#20#xse"));
        BigDecimal jyjsxs = row8.add(row9a).add(row10).add(row11).add(row12).add(row9b).add(row13a).add(row13b);
        getModel().setValue("jyjsxs", jyjsxs);

        // 合计销售额 = 一般计税销售额 + 简易计税销售额 + 第16～19行销售额
        BigDecimal row16 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#16#xse"));
        BigDecimal row17 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#17#xse"));
        BigDecimal row18 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#18#xse"));
        BigDecimal row19 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#19#xse"));
        // Reuses the two subtotals written above and adds rows 16 to 19, so the grand total is not
        // a fresh sum over every row.
        getModel().setValue("xsehj", ybjsxse.add(jyjsxs).add(row16).add(row17).add(row18).add(row19));

        // 一般计税方法销项（应纳）税额
        BigDecimal row10_1 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#1#hjxxynse"));
        BigDecimal row10_3 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#23#hjxxynse"));
        BigDecimal row14_2 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#2#kchxxynse"));
        BigDecimal row14_4 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#4#kchxxynse"));
        BigDecimal row14_5 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#5#kchxxynse"));
        getModel().setValue("xxynse", row10_1.add(row10_3).add(row14_2).add(row14_4).add(row14_5));

        // 简易计税方法应纳税额
        BigDecimal row10_8 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#8#hjxxynse"));
        BigDecimal row10_9a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#9#hjxxynse"));
        BigDecimal row10_10 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#10#hjxxynse"));
        BigDecimal row10_11 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#11#hjxxynse"));
        BigDecimal row14_9b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#22#kchxxynse"));
        BigDecimal row14_12 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#12#kchxxynse"));
        BigDecimal row14_13a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#13#kchxxynse"));
        BigDecimal row14_13b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#20#kchxxynse"));
        getModel().setValue("jyjsynse", row10_8.add(row10_9a).add(row10_10).add(row10_11)
                .add(row14_9b).add(row14_12).add(row14_13a).add(row14_13b));
    }

    // 一般项目 本期进项税额
    private void setYbnsrFB2(Map<String, String> dataMap) {
        // Each value is copied straight from one schedule-two row of the se column; only ddkjxse
        // is derived, as row 29 plus row 27.
        getModel().setValue("fpse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#1#se")));
        getModel().setValue("sehj", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#12#se")));
        getModel().setValue("sezc", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#13#se")));
        getModel().setValue("ddkjxse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#29#se"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#27#se"))));

    }
// 附表三
    private void setYbnsrFB3(Map<String, String> dataMap) {
        // Each schedule-three figure comes from DataFlexService.totalAmount, given the map, a
        // count of 8 and the key prefix and suffix that name one column.
        getModel().setValue("jshj", DataFlexService.totalAmount(dataMap, 8,
                "tcvat_ybnsr_fb3#", "#msxse"));
        getModel().setValue("bqfskce", DataFlexService.totalAmount(dataMap, 8,
                "tcvat_ybnsr_fb3#", "#bqfse"));
        getModel().setValue("bqsjkcje", DataFlexService.totalAmount(dataMap, 8,
                "tcvat_ybnsr_fb3#", "#bqsjkcje"));//本期实际
        getModel().setValue("qmkkcye", DataFlexService.totalAmount(dataMap, 8,
                "tcvat_ybnsr_fb3#", "#qmye"));//期末余额
    }
// 附表四
    private void setYbnsrFB4(Map<String, String> dataMap) {
        // Schedule four uses the same helper with a count of 5.
        getModel().setValue("bqfse", DataFlexService.totalAmount(dataMap, 5,
                "tcvat_ybnsr_fb4#", "#bqfse"));
        getModel().setValue("bqsjdjse", DataFlexService.totalAmount(dataMap, 5,
                "tcvat_ybnsr_fb4#", "#bqsjdjse"));// 本期实际
        getModel().setValue("qmye", DataFlexService.totalAmount(dataMap, 5,
                "tcvat_ybnsr_fb4#", "#qmye"));// 期末余额
        // 加计抵减
        getModel().setValue("jjdjbqfse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jjdj#3#bqfse")));
        getModel().setValue("jjdjbqsjdjse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jjdj#3#bqsjdje")));
        getModel().setValue("jjdjqmye", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jjdj#3#qmye")));
    }

    // 附加税费计算表
    private void setYbnsrFB5(Map<String, String> dataMap, List<Map> dynamicList) {
        // The surtax total combines row 9 of the surtax table with the "sum" row of the summary
        // allocation table.
        getModel().setValue("fjshj", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#9#bqybse")).add(
                DataFlexService.getAmount(dataMap.get("tcvat_ybhz_fjsf_fpb#sum#bqybtse"))));

        // 汇总分配表中按征收项目累加本期应补（退）税额
        List<String> fjsfEntryList = dataMap.keySet().stream().filter(d -> d.startsWith("tcvat_ybhz_fjsf_fpb#") &&
                d.endsWith("zsxm")).collect(Collectors.toList());
        BigDecimal cswhjss = BigDecimal.ZERO;
        BigDecimal jyfjs = BigDecimal.ZERO;
        BigDecimal dfjyfjs = BigDecimal.ZERO;
        // Each matching row adds its amount to the levy named in its zsxm value; rows naming any
        // other levy are ignored.
        for(String key : fjsfEntryList){
            String zsxm = dataMap.get(key);
            // The amount key is formed by replacing "zsxm" with "bqybtse". For example,
            // "tcvat_ybhz_fjsf_fpb#2#zsxm" becomes "tcvat_ybhz_fjsf_fpb#2#bqybtse".
            String bqybtse = dataMap.get(key.replace("zsxm", "bqybtse"));
            // The comparison uses ResManager's localized text, so it matches only when the cached
            // value is in the same language. Commas are stripped and a blank amount counts as "0",
            // so "1,234.50" adds 1234.50; text that is not numeric makes the BigDecimal
            // constructor throw NumberFormatException.
            if(zsxm.equals(ResManager.loadKDString("城市维护建设税", "DynamicRowFetchService_0", "taxc-tcvat", new Object[0]))){
                cswhjss = cswhjss.add(new BigDecimal(StringUtil.isBlank(bqybtse) ? "0" : bqybtse.replace(",", "")));
            }
            if(zsxm.equals(ResManager.loadKDString("教育费附加", "DynamicRowFetchService_1", "taxc-tcvat", new Object[0]))){
                jyfjs = jyfjs.add(new BigDecimal(StringUtil.isBlank(bqybtse) ? "0" : bqybtse.replace(",", "")));
            }
            if(zsxm.equals(ResManager.loadKDString("地方教育附加", "DynamicRowFetchService_2", "taxc-tcvat", new Object[0]))){
                dfjyfjs = dfjyfjs.add(new BigDecimal(StringUtil.isBlank(bqybtse) ? "0" : bqybtse.replace(",", "")));
            }
        }

        // Each levy field is its row in the surtax table (rows 1, 2 and 3) plus the allocation
        // rows summed in the loop.
        getModel().setValue("cswhjss", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#1#bqybse")).add(cswhjss));
        getModel().setValue("jyfjs", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#2#bqybse")).add(jyfjs));
        getModel().setValue("dfjyfjs", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#3#bqybse")).add(dfjyfjs));

    }

    /**
     * True when any value in the row map equals the localized name of this levy; the keys are not
     * examined.
     */
    private boolean isCswhjss(Map<String, String> m) {
        Optional<String> op = m.values().stream().filter(value -> ResManager.loadKDString("城市维护建设税", "DynamicRowFetchService_0", "taxc-tcvat", new Object[0]).equals(
                value)).findAny();
        return op.isPresent();
    }

    /**
     * Same check as isCswhjss, against the second levy name.
     */
    private boolean isJyfjs(Map<String, String> m) {
        Optional<String> op = m.values().stream().filter(value -> ResManager.loadKDString("教育费附加", "DynamicRowFetchService_1", "taxc-tcvat", new Object[0]).equals(value)).findAny();
        return op.isPresent();
    }

    /**
     * Same check, against the third levy name.
     */
    private boolean isDfjyfjs(Map<String, String> m) {
        Optional<String> op = m.values().stream().filter(value -> ResManager.loadKDString("地方教育附加", "DynamicRowFetchService_2", "taxc-tcvat", new Object[0]).equals(value)).findAny();
        return op.isPresent();
    }

    /**
     * True only when the row's "dynRowNo" entry is exactly "tcvat_ybhz_fjsf_fpb#1".
     */
    private boolean isFb5DynRow(Map d) {
        return ("tcvat_ybhz_fjsf_fpb#1").equals(d.get("dynRowNo"));
    }

    /**
     * 减免税项目及免税项目情况
     *
     * @param dataMap
     */
    private void setYbnsrJMS(Map<String, String> dataMap) {
        // The relief and exemption figures are copied from row 1 of their two tables, with no
        // summing.
        getModel().setValue("jsbqfse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jsxm#1#bqfse")));
        getModel().setValue("jsbqsjdjse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jsxm#1#bqsjdjse")));
        getModel().setValue("jsqmye", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jsxm#1#qmye")));
        getModel().setValue("mzzzsxmxse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_msxm#1#mzzzsxmxse")));
        getModel().setValue("mzbqsjkcje", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_msxm#1#bqsjkcje")));
    }

    // 汇总纳税：总机构与分支机构

    private void setYbnsrAssign(Map<String, String> dataMap) {
        // 总机构销售收入
        BigDecimal zjgxssr = DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#lwxssr"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#jzjtxssr")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwxssr")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwjzjtxssr")));
        // Head-office sales are the four sales columns of row 1 in the allocation table.
        getModel().setValue("zjgxssr", zjgxssr);

        // Head-office allocated tax uses the four matching tax columns of the same row.
        BigDecimal zjgfpse = DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#lwfpse"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#jzjtfpse")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwfpse")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwjzjtfpse")));
        getModel().setValue("zjgfpse", zjgfpse);

        // 分支机构销售收入
        BigDecimal fzxssr = DataFlexService.totalAmount(dataMap, 5,
                "tcvat_ybqyhzsb_fzjg#", "#xssr")
                .add(DataFlexService.totalAmount(dataMap, 5,
                        "tcvat_ybqyhzsb_fzjg#", "#jzjtxssr"))
                .add(DataFlexService.totalAmount(dataMap, 5,
                        "tcvat_ybqyhzsb_fzjg#", "#ysfwxssr"));
        getModel().setValue("fzxssr", fzxssr);

        BigDecimal fzfpse = DataFlexService.totalAmount(dataMap, 5,
                "tcvat_ybqyhzsb_fzjg#", "#fpse")
                .add(DataFlexService.totalAmount(dataMap, 5,
                        "tcvat_ybqyhzsb_fzjg#", "#jzjtfpse"))
                .add(DataFlexService.totalAmount(dataMap, 5,
                        "tcvat_ybqyhzsb_fzjg#", "#ysfwfpse"));
        getModel().setValue("fzfpse", fzfpse);
    }
}
