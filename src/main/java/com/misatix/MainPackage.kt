/*
 * Lists everything JavaScript can reach: four native modules, each given the application context,
 * and the Google Pay button's view manager. JsHost builds its lists from this same package, so
 * anything added here also becomes callable from host lines.
 */
package com.misatix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.misatix.modules.appRestart.AppRestartModule
import com.misatix.modules.googlepay.GooglePayButtonManager
import com.misatix.modules.googlepay.GooglePayModule
import com.misatix.modules.nethone.NethoneManagerModule
import com.misatix.modules.secureStorage.SecureStorageModule

/** The app's native modules and views, as JavaScript sees them. */
class MainPackage : ReactPackage {
  /**
   * Each module is reachable under its own getName(), for example GooglePay, not under its class
   * name.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      SecureStorageModule(reactContext),
      NethoneManagerModule(reactContext),
      AppRestartModule(reactContext),
      GooglePayModule(reactContext),
    )

  /**
   * Its name, GooglePayButton, is what JsHost.showButton looks up.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(GooglePayButtonManager())
}
