/*
 * Lists printer models, each holding a model-name string that getModelName returns unchanged.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * Printer's Model
 */
public enum PrinterModel {
    PRN_MODEL_MP_A40("");

    private final String modelName;

    private PrinterModel(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

}
