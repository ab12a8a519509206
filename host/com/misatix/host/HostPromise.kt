/*
 * A Promise for running modules outside React Native: each way it settles becomes one text line
 * passed to the settled callback. resolve writes the value as JSON. Every reject overload funnels
 * into the four-argument form, so all rejections share one format.
 */
package com.misatix.host

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** The promise React Native hands a module: it reports how it settles. */
class HostPromise(private val settled: (String) -> Unit) : Promise {
  /**
   * For example, null becomes "resolve null", and a string becomes the string in JSON quotes.
   */
  override fun resolve(value: Any?) = settled("resolve ${JsHost.json(value)}")

  /**
   * A missing code becomes EUNSPECIFIED and a missing message falls back to the throwable's
   * message. userInfo never appears in the line. For example, reject(IllegalStateException("x"))
   * gives "reject EUNSPECIFIED x".
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settled("reject ${code ?: "EUNSPECIFIED"} ${message ?: throwable?.message}")

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("Deprecated in Java")
  override fun reject(message: String) = reject(null, message, null, null)
}
