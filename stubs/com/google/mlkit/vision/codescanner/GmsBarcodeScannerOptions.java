// Stand-in for ML Kit's GmsBarcodeScannerOptions. With no camera here, the stand-in scanner has no
// use for the formats or the zoom, so the builder only takes them.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
