package com.brilavik.sdk.mobileprinter;

/**
 * Printer's Transaction Function.
 */
public enum TransactionFunction {

    /**
     * Request of the start of transaction.
     */
    TRANSACTION_START(0),

    /**
     * Print the data streamed by transaction.
     */
    TRANSACTION_PRINT(1),

    /**
     * Clear the data streamed by transaction and stop the transaction.
     */
    TRANSACTION_CLEAR(2);

    private final int intValue;
    private TransactionFunction(int intValue) {
        this.intValue = intValue;
    }
    public int getIntValue() {
        return intValue;
    }

}
