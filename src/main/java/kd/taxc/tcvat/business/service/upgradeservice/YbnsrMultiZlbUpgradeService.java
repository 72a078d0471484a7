/*
 * Upgrade step that loads declaration detail cells whose dynrowno is hszz#1 and whose row is one
 * of four fixed row ids. It sets value to the string "0" on each cell with an even index, then
 * saves all loaded cells in one update call.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

/**
 * 一般纳税人多栏表升级，将指定行中偶数序号单元格的值重置为0
 */
public class YbnsrMultiZlbUpgradeService extends AbstractUpgradeFormPlugin {

    private static Log LOGGER = LogFactory.getLog(YbnsrMultiZlbUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Nothing below sets the result to failure.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        QFilter dynrownoFilter = new QFilter("dynrowno", QCP.equals, "hszz#1");
        QFilter rowFilter = new QFilter("row", QCP.in, Arrays.asList(2092183219083484160L, 2092183219125427200L, 2092183219033153536L, 2092183218966044672L));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_declare_detail_tsc", "id,dynrowno,cellnumber,index,value", new QFilter[]{dynrownoFilter, rowFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            Integer index = dynamicObject.getInt("index");
            // Even indexes are zeroed and odd ones kept: a cell with index 4 gets "0", while one
            // with index 3 keeps its value.
            if (index != null && index % 2 == 0) {
                dynamicObject.set("value", "0");
            }
        }
        // The save is skipped when no cell matched.
        if (dynamicObjects.length > 0) {
            SaveServiceHelper.update(dynamicObjects);
        }
        return result;
    }

    @Override
    public IUpgradeService getService() {
        return this;
    }

    @Override
    public Log getLogger() {
        return LOGGER;
    }
}
