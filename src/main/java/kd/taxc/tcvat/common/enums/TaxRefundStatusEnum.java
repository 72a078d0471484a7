/*
 * Maps each retained-tax-credit refund status code to a pair of multilingual messages: a title
 * that states the blocking condition and a content that tells the user what to do.
 * getEnumByTaxRefundStatus turns a stored code back into its constant and falls back to DEFULT, so
 * the caller always gets messages to show.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TaxRefundStatusEnum {

    /**
     * 未完成数据初始化
     */
    DATA_INIT("datainit", new MultiLangEnumBridge("未进行数据初始化", "TaxRefundStatusEnum_0", "taxc-tcvat"),
            new MultiLangEnumBridge("当前组织未完成累计数据初始化，请前往“增值税>基础设置>留抵退税累计初始化”中维护初始化数据。", "TaxRefundStatusEnum_1", "taxc-tcvat")),

    /**
     * 留抵退税管理台账中所属行业大类为空
     */
    SSHYDL("sshydl", new MultiLangEnumBridge("留抵退税管理台账中“所属行业大类”值为空", "TaxRefundStatusEnum_2", "taxc-tcvat"),
            new MultiLangEnumBridge("纳税主体中的所属行业维护信息不准确，请前往“税务云>税务组织管理>纳税主体信息中维护。", "TaxRefundStatusEnum_3", "taxc-tcvat")),

    /**
     * 留抵退税管理台账中企业纳税信用等级为空
     */
    NSXYDJ("nsxydj", new MultiLangEnumBridge("留抵退税管理台账中“企业纳税信用等级”值为空", "TaxRefundStatusEnum_4", "taxc-tcvat"),
            new MultiLangEnumBridge("当前组织无纳税信用等级，请前往“税务云>税务组织管理>纳税主体信息中维护。", "TaxRefundStatusEnum_5", "taxc-tcvat")),

    /**
     * 可申请退还的留抵退税额为0
     */
    WSQ("wxsq", new MultiLangEnumBridge("本期可申请退还的留抵退税额为0元。", "TaxRefundStatusEnum_6", "taxc-tcvat"),
            new MultiLangEnumBridge("无需办理退税。", "TaxRefundStatusEnum_7", "taxc-tcvat")),
    /**
     * Has an empty code and empty texts. It is what the lookup returns when no other code matches.
     */
    DEFULT("", new MultiLangEnumBridge("", "TaxRefundStatusEnum_8", "taxc-tcvat"), new MultiLangEnumBridge("", "TaxRefundStatusEnum_8", "taxc-tcvat"));
    TaxRefundStatusEnum(String taxRefundStatus, MultiLangEnumBridge title, MultiLangEnumBridge content) {
        this.taxRefundStatus = taxRefundStatus;
        this.title = title;
        this.content = content;
    }

    /**
     * Scans the constants in declaration order and calls equals on each constant's code, so a null
     * argument does not throw and ends at DEFULT. The match is on the code string, so WSQ is found
     * with "wxsq". An empty string also yields DEFULT, because only that constant has an empty
     * code.
     */
    public static TaxRefundStatusEnum getEnumByTaxRefundStatus(String taxRefundStatus) {
        for (TaxRefundStatusEnum enums : TaxRefundStatusEnum.values()) {
            if (enums.getTaxRefundStatus().equals(taxRefundStatus)) {
                return enums;
            }
        }
        return DEFULT;
    }

    private String taxRefundStatus;
    private MultiLangEnumBridge title;
    private MultiLangEnumBridge content;

    public String getTaxRefundStatus() {
        return taxRefundStatus;
    }

    public MultiLangEnumBridge getTitle() {
        return title;
    }

    public MultiLangEnumBridge getContent() {
        return content;
    }
}
