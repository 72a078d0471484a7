/*
 * Supplies the header text for spreadsheet columns in the VAT module: each enum constant stands
 * for one column and returns, through its own getExcelHeader body, a list of header labels. Plain
 * columns give a one-entry list. Columns under a shared group give two entries, the group label
 * and then the sub-label. A few standalone columns repeat one label twice, which gives them the
 * same list length as the grouped ones. Every label is fetched through ResManager on each call
 * with a resource key in the taxc-tcvat project and a Chinese default text, so nothing is cached,
 * several constants share keys, and no state is kept between calls.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant is an anonymous subclass overriding the abstract getExcelHeader, so adding a
 * column means adding a constant with its own body. The returned lists come from
 * Collections.singletonList, ArrayList or Collectors.toList, so callers should treat every result
 * as read-only rather than rely on any one list kind.
 */
public enum ExcelHeaderEnum {

    /**
     * 空字段
     */
    EMPTY {
        @Override
        public List<String> getExcelHeader() {
            // EMPTY yields one entry with no text and makes no ResManager call; the list from
            // Collections.singletonList is immutable, so add or set on it throws
            // UnsupportedOperationException.
            return Collections.singletonList("");
        }
    },

    /**
     * 项目名称
     */
    PROJECT_NAME {
        @Override
        public List<String> getExcelHeader() {
            // Key ExcelHeaderEnum_0 with the default 项目名称 (project name); as in every label below,
            // the literal is the default text, the second argument the resource key, then the
            // resource project and an empty argument array.
            return Collections.singletonList(ResManager.loadKDString("项目名称", "ExcelHeaderEnum_0", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 行次
     */
    ROW {
        @Override
        public List<String> getExcelHeader() {
            // Row-number column (行次); like the constants down to SERVICE_IMMEDIATE_RETURN_TOTAL it
            // has a single-entry header.
            return Collections.singletonList(ResManager.loadKDString("行次", "ExcelHeaderEnum_1", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 一般项目
     */
    GENERAL_PROJECT {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("一般项目", "ExcelHeaderEnum_2", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 即征即退项目
     */
    IMMEDIATE_RETURN_PROJECT {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("即征即退项目", "ExcelHeaderEnum_3", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 分配销售收入合计
     */
    ALLOCATION_SALES_REVENUE_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            // Key _4 (分配销售收入合计, allocated sales revenue total) starts a run of totals down to
            // REDUCTION_TAX_TOTAL, each a single-entry immutable list with its own key.
            return Collections.singletonList(ResManager.loadKDString("分配销售收入合计", "ExcelHeaderEnum_4", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 应补退税额合计
     */
    TAX_REFUND_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("应补退税额合计", "ExcelHeaderEnum_5", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 进项实际抵扣税额合计
     */
    INPUT_TAX_DEDUCTION_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("进项实际抵扣税额合计", "ExcelHeaderEnum_6", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 减征税额合计
     */
    REDUCTION_TAX_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("减征税额合计", "ExcelHeaderEnum_7", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 类别
     */
    CATEGORY {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("类别", "ExcelHeaderEnum_8", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 征收方式
     */
    COLLECTION_METHOD {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("征收方式", "ExcelHeaderEnum_9", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 即征即退
     */
    IMMEDIATE_RETURN {
        @Override
        public List<String> getExcelHeader() {
            // Key ExcelHeaderEnum_10 holds 即征即退 alone; the grouped labels further down that
            // contain this text use their own keys (_26, _28) rather than combining this one with
            // other text.
            return Collections.singletonList(ResManager.loadKDString("即征即退", "ExcelHeaderEnum_10", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 销售收入
     */
    SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // Key ExcelHeaderEnum_11 (销售收入, sales revenue) is reused as the second entry by the
            // four grouped sales-revenue constants further down, so changing its translation
            // changes all five columns at once.
            return Collections.singletonList(ResManager.loadKDString("销售收入", "ExcelHeaderEnum_11", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 销项税额
     */
    OUTPUT_TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("销项税额", "ExcelHeaderEnum_12", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 进项实际抵扣税额
     */
    INPUT_TAX_DEDUCTION_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            // INPUT_TAX_DEDUCTION_AMOUNT and INPUT_TAX_DEDUCTION_TOTAL use separate keys (_13 and
            // _6) even though one text contains the other, so each must be translated on its own.
            return Collections.singletonList(ResManager.loadKDString("进项实际抵扣税额", "ExcelHeaderEnum_13", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 应纳税额
     */
    TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("应纳税额", "ExcelHeaderEnum_14", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 减征税额
     */
    REDUCTION_TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("减征税额", "ExcelHeaderEnum_15", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 应补退税额
     */
    TAX_REFUND_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            // Key _16 is the per-row tax refund label, while TAX_REFUND_TOTAL uses key _5; both
            // keys need a translation.
            return Collections.singletonList(ResManager.loadKDString("应补退税额", "ExcelHeaderEnum_16", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 一般货物及劳务税额合计
     */
    GENERAL_GOODS_AND_LABOR_TAX_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("一般货物及劳务税额合计", "ExcelHeaderEnum_17", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 一般货物及劳务即征即退税额合计
     */
    GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("一般货物及劳务即征即退税额合计", "ExcelHeaderEnum_18", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 应税服务税额合计
     */
    SERVICE_TAX_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("应税服务税额合计", "ExcelHeaderEnum_19", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 应税服务即征即退税额合计
     */
    SERVICE_IMMEDIATE_RETURN_TOTAL {
        @Override
        public List<String> getExcelHeader() {
            return Collections.singletonList(ResManager.loadKDString("应税服务即征即退税额合计", "ExcelHeaderEnum_20", "taxc-tcvat", new Object[0]));
        }
    },
    /**
     * 组织编码
     */
    ORGANIZATION_CODE {
        @Override
        public List<String> getExcelHeader() {
            // The label is loaded once and added twice, giving a two-entry list such as [组织编码,
            // 组织编码]; a caller comparing list sizes sees length 2 here, the same as the grouped
            // columns further down.
            String orgCode = ResManager.loadKDString("组织编码", "ExcelHeaderEnum_21", "taxc-tcvat", new Object[0]);
            // Unlike the singleton lists above, this ArrayList is mutable, and a fresh one is
            // built on every call.
            List<String> nameList = new ArrayList<>();
            nameList.add(orgCode);
            nameList.add(orgCode);
            return nameList;
        }
    },
    /**
     * 纳税人名称
     */
    TAXPAYER_NAME {
        @Override
        public List<String> getExcelHeader() {
            // Same two-entry pattern as ORGANIZATION_CODE, built with a mutable ArrayList, for
            // example [纳税人名称, 纳税人名称].
            String taxpayerName = ResManager.loadKDString("纳税人名称", "ExcelHeaderEnum_22", "taxc-tcvat", new Object[0]);
            List<String> nameList = new ArrayList<>();
            nameList.add(taxpayerName);
            nameList.add(taxpayerName);
            return nameList;
        }
    },
    /**
     * 一般货物及劳务-销售收入
     */
    GENERAL_GOODS_AND_LABOR_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // The first entry is the group label 一般货物及劳务 (general goods and labour, key _23) and
            // the second the sub-label from key _11, so this returns [一般货物及劳务, 销售收入].
            // Collectors.toList makes no promise about mutability, so the result should not be
            // changed in place.
            return Stream.of(ResManager.loadKDString("一般货物及劳务", "ExcelHeaderEnum_23", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("销售收入", "ExcelHeaderEnum_11", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 一般货物及劳务-分配比例
     */
    GENERAL_GOODS_AND_LABOR_ALLOCATION_RATIO {
        @Override
        public List<String> getExcelHeader() {
            // The same group key _23 is paired with key _24 (分配比例, allocation ratio), giving
            // [一般货物及劳务, 分配比例]; keys _24 and _25 serve as sub-labels in all four groups.
            return Stream.of(ResManager.loadKDString("一般货物及劳务", "ExcelHeaderEnum_23", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配比例", "ExcelHeaderEnum_24", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 一般货物及劳务-分配税额
     */
    GENERAL_GOODS_AND_LABOR_ALLOCATION_TAX {
        @Override
        public List<String> getExcelHeader() {
            // The third column of the goods group pairs key _23 with key _25 (分配税额, allocation
            // tax), giving [一般货物及劳务, 分配税额].
            return Stream.of(ResManager.loadKDString("一般货物及劳务", "ExcelHeaderEnum_23", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配税额", "ExcelHeaderEnum_25", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 一般货物及劳务即征即退-销售收入
     */
    GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // The group label for the immediate-refund goods columns has its own key _26 rather
            // than being built from _23 and _10, so its three constants change together only
            // through that key.
            return Stream.of(ResManager.loadKDString("一般货物及劳务即征即退", "ExcelHeaderEnum_26", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("销售收入", "ExcelHeaderEnum_11", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 一般货物及劳务即征即退-分配比例
     */
    GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_ALLOCATION_RATIO {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("一般货物及劳务即征即退", "ExcelHeaderEnum_26", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配比例", "ExcelHeaderEnum_24", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 一般货物及劳务即征即退-分配税额
     */
    GENERAL_GOODS_AND_LABOR_IMMEDIATE_RETURN_ALLOCATION_TAX {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("一般货物及劳务即征即退", "ExcelHeaderEnum_26", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配税额", "ExcelHeaderEnum_25", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 应税服务-销售收入
     */
    SERVICE_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // The taxable-services group uses key _27 with the same three sub-labels (_11, _24,
            // _25) as the goods groups, for example [应税服务, 销售收入].
            return Stream.of(ResManager.loadKDString("应税服务", "ExcelHeaderEnum_27", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("销售收入", "ExcelHeaderEnum_11", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 应税服务-分配比例
     */
    SERVICE_ALLOCATION_RATIO {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("应税服务", "ExcelHeaderEnum_27", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配比例", "ExcelHeaderEnum_24", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 应税服务-分配税额
     */
    SERVICE_ALLOCATION_TAX {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("应税服务", "ExcelHeaderEnum_27", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配税额", "ExcelHeaderEnum_25", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 应税服务即征即退-销售收入
     */
    SERVICE_IMMEDIATE_RETURN_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // Key _28 labels the immediate-refund services group; together with _23, _26 and _27
            // it makes four groups, each with sales revenue, allocation ratio and allocation tax
            // sub-columns.
            return Stream.of(ResManager.loadKDString("应税服务即征即退", "ExcelHeaderEnum_28", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("销售收入", "ExcelHeaderEnum_11", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 应税服务即征即退-分配比例
     */
    SERVICE_IMMEDIATE_RETURN_ALLOCATION_RATIO {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("应税服务即征即退", "ExcelHeaderEnum_28", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配比例", "ExcelHeaderEnum_24", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 应税服务即征即退-分配税额
     */
    SERVICE_IMMEDIATE_RETURN_ALLOCATION_TAX {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("应税服务即征即退", "ExcelHeaderEnum_28", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("分配税额", "ExcelHeaderEnum_25", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 预征率计算
     */
    PRE_TAX_RATE_CALCULATION {
        @Override
        public List<String> getExcelHeader() {
            // From here the single-label constants build their list through Stream.of and
            // Collectors.toList instead of Collections.singletonList; the list still has one
            // entry, but its mutability is not specified.
            return Stream.of(ResManager.loadKDString("预征率计算", "ExcelHeaderEnum_29", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *固定比例值
     */
    FIXED_RATIO_VALUE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("固定比例值", "ExcelHeaderEnum_30", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *总机构当期应纳增值税额
     */
    TOTAL_ORGANIZATION_CURRENT_PERIOD_VAT_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            // The header text is 当期应纳增值税额 (current-period VAT payable), without the 总机构
            // head-office prefix that the constant's Javadoc shows; the two head-office
            // accumulated-sales constants are likewise unprefixed.
            return Stream.of(ResManager.loadKDString("当期应纳增值税额", "ExcelHeaderEnum_31", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *总机构上期全部累计销售额
     */
    TOTAL_ORGANIZATION_PREVIOUS_PERIOD_ALL_ACCUMULATED_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("上期全部累计销售额", "ExcelHeaderEnum_32", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *总机构当期销售额
     */
    TOTAL_ORGANIZATION_CURRENT_PERIOD_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // Only this head-office constant's text carries the 总机构 prefix, so its header differs
            // from CURRENT_PERIOD_SALES_REVENUE (key _37, 当期销售额) by that prefix alone.
            return Stream.of(ResManager.loadKDString("总机构当期销售额", "ExcelHeaderEnum_33", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *总机构当期全部累计销售额
     */
    TOTAL_ORGANIZATION_CURRENT_PERIOD_ALL_ACCUMULATED_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("当期全部累计销售额", "ExcelHeaderEnum_34", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *申报方式
     */
    DECLARATION_METHOD {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("申报方式", "ExcelHeaderEnum_35", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *生成申报表
     */
    GENERATE_DECLARATION_TABLE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("生成申报表", "ExcelHeaderEnum_36", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *当期销售额
     */
    CURRENT_PERIOD_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("当期销售额", "ExcelHeaderEnum_37", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *累计销售额
     */
    ALL_ACCUMULATED_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            // Key _38 (累计销售额) is distinct from key _34 (当期全部累计销售额) used by the head-office
            // accumulated constant, so the two accumulated-sales columns show different texts.
            return Stream.of(ResManager.loadKDString("累计销售额", "ExcelHeaderEnum_38", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *预征比例
     */
    PRE_TAX_RATE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("预征比例", "ExcelHeaderEnum_39", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *预征税额
     */
    PRE_TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("预征税额", "ExcelHeaderEnum_40", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *一般计税方法应纳税额
     */
    GENERAL_TAX_METHOD_TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("一般计税方法应纳税额", "ExcelHeaderEnum_41", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *一般计税方法应税销售额
     */
    GENERAL_TAX_METHOD_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("一般计税方法应税销售额", "ExcelHeaderEnum_42", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *二级机构分配比例
     */
    SECONDARY_ORGANIZATION_ALLOCATION_RATIO {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("二级机构分配比例", "ExcelHeaderEnum_43", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *层级
     */
    LEVEL {
        @Override
        public List<String> getExcelHeader() {
            // LEVEL loads key _44 (层级, level) once and repeats it, giving [层级, 层级], the same
            // two-entry shape as ORGANIZATION_CODE but built through a stream.
            String name = ResManager.loadKDString("层级", "ExcelHeaderEnum_44", "taxc-tcvat", new Object[0]);
            return Stream.of(name, name).collect(Collectors.toList());
        }
    },
    /**
     *一般计税销售额
     */
    GENERAL_TAX_SALES_REVENUE {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("一般计税销售额", "ExcelHeaderEnum_45", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 一般计税分配税额
     */
    GENERAL_TAX_ALLOCATION_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("一般计税分配税额", "ExcelHeaderEnum_46", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     * 简易计税税额
     */
    SIMPLE_TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("简易计税税额", "ExcelHeaderEnum_47", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *合计税额
     */
    TOTAL_TAX_AMOUNT {
        @Override
        public List<String> getExcelHeader() {
            return Stream.of(ResManager.loadKDString("合计税额", "ExcelHeaderEnum_48", "taxc-tcvat", new Object[0])).collect(Collectors.toList());
        }
    },
    /**
     *层级
     */
    HIERARCHY {
        @Override
        public List<String> getExcelHeader() {
            // HIERARCHY repeats LEVEL exactly, with the same key _44 and the same list [层级, 层级],
            // so the two constants are told apart only by their enum identity, not by header text.
            String name = ResManager.loadKDString("层级", "ExcelHeaderEnum_44", "taxc-tcvat", new Object[0]);
            return Stream.of(name, name).collect(Collectors.toList());
        }
    },
    /**
     * The semicolon ends the constant list, and the trailing comma before it is legal Java. A new
     * constant goes above this line and needs its own getExcelHeader body, since the method is
     * abstract and the enum will not compile without it.
     */
    ;


    /**
     * Returns one list per column; the constants above return lists of one or two entries. Each
     * call builds a new list and reloads every label through ResManager, so results are never
     * shared between calls.
     */
    public abstract List<String> getExcelHeader();

}
