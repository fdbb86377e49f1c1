// Stand-in for ML Kit's Barcode (Google's code scanner needs Play services and a camera, which
// these machines lack): the format constants and the raw value that MainActivity reads.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
