/*
 * Stand-in for the Google Pay API's AutoResolveHelper (com.google.android.gms.wallet), which no
 * registry serves. It plays the payment sheet: the task's outcome reaches the activity's
 * onActivityResult under the caller's request code, as Google Pay delivers it.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static void resolveTask(final Task<PaymentData> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(done -> {
            final Intent data = new Intent();
            int resultCode = Activity.RESULT_OK;
            if (done.isSuccessful()) {
                data.putExtra(PaymentData.EXTRA, done.getResult().toJson());
            } else {
                final Status status = done.getException() instanceof ApiException
                        ? ((ApiException) done.getException()).getStatus()
                        : new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(done.getException()));
                resultCode = status.getStatusCode() == CommonStatusCodes.CANCELED ? Activity.RESULT_CANCELED : RESULT_ERROR;
                data.putExtra(EXTRA_STATUS, status);
            }
            try {
                final Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                // Calls the activity's onActivityResult directly by reflection once the task
                // completes. The real helper instead shows the payment sheet, and the result
                // arrives through the activity's normal result delivery.
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        });
    }

    public static Status getStatusFromIntent(final Intent data) {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }
}
