// Stand-in for Google Pay's AutoResolveHelper: once the task completes, its outcome reaches the activity's
// onActivityResult (RESULT_OK with the payment data, or RESULT_ERROR with the failure's Status).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_CODE = "com.google.android.gms.common.api.AutoResolveHelper.status_code";
    private static final String EXTRA_MESSAGE = "com.google.android.gms.common.api.AutoResolveHelper.status_message";

    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(Task<TResult> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(done -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_OK;
            Exception e = done.getException();
            if (e == null) {
                TResult result = done.getResult(RuntimeException.class);
                if (result instanceof PaymentData) {
                    data.putExtra(PaymentData.EXTRA_TOKEN, ((PaymentData) result).getPaymentMethodToken().getToken());
                }
            } else {
                // Every failure becomes RESULT_ERROR at once; the library first starts the
                // resolution screen when the failure is a ResolvableApiException.
                Status status = e instanceof ApiException ? ((ApiException) e).getStatus() : new Status(8, e.toString());
                data.putExtra(EXTRA_CODE, status.getStatusCode()).putExtra(EXTRA_MESSAGE, status.getStatusMessage());
                resultCode = RESULT_ERROR;
            }
            try {
                Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null || !data.hasExtra(EXTRA_CODE) ? null
                : new Status(data.getIntExtra(EXTRA_CODE, 8), data.getStringExtra(EXTRA_MESSAGE));
    }
}
