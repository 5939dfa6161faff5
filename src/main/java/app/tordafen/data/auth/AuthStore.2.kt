package app.tordafen.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore de preferências onde se guardam os dados de autenticação.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "tordafen_auth")
