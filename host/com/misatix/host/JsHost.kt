/*
 * Plays React Native's part for the start and the tests: it makes the host's context around an
 * activity, takes the app's package from MainApplication's React Native host, and runs lines of
 * JS calls (`Module.method [args]`) and of what a person, the device or Android does.
 */
package com.misatix.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.security.Security
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * One instance is one run of the app. The constructor builds the device and the context, then
 * run() takes one line at a time. run echoes each input line unindented, while every outcome goes
 * to out indented by two spaces, which is how HostTest tells them apart.
 */
class JsHost(private val out: (String) -> Unit) {
  val application = RuntimeEnvironment.getApplication()
  /**
   * setup() drives the activity through create, start and resume, so it is already resumed when it
   * is handed to onHostResume.
   */
  val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  val reactContext = BridgeReactContext(application)
  val modules: Map<String, NativeModule>
  val viewManagers: Map<String, ViewManager<*, *>>
  /**
   * Counts the promises handed out and not yet settled. It is atomic because a module may settle
   * from an SDK thread while settle() polls on the test thread.
   */
  private val pending = AtomicInteger()
  private var view: ViewGroup? = null
  /**
   * The biometric prompt that settle() last saw, so each prompt is reported only once, when it
   * first appears.
   */
  private var prompt: Any? = null
  /**
   * How many posted notifications have already been reported.
   */
  private var notifications = 0

  init {
    // The device: its key store, its fingerprint sensor with strong biometrics, the granted permissions.
    Security.addProvider(AndroidKeyStoreProvider())
    shadowOf(application).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT, Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
    Shadow.extract<ShadowBiometricManager>(application.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    // The context must hold a CatalystInstance before modules are built from it. Here that
    // instance is the proxy whose JS modules turn calls into reported events.
    reactContext.initializeWithInstance(catalystInstance())
    reactContext.onHostResume(activity)
    // Lets HostActivity forward activity results to the modules listening through this context.
    activity.reactContext = reactContext
    val nativeHost = (application as ReactApplication).reactNativeHost
    // getPackages is protected on ReactNativeHost, so it is looked up on that class and made
    // accessible in order to get the app's own package list.
    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(nativeHost) as List<ReactPackage>
    // Keyed by the name JavaScript uses, for example AppRestart. If two modules share a name,
    // associateBy keeps the later one.
    modules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.name }
    viewManagers = packages.flatMap { it.createViewManagers(reactContext) }.associateBy { it.name }
  }

  /** Runs one line and reports each outcome. */
  fun run(line: String) {
    out(line)
    // Splits off only the first word. "GooglePay.startPayment [{...}]" gives the target and the
    // JSON array text; "press" gives an empty rest.
    val words = line.trim().split(Regex("\\s+"), 2)
    val rest = words.getOrElse(1) { "" }
    when (words[0]) {
      "biometric" -> answerPrompt(rest)
      "button" -> showButton(JSONObject(rest))
      "press" -> press()
      "push" -> push(rest)
      else -> call(words[0], JSONArray(rest.ifBlank { "[]" }))
    }
    // Every line, whatever its kind, ends by waiting for pending promises and then reporting the
    // prompts, notifications and activity starts it caused.
    settle()
  }

  private fun call(target: String, args: JSONArray) {
    // The target must contain a dot; everything after the first dot is the method name.
    val (moduleName, methodName) = target.split('.', limit = 2)
    val module = modules[moduleName] ?: return report("no module $moduleName")
    // Only @ReactMethod methods are reachable, as from JavaScript. With overloads, the first one
    // reflection lists wins.
    val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: return report("no method $target")
    // Arguments line up with parameter positions, and a Promise parameter takes an index too. For
    // startPayment(map, promise), element 0 of the JSON array becomes the map. Indexes past the
    // array's end give null through opt.
    val values = method.parameterTypes.mapIndexed { i, type ->
      if (type == Promise::class.java) promise() else argument(type, args.opt(i))
    }
    // Only exceptions thrown inside the module method are reported here. A failing argument
    // conversion, or a failure of invoke itself, propagates out of run.
    try {
      method.invoke(module, *values.toTypedArray())
    } catch (e: InvocationTargetException) {
      report("error ${e.targetException}")
    }
  }

  private fun promise(): Promise {
    // The promise is counted before the module sees it, so settle() waits for it even if it
    // resolves on another thread.
    pending.incrementAndGet()
    // The report comes before the decrement, so once settle() sees zero the outcome has already
    // been written.
    return HostPromise { report(it); pending.decrementAndGet() }
  }

  private fun answerPrompt(answer: String) {
    // An answer is either "success" or an error code with an optional message. "biometric 10
    // Canceled" fails the session with code 10 and message "Canceled". "biometric 7" fails it with
    // code 7 and message "error 7".
    val words = answer.split(" ", limit = 3)
    if (words[0] == "success") {
      ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    } else {
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(words[1].toInt(), words.getOrElse(2) { "error ${words[1]}" })
    }
  }

  private fun showButton(props: JSONObject) {
    @Suppress("UNCHECKED_CAST")
    val manager = viewManagers.getValue("GooglePayButton") as ViewManager<View, *>
    // The tag comes from the companion's counter, so each shown button gets a fresh one across
    // every host in the process.
    val shown = manager.createView(++tags, ThemedReactContext(reactContext, activity), null, null, JSResponderHandler()) as ViewGroup
    manager.updateProperties(shown, ReactStylesDiffMap(readable(props) as ReadableMap))
    // Replacing the content view drops the previous button, so press() only ever reaches the
    // latest one.
    activity.setContentView(shown)
    view = shown
    val button = shown.getChildAt(0)
    // The manager's view holds the actual button as child 0. When there is no child, as the tests
    // expect when no card networks are allowed, only "no button" is reported.
    report(if (button == null) "no button" else "button \"${(button as? TextView)?.text}\" enabled=${button.isEnabled} alpha=${button.alpha} radius=${(button.background as? GradientDrawable)?.cornerRadius}")
  }

  private fun press() {
    val button = view?.getChildAt(0) ?: return report("nothing to press")
    if (button.isEnabled) button.performClick() else report("the button is disabled")
  }

  private fun push(what: String) {
    // The two forms are "token VALUE" and "message JSON". Both need a space after the kind, or the
    // destructuring fails.
    val (kind, value) = what.split(' ', limit = 2)
    // Finds the app's own messaging service through its manifest declaration. first() throws if
    // the package declares none.
    val info = application.packageManager.queryIntentServices(
      Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.packageName), 0).first().serviceInfo
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<FirebaseMessagingService>
    val service = Robolectric.buildService(type).create().get()
    if (kind == "token") {
      service.onNewToken(value)
      report("braze token ${Braze.getInstance(application).registeredPushToken}")
      // Reads what the app stored under afUninstallToken in the appsflyer-data preferences file.
      report("appsflyer token ${application.getSharedPreferences("appsflyer-data", 0).all["afUninstallToken"]}")
    } else {
      val data = JSONObject(value)
      service.onMessageReceived(RemoteMessage(Bundle().apply { data.keys().forEach { putString(it, data.getString(it)) } }))
      // No promise tracks a pushed message, so the wait ends only when a notification beyond those
      // already reported is posted, or when the time limit passes.
      settle { shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.size > notifications }
    }
  }

  /** Lets the main thread and the SDKs' threads run until what was asked of them is done. */
  private fun settle(done: () -> Boolean = { pending.get() == 0 || ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it != prompt } }) {
    // The default condition also stops at a prompt not seen before, because that prompt's promise
    // stays pending until a later biometric line answers it. The two-second ceiling ends any other
    // wait, and the line then ends with whatever was reported.
    val end = System.currentTimeMillis() + 2000
    while (true) {
      // Running the queued main-looper tasks each round lets callbacks that SDK threads posted
      // back to the main thread execute.
      shadowOf(Looper.getMainLooper()).idle()
      if (done() || System.currentTimeMillis() > end) break
      Thread.sleep(10)
    }
    // The prompt is compared by identity with the last one seen, so it stays unreported on later
    // lines until a different prompt replaces it.
    val current = ShadowBiometricPrompt.getCurrentPrompt()
    if (current != null && current != prompt) report("prompt \"${current.title}\" \"${current.subtitle}\" \"${current.negativeButtonText}\"")
    prompt = current
    val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
    // Only notifications past the reported count are new. For example, with 1 reported and 3
    // posted, the last two are reported and the count becomes 3.
    posted.drop(notifications).forEach {
      report("notification \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\" \"${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
    }
    notifications = posted.size
    while (true) {
      // Drains every activity start since the last line, reporting the class and each extra as
      // key=value.
      val started = shadowOf(application).nextStartedActivity ?: break
      val extras = started.extras?.let { e -> e.keySet().joinToString(" ") { "$it=${e.get(it)}" } }
      report("started ${started.component?.className} $extras")
    }
  }

  /**
   * Synchronized because promises and JS events may report from other threads while the test
   * thread reports.
   */
  @Synchronized private fun report(outcome: String) = out("  $outcome")

  private fun catalystInstance(): CatalystInstance {
    // Both queue proxies only satisfy lookups. Every configuration method returns the thread
    // proxy, and the thread's methods return null or a zero default.
    val thread = proxy(MessageQueueThread::class.java) { _, _ -> null }
    val queues = proxy(ReactQueueConfiguration::class.java) { _, _ -> thread }
    // Only the queue configuration and JS modules get answers. Any other instance method gets the
    // default for its return type.
    return proxy(CatalystInstance::class.java) { name, args ->
      when (name) {
        "getReactQueueConfiguration" -> queues
        "getJSModule" -> proxy(args!![0] as Class<*>) { _, call ->
          report("event ${call!!.first { it is String }} ${json(call.last())}")
          null
        }
        else -> null
      }
    }
  }

  companion object {
    /**
     * Shared by all hosts in the process, so view tags never repeat between tests.
     */
    private var tags = 0

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, handle: (String, Array<Any?>?) -> Any?): T =
      Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
          "hashCode" -> System.identityHashCode(self)
          "equals" -> self === args?.get(0)
          "toString" -> type.simpleName
          else -> handle(method.name, args) ?: when (method.returnType) {
            // Returning null for a primitive return type would make the proxy throw
            // NullPointerException, so boolean, int and long get false, 0 and 0L instead.
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
          }
        }
      } as T

    private fun argument(type: Class<*>, value: Any?): Any? = when {
      // JSON null, whether explicit or from a missing element, becomes Kotlin null for any
      // parameter type.
      value == null || value == JSONObject.NULL -> null
      // A JSON number may parse as Integer, Long or Double, so it is converted to the exact type
      // the parameter wants. For example, 8.0 passed to an int parameter becomes 8.
      type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
      type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
      else -> readable(value)
    }

    /** JSON as React Native hands it to a module: maps and arrays become ReadableMap and ReadableArray. */
    fun readable(value: Any?): Any? = when (value) {
      is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, readable(value.get(it))) }.toList().toTypedArray())
      is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { readable(value.get(it)) })
      JSONObject.NULL -> null
      else -> value
    }

    /** What JavaScript receives, as JSON. */
    fun json(value: Any?): String = plain(value).let { if (it is String) JSONObject.quote(it) else it.toString() }

    /**
     * Recursively turns React Native containers into org.json values. null becomes JSONObject.NULL
     * so it prints as null inside objects and arrays.
     */
    private fun plain(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is ReadableMap -> plain(value.toHashMap())
      is ReadableArray -> plain(value.toArrayList())
      is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), plain(v)) } }
      is List<*> -> JSONArray(value.map(::plain))
      else -> value
    }
  }
}
