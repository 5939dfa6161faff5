package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import java.io.File
import org.xmlpull.v1.XmlPullParser

/**
 * Stand-in for androidx.core's FileProvider (an AAR on Google's repository only). The manifest
 * declares it with its paths file (`android.support.FILE_PROVIDER_PATHS`); [getUriForFile] maps a
 * file under one of those roots to `content://<authority>/<name>/<path>`.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Always null here, unlike the library's FileProvider, which gives a MIME type from the file
     * extension.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Throws IllegalArgumentException when no configured root holds [file]. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Returns the first matching root, where the library picks the most specific one.
            for ((name, root) in roots(context, authority)) {
                val rootPath = root.canonicalPath
                if (path.startsWith("$rootPath/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix("$rootPath/"), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No FileProvider for authority $authority")
            val xml = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path are read here. The library also maps external and
                // root paths, so files under those throw here.
                val base = when (xml.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val name = xml.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, xml.getAttributeValue(null, "path") ?: "")
            }
            return roots
        }
    }
}
