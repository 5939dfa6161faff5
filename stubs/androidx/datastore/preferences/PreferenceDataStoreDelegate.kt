package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Stand-in for datastore-preferences' Android part (an AAR on Google's repository only): the
 * `preferencesDataStore(name)` delegate. It hands on to the served core PreferenceDataStoreFactory,
 * with the file `datastore/<name>.preferences_pb` under the app's files dir, and keeps one store
 * per delegate, as the real one does.
 */
fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    PreferenceDataStoreSingletonDelegate(name)

private class PreferenceDataStoreSingletonDelegate(
    private val name: String,
) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    @Volatile private var instance: DataStore<Preferences>? = null

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> =
        instance ?: synchronized(this) {
            instance ?: PreferenceDataStoreFactory.create {
                File(thisRef.applicationContext.filesDir, "datastore/$name.preferences_pb")
            }.also { instance = it }
        }
}
