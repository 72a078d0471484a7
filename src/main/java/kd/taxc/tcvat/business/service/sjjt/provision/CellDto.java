package kd.taxc.tcvat.business.service.sjjt.provision;

/**
 * One cell of a multi-dimension declaration table: its row member, column member, dynamic-row
 * index, full data key (e.g. "fwdzlb_xm#3#hszz") and the stored value text.
 */
public class CellDto {
    private String rowmember;
    private String colmember;
    private String index;
    private String key;
    private String value;

    public CellDto(String rowmember, String colmember, String index, String key, String value) {
        this.rowmember = rowmember;
        this.colmember = colmember;
        this.index = index;
        this.key = key;
        this.value = value;
    }

    public String getRowmember() {
        return rowmember;
    }

    public String getValue() {
        return value;
    }
}
