// Stand-in for the host platform's operation validator (kd.bos): holds the rows and records the errors it finds.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private String operateKey;
    private String operateType;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }


    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), "Error", message));
    }

    /** Takes any message object (callers pass text, or a value read from a message map). */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, Object message) {
        String text = message == null ? null : message.toString();
        errors.add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), "FatalError", text));
    }

    /** The errors recorded by validate(), for the runner to read back. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
