/*
 * Application subclass that, at process start, initialises GlobalConfig, installs a pretty-format
 * Logger adapter, and records the app's version string and version code in GlobalConfig for later
 * readers. sendBadgeCount broadcasts a launcher badge update naming this package and its launcher
 * activity, which launchActivityName looks up from PackageManager on every access.
 */
package net.dordador.android.me

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import billing.callback.GlobalConfig
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import util.VersionUtils

class AppController : Application() {
    /**
     * Looked up anew on each read by querying this package's activities that handle MAIN with the
     * LAUNCHER category; the first match wins, and an empty string is returned when nothing
     * matches.
     */
    val launchActivityName: String
        get(){
            val LAUNCHER  = Intent("android.intent.action.MAIN")
            LAUNCHER.addCategory("android.intent.category.LAUNCHER")
            LAUNCHER.setPackage(packageName)
            val activityName = packageManager.queryIntentActivities(LAUNCHER, 0).let{
                if(it.size > 0){
                    it[0].activityInfo.name
                } else {
                    ""
                }
            }
            return activityName
        }

    fun sendBadgeCount(unreadCount: Int) {
        // Each call runs a PackageManager query through launchActivityName before broadcasting the
        // package, class and count.
        val intent : Intent = Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", packageName);
        intent.putExtra("badge_count_class_name", launchActivityName);
        intent.putExtra("badge_count", unreadCount);
        sendBroadcast(intent);
    }
    override fun onCreate() {
        super.onCreate()
        // GlobalConfig is initialised before anything is stored in it, and before readers such as
        // the web view's user agent ask it for the version code.
        GlobalConfig.init(applicationContext, applicationContext.packageName)
        val logFormat = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(true)
            .methodCount(1)
            .tag("APP_LOG")
            .build()
        Logger.addLogAdapter(AndroidLogAdapter(logFormat));

        try{
            var packageInfo: PackageInfo  = packageManager.getPackageInfo(packageName, 0)
            // versionName and the code are joined with a dot, so name 1.2 and code 34 give 1.2.34.
            val version = "${packageInfo.versionName}.${VersionUtils.getVersionCode(packageInfo)}"
            GlobalConfig.getInstance().putString("version", version)
            // If the package lookup throws, both puts are skipped and the version keys stay unset.
            GlobalConfig.getInstance().putInt("version_code", VersionUtils.getVersionCode(packageInfo).toInt())
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
