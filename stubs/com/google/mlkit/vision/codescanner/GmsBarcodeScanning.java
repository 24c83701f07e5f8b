// Stand-in for the Google Play services code scanner, which needs the Play services app and a camera.
// Its camera sees the text of the system property "qr.camera": the scan succeeds with that text; with
// the property unset the user is taken to have cancelled, and without the CAMERA permission it fails.
package com.google.mlkit.vision.codescanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanning {
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return Tasks.forException(new SecurityException("camera permission not granted"));
            }
            String seen = System.getProperty("qr.camera");
            return seen == null ? Tasks.forCanceled() : Tasks.forResult(new Barcode(seen));
        };
    }
}
