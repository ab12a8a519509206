/*
 * Stand-in for the Google Pay API's PaymentsClient (com.google.android.gms.wallet), which no
 * registry serves. It reads the request JSON as the service would: a request that is not JSON or
 * lacks what the API needs fails with DEVELOPER_ERROR. With no usable card (see
 * Wallet.setTestCard) it is not ready to pay and the sheet closes without a payment.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    private final int environment;

    PaymentsClient(final int environment) {
        this.environment = environment;
    }

    /**
     * Readiness here depends only on whether the test card's network is listed in
     * allowedCardNetworks, where the real client checks with Google Play services.
     */
    public Task<Boolean> isReadyToPay(final IsReadyToPayRequest request) {
        try {
            return Tasks.forResult(cardAllowed(cardMethod(new JSONObject(request.json))));
        } catch (JSONException error) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, error.getMessage())));
        }
    }

    /**
     * Resolves at once with a payment and no user step, where Google Pay has the user choose a
     * card on its sheet.
     */
    public Task<PaymentData> loadPaymentData(final PaymentDataRequest request) {
        try {
            final JSONObject json = new JSONObject(request.json);
            final JSONObject card = cardMethod(json);
            final JSONObject tokenization = card.getJSONObject("tokenizationSpecification").getJSONObject("parameters");
            final JSONObject transaction = json.getJSONObject("transactionInfo");
            final String gateway = tokenization.getString("gateway");
            final String merchant = tokenization.getString("gatewayMerchantId");
            final String amount = transaction.getString("totalPrice");
            final String currency = transaction.getString("currencyCode");
            transaction.getString("countryCode");
            final JSONObject merchantInfo = json.getJSONObject("merchantInfo");
            merchantInfo.getString("merchantName");
            if (environment == WalletConstants.ENVIRONMENT_PRODUCTION && !merchantInfo.has("merchantId")) {
                throw new JSONException("merchantInfo.merchantId is required in PRODUCTION");
            }
            if (!cardAllowed(card)) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No card to pay with")));
            }
            // A real token comes from the gateway's encryption. This one is the gateway name, an
            // underscore and 32 hex digits of SHA-256 over the request fields and card, so equal
            // inputs give equal tokens.
            final String token = gateway + "_" + sha256(String.join("|", gateway, merchant, amount, currency, Wallet.cardNetwork, Wallet.cardDetails));
            final JSONObject paymentMethodData = new JSONObject()
                    .put("type", "CARD")
                    .put("info", new JSONObject().put("cardNetwork", Wallet.cardNetwork).put("cardDetails", Wallet.cardDetails))
                    .put("tokenizationData", new JSONObject().put("type", "PAYMENT_GATEWAY").put("token", token));
            return Tasks.forResult(new PaymentData(new JSONObject()
                    .put("apiVersion", json.getInt("apiVersion"))
                    .put("apiVersionMinor", json.optInt("apiVersionMinor"))
                    .put("paymentMethodData", paymentMethodData)
                    .toString()));
        } catch (JSONException error) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, error.getMessage())));
        }
    }

    /** The CARD entry of allowedPaymentMethods, with its networks and auth methods. */
    private static JSONObject cardMethod(final JSONObject request) throws JSONException {
        request.getInt("apiVersion");
        final JSONArray methods = request.getJSONArray("allowedPaymentMethods");
        for (int i = 0; i < methods.length(); i++) {
            final JSONObject method = methods.getJSONObject(i);
            if ("CARD".equals(method.getString("type"))) {
                method.getJSONObject("parameters").getJSONArray("allowedAuthMethods");
                method.getJSONObject("parameters").getJSONArray("allowedCardNetworks");
                return method;
            }
        }
        throw new JSONException("allowedPaymentMethods has no CARD method");
    }

    private static boolean cardAllowed(final JSONObject cardMethod) throws JSONException {
        final JSONArray networks = cardMethod.getJSONObject("parameters").getJSONArray("allowedCardNetworks");
        synchronized (Wallet.class) {
            for (int i = 0; Wallet.cardNetwork != null && i < networks.length(); i++) {
                if (Wallet.cardNetwork.equals(networks.getString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String sha256(final String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
