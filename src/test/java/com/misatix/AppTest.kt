/*
 * Checks the names the app exposes to JavaScript, that a restart launches a new activity carrying
 * the app's launch intent, and that ValidationResult decodes from JSON with kotlinx serialization.
 */
package com.misatix

import com.ixsafen.api.client.data.ValidationResult
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : HostTest() {
  @Test
  fun packageGivesTheJsNames() {
    // Keys are the JS names the modules report, which are not always their class names.
    assertEquals(setOf("SecureStorageModule", "NethoneManagerModule", "AppRestart", "GooglePay"), host.modules.keys)
    assertEquals(setOf("GooglePayButton"), host.viewManagers.keys)
  }

  @Test
  fun restartStartsPhoenixWithTheLaunchIntent() {
    // single() fails unless the restart produces exactly one reported outcome, the activity start.
    val started = run("AppRestart.restart []").single()
    assertTrue(started, started.startsWith("started com.jakewharton.processphoenix.PhoenixActivity"))
    // The extras include the launcher intent, whose text names the LAUNCHER category and
    // MainActivity as the component.
    assertTrue(started, started.contains("cat=[android.intent.category.LAUNCHER]") && started.contains("cmp=com.misatix/.MainActivity"))
  }

  @Test
  fun validationResultDecodes() {
    assertEquals(ValidationResult(true), Json.decodeFromString<ValidationResult>("""{"valid": true}"""))
    assertEquals(ValidationResult(false), Json.decodeFromString<ValidationResult>("""{"valid": false}"""))
  }
}
