/*
 * Splash activity that decides where a launch goes and refreshes local data before the home screen
 * opens. onCreate starts a device check whose callback sends users without a stored token to login
 * and everyone else into checkLocalSync. That step uploads local changes made since the last sync
 * when there are any, and either outcome of the upload leads to fetchUpdates. fetchUpdates
 * downloads server data, imports it on an IO thread and opens the home screen on the main thread;
 * failed or empty fetches also end at the home screen. Results from the login, boarding and home
 * screens come back through onActivityResult, which either restarts this chain or closes the
 * splash.
 */
package com.zenlafen.gre.section_generic.activities

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.util.Pair
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.AWSStartupHandler
import com.amazonaws.mobile.client.AWSStartupResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.CustomViews.PhoneVerificationDialog
import com.zenlafen.gre.helpers.DataSyncer
import com.zenlafen.gre.helpers.IntercomHelper
import com.zenlafen.gre.helpers.SessionStore
import com.zenlafen.gre.helpers.database.AppDatabaseHelper as SQLiteHandler
import com.zenlafen.gre.section_login.activities.LoginActivity
import com.zenlafen.gre.section_paywall.activities.BoardingScreen
import app.net.callback.ApiCallback
import app.network.NetworkCaller
import app.profile.goal.ResultCallback
import app.profile.goal.S3Uploader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import data.local.prefs.PreferenceStore
import org.json.JSONObject
import java.io.File

class SplashScreen : AppCompatActivity() {

    /**
     * The completion callback is empty, so nothing in this activity waits for the AWS client to
     * finish starting.
     */
    private fun initAwsClient() {
        AWSMobileClient.getInstance().initialize(this, object : AWSStartupHandler {
            override fun onComplete(awsStartupResult: AWSStartupResult?) {

            }
        }).execute()
    }

    private fun initBlockCheck() {
        // This callback is the route from launch to login or to syncing; a blocked device has its
        // response saved but still continues into the same token check below.
        SessionStore.registerDevice(this) { blocked, response ->
            val preferenceStore = PreferenceStore(this)
            // The "isBlocked" flag is cleared on each registration result, before any response is
            // saved.
            preferenceStore.remove("isBlocked")

            if (blocked) {
                SessionStore.saveResponse(this, response)
            }

            // An empty stored token means there is no session, so the user goes to login; any
            // other value goes straight to syncing.
            when (SessionStore.getToken(this)) {
                "" -> startLoginActivity()
                else -> checkLocalSync()
            }
        }
    }

    private fun checkLocalSync() {
        IntercomHelper.logAppOpened()
        val preferenceStore = PreferenceStore(this)
        // When no sync has been recorded yet, a fixed default timestamp is used, so the first
        // export covers every change made after that point.
        val lastSyncedTime = preferenceStore.getString(AppConfig.LAST_SYNCED_TIME, "2018-03-26 00:00:00")

        // The returned pair is used two ways: its first item becomes the new sync time after a
        // successful upload, and its second item is the JSON body of the upload.
        val changes = SQLiteHandler.getInstance(this)
                .exportChangesSince(lastSyncedTime)

        // org.json returns null from names() for an empty object, so both null and zero names mean
        // there is nothing to upload and the upload request is skipped.
        when ((changes.second as JSONObject).names()) {
            null -> fetchUpdates()
            else -> when ((changes.second as JSONObject).names().length()) {
                0 -> fetchUpdates()
                else -> syncPendingAnswers(changes, lastSyncedTime)
            }
        }
    }

    /**
     * Request codes let onActivityResult tell which of the three launched screens has returned.
     */
    companion object {
        private val REQUEST_LOGIN = 1
        private val REQUEST_HOME = 2
        private val REQUEST_BOARDING = 3
    }

    /**
     * Started for a result so that a cancelled login closes the splash and a completed one
     * continues the chain; the fade replaces the suppressed default animation.
     */
    private fun startLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(intent, REQUEST_LOGIN)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Posts the exported changes as request 7. Success and failure both continue to fetchUpdates,
     * so a failed upload does not stop startup; only success advances LAST_SYNCED_TIME, so after a
     * failure the next export starts from the same time.
     */
    private fun sendSyncRequest(changes: Pair<String, JSONObject>, lastSynced: String, store: PreferenceStore): Boolean? {
        NetworkCaller(this).sendRequest(7, object : ApiCallback {

            override fun onFailure(error: String) {
                fetchUpdates()
            }

            override fun onSuccess(response: String) {
                // Written before fetchUpdates runs, because that method reads this key when it
                // builds its request.
                store.putString(AppConfig.LAST_SYNCED_TIME, changes.first)
                fetchUpdates()
            }

        }, changes.second.toString())

        // The caller ignores this constant; the request's outcome arrives only through the
        // callback.
        return true
    }

    private fun syncPendingAnswers(changes: Pair<String, JSONObject>, lastSynced: String?) {
        sendSyncRequest(changes, lastSynced!!, PreferenceStore(this))
    }

    /**
     * Holds the background import subscriptions so onDestroy can cancel them.
     */
    val disposables = CompositeDisposable()

    /**
     * Sends request 5 with the last update and sync times; on a first run both fall back to fixed
     * default timestamps.
     */
    private fun fetchUpdates() {
        val store = PreferenceStore(this)
        val lastUpdated = store.getString(AppConfig.LAST_UPDATED_TIME, "2018-09-06 00:00:00")
        val lastSynced = PreferenceStore(this).getString(AppConfig.LAST_SYNCED_TIME, "2018-03-26 00:00:00")

        val callback = object : ApiCallback {

            override fun onSuccess(response: String) {
                val responseObject = JSONObject(response)
                // A response without a "success" field counts as success. An explicit false skips
                // all storing and opens the home screen with the existing local data.
                if (responseObject.optBoolean("success", true)) {
                    val dataUpd = responseObject.optJSONArray("data_upd")
                    val dataSync = responseObject.optJSONArray("data_sync")

                    val userProfileKey = responseObject.optString("profile_img", "")
                    // A missing goal is stored as 10.
                    val userGoal = responseObject.optInt("user_goal", 10)
                    store.putInt(AppConfig.USER_GOAL, userGoal)

                    // The verification flag is written only when the key is present, so responses
                    // that omit it keep the stored value.
                    if (responseObject.has(AppConfig.VERIFICATION_REQUIRED)) {
                        val required = responseObject.optBoolean(AppConfig.VERIFICATION_REQUIRED)
                        PhoneVerificationDialog.setVerificationRequired(this@SplashScreen, required)
                    }

                    // Runs before the data import and independently of it; an empty key starts no
                    // download.
                    downloadProfileImage(userProfileKey)

                    // Purchases are cleared on every successful response, including the empty-data
                    // case below, ahead of any import.
                    SQLiteHandler.getInstance(this@SplashScreen).clearPurchases()
                    // When the response carries neither updated nor synced records, only the
                    // timestamp is stored and the background import is skipped. The home screen
                    // opens as after a failed request: once a catalog is cached.
                    if (dataUpd.length() <= 0 && dataSync.length() <= 0) {
                        val updatedTime = JSONObject(response).optString("updated_time_stamp")
                        store.putString(AppConfig.LAST_UPDATED_TIME, updatedTime)
                        if (dataSync.length() > 0) {
                            store.putString(AppConfig.LAST_SYNCED_TIME, updatedTime)
                        }
                        onFailure("")
                        return
                    }

                    // fromCallable needs a non-null value. importSyncedData returns true so
                    // exactly one item reaches onNext, which opens the home screen on the main
                    // thread. If the import throws, onError takes the failed-request path, which
                    // builds the catalog locally when none is cached and opens the home screen.
                    val disposable = Observable.fromCallable {
                        importSyncedData(response, dataSync.length() > 0, PreferenceStore(this@SplashScreen), SQLiteHandler.getInstance(this@SplashScreen))
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    disposables.add(
                            disposable.subscribeBy(
                                    onError = { onFailure(it.toString()) },
                                    onComplete = { },
                                    onNext = { openHomeScreen() }
                            )
                    )
                } else {
                    openHomeScreen()
                }
            }

            override fun onFailure(error: String) {
                // A missing cache reads as "{}" here, so the local catalog build runs when the key
                // is absent or holds an empty object; otherwise the cached catalog is used as it
                // is.
                if (store.getString(AppConfig.CATALOG_CACHE, "{}") == "{}") {
                    val disposable = Observable.fromCallable {
                        initLocalData(error, PreferenceStore(this@SplashScreen), SQLiteHandler.getInstance(this@SplashScreen))
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    // If building it throws, the home screen still opens.
                    disposables.add(
                            disposable.subscribeBy(
                                    onError = { openHomeScreen() },
                                    onComplete = { },
                                    onNext = { openHomeScreen() }
                            )
                    )
                } else {
                    openHomeScreen()
                }
            }

        }

        // Both callback methods lead to openHomeScreen, either directly or after background work.
        NetworkCaller(this).sendRequest(5, callback, lastUpdated!!, lastSynced!!)
    }

    /**
     * A download starts only when the key is non-empty and differs from the value stored under
     * PROFILE_IMAGE_KEY; the download's result code is ignored.
     */
    private fun downloadProfileImage(url: String) {
        val storedUrl = PreferenceStore(this).getString(AppConfig.PROFILE_IMAGE_KEY, "")
        val cw = ContextWrapper(applicationContext)
        val file = File(cw.filesDir, AppConfig.PROFILE_IMAGE_DIR + AppConfig.PROFILE_IMAGE_NAME)
        // mkdir creates a single directory level under filesDir.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdir()
        }

        if (url != "" && url != storedUrl) {
            S3Uploader().downloadFile(file.absolutePath, this, url, object : ResultCallback {
                override fun onResult(result: Int) { }
            })
        }
    }

    /**
     * Runs on an IO thread from the failure path. It builds the catalog cache only when the key is
     * absent or empty, and it returns true so fromCallable emits one item, which opens the home
     * screen.
     */
    fun initLocalData(response: String?, prefs: PreferenceStore, dbHandler: SQLiteHandler) : Boolean {
        val catalogCache = prefs.getString(AppConfig.CATALOG_CACHE, "")
        if (catalogCache == "") {
            val dataSyncer = DataSyncer()
            dataSyncer.cacheCatalog(prefs, dbHandler)
        }
        return true
    }

    /**
     * Runs on an IO thread. It applies the response to the database through DataSyncer, then
     * stores the server's updated_time_stamp as the update time and, when the response carried
     * sync records, as the sync time too.
     */
    fun importSyncedData(response: String?, syncApplied: Boolean, prefs: PreferenceStore, dbHandler: SQLiteHandler) : Boolean {
        val serverTimestamp = JSONObject(response).optString("updated_time_stamp")
        val dataSyncer = DataSyncer()
        val result = dataSyncer.applyResponse(response!!, dbHandler, 1)
        prefs.putString(AppConfig.LAST_UPDATED_TIME, serverTimestamp)

        if (syncApplied)
            prefs.putString(AppConfig.LAST_SYNCED_TIME, serverTimestamp)

        val catalogCache = prefs.getString(AppConfig.CATALOG_CACHE, "")
        // The catalog is rebuilt when applyResponse returns true or when no cache exists yet, so a
        // first run always gets a catalog.
        if (result || catalogCache == "") {
            DataSyncer().cacheCatalog(prefs, dbHandler)
        }

        return true
    }

    /**
     * Started for a result so that the home screen's result code decides whether the app closes or
     * returns to login.
     */
    fun openHomeScreen() {
        val intent = Intent(this, HomeScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(intent, REQUEST_HOME)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_LOGIN -> {
                var showOnboarding = false
                try {
                    // A null data intent throws here and is caught, which leaves showOnboarding
                    // false.
                    showOnboarding = data!!.getBooleanExtra("showOnboarding", false)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                when (resultCode) {
                    // Cancelling login backs out of the splash; any other result continues either
                    // to onboarding or to the sync chain.
                    RESULT_CANCELED -> onBackPressed()
                    else -> if (showOnboarding) {
                        val intent = Intent(this, BoardingScreen::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        startActivityForResult(intent, REQUEST_BOARDING)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        checkLocalSync()
                    }
                }
            }

            // RESULT_OK from the home screen closes the splash as well; any other result sends the
            // user back to login.
            REQUEST_HOME -> when (resultCode) {
                RESULT_OK -> {
                    onBackPressed()
                }
                else -> {
                    startLoginActivity()
                }
            }

            // Onboarding's result code is ignored; syncing always follows it.
            REQUEST_BOARDING -> {
                checkLocalSync()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.AppTheme_NoActionBarTranslucent)
        super.onCreate(savedInstanceState)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        setContentView(R.layout.activity_splash_screen)

        // Gets the database helper on the main thread before the device check can lead to an
        // export.
        SQLiteHandler.getInstance(this)
        initBlockCheck()
        initAwsClient()

        // Count app launches
        val store = PreferenceStore(this)
        val sessionCount = store.getInt(AppConfig.APP_LAUNCH_COUNT, 0)
        // The launch count goes up by one on every onCreate, including recreations after a
        // configuration change.
        store.putInt(AppConfig.APP_LAUNCH_COUNT, sessionCount + 1)
    }

    override fun onDestroy() {
        // Disposing first stops pending imports from calling openHomeScreen after the activity is
        // destroyed.
        disposables.dispose()
        super.onDestroy()
    }

}
