// Stand-in for the shared tax library's service result (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.model.result;

import java.util.List;

/** A result code (OK 200 / FAIL 500), a message and a payload (a list: messages, rows, ...). */
@SuppressWarnings("rawtypes")
public class BaseResult<T extends List> {
    public static final Integer OK = 200;
    public static final Integer FAIL = 500;

    private Integer code = OK;
    private String message;
    private T data;

    public BaseResult() {
    }

    public BaseResult(Integer code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T extends List> BaseResult<T> ok() {
        return new BaseResult<>(OK, null, null);
    }

    public static <T extends List> BaseResult<T> fail(String message) {
        return new BaseResult<>(FAIL, message, null);
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
