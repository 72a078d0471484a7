/*
 * Row bean for a spreadsheet export. It holds five String fields, each mapped by @ExcelProperty to
 * one of columns 0 to 4, and each has a plain getter and setter.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.annotation.BeanIgnoreField;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class AbstractDraftExportDto extends BaseRowModel implements Serializable {
    @ExcelProperty(value = {"taxOrgName", "taxOrgName"},index = 0)
    @BeanIgnoreField
    private String orgName;

    @ExcelProperty(value = {"accountorg","accountorg"},index = 1)
    private String accountorg;

    @ExcelProperty(value = {"bizdimension","bizdimension"},index = 2)
    private String bizdimension;

    @ExcelProperty(value = {"skssqq", "skssqq"},index = 3)
    @BeanIgnoreField
    private String skssqq;

    @ExcelProperty(value = {"skssqz", "skssqz"},index = 4)
    @BeanIgnoreField
    private String skssqz;


    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(String accountorg) {
        this.accountorg = accountorg;
    }

    public String getBizdimension() {
        return bizdimension;
    }

    public void setBizdimension(String bizdimension) {
        this.bizdimension = bizdimension;
    }
}
