/*
 * Feeds token and message pushes into the app's messaging service and checks what reaches Braze,
 * AppsFlyer and the notification tray.
 */
package com.misatix

import org.junit.Assert.assertEquals
import org.junit.Test

class PushTest : HostTest() {
  @Test
  fun newTokenReachesBrazeAndAppsFlyer() {
    // A second token is expected to replace the first in both places.
    assertEquals(listOf("braze token tok-1", "appsflyer token tok-1", "braze token tok-2", "appsflyer token tok-2"),
      run("push token tok-1", "push token tok-2"))
  }

  @Test
  fun brazeMessageIsPosted() {
    // Braze-flagged data is expected to post one notification, titled from t with text from a.
    assertEquals(listOf("notification \"Hello\" \"Your order shipped\""),
      run("""push message {"_ab": "true", "t": "Hello", "a": "Your order shipped"}"""))
  }

  @Test
  fun otherMessageIsLeftAlone() {
    // Nothing is posted, so the wait runs to its two-second limit and the list stays empty.
    assertEquals(emptyList<String>(), run("""push message {"from": "other", "body": "not Braze's"}"""))
  }
}
