/*
 * Drives the Google Pay module and button through JsHost lines, and reaches private request
 * builders by reflection. It checks readiness, payment outcomes, request contents, and how the
 * button looks and reacts. Each payment starts from the shared data payload, and pay() expects
 * exactly one outcome per call. The test card set through Wallet is cleared after every test, so a
 * card cannot carry over into the next test.
 */
package com.misatix

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.wallet.Wallet
import com.misatix.host.HostPromise
import com.misatix.host.JsHost
import com.misatix.modules.googlepay.GooglePayButtonView
import com.misatix.modules.googlepay.GooglePayModule
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GooglePayTest : HostTest() {
  /**
   * The base TEST-environment payment data, with a plain totalPrice that the tests override or
   * remove.
   */
  private val data = JSONObject("""{"environment": "TEST", "countryCode": "DE", "currencyCode": "EUR", "totalPrice": "5.00",
    "allowedAuthMethods": ["PAN_ONLY"], "allowedCardNetworks": ["VISA"], "gateway": "example", "gatewayMerchantId": "gm-1",
    "merchantName": "Shop"}""")
  /**
   * Deliberately lacks its closing brace, so a test can append extra props before adding "}".
   */
  private val button = """button {"buttonType": 1, "buttonTheme": 1, "cornerRadius": 8, "allowedAuthMethods": ["PAN_ONLY"], "allowedCardNetworks": ["VISA"]"""

  @After
  fun noCard() = Wallet.setTestCard(null, null)

  /**
   * Merges the changes into a fresh copy of data. A change of null is read back as JSONObject.NULL
   * and is sent as an explicit JSON null.
   */
  private fun pay(changes: String = "{}") = run("GooglePay.startPayment [${JSONObject(data.toString()).apply {
    JSONObject(changes).let { c -> c.keys().forEach { put(it, c.get(it)) } } }}]").single()

  private fun module() = host.modules.getValue("GooglePay") as GooglePayModule

  /**
   * Invokes the first declared method with that name, private or not, on the registered module
   * instance.
   */
  private fun <T> call(name: String, vararg args: Any?): T = module().javaClass.declaredMethods.first { it.name == name }
    .apply { isAccessible = true }.invoke(module(), *args) as T

  @Test
  fun debugInfoNamesThePackage() {
    assertEquals(listOf("""resolve {"installerPackageName":null,"packageName":"com.misatix","signingCertSha1":[]}"""),
      run("GooglePay.getDebugInfo []"))
  }

  @Test
  fun canMakePaymentsOnlyWithAnAllowedCard() {
    val visaOnly = """GooglePay.canMakePayments [{"environment": "PRODUCTION", "allowedCardNetworks": ["VISA"]}]"""
    // With no test card set, readiness is expected to resolve false with a reason, not to reject.
    assertEquals(listOf("""resolve {"result":false,"reason":"isReadyToPay returned false"}"""), run("GooglePay.canMakePayments []"))
    Wallet.setTestCard("JCB", "0005")
    // Once a JCB card is set, the default networks accept it, but a VISA-only request still
    // resolves false.
    assertEquals(listOf("""resolve {"result":true}""", """resolve {"result":false,"reason":"isReadyToPay returned false"}"""),
      run("GooglePay.canMakePayments []", visaOnly))
  }

  @Test
  fun paymentWithoutCardIsCanceledAndBadInputRejected() {
    assertEquals("reject USER_CANCELED User canceled Google Pay", pay())
    // An explicit null countryCode is expected to reject as invalid input before anything is
    // shown.
    assertEquals("reject INVALID_INPUT Missing or invalid required string: countryCode", pay("""{"countryCode": null}"""))
  }

  @Test
  fun buttonBuildsGreysAndPresses() {
    // A corner radius of 8 is expected to reach the button's background, and pressing is expected
    // to emit onPress with an empty map.
    assertEquals(listOf("button \"Pay\" enabled=true alpha=1.0 radius=8.0", "event onPress {}"), run("$button}", "press"))
    val shown = host.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GooglePayButtonView
    // Setting the radius directly on the view is expected to reshape the inner button's background
    // at once.
    shown.setCornerRadius(12)
    assertEquals(12f, (shown.getChildAt(0).background as GradientDrawable).cornerRadius, 0f)
    // When disabled, the button is expected to be greyed to alpha 0.5, and the host refuses to
    // press it.
    assertEquals(listOf("button \"Pay\" enabled=false alpha=0.5 radius=8.0", "the button is disabled"), run("""$button, "disabled": true}""", "press"))
    // With no allowed networks, no inner button is expected, so there is nothing to press.
    assertEquals(listOf("no button", "nothing to press"), run(button.replace("[\"VISA\"]", "[]") + "}", "press"))
  }

  @Test
  fun requestIsBuiltFromThePaymentData() {
    val production = JSONObject(data.toString()).put("environment", "PRODUCTION").put("googleMerchantId", "G-1").put("merchantId", "m-1")
      .put("paymentSummaryItems", JSONArray("""[{"amount": "10.00"}, {"amount": "2.5"}, {"amount": "x"}]"""))
    // Without totalPrice, the total has to come from the summary items: 10.00 plus 2.5 gives
    // 12.50, and the expectation leaves "x" out.
    production.remove("totalPrice")
    val locale = Locale.getDefault()
    // A German locale would print a decimal comma, so "12.50" checks that the total is formatted
    // with a dot whatever the default locale is.
    Locale.setDefault(Locale.GERMANY)
    val request = try { call<JSONObject>("buildPaymentDataRequestStrict", JsHost.readable(production)) } finally { Locale.setDefault(locale) }
    assertEquals("12.50", request.getJSONObject("transactionInfo").getString("totalPrice"))
    assertEquals("gm-1", request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
      .getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("gatewayMerchantId"))
    assertEquals("G-1", request.getJSONObject("merchantInfo").getString("merchantId"))
    val test = call<JSONObject>("buildPaymentDataRequestStrict", JsHost.readable(JSONObject(data.toString()).put("googleMerchantId", "G-1")))
    // In the TEST environment, merchantId is expected to be absent even when googleMerchantId is
    // given.
    assertTrue(!test.getJSONObject("merchantInfo").has("merchantId"))
    val ready = call<JSONObject>("buildIsReadyToPayRequest", null as ReadableMap?)
    // With no input, readiness is expected to allow these five networks in this order.
    assertEquals("""["VISA","MASTERCARD","AMEX","DISCOVER","JCB"]""", ready.getJSONArray("allowedPaymentMethods")
      .getJSONObject(0).getJSONObject("parameters").getJSONArray("allowedCardNetworks").toString())
  }

  @Test
  fun paymentResultsSettleThePromise() {
    Wallet.setTestCard("VISA", "4242")
    val paid = JSONObject(pay().removePrefix("resolve "))
    assertTrue(paid.getString("token").startsWith("example_"))
    assertEquals(listOf("VISA", "4242"), listOf(paid.getString("cardNetwork"), paid.getString("cardDetails")))
    // A PRODUCTION payment without a merchant id is expected to be rejected, with the Wallet error
    // status in the message.
    assertEquals("reject GOOGLE_PAY_ERROR 10: merchantInfo.merchantId is required in PRODUCTION", pay("""{"environment": "PRODUCTION"}"""))
    val outcomes = mutableListOf<String>()
    // Each round starts two payments. The second is rejected at once as in progress. Then result
    // code 991 settles the first: 42 gives UNKNOWN_RESULT, RESULT_OK with no intent gives
    // NO_PAYMENT_DATA, and RESULT_OK with an empty intent gives TOKEN_PARSE_ERROR.
    for ((resultCode, intent) in listOf(42 to Intent(), Activity.RESULT_OK to null, Activity.RESULT_OK to Intent())) {
      module().startPayment(JsHost.readable(data) as ReadableMap, HostPromise { outcomes += it })
      module().startPayment(JsHost.readable(data) as ReadableMap, HostPromise { outcomes += it })
      module().onActivityResult(host.activity, 991, resultCode, intent)
      shadowOf(Looper.getMainLooper()).idle()
    }
    // substringBefore(" at ") cuts every outcome at its first " at ", so only the code and the
    // start of the message are compared.
    assertEquals(listOf("reject PAYMENT_IN_PROGRESS A payment is already in progress", "reject UNKNOWN_RESULT Unknown result code: 42",
      "reject PAYMENT_IN_PROGRESS A payment is already in progress", "reject NO_PAYMENT_DATA Missing PaymentData in result",
      "reject PAYMENT_IN_PROGRESS A payment is already in progress", "reject TOKEN_PARSE_ERROR End of input"),
      outcomes.map { it.substringBefore(" at ") })
  }
}
