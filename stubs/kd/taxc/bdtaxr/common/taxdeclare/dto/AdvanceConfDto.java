// Stand-in for the shared tax library's fetch-rule advanced configuration parameters (kd.taxc.bdtaxr): written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/** What the advanced configuration page of a rule row opens with. */
public class AdvanceConfDto implements Serializable {
    private String datatype;
    private String advanceconfKey;
    private BigDecimal vatrate;
    private String tableNumber;
    private boolean onlyRead;
    private String convertExrateJson;

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getAdvanceconfKey() {
        return advanceconfKey;
    }

    public void setAdvanceconfKey(String advanceconfKey) {
        this.advanceconfKey = advanceconfKey;
    }

    public BigDecimal getVatrate() {
        return vatrate;
    }

    public void setVatrate(BigDecimal vatrate) {
        this.vatrate = vatrate;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public boolean isOnlyRead() {
        return onlyRead;
    }

    public void setOnlyRead(boolean onlyRead) {
        this.onlyRead = onlyRead;
    }

    public String getConvertExrateJson() {
        return convertExrateJson;
    }

    public void setConvertExrateJson(String convertExrateJson) {
        this.convertExrateJson = convertExrateJson;
    }
}
