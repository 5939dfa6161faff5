package androidx.activity.result

import android.content.Intent

// Stand-in for androidx.activity's activity-result API (an AAR on Google's repository only).
// ComponentActivity.registerForActivityResult creates the launchers.

/** A result code and data, as StartActivityForResult hands them back. */
class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
