/*
 * Shows a popup bill list of deduction details filtered to one tax account serial number from the
 * custom params. It reformats three columns according to each row's consumer type.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 进项税额抵扣-抵扣明细
 */
public class DeductionInputDetailsFormPlugin extends AbstractEditPopFormPlugin {

    @Override
    public void initialize() {
        BillList billlist = (BillList) this.getControl("billlistap");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only rows whose taxaccountserialno equals the value passed in by the caller are listed.
        QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
        billlist.setFilter(qFilter);
        billlist.addPackageDataListener(e -> packageData(e));
    }

    @Override
    public void registerListener(EventObject e) {

    }


    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject d = e.getRowData();
        if(columnDesc.getKey().equals("jzjtxse")||columnDesc.getKey().equals("xsehe")||columnDesc.getKey().equals("hfbl")){
            String consumertype = d.getString("consumertype");
            // Consumer type "4" shows "--" in all three columns.
            if ("4".equals(consumertype)) {
                e.setFormatValue("--");
            } else if("5".equals(consumertype)&&columnDesc.getKey().equals("hfbl")){
                DecimalFormat df = new DecimalFormat("#0.00");
                String str = df.format(Double.parseDouble(d.getString("hfbl")) * 100);
                e.setFormatValue(str+"%");
            }
        }
    }

    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        // The right-hand total is always zero.
        return BigDecimal.ZERO;
    }

}
