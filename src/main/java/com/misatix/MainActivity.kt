/*
 * The launcher activity, which renders the JavaScript component registered as misatix.
 */
package com.misatix

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "misatix"
}
