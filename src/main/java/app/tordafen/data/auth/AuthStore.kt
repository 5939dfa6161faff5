/*
 * Keeps the signed-in user's token, email, display name and tier in a preferences DataStore,
 * exposes each as a Flow and writes them through suspend edits. One shared instance comes from get
 * and is built on the application context. The tier is also copied into a SharedPreferences entry,
 * which clear removes along with every DataStore key.
 */
package app.tordafen.data.auth

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore de preferências onde se guardam os dados de autenticação.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "tordafen_auth")

class AuthStore(private val ctx: Context) {

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_EMAIL = stringPreferencesKey("email")
        private val KEY_NAME  = stringPreferencesKey("name")
        private val KEY_TIER  = stringPreferencesKey("tier")

        @Volatile private var INSTANCE: AuthStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two racing threads from each creating one.
         */
        fun get(ctx: Context): AuthStore = INSTANCE ?: synchronized(this) {
            INSTANCE ?: AuthStore(ctx.applicationContext).also { INSTANCE = it }
        }
    }

    val tokenFlow: Flow<String?>  = ctx.authDataStore.data.map { it[KEY_TOKEN] }
    val emailFlow: Flow<String?>  = ctx.authDataStore.data.map { it[KEY_EMAIL] }
    val nameFlow:  Flow<String?>  = ctx.authDataStore.data.map { it[KEY_NAME] }
    // A missing tier reads as "FREE", so this flow never emits null, even after clear.
    val tierFlow:  Flow<String>   = ctx.authDataStore.data.map { it[KEY_TIER] ?: "FREE" }

    // All three keys change in one edit transaction, so collectors never see a half-updated
    // profile; the tier is left as it was.
    suspend fun save(token: String, email: String, displayName: String) {
        ctx.authDataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_EMAIL] = email
            it[KEY_NAME]  = displayName
        }
    }

    suspend fun saveToken(token: String) {
        ctx.authDataStore.edit { it[KEY_TOKEN] = token }
    }

    /** Persists the tier and also caches it in SharedPreferences. */
    suspend fun saveTier(tier: String) {
        ctx.authDataStore.edit { it[KEY_TIER] = tier }
        // apply writes this copy asynchronously, after the DataStore edit has already finished.
        ctx.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)
            .edit().putString("cached_tier", tier).apply()
    }

    suspend fun clear() {
        // Removes every key in this DataStore, so tierFlow falls back to "FREE".
        ctx.authDataStore.edit { it.clear() }
        ctx.getSharedPreferences("tordafen_prefs", Context.MODE_PRIVATE)
            .edit().remove("cached_tier").apply()
    }

    /** Blocking token snapshot; blocks the calling thread. */
    fun tokenBlocking(): String? = runBlocking { tokenFlow.first() }

    /** Blocking tier snapshot; blocks the calling thread. */
    fun tierBlocking(): String = runBlocking { tierFlow.first() }
}
