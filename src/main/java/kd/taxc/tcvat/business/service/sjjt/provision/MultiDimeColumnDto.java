/*
 * Carries an accounting org id, a business dimension string and CellDto values keyed by string,
 * all set once in the constructor and read through getters.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.util.Map;

public class MultiDimeColumnDto {
    private Long accOrg;
    private String bizDimension;
    private Map<String, CellDto> cellDtoMap;
    public MultiDimeColumnDto(Long accOrg,String bizDimension, Map<String, CellDto> cellDtoMap) {
        this.accOrg = accOrg;
        this.bizDimension = bizDimension;
        this.cellDtoMap = cellDtoMap;
    }

    public Map<String, CellDto> getCellDtoMap() {
        return cellDtoMap;
    }

    public Long getAccOrg() {
        return accOrg;
    }

    public String getBizDimension() {
        return bizDimension;
    }
}
