/*
 * A base for host-driven tests. It gives each test a fresh JsHost and collects only the indented
 * outcome lines, dropping the echoed input lines.
 */
package com.misatix

import com.misatix.host.JsHost
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs lines through the host as the start does, and gives back their outcomes. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  private val outcomes = mutableListOf<String>()
  lateinit var host: JsHost

  @Before
  fun startHost() {
    // Outcomes can arrive from SDK threads, so the list is guarded.
    host = JsHost { if (it.startsWith("  ")) synchronized(outcomes) { outcomes += it.trim() } }
  }

  fun run(vararg lines: String): List<String> {
    // Cleared first, so each call returns only what its own lines produced.
    synchronized(outcomes) { outcomes.clear() }
    lines.forEach(host::run)
    return synchronized(outcomes) { outcomes.toList() }
  }
}
