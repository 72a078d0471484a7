/*
 * Holds one Strategy and forwards invoice queries to it, so callers can swap the data source with
 * setStrategy.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.impl;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.Strategy;

public class InvoiceContext  {
    private Strategy strategy;

    public InvoiceContext(Strategy strategy){
        this.strategy=strategy;
    }

    public DataSet executeStrategy(DynamicObject setting,List<QFilter> filterList, String jzjtTag, String pkFieldName, String taxPayerType, Map<String,Object> customParams){
        // Arguments are forwarded by position, so for GLVoucherStrategy jzjtTag arrives as the
        // select field list and pkFieldName as the amount name. The raw result is cast to DataSet.
        return (DataSet) strategy.queryInvoice(filterList,jzjtTag,pkFieldName,taxPayerType,customParams);
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }
}
