/*
 * Answers, each from a context, whether the app holds the biometric permission, whether strong
 * biometrics can authenticate right now, and which biometric sensors the device declares. The
 * checks are independent static calls. The hardware checks read declared system features only, so
 * they say nothing about enrolment or permission.
 */
package com.misatix.modules.secureStorage.authentication;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;

/**
 * What the device offers for biometric authentication.
 */
public class DeviceAvailability {
    public static boolean isPermissionsGranted(final Context context) {
        // From Android P on, the permission checked is USE_BIOMETRIC; before that it is
        // USE_FINGERPRINT.
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Manifest.permission.USE_BIOMETRIC
                : Manifest.permission.USE_FINGERPRINT;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStrongBiometricAuthAvailable(final Context context) {
        // True only for BIOMETRIC_SUCCESS. Missing hardware, nothing enrolled, or a needed
        // security update all give false.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean isFaceAuthAvailable(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE);
    }

    public static boolean isIrisAuthAvailable(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_IRIS);
    }

    public static boolean isFingerprintAuthAvailable(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
