// Stand-in for the host platform's base form operation (kd.bos): operation key, name and the entity it acts on.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractOperate {
    private final String operateKey;
    private LocaleString operateName;
    private String entityId;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
        this.operateName = new LocaleString(operateKey);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }


    public String getEntityId() {
        return entityId;
    }

    /** Set by the runner: the entity of the form the operation runs on. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
