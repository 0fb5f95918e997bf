/*
 * Reads the app's version code from the package manager, returning 0 for a null context or any
 * failed lookup.
 */
package app.base

import android.content.Context

object AppUtils {
    fun getVersionCode(context: Context?): Long {
        if (context == null) return 0L
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) {
            0L
        }
    }
}
