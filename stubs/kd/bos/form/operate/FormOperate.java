// Stand-in for the host platform's form operation (kd.bos): the source of before/afterDoOperation events.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    /** Set by the runner: the list rows selected when the operation ran. */
    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
