/*
 * Hosts the site in a WebView and connects page events to native code. onCreate secures the
 * window, shows a loading dialog, inflates the binding, starts billing and registers back
 * handling. setupBridge then attaches the page and billing listeners, fetches a push token if none
 * is stored, and loads the init page. About one second later, a timer hides the dialog and asks
 * for notification permission. When the page reports a user, the push token, advertising ID,
 * Android ID and a persisted device ID are posted to the server. Incoming intents can carry a url
 * extra or a login deep link, and either loads only if it matches the site's scheme and host.
 */
package net.dordador.android.me

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.net.URLDecoder
import java.sql.Timestamp
import java.util.UUID
import java.util.concurrent.ExecutionException
import base.BaseActivity
import app.billing.BillingManager
import app.billing.LoadingDialog
import billing.callback.GlobalConfig
import billing.callback.MessageListener
import billing.callback.PurchaseListener
import databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import logging.Logger
import net.dordador.android.me.push.PushTokenStore
import network.TriggerRetrofitCallbacks

class MainActivity : BaseActivity() {


    /**
     * Compared with "qa" in onCreate; any other value keeps the production URLs below.
     */
    private val serverMode = "prod"
    /**
     * Reassigned by the qa switch in onCreate and read when setupBridge loads it, so that switch
     * must run first.
     */
    private var initUrl = "https://www.comicsite.example/tool/init_android"
    /**
     * Origin that isSiteUrl compares against and that billing message paths are appended to.
     */
    private var baseUrl = "https://www.comicsite.example"
    /**
     * Tags the permission request so onRequestPermissionsResult can recognise its own result.
     */
    val permissionRequestCode = 100
    private val permissions = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )

    /**
     * Holds the billing client from initBillingClient in onCreate until disconnectBilling in
     * onDestroy; page purchases are handed to it.
     */
    private val bridgeManager = BillingManager()

    /**
     * onFinish runs about one second after start() in onCreate; onDestroy cancels it so it does
     * not run on a destroyed activity.
     */
    private val permissionTimer = object : CountDownTimer(1000, 2000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {

            LoadingDialog.dismiss(this@MainActivity)
            // Only permissions not yet granted are requested; if all are granted, no system dialog
            // appears.
            val requestPermissions =
                permissions.filter { ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
            if (requestPermissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(this@MainActivity, requestPermissions, permissionRequestCode)
            }
        }
    }


    /**
     * Assigned in onCreate before any WebView access; every WebView call goes through it.
     */
    private lateinit var activityMainBinding: ActivityMainBinding

    companion object {
        private const val TAG = "MainActivity"
        private const val LOGIN_URL_PREFIX = "comicsite-example-app://task.login"
        private const val REDIRECT_PARAM = "redirect"

    }

    /**
     * Handles a login deep link: if the intent's data string starts with the login prefix, the
     * redirect query value is URL-decoded and loaded in the WebView when it points at the site.
     * The caller in onNewIntent ignores the returned value.
     */
    private fun checkIntent(intent: Intent?): Boolean {
        Logger.info("$TAG checkIntent $intent")
        if (null != intent) {
            val intentUri = intent.data
            if (null != intentUri?.let { intentUri ->
                    val host = intentUri.toString()
                    Logger.info("$TAG host: $host")
                    if (host.startsWith(LOGIN_URL_PREFIX)) {
                        val redirectUrl =
                            intentUri.getQueryParameter(REDIRECT_PARAM)?.let { URLDecoder.decode(it, "UTF-8") }
                        Logger.info("$TAG redirect: $redirectUrl")
                        // A missing, empty or off-site redirect is not loaded.
                        if (!redirectUrl.isNullOrEmpty() && isSiteUrl(redirectUrl)) {
                            activityMainBinding.webView.loadUrl(redirectUrl)
                            return true
                        }
                    }
                }) {
                return true
            }
        }
        return true
    }

    /**
     * True only when the URL has a host and both its scheme and host equal baseUrl's, ignoring
     * case; port and path are not compared. Example: an http link to the site's host returns false
     * against an https base, and a relative path with no host returns false.
     */
    private fun isSiteUrl(url: String): Boolean {
        val target = Uri.parse(url)
        val base = Uri.parse(baseUrl)
        val host = target.host ?: return false
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            host.equals(base.host, ignoreCase = true)
    }


    /**
     * The Play services lookup runs on the IO dispatcher while runBlocking holds the calling
     * thread, so callback has already run when this method returns. Any exception, such as
     * unavailable services, reports null.
     */
    private fun getAdvertisingId(callback: (String?) -> Unit) {
        runBlocking {
            try {
                // 백그라운드 스레드에서 광고 ID 정보 가져오기
                val adInfo = withContext(Dispatchers.IO) {
                    AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
                }
                val adId = adInfo.id
                callback(adId)
            } catch (e: Exception) {
                callback(null)
            }
        }
    }


    /**
     * Reads the value setupBridge stored from Settings.Secure.ANDROID_ID.
     */
    private fun readAndroidId() = GlobalConfig.getInstance().getString("android_id")

    /**
     * An empty stored value counts as missing: a random UUID is generated and persisted, so later
     * calls return that same ID.
     */
    private fun getOrCreateDeviceId(): String {
        var deviceId: String = GlobalConfig.getInstance().getString("device_id")

        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
            GlobalConfig.getInstance().putString("device_id", deviceId)
        }
        return deviceId
    }


    /**
     * A null exception falls to the else branch and logs a null message.
     */
    private fun logTokenError(e: Exception?) {
        when (e) {
            is IOException -> Logger.error("$TAG IOException occurred: ${e.message}")
            else -> Logger.error("$TAG Unknown error occurred: ${e?.message}")
        }
    }


    /**
     * Order matters: the Android ID is stored and both listeners are attached before initUrl
     * loads, so the page's first bridge calls find them in place.
     */
    private fun setupBridge() {

        // A failure reading the Android ID is only printed, and setup continues.
        try {
            GlobalConfig.getInstance().putString(
                "android_id",
                Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        activityMainBinding.webView.setBridgeListener(object : PurchaseListener {

            // Gives the page the version code kept in GlobalConfig.
            override fun getVersionCode(): Number {
                return GlobalConfig.getInstance().getInt("version_code")
            }


            override fun onRedirectUrl(redirectUrl: String) {
                // Appends the store parameter with & if the URL already has a query, otherwise
                // with ?. Example: a URL ending in /login?a=1 becomes
                // /login?a=1&store=taiwan_android.
                val url =
                    redirectUrl + (if (redirectUrl.contains("?")) "&store=taiwan_android" else "?store=taiwan_android")
                Logger.info("login url : $url")
                openUrl(url)
            }

            // Same handling as onRedirectUrl; both open the result outside the WebView through
            // openUrl.
            override fun onRedirect(redirectUrl: String) {
                val url =
                    redirectUrl + (if (redirectUrl.contains("?")) "&store=taiwan_android" else "?store=taiwan_android")
                Logger.info("login url : $url")
                openUrl(url)
            }

            // Gathers every identifier and posts them with the user index; FcmTokenCallback only
            // logs the outcome.
            override fun onUserCheck(userIdx: Number) {
                var token = PushTokenStore.getPushToken().toString()
                var gaid: String = ""

                // gaid 조회
                getAdvertisingId { adId ->
                    if (adId != null) {
                        // Stays an empty string when no ID is available. Because getAdvertisingId
                        // blocks, the value is set before it is logged and sent.
                        gaid = adId
                        Logger.info("get gaid value : $adId")
                    }
                }

                // With no stored token, a blocking Firebase request is tried. Only
                // ExecutionException is caught, and in that case the empty token is still sent.
                if (token.isEmpty()) {
                    try {
                        token = Tasks.await(FirebaseMessaging.getInstance().token)
                    } catch (e: ExecutionException) {
                        Logger.warn(e.message)
                    }
                }

                val androidKey: String = readAndroidId()
                val deviceKey: String = getOrCreateDeviceId()

                Logger.info("get FCM Key token : $token")
                Logger.info("get Gaid : $gaid")
                Logger.info("get androidKey : $androidKey")
                Logger.info("get deviceKey : $deviceKey")

                // The current time in milliseconds, as a string, is the first request field.
                val clicked = Timestamp(System.currentTimeMillis())
                TriggerRetrofitCallbacks.getInstance()
                    .sendPushToken(
                        clicked.time.toString(),
                        GlobalConfig.getInstance().getInt("version_code"),
                        userIdx,
                        token,
                        androidKey,
                        deviceKey,
                        gaid
                    )
                    .enqueue(FcmTokenCallback())
            }

            // productIdx arrives as a string and goes through toInt, so a non-numeric value throws
            // NumberFormatException here.
            override fun onPurchaseComplete(pId: String, userIdx: String, authKey: String, productIdx: String) {
                val clicked = Timestamp(System.currentTimeMillis())
                // authKey is masked so its value stays out of this log line.
                Logger.info("pId: $pId, userIdx: $userIdx, authKey: ***, productIdx: $productIdx")
                bridgeManager.requestBillingBefore(
                    this@MainActivity,
                    clicked,
                    pId,
                    userIdx,
                    authKey,
                    productIdx.toInt()
                )
            }

            // Closing a page reloads any url extra still on the current intent.
            override fun onClose() {
                loadUrlFromIntent()
            }

            // The page receives null for every event query.
            override fun getEventResult(userIdx: Number, eventType: String): String? {
                return null
            }
        })

        // Billing results arrive with a message and a site-relative path. Both touch views, so
        // they run on the UI thread. Example: a path of /mypage loads baseUrl followed by /mypage.
        bridgeManager.setCallback(object : MessageListener {
            override fun onMessage(message: String, url: String) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    activityMainBinding.webView.loadUrl("$baseUrl$url")
                }
            }
        })

        // FCM token 발급
        val token = PushTokenStore.getPushToken()
        Logger.info("$TAG token:$token")
        // A fetch starts only when no token is stored; onTokenTaskComplete saves the result for
        // later user checks.
        if (token.isNullOrEmpty()) {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener(this::onTokenTaskComplete)
                .addOnFailureListener(this::onTokenFailure)
        }


        activityMainBinding.webView.loadUrl(initUrl) // 서비스 호출

    }

    /**
     * task.result throws when the task failed, so the catch logs the task's exception instead of
     * saving anything.
     */
    private fun onTokenTaskComplete(task: Task<String>) {
        if (task.isComplete) {
            try {
                val tokenResult = task.result.toString()
                Logger.info("token : $tokenResult")
                PushTokenStore.savePushToken(this, tokenResult)
            } catch (e: Exception) {
                Logger.info("$TAG push token init failure: ${task.exception}")
                logTokenError(task.exception)
            }
        }
    }

    /**
     * On failure, this listener fires alongside the complete listener, so both log the failure.
     */
    private fun onTokenFailure(it: Exception) {
        Logger.error("get token fail")
    }

    override fun onCreate(savedInstanceState: Bundle?) {


        // Set before any content is shown; it keeps the window out of screenshots and non-secure
        // displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Stays visible until permissionTimer's onFinish dismisses it.
        LoadingDialog.show(this)
        super.onCreate(savedInstanceState)

        activityMainBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(activityMainBinding.root)
        // Started before setupBridge attaches the purchase listener that hands purchases to
        // bridgeManager.
        bridgeManager.initBillingClient(this)

        // Must precede setupBridge, which loads initUrl.
        if (serverMode == "qa") {
            // QA, Prod 호출 URL 분리
            initUrl = "https://qa.comicsite.example/tool/init_android"
            baseUrl = "https://qa.comicsite.example"
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Steps back through WebView history first; only on the first page does it ask
                // before finishing.
                override fun handleOnBackPressed() {

                    if (activityMainBinding.webView.canGoBack()) {
                        activityMainBinding.webView.goBack()
                    } else {
                        // Show the exit confirmation dialog.
                        if (!isFinishing) {
                            val builder = AlertDialog.Builder(this@MainActivity)
                            builder.setTitle(R.string.title)
                            builder.setMessage(getString(R.string.leave_app_confirm_message))
                            builder.setPositiveButton(
                                getString(R.string.exit),
                                DialogInterface.OnClickListener { dialog, which ->
                                    finish()
                                })
                            builder.setNegativeButton(
                                getString(R.string.cancel)
                            ) { dialog, which ->
                                // Do nothing to cancel exit and stay in the app.
                            }
                            builder.show()
                        }
                    }
                }
            }
        )

        // Needs the inflated binding and the final URLs, so it runs after both are set.
        setupBridge()
        // Started last, so the dialog dismissal and permission request follow the rest of setup.
        permissionTimer.start()
    }

    override fun onDestroy() {
        // Writes pending cookies to storage so the site session persists.
        CookieManager.getInstance().flush()
        permissionTimer.cancel()
        bridgeManager.disconnectBilling()
        super.onDestroy()
    }

    /**
     * setIntent makes loadUrlFromIntent read the new intent instead of the launch intent. The url
     * extra loads first and the deep link second, so if both are valid, the deep link's redirect
     * is the page left showing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        loadUrlFromIntent()
        checkIntent(intent)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Pairs each permission with its result; any entry that is not granted means partial
            // or full denial.
            if (permissions.zip(grantResults.toList()).filter { it.second != PackageManager.PERMISSION_GRANTED }.isNotEmpty()) {
                // 사용자가 일부(또는 전체)의 권한을 거부한 경우
            } else {
                // 사용자가 모든 권한을 받아들인 경우
            }
        }
    }

    /**
     * The url extra is removed once read, so a later call such as onClose does not reload the same
     * link. Only site URLs load, and they reset the badge count to zero first.
     */
    private fun loadUrlFromIntent() {
        val intent = intent
        if (intent != null && intent.extras != null) {
            val url = intent.getStringExtra("url")
            intent.removeExtra("url")
            if (url != null && url.isNotEmpty() && isSiteUrl(url)) {
                (application as AppController).sendBadgeCount(0)
                activityMainBinding.webView.loadUrl(url)
            }
        }
    }


    /**
     * Opens the URL in an external app, adding this package name under the browser application-id
     * extra. A requestCode above zero starts it for a result.
     */
    private fun launchBrowser(url: String, requestCode: Int) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.putExtra(
            "com.android.browser.application_id",
            applicationContext.packageName
        )
        if (requestCode > 0) startActivityForResult(intent, requestCode) else startActivity(intent)
    }

    /**
     * May be called from bridge callbacks, so the launch is posted to the UI thread. The default
     * requestCode of 0 starts without expecting a result.
     */
    fun openUrl(url: String, requestCode: Int = 0) {
        runOnUiThread { launchBrowser(url, requestCode) }
    }

}
