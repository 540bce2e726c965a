// Stand-in for Google Pay's PaymentsClient: Google Pay is not on this device, so it is never ready to pay and a
// payment request fails (17 = CommonStatusCodes.API_NOT_CONNECTED).
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    PaymentsClient() {
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new ApiException(new Status(17, "Google Pay is not available")));
    }
}
