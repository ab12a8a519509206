/*
 * Makes the application the React Native host, serving MainPackage's modules from the bundled
 * index entry with developer support off. It also starts the profiler when the process starts.
 */
package com.misatix

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.misatix.modules.nethone.NethoneErrorHandler
import com.sytalor.library.Profiler
import com.sytalor.library.ProfilerException

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(MainPackage())

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = false
  }

  override fun onCreate() {
    super.onCreate()
    // An initialization failure goes to NethoneErrorHandler instead of ending startup. Only
    // ProfilerException is caught, so other errors still escape onCreate.
    try {
      Profiler.initialize(this)
    } catch (e: ProfilerException) {
      NethoneErrorHandler.handleInitException(e)
    }
  }
}
