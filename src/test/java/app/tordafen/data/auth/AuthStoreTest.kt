package app.tordafen.data.auth

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session is kept in the app's DataStore and read back by the blocking snapshots. */
@RunWith(RobolectricTestRunner::class)
class AuthStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun saveRoundTripsAndClearFallsBackToFree() = runBlocking {
        // A store on this test's context: the process-wide one may hold an earlier test's.
        val store = AuthStore(ctx)
        store.save("tok-1", "ana@example.org", "Ana")
        store.saveTier("PREMIUM")
        assertEquals("tok-1", store.tokenBlocking())
        assertEquals("PREMIUM", store.tierBlocking())
        assertEquals("PREMIUM", ctx.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE).getString("cached_tier", null))

        store.clear()
        assertNull(store.tokenBlocking())
        assertEquals("FREE", store.tierBlocking())
    }
}
