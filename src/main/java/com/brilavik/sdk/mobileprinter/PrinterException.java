/*
 * Checked exception carrying an ErrorCode beside its message, thrown by the manager and discovery
 * checks so callers can branch on getErrorCode().
 */
package com.brilavik.sdk.mobileprinter;

/**
 * プリンタ操作時のエラー情報
 *
 */
public class PrinterException extends Exception {
    /** エラーコード */
    private final ErrorCode errorCode;

    public PrinterException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * エラーコードを取得する
     *
     * @return エラーコード
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
