// Stand-in for the Google Play services code scanner's options: only what MainActivity calls.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
