/*
 * Checked exception that carries a numeric error code beside its message. Constructors take code
 * and text directly, take both from an ErrorCode instance, or build the text from
 * ErrorCode.getErrorDesc; getDetailMessage appends the message of a stored cause.
 */
package com.zentafen.emengine;

/**
 * 
 *         加密机异常类,描述异常信息
 */
public class EMException extends Exception {

    protected Throwable cause;

    private static final long serialVersionUID = 1L;

    protected int errorCode = ErrorCode.KE_EM_UnKnowError;

    public EMException(int errcode) {
        // For errcode -14001 the message reads EMException(-14001)-14001:不支持的加密设备.
        this("EMException(" + errcode + ")"
                + ErrorCode.getErrorDesc(errcode), errcode);
    }

    public EMException(ErrorCode err) {
        this(err.getMessage(), err.getCode());
    }

    public EMException(String message, int errcode) {
        super(message);
        this.errorCode = errcode;
    }

    public EMException(String message, Throwable cause, int errcode) {
        super(message);
        this.cause = cause;
        this.errorCode = errcode;
    }

    public String getDetailMessage() {
        String msg = super.getMessage();
        if (cause != null) {
            msg = msg + ":" + cause.getMessage();
        }
        return msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
