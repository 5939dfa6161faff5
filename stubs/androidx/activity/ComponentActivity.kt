package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Stand-in for androidx.activity.ComponentActivity (the real one is an AAR on Google's
 * repository only). Lifecycle events follow the real class: ON_CREATE/ON_START/ON_RESUME are
 * dispatched after the matching callback returns, ON_PAUSE/ON_STOP/ON_DESTROY before it runs,
 * using the framework's own Activity lifecycle callbacks (API 29+).
 *
 * The activity-result API runs on the framework's own startActivityForResult / requestPermissions
 * and their result callbacks, so that Robolectric's shadows see and answer them. Back presses go
 * to the innermost enabled [androidx.activity.compose.BackHandler] first.
 */
open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner,
    HasDefaultViewModelProviderFactory {

    // createUnsafe: no main-thread check. The check (MainDispatcherChecker) does
    // runBlocking(Dispatchers.Main.immediate) when called off the Android main thread, which
    // deadlocks when Compose runs on the AWT thread (ui-test's createComposeRule) while the
    // Robolectric main thread waits for it.
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private var store: ViewModelStore? = null
    override val viewModelStore: ViewModelStore
        get() = store ?: ViewModelStore().also { store = it }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory by lazy {
        ReflectiveViewModelFactory(application)
    }

    init {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(a: Activity, b: Bundle?) = on(Lifecycle.Event.ON_CREATE)
            override fun onActivityPostStarted(a: Activity) = on(Lifecycle.Event.ON_START)
            override fun onActivityPostResumed(a: Activity) = on(Lifecycle.Event.ON_RESUME)
            override fun onActivityPrePaused(a: Activity) = on(Lifecycle.Event.ON_PAUSE)
            override fun onActivityPreStopped(a: Activity) = on(Lifecycle.Event.ON_STOP)
            override fun onActivityPreDestroyed(a: Activity) = on(Lifecycle.Event.ON_DESTROY)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        lifecycleRegistry.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && !isChangingConfigurations) {
                store?.clear()
            }
        })
    }

    private fun on(event: Lifecycle.Event) = lifecycleRegistry.handleLifecycleEvent(event)

    private class Registration<I, O>(
        val contract: ActivityResultContract<I, O>,
        val callback: ActivityResultCallback<O>,
    )

    private val registrations = mutableListOf<Registration<*, *>>()

    /** Request codes are the registration's index, offset past the codes apps use by hand. */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val code = REQUEST_CODE_BASE + registrations.size
        registrations += Registration(contract, callback)
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val intent = contract.createIntent(this@ComponentActivity, input)
                if (intent.action != ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
                    startActivityForResult(intent, code)
                    return
                }
                // Both permission contracts go through requestPermissions; what is granted already
                // is answered at once.
                val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)!!
                if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                    onRequestPermissionsResult(code, permissions, IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED })
                } else {
                    requestPermissions(permissions, code)
                }
            }
        }
    }

    private fun <O> deliver(registration: Registration<*, O>, resultCode: Int, data: Intent?) =
        registration.callback.onActivityResult(registration.contract.parseResult(resultCode, data))

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val registration = registrations.getOrNull(requestCode - REQUEST_CODE_BASE)
        if (registration != null) deliver(registration, resultCode, data)
        else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        val registration = registrations.getOrNull(requestCode - REQUEST_CODE_BASE)
        if (registration == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        val data = Intent()
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        deliver(registration, if (granted) RESULT_OK else RESULT_CANCELED, data)
    }

    /** Back callbacks from BackHandler, innermost (last composed) last. */
    internal val backCallbacks = mutableListOf<BackCallback>()

    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    private companion object {
        const val REQUEST_CODE_BASE = 0x1000
    }
}

/** Builds AndroidViewModel subclasses with (Application) and other ViewModels with no arguments. */
private class ReflectiveViewModelFactory(private val app: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        val cls = modelClass.java
        return if (AndroidViewModel::class.java.isAssignableFrom(cls)) {
            cls.getConstructor(Application::class.java).newInstance(app)
        } else {
            cls.getDeclaredConstructor().newInstance()
        }
    }
}
