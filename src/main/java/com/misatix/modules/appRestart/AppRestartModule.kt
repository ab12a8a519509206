/*
 * Exposes one JS-callable restart method that relaunches the app in a fresh process through
 * ProcessPhoenix, which discards all in-memory native and JS state.
 */
package com.misatix.modules.appRestart

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.jakewharton.processphoenix.ProcessPhoenix

class AppRestartModule internal constructor(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  // Restarts the whole app process
  @ReactMethod
  fun restart() {
    ProcessPhoenix.triggerRebirth(reactApplicationContext)
  }

  companion object {
    /**
     * JS looks the module up by this string.
     */
    const val NAME = "AppRestart"
  }
}
