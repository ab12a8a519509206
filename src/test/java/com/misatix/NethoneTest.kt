/*
 * Checks the attempt lifecycle of NethoneManagerModule through host lines, and that a second
 * profiler start is logged instead of thrown.
 */
package com.misatix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class NethoneTest : HostTest() {
  @Test
  fun attemptStartsFinishesAndCancels() {
    val out = run(
      "NethoneManagerModule.startAttempt [{}]", "NethoneManagerModule.finishAttempt []",
      "NethoneManagerModule.startAttempt [{}]", "NethoneManagerModule.cancelAttempt []")
    // Each start is expected to resolve a 36-character lowercase hex-and-dash string, and a second
    // start a different one.
    assertTrue(out[0], out[0].matches(Regex("resolve \"[0-9a-f-]{36}\"")))
    assertNotEquals(out[0], out[2])
    assertEquals(listOf("resolve null", "resolve null"), listOf(out[1], out[3]))
  }

  @Test
  fun finishOrCancelWithNoAttemptRejects() {
    // With no code given, the rejections show HostPromise's EUNSPECIFIED fallback.
    assertEquals(
      listOf("reject EUNSPECIFIED No attempt is running to finish", "reject EUNSPECIFIED No attempt is running to cancel"),
      run("NethoneManagerModule.finishAttempt []", "NethoneManagerModule.cancelAttempt []"))
  }

  @Test
  fun startUpFailureIsLogged() {
    // The profiler is set going once per process: a second start of the app fails, and is logged.
    RuntimeEnvironment.getApplication().onCreate()
    // The failure is expected under the NETHONE log tag, with the profiler's own message.
    assertTrue(ShadowLog.getLogsForTag("NETHONE").any { it.msg == "Profiler is already initialized" })
  }
}
