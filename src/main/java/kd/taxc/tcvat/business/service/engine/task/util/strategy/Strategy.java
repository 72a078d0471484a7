/*
 * Generic query contract: callers store a parameter object with setParam, then queryInvoice builds
 * a result from filters, names and custom parameters.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

/**
 * @Description 策略接口 
 */
public interface Strategy <R, F, J, P, U, M, D> {
    void setParam(D dataSourceQueryParamDTO);
    D getParam();
    R queryInvoice(F filterList, J filterIdName, P strategyparam, U quote, M customParams);
}
