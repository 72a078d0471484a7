/*
 * Maps string codes to multi-language display names. Each name is held as a MultiLangEnumBridge
 * built from default Chinese text, a resource key and the taxc-tcvat project. The codes run as a
 * base number followed by its "-export" and "-jzjt" variants, then plain numbers and
 * VAT_JXDK_BQDK_ codes. getNameByValue looks a name up by code, while getValue and getName read a
 * single constant.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

@Deprecated
public enum DeductiontypeEnum {

	/**
	 * Every "-export" constant reuses the key DeductiontypeEnum_10 and every "-jzjt" constant
	 * reuses DeductiontypeEnum_11. These codes therefore share one label, and only the code can
	 * tell them apart.
	 */
	BQRZXFDZZSZYFP("1", new MultiLangEnumBridge("本期认证相符的增值税专用发票", "DeductiontypeEnum_0", "taxc-tcvat")),
	YYCKYW1("1-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW1("1-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	BQRZXFDTXFFP("2", new MultiLangEnumBridge("本期认证相符的通行费发票", "DeductiontypeEnum_3", "taxc-tcvat")),
	YYCKYW2("2-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW2("2-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	/**
	 * Uses the same key, DeductiontypeEnum_23, as HGJKZZSZYJKS with code "21", so codes "3" and
	 * "21" resolve to the same name.
	 */
	HGJKZZSZYJKS3("3", new MultiLangEnumBridge("海关进口增值税专用缴款书", "DeductiontypeEnum_23", "taxc-tcvat")),
	YYCKYW3("3-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW3("3-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	NCPSGFPHZXSFP("4", new MultiLangEnumBridge("农产品收购发票或者销售发票", "DeductiontypeEnum_9", "taxc-tcvat")),
	YYCKYW4("4-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW4("4-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	DKDJSSJKPZ("5", new MultiLangEnumBridge("代扣代缴税收缴款凭证", "DeductiontypeEnum_12", "taxc-tcvat")),
	YYCKYW5("5-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW5("5-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	JJKCNCPJXSE("6", new MultiLangEnumBridge("加计扣除农产品进项税额", "DeductiontypeEnum_15", "taxc-tcvat")),
	YYCKYW6("6-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW6("6-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	LKYSFWKSPZ("7", new MultiLangEnumBridge("旅客运输服务扣税凭证", "DeductiontypeEnum_18", "taxc-tcvat")),
	YYCKYW7("7-export", new MultiLangEnumBridge("用于出口业务", "DeductiontypeEnum_10", "taxc-tcvat")),
	YYJZJTYW７("7-jzjt", new MultiLangEnumBridge("用于即征即退业务", "DeductiontypeEnum_11", "taxc-tcvat")),
	QT("8", new MultiLangEnumBridge("其他", "DeductiontypeEnum_21", "taxc-tcvat")),
	BQRZXFDJDCXSTYFP("9", new MultiLangEnumBridge("本期认证相符的机动车销售统一发票", "DeductiontypeEnum_22", "taxc-tcvat")),
	QQRZXFDZZSZYFP("10", new MultiLangEnumBridge("前期认证相符的增值税专用发票", "DeductiontypeEnum_25", "taxc-tcvat")),
	QQRZXFDTXFFP("11", new MultiLangEnumBridge("前期认证相符的通行费发票", "DeductiontypeEnum_26", "taxc-tcvat")),
	QQRZXFDJDCXSTYFP("12", new MultiLangEnumBridge("前期认证相符的机动车销售统一发票", "DeductiontypeEnum_27", "taxc-tcvat")),
	HGJKZZSZYJKS("21", new MultiLangEnumBridge("海关进口增值税专用缴款书", "DeductiontypeEnum_23", "taxc-tcvat")),
	BQYYGJBDCDKSPZ("VAT_JXDK_BQDK_11", new MultiLangEnumBridge("其中：本期用于购建不动产的扣税凭证", "DeductiontypeEnum_24", "taxc-tcvat")),
	LKYS_ZZSDZPTFP("VAT_JXDK_BQDK_15", new MultiLangEnumBridge("旅客运输服务扣税凭证_增值税（电子）普通发票", "DeductiontypeEnum_28", "taxc-tcvat")),
	LKYS_ZMLKSFXXDHKYSDZKYXCD("VAT_JXDK_BQDK_16", new MultiLangEnumBridge("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单", "DeductiontypeEnum_29", "taxc-tcvat")),
	LKYS_TLLKYSPJ("VAT_JXDK_BQDK_17", new MultiLangEnumBridge("旅客运输服务扣税凭证_铁路旅客运输票据", "DeductiontypeEnum_30", "taxc-tcvat")),
	LKYS_ZMLKSFXXDGLSLQTKP("VAT_JXDK_BQDK_18", new MultiLangEnumBridge("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票", "DeductiontypeEnum_31", "taxc-tcvat"));

	private String value;
	private MultiLangEnumBridge name;

	DeductiontypeEnum(String value, MultiLangEnumBridge name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Compares codes exactly, in declaration order, and returns the bridge description of the
	 * match. All codes are distinct, so at most one constant matches. For example, "4-export"
	 * returns the same text as "1-export". An unknown code, a code with extra spaces, or null
	 * finds no match and yields an empty string rather than null.
	 */
	public static String getNameByValue(String value) {
		for (DeductiontypeEnum enumType : values()) {
			if (enumType.value.equals(value)) {
				return enumType.name.getDescription();
			}
		}
		return "";
	}

    public String getValue() {
		return value;
	}
	
	/**
	 * Resolves the text through the bridge on every call rather than caching it.
	 */
	public String getName() {
        return name.getDescription();
    }
}
