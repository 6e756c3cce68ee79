/*
 * Tests browser helpers that need no UI: the password vault's encryption over a software keystore,
 * the ad blocker's host matching, the calculator's expression evaluator and the QR encoder's
 * matrix layout. The vault writes through the app's Room database and the ad blocker loads its
 * list in the background, so those two tests run inside runBlocking. The evaluator and encoder are
 * called directly and checked against hand-worked results.
 */
package com.telsalio.idm.android.browser

import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.storage.AppDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserLogicTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun passwordVaultGivesPasswordBackAndStoresOnlyCiphertext() = runBlocking {
        // Installs the software "AndroidKeyStore" provider so the vault's key lookups find one
        // under Robolectric.
        FakeAndroidKeyStore.install()
        val vault = PasswordVault(ctx)
        vault.save("https://a.test", "ann", "s3cret-pass")
        // A second save for the same origin and user replaces the first, so lookup yields one
        // entry holding the new password.
        vault.save("https://a.test", "ann", "n3w-pass")
        val found = vault.lookup("https://a.test").single()
        assertEquals("ann" to "n3w-pass", found.first.username to found.second)
        val row = AppDatabase.get(ctx).savedPasswords().byOrigin("https://a.test").single()
        assertFalse(row.passwordCipher.contains("n3w-pass"))
        // Decrypting the row's ciphertext with the second part of a different encryption result
        // must give null rather than the password or an exception.
        assertNull(vault.decrypt(row.passwordCipher, vault.encrypt("x").second))
    }

    @Test
    fun adBlockerBlocksListedHostsAndSubdomainsOnly() = runBlocking {
        AdBlocker.setEnabled(true)
        AdBlocker.init(ctx)
        // init loads the host list asynchronously, so this polls until a listed host is blocked
        // before testing the other cases.
        withTimeout(5000) { while (AdBlocker.shouldBlock("https://doubleclick.net/x") == null) delay(20) }
        // A subdomain of a listed host is blocked too, while an unlisted host is not.
        assertNotNull(AdBlocker.shouldBlock("https://stats.g.doubleclick.net/pixel"))
        assertNull(AdBlocker.shouldBlock("https://example.org/page"))
        AdBlocker.setEnabled(false)
        assertNull(AdBlocker.shouldBlock("https://doubleclick.net/x"))
    }

    @Test
    fun shuntingYardEvaluatesCalculatorInput() {
        assertEquals(14.0, ShuntingYard.eval("2+3*4")!!, 1e-9)
        assertEquals(20.0, ShuntingYard.eval("(2+3)*4")!!, 1e-9)
        assertEquals(2.5, ShuntingYard.eval("10 / 4")!!, 1e-9)
        assertEquals(-1.0, ShuntingYard.eval("2-3")!!, 1e-9)
        // A minus right after an operator is read as a sign: 2 * -3 = -6.
        assertEquals(-6.0, ShuntingYard.eval("2*-3")!!, 1e-9)
        // Division associates left: 8 / -2 = -4, then -4 / 2 = -2.
        assertEquals(-2.0, ShuntingYard.eval("8/-2/2")!!, 1e-9)
        assertNull(ShuntingYard.eval("2+*"))
    }

    @Test
    fun qrMatrixHasFinderPatternsAndVersionSize() {
        val m = QrEncoder.encode("http://127.0.0.1/x")
        assertEquals(25, m.size) // 18 bytes at level M need version 2: 17 + 4 * 2
        // The three finder patterns sit at the top-left, top-right and bottom-left corners; each
        // is 7 by 7 with a dark outer ring, a light ring at offset 1 and a dark centre.
        for ((cx, cy) in listOf(0 to 0, m.size - 7 to 0, 0 to m.size - 7)) {
            for (i in 0 until 7) {
                assertTrue(m[cx + i, cy] && m[cx + i, cy + 6] && m[cx, cy + i] && m[cx + 6, cy + i])
            }
            assertFalse(m[cx + 1, cy + 1])
            assertTrue(m[cx + 3, cy + 3])
        }
    }
}
