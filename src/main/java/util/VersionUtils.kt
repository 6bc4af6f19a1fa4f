/*
 * Reads a package's version code as a Long through androidx's PackageInfoCompat, also as an
 * extension.
 */
package util

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

object VersionUtils {
    fun getVersionCode(packageInfo: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(packageInfo)
}

val PackageInfo.versionCodeKt: Long
    get() = VersionUtils.getVersionCode(this)
