/*
 * Runs a script file through one JsHost, printing each line and its outcomes.
 */
package com.misatix.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: `./start FILE` runs the app in Robolectric and each line of FILE through JsHost. */
@RunWith(RobolectricTestRunner::class)
class StartHost {
  @Test
  fun start() {
    val host = JsHost { println(it) }
    // The file path comes from the start.file system property, and blank lines are skipped.
    File(System.getProperty("start.file")).readLines().filter { it.isNotBlank() }.forEach(host::run)
  }
}
