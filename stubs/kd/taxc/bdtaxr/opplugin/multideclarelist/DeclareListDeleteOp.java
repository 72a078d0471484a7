// Stand-in for the shared tax library's multi-table declaration list delete operation (kd.taxc.bdtaxr): working replacement written from its subclass.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Deleting declarations of a multi-table report model (getModelNumber): their cells (rows of the
 * model's detail table with entryid = declaration id) go with them, then the model's own business
 * data (businessDelete with the declaration ids).
 */
public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    /** The report model number of the declarations this operation deletes. */
    public abstract String getModelNumber();

    /** Deletes the model's own data of the declarations being deleted. */
    protected abstract void businessDelete(List<Object> list);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if (!"delete".equals(e.getOperationKey()) || e.getDataEntities() == null) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject declare : e.getDataEntities()) {
            ids.add(declare.getPkValue());
        }
        if (ids.isEmpty()) {
            return;
        }
        MultiTableEnum table = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (table != null) {
            DeleteServiceHelper.delete(table.getDeclareDetailTabled(), new QFilter[]{new QFilter("entryid", "in", ids)});
        }
        businessDelete(ids);
    }
}
