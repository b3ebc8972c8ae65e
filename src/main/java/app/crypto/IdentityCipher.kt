/*
 * Seals and opens the identity file's bytes for IdentityStore. encrypt puts the IV the cipher
 * picked in front of the GCM output, and decrypt splits that IV back off to set up its cipher
 * before opening the rest. Both get their key through key(), which creates it in the keystore when
 * the alias is missing, so the first seal or open on a device makes the key.
 */
package app.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The cipher of the herdr identity file: AES-256-GCM under a key kept in the Android keystore
 * (alias [alias]). A sealed blob is the 12-byte IV followed by the ciphertext and tag.
 */
class IdentityCipher(private val alias: String = "herdr-identity") {

    fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The keystore key lets the cipher choose a random IV at init, so it is read back and
        // prepended because decrypt needs the same IV: 12 IV bytes plus 5 plain bytes plus a
        // 16-byte tag give 33 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    fun decrypt(sealed: ByteArray): ByteArray {
        // Input no longer than the IV has no ciphertext or tag and fails here with
        // IllegalArgumentException; IdentityStore's load catches it and falls back to its initial
        // document.
        require(sealed.size > IV_SIZE) { "Sealed data is too short." }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length must match what encrypt produced; doFinal throws if the tag does
        // not verify, for instance under another key.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, IV_SIZE))
        return cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE)
    }

    private fun key(): SecretKey {
        // The Android keystore is opened with load(null), taking no stream or password.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // Reached only when the alias holds no secret key; the new key is limited to GCM without
        // padding, so TRANSFORMATION must stay AES/GCM/NoPadding.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
    }
}
