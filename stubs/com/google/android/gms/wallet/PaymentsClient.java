/* Stand-in for Google Pay (play-services-wallet), which no registry serves: a billing service that answers unpaid. */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    /** Google Pay's payment sheet: what the user hands back for a request. */
    public interface PaymentSheet {
        Task<PaymentData> show(PaymentDataRequest request);
    }

    /** The stand-in's sheet is always dismissed, so nothing is ever paid. */
    public static PaymentSheet paymentSheet =
            request -> Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));

    PaymentsClient() {
    }

    /** Ready when the request allows the CARD payment method. */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        try {
            JSONArray methods = new JSONObject(request.json).getJSONArray("allowedPaymentMethods");
            for (int i = 0; i < methods.length(); i++) {
                if ("CARD".equals(methods.getJSONObject(i).optString("type"))) {
                    return Tasks.forResult(true);
                }
            }
            return Tasks.forResult(false);
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return paymentSheet.show(request);
    }
}
