// Stand-in for ML Kit's GmsBarcodeScanning. There is no camera here: startScan returns a pending
// task that nothing completes by itself; whoever stands in for the person at the camera takes it
// from lastScan() and completes it with a scanned value, a cancel or a failure.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private static Task<Barcode> lastScan;

    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        // Ignores context and options, unlike ML Kit; each startScan replaces lastScan.
        return () -> lastScan = new Task<>();
    }

    /** The scan most recently started, or null when none was. */
    public static Task<Barcode> lastScan() {
        return lastScan;
    }
}
