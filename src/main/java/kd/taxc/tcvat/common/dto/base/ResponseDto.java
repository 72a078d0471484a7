/*
 * Collects the outcome of a check in one mutable object. The caller creates it empty, the check
 * fills it through build or buildOK, and the caller then reads success, code, msg and data. build
 * returns the same instance, so filling and returning happen in one statement. A second call
 * overwrites every field, including data.
 */
package kd.taxc.tcvat.common.dto.base;

import java.io.Serializable;

/**
 * Result of a check: success flag, code, message and optional data. Code "0" is success; on
 * failure the code tells the caller how to show the message (TcvatCommonUtil.showDtoMsg shows "1"
 * as an error and "2" as a tip).
 *
 * @param <T> 数据类型
 */
public class ResponseDto<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 成功编码
     */
    public static final String CODE_OK = "0";

    private Boolean success;

    private String code;

    private String msg;

    private T data;

    /**
     * Fills this instance and returns it, so a check can end with return res.build(...).
     */
    public ResponseDto<T> build(boolean success, String code, String msg, T data) {
        // The primitive argument is boxed here, so after any build call getSuccess never returns
        // null.
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
        return this;
    }

    /**
     * Marks this instance successful with code "0", an empty message and no data, and returns it.
     */
    public ResponseDto<T> buildOK() {
        return build(true, CODE_OK, "", null);
    }

    /**
     * Null until build or buildOK is called.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
