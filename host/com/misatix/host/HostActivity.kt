/*
 * An activity that passes activity results on to the React context JsHost attaches to it, so that
 * native modules receive them.
 */
package com.misatix.host

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactContext

/** The host's activity: like ReactActivity, it forwards activity results to React Native. */
class HostActivity : FragmentActivity() {
  /**
   * Set by JsHost after the context is initialized.
   */
  var reactContext: ReactContext? = null

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // This is skipped while no context is attached, but super still runs for the fragments.
    reactContext?.onActivityResult(this, requestCode, resultCode, data)
  }
}
