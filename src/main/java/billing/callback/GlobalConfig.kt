/*
 * Keeps one process-wide wrapper around a named private SharedPreferences file. init must run
 * before appConfig or getInstance, which throw IllegalStateException until then. Reads fall back
 * to 0 or an empty string, and writes use apply, so they reach disk asynchronously.
 */
package billing.callback

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class GlobalConfig {
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: GlobalConfig? = null

        val appConfig: GlobalConfig
            get() {
                check(instance != null) { "Must Initialize GlobalConfig before using appConfig" }
                return instance!!
            }

        fun getInstance(): GlobalConfig = appConfig

        private fun setInstance(config: GlobalConfig?) {
            instance = config
        }

        /**
         * Only the first call builds the instance; later calls return it and ignore their context
         * and package_name.
         */
        fun init(context: Context, package_name: String): GlobalConfig {
            // double-checked creation of the shared instance
            if (instance == null) {
                synchronized(GlobalConfig::class.java) {
                    if (instance == null) {
                        val newGlobalAppConfig = GlobalConfig()
                        newGlobalAppConfig.loadPreferences(context, package_name)
                        setInstance(newGlobalAppConfig)
                    }
                }
            }
            return instance!!
        }
    }

    private lateinit var sharedPreferences: SharedPreferences
    private var context: Context? = null

    private fun loadPreferences(context: Context?, preferencesName: String) {
        this.context = context
        // With a null context this returns before sharedPreferences is set, and every later get or
        // put would then throw UninitializedPropertyAccessException.
        sharedPreferences = context?.getSharedPreferences(preferencesName, Context.MODE_PRIVATE) ?: return
    }

    fun getInt(ketname: String): Int = sharedPreferences.getInt(ketname, 0)
    /**
     * A stored null comes back as an empty string.
     */
    fun getString(keyName: String): String = sharedPreferences.getString(keyName, "") ?: ""

    fun putInt(keyName: String, value:Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(keyName, value)
        editor.apply()
    }

    fun putString(keyName: String, string:String) {
        val editor = sharedPreferences.edit()
        editor.putString(keyName, string)
        editor.apply()
    }
}
