/*
 * Exposes Google Pay to React Native JavaScript through three promise-based calls plus a debug
 * helper. canMakePayments builds an IsReadyToPay request from optional options with defaults and
 * always resolves a {result, reason} map. startPayment validates its input strictly, builds a
 * PaymentDataRequest and launches the payment sheet; the outcome comes back through
 * onActivityResult, which settles the one stored promise. A cached PaymentsClient is shared by
 * both calls and rebuilt when the wallet environment changes. getDebugInfo reports the package
 * name, installer and SHA-1 fingerprints of the app's signing certificates.
 */
package com.misatix.modules.googlepay

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as an activity event listener so it receives the result of the payment sheet
 * launched by startPayment.
 */
class GooglePayModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {
  /**
   * Cached client, kept alongside currentWalletEnv so getPaymentsClient can tell whether it must
   * rebuild it.
   */
  private var paymentsClient: PaymentsClient? = null
  /**
   * Pending startPayment promise; non-null means a payment is in progress. It is cleared on every
   * settle path in startPayment and onActivityResult, and in onCatalystInstanceDestroy.
   */
  private var paymentPromise: Promise? = null
  private var currentWalletEnv: Int? = null

  companion object {
    /**
     * Passed to resolveTask and matched in onActivityResult, which ignores results carrying any
     * other request code.
     */
    private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 991
  }

  init {
    // Paired with removeActivityEventListener in onCatalystInstanceDestroy.
    reactContext.addActivityEventListener(this)
  }

  /**
   * Does not throw: any exception is stored under "error", and the map still holds whatever fields
   * were set before the failure.
   */
  private fun collectAppSigningInfo(activity: Activity): WritableMap {
    val out = Arguments.createMap()
    try {
      val pm = activity.packageManager
      val pkg = activity.packageName
      out.putString("packageName", pkg)
      out.putString("installerPackageName", pm.getInstallerPackageName(pkg))

      // On API 28+ an app with multiple signers reports apkContentsSigners; otherwise
      // signingCertificateHistory, which can include earlier rotated certificates. Older versions
      // use the deprecated signatures field.
      val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        val signingInfo = pkgInfo.signingInfo
        when {
          signingInfo == null -> emptyArray()
          signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
          else -> signingInfo.signingCertificateHistory ?: emptyArray()
        }
      } else {
        @Suppress("DEPRECATION")
        val pkgInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        pkgInfo.signatures ?: emptyArray()
      }

      // One digest instance serves the whole loop; digest() resets it after each call, so each
      // hash covers only its own certificate.
      val md = MessageDigest.getInstance("SHA-1")
      val array = Arguments.createArray()
      for (sig in signatures) {
        val der = sig.toByteArray()
        val hash = md.digest(der)
        // Uppercase hex pairs joined by colons, e.g. bytes 0x0A, 0xFF give "0A:FF"; a 20-byte
        // SHA-1 gives 59 characters.
        val hex = hash.joinToString(":") { String.format("%02X", it) }
        array.pushString(hex)
      }
      out.putArray("signingCertSha1", array)
    } catch (e: Exception) {
      out.putString("error", e.message)
    }
    return out
  }

  @ReactMethod
  fun getDebugInfo(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity")
      return
    }
    promise.resolve(collectAppSigningInfo(activity))
  }

  override fun getName(): String {
    return "GooglePay"
  }

  @ReactMethod
  fun canMakePayments(options: ReadableMap?, promise: Promise) {
    try {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        promise.resolve(readyResult(false, "No current activity"))
        return
      }

      // Defaults to TEST, and any value other than PRODUCTION in any case also yields TEST:
      // "production" gives PRODUCTION, "live" gives TEST.
      val environmentStr = options?.getString("environment") ?: "TEST"
      val walletEnv = if (environmentStr.equals("PRODUCTION", ignoreCase = true)) {
        WalletConstants.ENVIRONMENT_PRODUCTION
      } else {
        WalletConstants.ENVIRONMENT_TEST
      }

      val jsonObject = buildIsReadyToPayRequest(options)

      val request = IsReadyToPayRequest.fromJson(jsonObject.toString())
      // May replace the cached client if startPayment last used the other environment.
      val task = getPaymentsClient(activity, walletEnv).isReadyToPay(request)
      // The listener runs asynchronously. Failures resolve with result false and the exception
      // message instead of rejecting, so callers must inspect result.
      task.addOnCompleteListener { t ->
        if (t.isSuccessful) {
          // A null task result is treated as not ready.
          val result = t.result ?: false
          promise.resolve(readyResult(result, if (result) null else "isReadyToPay returned false"))
        } else {
          val message = t.exception?.message ?: "isReadyToPay failed"
          promise.resolve(readyResult(false, message))
        }
      }
    } catch (e: Exception) {
      promise.resolve(readyResult(false, e.message))
    }
  }

  /**
   * reason is left out when null, so a ready device yields just {result: true}.
   */
  private fun readyResult(result: Boolean, reason: String?): WritableMap {
    val map = Arguments.createMap()
    map.putBoolean("result", result)
    if (reason != null) map.putString("reason", reason)
    return map
  }

  private fun getPaymentsClient(activity: Activity, walletEnv: Int): PaymentsClient {
    // Rebuilds only when the environment changes: TEST then PRODUCTION builds twice, while two
    // PRODUCTION calls reuse one client. The client stays bound to the activity it was created
    // with, even if a later call passes a different activity.
    if (paymentsClient == null || currentWalletEnv == null || currentWalletEnv != walletEnv) {
      val walletOptions = Wallet.WalletOptions.Builder()
        .setEnvironment(walletEnv)
        .build()
      currentWalletEnv = walletEnv
      paymentsClient = Wallet.getPaymentsClient(activity, walletOptions)
    }
    // Non-null here because it either already existed or was just assigned.
    return paymentsClient!!
  }

  @ReactMethod
  fun startPayment(paymentData: ReadableMap, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity")
      return
    }

    // Only one payment may be pending at a time. A second call is rejected without touching the
    // stored promise, which still waits for its own result.
    if (paymentPromise != null) {
      promise.reject("PAYMENT_IN_PROGRESS", "A payment is already in progress")
      return
    }
    // Stored before the try so both the catch blocks below and a later onActivityResult settle
    // this same promise.
    paymentPromise = promise

    try {
      // Unlike canMakePayments, environment is required here; if it is missing, requireString
      // throws and the call rejects with INVALID_INPUT.
      val walletEnv = if (requireString(paymentData, "environment").equals("PRODUCTION", ignoreCase = true)) {
        WalletConstants.ENVIRONMENT_PRODUCTION
      } else {
        WalletConstants.ENVIRONMENT_TEST
      }
      // Called only so the client is cached for the environment; the next steps read it through
      // the field.
      getPaymentsClient(activity, walletEnv)

      val jsonObject = buildPaymentDataRequestStrict(paymentData)

      val request = PaymentDataRequest.fromJson(jsonObject.toString())
      val task = paymentsClient!!.loadPaymentData(request)
      // Launches the Google Pay sheet; its outcome arrives in onActivityResult under
      // LOAD_PAYMENT_DATA_REQUEST_CODE.
      AutoResolveHelper.resolveTask(task, activity, LOAD_PAYMENT_DATA_REQUEST_CODE)
    } catch (iae: IllegalArgumentException) {
      paymentPromise?.reject("INVALID_INPUT", iae.message)
      paymentPromise = null
    } catch (e: Exception) {
      paymentPromise?.reject("PAYMENT_REQUEST_ERROR", e)
      paymentPromise = null
    }
  }

  private fun buildIsReadyToPayRequest(options: ReadableMap?): JSONObject {
    val json = JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0)

    // Uses the caller's array only when the key holds an array, skipping null entries. An empty
    // caller array produces an empty JSON array, not the fallback.
    fun getStringArray(key: String, fallback: List<String>): JSONArray {
      if (options != null && options.hasKey(key) && options.getType(key) == ReadableType.Array) {
        val array = options.getArray(key)
        if (array != null) {
          val out = JSONArray()
          for (i in 0 until array.size()) array.getString(i)?.let { out.put(it) }
          return out
        }
      }
      val out = JSONArray()
      fallback.forEach { out.put(it) }
      return out
    }

    val methods = getStringArray(
      "allowedAuthMethods",
      listOf("PAN_ONLY", "CRYPTOGRAM_3DS")
    )
    val networks = getStringArray(
      "allowedCardNetworks",
      listOf("VISA", "MASTERCARD", "AMEX", "DISCOVER", "JCB")
    )

    // A missing or non-boolean value counts as false.
    val existingPaymentMethodRequired = if (options != null && options.hasKey("existingPaymentMethodRequired") && options.getType("existingPaymentMethodRequired") == ReadableType.Boolean) {
      options.getBoolean("existingPaymentMethodRequired")
    } else {
      false
    }

    val cardMethod = JSONObject()
      .put("type", "CARD")
      .put(
        "parameters",
        JSONObject()
          .put("allowedAuthMethods", methods)
          .put("allowedCardNetworks", networks)
      )

    json.put("allowedPaymentMethods", JSONArray().put(cardMethod))
    json.put("existingPaymentMethodRequired", existingPaymentMethodRequired)
    return json
  }

  private fun buildPaymentDataRequestStrict(paymentData: ReadableMap): JSONObject {
    val walletEnv = if (requireString(paymentData, "environment").equals("PRODUCTION", ignoreCase = true)) {
      WalletConstants.ENVIRONMENT_PRODUCTION
    } else {
      WalletConstants.ENVIRONMENT_TEST
    }

    val countryCode = requireString(paymentData, "countryCode")
    val currencyCode = requireString(paymentData, "currencyCode")
    // When totalPrice is absent, it is the sum of paymentSummaryItems amounts. Unparsable or
    // missing amounts add 0, e.g. "10.00", "2.5", "abc" give "12.50", and no items give "0.00".
    // Locale.US keeps a dot as the decimal separator on every device locale.
    var totalPrice = paymentData.getString("totalPrice")
    if (totalPrice == null) {
      // fallback sum from items
      var sum = 0.0
      if (paymentData.hasKey("paymentSummaryItems") && paymentData.getType("paymentSummaryItems") == ReadableType.Array) {
        val arr = paymentData.getArray("paymentSummaryItems")
        if (arr != null) {
          for (i in 0 until arr.size()) {
            val item = arr.getMap(i)
            sum += item?.getString("amount")?.toDoubleOrNull() ?: 0.0
          }
        }
      }
      totalPrice = String.format(Locale.US, "%.2f", sum)
    }
    // Defaults to FINAL when absent.
    val totalPriceStatus = paymentData.getString("totalPriceStatus") ?: "FINAL"

    val allowedAuthMethods = requireArrayStrings(paymentData, "allowedAuthMethods")
    val allowedCardNetworks = requireArrayStrings(paymentData, "allowedCardNetworks")

    val gateway = requireString(paymentData, "gateway")
    // Either field name is accepted for the gateway merchant id
    val gatewayMerchantId: String = when {
      paymentData.hasKey("gatewayMerchantId") -> requireString(paymentData, "gatewayMerchantId")
      paymentData.hasKey("merchantId") -> requireString(paymentData, "merchantId")
      else -> throw IllegalArgumentException("Missing required gatewayMerchantId/merchantId")
    }

    val merchantName = requireString(paymentData, "merchantName")

    // Only sent in production
    val googleMerchantId: String? = paymentData.getString("googleMerchantId")

    val root = JSONObject()
      .put("apiVersion", 2)
      .put("apiVersionMinor", 0)

    val tokenization = JSONObject()
      .put("type", "PAYMENT_GATEWAY")
      .put(
        "parameters",
        JSONObject()
          .put("gateway", gateway)
          .put("gatewayMerchantId", gatewayMerchantId)
      )

    val cardParams = JSONObject()
      .put("allowedAuthMethods", toJsonArray(allowedAuthMethods))
      .put("allowedCardNetworks", toJsonArray(allowedCardNetworks))

    // Billing address defaults to not required; the format defaults to MIN and is sent either way.
    val billingAddressRequired = if (paymentData.hasKey("billingAddressRequired") && paymentData.getType("billingAddressRequired") == ReadableType.Boolean) paymentData.getBoolean("billingAddressRequired") else false
    val billingAddressFormat = paymentData.getString("billingAddressFormat") ?: "MIN"
    cardParams.put("billingAddressRequired", billingAddressRequired)
    cardParams.put("billingAddressParameters", JSONObject().put("format", billingAddressFormat))

    val cardMethod = JSONObject()
      .put("type", "CARD")
      .put("parameters", cardParams)
      .put("tokenizationSpecification", tokenization)

    root.put("allowedPaymentMethods", JSONArray().put(cardMethod))
    // emailRequired and shippingAddressRequired each default to false when missing or non-boolean.
    root.put("emailRequired", if (paymentData.hasKey("emailRequired") && paymentData.getType("emailRequired") == ReadableType.Boolean) paymentData.getBoolean("emailRequired") else false)
    root.put("shippingAddressRequired", if (paymentData.hasKey("shippingAddressRequired") && paymentData.getType("shippingAddressRequired") == ReadableType.Boolean) paymentData.getBoolean("shippingAddressRequired") else false)
    root.put(
      "transactionInfo",
      JSONObject()
        .put("totalPriceStatus", totalPriceStatus)
        .put("totalPrice", totalPrice)
        .put("currencyCode", currencyCode)
        .put("countryCode", countryCode)
    )
    val merchantInfo = JSONObject().put("merchantName", merchantName)
    if (walletEnv == WalletConstants.ENVIRONMENT_PRODUCTION && googleMerchantId != null) {
      merchantInfo.put("merchantId", googleMerchantId)
    }
    root.put("merchantInfo", merchantInfo)

    return root
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Also ignores the result when no payment is pending, for example after
    // onCatalystInstanceDestroy cleared the promise.
    if (requestCode != LOAD_PAYMENT_DATA_REQUEST_CODE) return
    val promise = paymentPromise ?: return
    when (resultCode) {
      Activity.RESULT_OK -> {
        if (data == null) {
          promise.reject("NO_PAYMENT_DATA", "Missing PaymentData in result")
          paymentPromise = null
          return
        }
        try {
          val paymentData = PaymentData.getFromIntent(data)
          // A null PaymentData becomes "", which JSONObject rejects. That, or any missing key
          // along the token path, is reported as TOKEN_PARSE_ERROR.
          val json = paymentData?.toJson() ?: ""
          val tokenJson = JSONObject(json)
            .getJSONObject("paymentMethodData")
            .getJSONObject("tokenizationData")
            .getString("token")
          // Card network and details, when the result carries them
          val paymentMethodData = JSONObject(json).optJSONObject("paymentMethodData")
          val info = paymentMethodData?.optJSONObject("info")
          val result = Arguments.createMap()
          result.putString("token", tokenJson)
          // optString with a null fallback returns null for an absent key, so absent fields are
          // omitted from the result map.
          info?.optString("cardNetwork", null)?.let { result.putString("cardNetwork", it) }
          info?.optString("cardDetails", null)?.let { result.putString("cardDetails", it) }
          promise.resolve(result)
        } catch (e: Exception) {
          promise.reject("TOKEN_PARSE_ERROR", e)
        } finally {
          // Clears the promise whether parsing succeeded or failed.
          paymentPromise = null
        }
      }
      Activity.RESULT_CANCELED -> {
        promise.reject("USER_CANCELED", "User canceled Google Pay")
        paymentPromise = null
      }
      AutoResolveHelper.RESULT_ERROR -> {
        // With no status in the intent, the message becomes "Unknown Code: Unknown error".
        val status: Status? = AutoResolveHelper.getStatusFromIntent(data)
        val message = "${status?.statusCode ?: "Unknown Code"}: ${status?.statusMessage ?: "Unknown error"}"
        promise.reject("GOOGLE_PAY_ERROR", message)
        paymentPromise = null
      }
      else -> {
        val message = "Unknown result code: $resultCode"
        promise.reject("UNKNOWN_RESULT", message)
        paymentPromise = null
      }
    }
  }

  /**
   * No-op; required by ActivityEventListener.
   */
  override fun onNewIntent(intent: Intent) {}

  /**
   * Unregisters the listener and drops the cached state. A pending payment promise is discarded
   * without being settled.
   */
  override fun onCatalystInstanceDestroy() {
    reactApplicationContext.removeActivityEventListener(this)
    paymentsClient = null
    paymentPromise = null
    currentWalletEnv = null
  }

  /**
   * Throws when the key is absent, is not a string or is blank, e.g. "  " fails with the
   * empty-value message.
   */
  private fun requireString(map: ReadableMap, key: String): String {
    if (!map.hasKey(key) || map.getType(key) != ReadableType.String) {
      throw IllegalArgumentException("Missing or invalid required string: $key")
    }
    val value = map.getString(key) ?: ""
    if (value.isBlank()) {
      throw IllegalArgumentException("Empty value for required string: $key")
    }
    return value
  }

  /**
   * Skips null and blank entries, e.g. ["VISA", "", null] gives ["VISA"]; if nothing remains, it
   * throws.
   */
  private fun requireArrayStrings(map: ReadableMap, key: String): List<String> {
    if (!map.hasKey(key) || map.getType(key) != ReadableType.Array) {
      throw IllegalArgumentException("Missing or invalid required array: $key")
    }
    val arr = map.getArray(key)!!
    val out = mutableListOf<String>()
    for (i in 0 until arr.size()) {
      val s = arr.getString(i) ?: ""
      if (s.isNotBlank()) out.add(s)
    }
    if (out.isEmpty()) {
      throw IllegalArgumentException("Empty array for required field: $key")
    }
    return out
  }

  /**
   * Keeps the list order.
   */
  private fun toJsonArray(items: List<String>): JSONArray {
    val arr = JSONArray()
    items.forEach { arr.put(it) }
    return arr
  }
}
