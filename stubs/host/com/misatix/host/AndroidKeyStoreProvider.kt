/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory JCA provider of
 * that name whose AES key generator keeps each key under its KeyGenParameterSpec alias. The host's
 * part (the start and the tests) installs it, never the app.
 */
package com.misatix.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device key store") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  companion object {
    private val keys = Collections.synchronizedMap(LinkedHashMap<String, Key>())
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the time of the call, not the time the key was stored, as Android's key store does.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
      keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("encoded keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("certificates")
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
      throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      random?.let { this.random = it }
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialized" }
      // Only the alias and key size are read from the spec, so purposes and user-authentication
      // settings go unenforced, unlike Android's key store. The key's bytes are also readable
      // through getEncoded, which gives null for Android key store keys.
      val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also(random::nextBytes)
      return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
    }
  }
}
