package androidx.fragment.app

import androidx.activity.ComponentActivity

/** Stand-in for androidx.fragment's FragmentActivity; the app uses no fragments. */
open class FragmentActivity : ComponentActivity()
