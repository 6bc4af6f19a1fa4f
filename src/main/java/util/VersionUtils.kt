package util

import android.content.pm.PackageInfo

object VersionUtils {
    fun getVersionCode(packageInfo: PackageInfo): Long = packageInfo.longVersionCode
}

val PackageInfo.versionCodeKt: Long
    get() = VersionUtils.getVersionCode(this)
