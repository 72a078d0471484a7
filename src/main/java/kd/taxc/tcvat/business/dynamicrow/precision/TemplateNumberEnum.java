/*
 * Maps each declaration template number to the precision handler that supplies custom decimal
 * settings for that template's fields. getPrecisionHandler walks every constant in declaration
 * order and returns the handler of the first number that matches, ignoring case. It returns null
 * when nothing matches. Each handler instance is created once when the enum loads and is shared by
 * every lookup. Several numbers map to the same handler class but hold separate instances.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import kd.taxc.tcvat.business.dynamicrow.precision.handle.NcpDgHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TaxRefundHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatDraftZzsYbnsrHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatHljnmHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZjHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZzsybnsrHNGXHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZzsybnsrHandle;

/**
 * 申报模板编号与精度处理器的对应关系
 */
public enum TemplateNumberEnum {
    NSSBDG("nssbdg", "draft_zzsybnsr", new TcvatDraftZzsYbnsrHandle()),
    VAT202206("VAT202206","zzsybnsr",new TcvatZzsybnsrHandle()),
    VAT202602("VAT202602","zzsybnsr",new TcvatZzsybnsrHandle()),
    VAT202206_A("VAT202206-A","zzsybnsr",new TcvatZzsybnsrHandle()),
    VAT202206_HUNAN("VAT202206-HUNAN","zzsybnsr",new TcvatZzsybnsrHNGXHandle()),
    VAT202601_HUNAN("VAT202601-HUNAN","zzsybnsr",new TcvatZzsybnsrHNGXHandle()),
    VAT202206_HNGX("VAT202206-HNGX","zzsybnsr",new TcvatZzsybnsrHNGXHandle()),
    VAT202206_B("VAT202206-B","zzsybnsr",new TcvatHljnmHandle()),
    VAT202206_ZJ("VAT202206-ZJ","zzsybnsr",new TcvatZjHandle()),
    VAT202601_ZJ("VAT202601-ZJ","zzsybnsr",new TcvatZjHandle()),
    NCP_HDKC_DG("NCP_HDKC_DG","ncpdg",new NcpDgHandle()),
    TDSSQB("TDSSQB","tcvat_taxrefund",new TaxRefundHandle())






    ;

    /**
     * The number is the key that getPrecisionHandler matches against.
     */
    String number;
    String type;
    PrecisionHandler handle;

    TemplateNumberEnum(String number, String type, PrecisionHandler handle) {
        this.number = number;
        this.type = type;
        this.handle = handle;
    }

    /**
     * For example, "vat202206-a" matches VAT202206_A and gets its TcvatZzsybnsrHandle. A null
     * number matches no constant, because equalsIgnoreCase(null) is false, so the method returns
     * null.
     */
    public static PrecisionHandler getPrecisionHandler(String number) {
        for (TemplateNumberEnum value : TemplateNumberEnum.values()) {
            if (value.getNumber().equalsIgnoreCase(number)){
                return value.getHandle();
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    /**
     * These setters change a constant for every later caller in the JVM, including lookups through
     * getPrecisionHandler.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public PrecisionHandler getHandle() {
        return handle;
    }

    public void setHandle(PrecisionHandler handle) {
        this.handle = handle;
    }
}
