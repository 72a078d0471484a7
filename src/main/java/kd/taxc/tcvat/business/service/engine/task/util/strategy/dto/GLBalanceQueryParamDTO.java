/*
 * Balance-query parameter object that adds a TcvatEngineModel to the tax-period form of
 * DataSourceQueryParamDTO.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.dto;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class GLBalanceQueryParamDTO extends DataSourceQueryParamDTO {

    /**
     * Not set by the constructor; it stays null until setTcvatEngineModel is called, so code
     * reading it depends on that setter running first.
     */
    private TcvatEngineModel tcvatEngineModel;

    public GLBalanceQueryParamDTO(Long fetchOrgid, DynamicObject setting, String settingSuffix, List<QFilter> filterList, String taxPayerType, Map<String, Object> customParams, String taxperiod) {
        super(fetchOrgid, setting, settingSuffix, filterList, taxPayerType, customParams, taxperiod);
    }

    public TcvatEngineModel getTcvatEngineModel() {
        return tcvatEngineModel;
    }

    public void setTcvatEngineModel(TcvatEngineModel tcvatEngineModel) {
        this.tcvatEngineModel = tcvatEngineModel;
    }
}
