/*
 * Keeps only a cell's row member and value text, both fixed in the constructor and exposed through
 * getters with no setters.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

/**
 * One cell of a multi-dimension declaration table: its row member and the stored value text. The
 * column member, dynamic-row index and full data key (e.g. "fwdzlb_xm#3#hszz") it is built with
 * are not kept: nothing reads them.
 */
public class CellDto {
    private String rowmember;
    private String value;

    public CellDto(String rowmember, String colmember, String index, String key, String value) {
        this.rowmember = rowmember;
        this.value = value;
    }

    public String getRowmember() {
        return rowmember;
    }

    public String getValue() {
        return value;
    }
}
