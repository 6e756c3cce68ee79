/*
 * Room row in the saved_passwords table holding one login per origin and username; the password is
 * stored only as ciphertext with its IV.
 */
package com.telsalio.idm.android.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "saved_passwords")
data class SavedPassword(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val origin: String,
    val username: String,
    /** Ciphertext of the password. */
    val passwordCipher: String,
    /** IV for the ciphertext. */
    val passwordIv: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
