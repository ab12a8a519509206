/*
 * Drives SecureStorageModule through the host's run, which takes module calls and biometric steps
 * as script lines and returns the lines they produced; each test compares those lines with the
 * expected outcome. Reading an item saved with Fingerprint access emits a prompt line, and it
 * resolves only after a biometric step answers it. None-access and plain items resolve at once.
 * The tests share the service singleton, its preferences, the JCA provider list and the package
 * manager's fingerprint feature. The two tests that change the prompt texts or the provider list
 * restore them afterwards.
 */
package com.misatix

import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.misatix.host.AndroidKeyStoreProvider
import com.misatix.modules.secureStorage.storage.SecureStorageService
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SecureStorageTest : HostTest() {
  /**
   * Saved with Fingerprint access, so every later read of "pin" waits on a biometric step.
   */
  private val savePin = """SecureStorageModule.saveItemWithConfig ["pin", "1234", {"access": "Fingerprint"}]"""
  /**
   * Title, subtitle and cancel label of the default prompt, as a read of a Fingerprint item emits
   * them.
   */
  private val prompt = """prompt "Biometric Authentication" "Use biometric authentication to complete" "Cancel""""

  @Test
  fun savesPlainAndFingerprintItems() {
    // A save resolves "Success" whether or not the item needs a fingerprint.
    assertEquals(listOf("resolve \"Success\"", "resolve \"Success\""),
      run(savePin, """SecureStorageModule.saveItem ["plain", "abc"]"""))
  }

  @Test
  fun readsAfterThePromptAndNullWhenAbsent() {
    // Trace: both saves succeed, and the "pin" read emits the prompt and resolves "1234" only
    // after biometric success. The plain read then resolves at once, and a key never saved gives
    // null rather than a rejection.
    assertEquals(listOf("resolve \"Success\"", "resolve \"Success\"", prompt, "resolve \"1234\"", "resolve \"abc\"", "resolve null"),
      run(savePin, """SecureStorageModule.saveItem ["plain", "abc"]""", """SecureStorageModule.getItem ["pin"]""",
        "biometric success", """SecureStorageModule.getItem ["plain"]""", """SecureStorageModule.getItem ["never"]"""))
  }

  @Test
  fun readsInANewProcessBeforeAnySave() {
    // Saved first, so that after the reset below there is a stored value for the recreated module
    // to read.
    run("""SecureStorageModule.saveItem ["plain", "abc"]""")
    // A new process: the service has no context or storage until the app's package creates the module.
    listOf("context", "preferences").forEach { SecureStorageService::class.java.getDeclaredField(it).apply { isAccessible = true }.set(SecureStorageService.shared, null) }
    // Reading "abc" back shows that the value outlives the cleared fields, because it is read from
    // the preferences once the module exists again.
    startHost()
    assertEquals(listOf("resolve \"abc\""), run("""SecureStorageModule.getItem ["plain"]"""))
  }

  @Test
  fun deletesOneAndAll() {
    // Deletes resolve null rather than "Success", and the "pin" read after deleteAll resolves null
    // with no prompt line before it.
    assertEquals(listOf("resolve \"Success\"", "resolve \"Success\"", "resolve null", "resolve null", "resolve null", "resolve null"),
      run(savePin, """SecureStorageModule.saveItem ["plain", "abc"]""", """SecureStorageModule.deleteItem ["plain"]""",
        """SecureStorageModule.getItem ["plain"]""", "SecureStorageModule.deleteAll []", """SecureStorageModule.getItem ["pin"]"""))
  }

  @Test
  fun localizedTextsShowInTheNextPrompt() {
    val out = run(savePin, """SecureStorageModule.setLocalizedTexts ["Unlock", "Touch the sensor", "Not now"]""",
      """SecureStorageModule.getItem ["pin"]""", "biometric success")
    // drop(1) skips the save's "Success"; setLocalizedTexts resolves null, and the very next
    // prompt already carries the new texts.
    assertEquals(listOf("resolve null", """prompt "Unlock" "Touch the sensor" "Not now"""", "resolve \"1234\""), out.drop(1))
    // Puts back the default texts that prompt holds, which other tests in this class compare
    // against.
    run("""SecureStorageModule.setLocalizedTexts ["Biometric Authentication", "Use biometric authentication to complete", "Cancel"]""")
  }

  @Test
  fun biometricAvailabilityFollowsTheDevice() {
    assertEquals(listOf("resolve true"), run("SecureStorageModule.isBiometricAuthAvailable []"))
    // From here on, Robolectric's package manager shadow reports no fingerprint feature, and
    // availability turns false.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false)
    assertEquals(listOf("resolve false"), run("SecureStorageModule.isBiometricAuthAvailable []"))
  }

  @Test
  fun getItemRejectCodes() {
    // Only the Fingerprint item "pin" is needed here; each of the three reads below rejects after
    // its own prompt line.
    run(savePin)
    // Cancel by the user (6), permanent lockout (3), temporary lockout (4).
    assertEquals(listOf(prompt, "reject 6 User canceled the authentication", prompt, "reject 3 Biometric sensor is disabled",
      prompt, "reject 4 Authentication failed"),
      run("""SecureStorageModule.getItem ["pin"]""", "biometric error 10", """SecureStorageModule.getItem ["pin"]""",
        "biometric error 9", """SecureStorageModule.getItem ["pin"]""", "biometric error 7"))
    // What is stored is not the service's JSON (1).
    val preferences = SecureStorageService::class.java.getDeclaredMethod("preferences")
      .apply { isAccessible = true }.invoke(SecureStorageService.shared) as SharedPreferences
    // This is the same store the module reads, reached through the service's private
    // preferences(). commit writes synchronously, so the read below sees "not json" at once.
    preferences.edit().putString("raw", "not json").commit()
    // Only the part before " Value" is compared, which leaves the rest of the rejection message
    // unchecked.
    assertEquals("reject 1", run("""SecureStorageModule.getItem ["raw"]""").single().substringBefore(" Value"))
  }

  @Test
  fun saveWithoutAKeyStoreRejects() {
    // With no provider named AndroidKeyStore, creating the master key fails and the save rejects
    // with code 5.
    Security.removeProvider("AndroidKeyStore")
    try {
      assertEquals(listOf("reject 5 Failed to create the master key"), run("""SecureStorageModule.saveItem ["k", "v"]"""))
    } finally {
      // A new provider instance finds any keys made earlier, because the stub keeps them in one
      // companion map.
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }

  @Test
  fun noneAccessReadsWithoutPrompt() {
    assertEquals(listOf("resolve \"Success\"", "resolve \"x\""),
      run("""SecureStorageModule.saveItemWithConfig ["k", "x", {"access": "None"}]""", """SecureStorageModule.getItem ["k"]"""))
  }

  @Test
  fun fingerprintItemWithoutFingerprintRejects() {
    run(savePin)
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false)
    // With the fingerprint feature off, the read rejects with code 4 at once, with no prompt line.
    assertEquals(listOf("reject 4 Authentication failed"), run("""SecureStorageModule.getItem ["pin"]"""))
  }
}
