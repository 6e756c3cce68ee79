/*
 * Encrypts password strings with AES-GCM under one 256-bit key and stores them in the app
 * database, one record per origin and username. The key is kept in encrypted preferences. It is
 * created on the first call to encrypt or decrypt, then reused on every later call. save encrypts
 * a password and then inserts or updates its record. lookup reads all records for an origin and
 * decrypts each one. generate makes random passwords and touches no stored state.
 */
package com.telsalio.idm.android.browser

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.SavedPassword
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * Saves passwords in the app database, encrypted with an AES-GCM key that is
 * itself kept in an EncryptedSharedPreferences file.
 *
 * Each saved record holds:
 *   - cipher : Base64 of (ciphertext+tag)
 *   - iv     : Base64 of the GCM IV
 */
class PasswordVault(private val context: Context) {

    private val masterAlias = "_androidx_security_master_key_"

    /**
     * Built on first access. Preference names are encrypted with AES256_SIV and values with
     * AES256_GCM, both under a master key that is itself AES256_GCM.
     */
    private val prefs: SharedPreferences by lazy {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "fame_vault",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    private fun aesKey(): SecretKey {
        synchronized(PasswordVault::class.java) {
            val existing = prefs.getString("aes_key", null)
            if (existing != null) {
                return SecretKeySpec(Base64.decode(existing, Base64.NO_WRAP), "AES")
            }
            val gen = KeyGenerator.getInstance("AES")
            gen.init(256)
            val k = gen.generateKey()
            // The lock is shared by every vault, so callers racing on first use all get the one
            // key; commit() has it on disk before anything is encrypted with it.
            prefs.edit().putString("aes_key", Base64.encodeToString(k.encoded, Base64.NO_WRAP)).commit()
            return k
        }
    }

    fun encrypt(plaintext: String): Pair<String, String> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher makes a fresh one on each call; it is read back on
        // the next line so it can be stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey())
        val iv = cipher.iv
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(ct, Base64.NO_WRAP) to Base64.encodeToString(iv, Base64.NO_WRAP)
    }

    fun decrypt(ciphertextB64: String, ivB64: String): String? {
        // Any failure, such as bad Base64, a different key or a tag that fails to check, gives
        // null instead of throwing.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val iv = Base64.decode(ivB64, Base64.NO_WRAP)
            val ct = Base64.decode(ciphertextB64, Base64.NO_WRAP)
            // The tag length of 128 bits has to match the tag that encrypt appended to the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        }.getOrNull()
    }

    suspend fun save(origin: String, username: String, plaintextPassword: String) {
        val (cipher, iv) = encrypt(plaintextPassword)
        val now = System.currentTimeMillis()
        val dao = AppDatabase.get(context).savedPasswords()
        // A match keeps the record's other fields through copy, including createdAt; only the
        // password fields and updatedAt are replaced.
        val existing = dao.byOriginUser(origin, username)
        if (existing != null) {
            dao.update(
                existing.copy(
                    passwordCipher = cipher,
                    passwordIv = iv,
                    updatedAt = now,
                )
            )
        } else {
            // A new record starts with createdAt equal to updatedAt.
            dao.upsert(
                SavedPassword(
                    origin = origin,
                    username = username,
                    passwordCipher = cipher,
                    passwordIv = iv,
                    createdAt = now,
                    updatedAt = now,
                )
            )
        }
    }

    suspend fun lookup(origin: String): List<Pair<SavedPassword, String?>> {
        val dao = AppDatabase.get(context).savedPasswords()
        // Each record is paired with its own decrypt result, so one unreadable record gives null
        // rather than failing the whole list.
        return dao.byOrigin(origin).map { it to decrypt(it.passwordCipher, it.passwordIv) }
    }

    /** Generates a random password from the chosen character sets. */
    fun generate(length: Int = 16, upper: Boolean = true, digits: Boolean = true, symbols: Boolean = true): String {
        // Lowercase is always added, so the alphabet is never empty. It leaves out l, I, O, 0 and
        // 1. All flags off gives 25 characters; all on gives 25+24+8+18 = 75.
        val alphabet = buildString {
            append("abcdefghijkmnopqrstuvwxyz")
            if (upper) append("ABCDEFGHJKLMNPQRSTUVWXYZ")
            if (digits) append("23456789")
            if (symbols) append("!@#\$%^&*()-_=+[]{}")
        }
        val rnd = SecureRandom()
        return StringBuilder(length).apply {
            // Each character is drawn uniformly and independently, so a chosen set is not sure to
            // appear in the result.
            repeat(length) { append(alphabet[rnd.nextInt(alphabet.length)]) }
        }.toString()
    }
}
