package androidx.core.content

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executor

/** Stand-in for androidx.core's ContextCompat (the platform calls it hands on to, API 26+). */
object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}

/** Stand-in for androidx.core-ktx's SharedPreferences.edit { }: edits, then applies (or commits). */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
