/*
 * Shows the items of one filter category, loaded through a view model, and opens a lesson,
 * flashcard or paywall screen when an item is tapped. When the loaded list is delivered,
 * CategoriesObserver installs a new adapter, hides the shimmer and runs any action the model
 * queued. Taps and returned results both go through routeItemClick, which picks the child screen
 * from the model's unlocked set and the database. Each child screen is started for a result under
 * its own request code; when it returns, onActivityResult starts a sync of local changes,
 * refreshes the list and acts on the returned extras.
 */
package com.zenlafen.gre.section_catekt.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.util.Pair
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.database.AppDatabaseHelper as SQLiteHandler
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import com.zenlafen.gre.section_action.activities.ActionActivity
import com.zenlafen.gre.section_flashcard.activities.FlashcardActivity
import com.zenlafen.gre.section_paywall.activities.PaywallActivity
import app.filter.viewmodel.FilterViewModel as CategoriesViewModel
import app.network.NetworkCaller
import app.net.callback.ApiCallback
import app.ui.categories.CategoriesAdapter as CategoriesRecyclerAdapter
import data.local.prefs.PreferenceStore

/**
 * Lists the items of one filter category and routes taps to lessons,
 * flashcards or the paywall.
 */
class CategoriesActivity : AppCompatActivity() {

    // ── ViewModel ─────────────────────────────────────────────────────────────

    lateinit var model: CategoriesViewModel

    // ── State ─────────────────────────────────────────────────────────────────

    private var pendingPaywall: Boolean = false
    /**
     * The three request codes let onActivityResult tell which child screen returned; flashcard
     * results get only the common sync and refresh, since no branch below tests
     * flashcardRequestCode.
     */
    private val actionRequestCode   = 1
    private val flashcardRequestCode = 2
    private val paywallRequestCode   = 3

    // ── Observer: drives the RecyclerView ─────────────────────────────────────

    private inner class CategoriesObserver(
            private val filterId: Int
    ) : Observer<ArrayList<CategoriesViewModel.FilterItem>> {

        /**
         * Each delivery replaces the whole adapter with one built from the model rather than from
         * the list argument, so any scroll or per-adapter state is reset.
         */
        override fun onChanged(list: ArrayList<CategoriesViewModel.FilterItem>) {
            findViewById<RecyclerView>(R.id.rvcontainer).adapter =
                    CategoriesRecyclerAdapter(model, this@CategoriesActivity, CategoryClickListener())
            hideShimmer()

            // Launch an action the model has queued, if any
            val pending = model.pollPendingAction()
            // The model queues an action when the item it needs wasn't loaded yet (see
            // onActivityResult). Once the list arrives a queued retake (instant flag) relaunches,
            // and a next lesson is routed using this observer's filter id.
            if (pending != null) {
                // The pair holds the item first and the retake flag second; the cast throws if the
                // model queued anything other than a FilterItem.
                val nextItem = pending.first as CategoriesViewModel.FilterItem
                if (pending.second) launchActionActivity(nextItem, true)
                else routeItemClick(this.filterId, nextItem.actionId, nextItem.actionTypeId)
            }
        }

        // Handles clicks forwarded by the adapter
        private inner class CategoryClickListener : (Int, Int, Int) -> Unit {
            /**
             * Event type 4 goes through the full routing, 3 opens the paywall directly without the
             * download option, and any other value is ignored.
             */
            override fun invoke(eventType: Int, actionId: Int, actionTypeId: Int) {
                when (eventType) {
                    4 -> routeItemClick(this@CategoriesObserver.filterId, actionId, actionTypeId)
                    3 -> launchPaywall(this@CategoriesObserver.filterId, actionId, false)
                }
            }
        }
    }

    // ── Navigation routing ────────────────────────────────────────────────────

    /**
     * Core navigation decision:
     *   1. Items not in the model's unlocked list open the paywall without the download option.
     *   2. Unlocked items open the paywall with the download option when isActionComplete fails.
     *   3. Otherwise actionTypeId 3 opens FlashcardActivity, everything else ActionActivity.
     */
    private fun routeItemClick(filterId: Int, actionId: Int, actionTypeId: Int) {
        when {
            model.unlockedActions.contains(actionId) -> {
                // Completion is read from the database singleton on each tap, so it reflects
                // results saved by a child screen without reloading the list.
                val isComplete = SQLiteHandler
                        .getInstance(this@CategoriesActivity)
                        .isActionComplete(actionId, actionTypeId)
                if (!isComplete && !pendingPaywall) {
                    launchPaywall(filterId, actionId, true)
                } else {
                    // The !! calls below throw if the model has no item for this id, even though
                    // the id passed the unlocked check.
                    val item = model.findActionItem(actionId)
                    // Type 3 opens the flashcard screen; every other type, including unknown ones,
                    // opens the action screen with retake off.
                    if (actionTypeId != 3) {
                        launchActionActivity(item!!, false)
                    } else if (actionTypeId == 3) {
                        launchFlashcardActivity(item!!)
                    }
                }
            }
            else -> launchPaywall(filterId, actionId, false)
        }
    }

    // ── Launch helpers ────────────────────────────────────────────────────────

    private fun launchActionActivity(item: CategoriesViewModel.FilterItem, retakeDrill: Boolean) {
        // The action screen gets the model's filter id rather than one from the item. When it
        // returns, onActivityResult reads "openNextLesson", "retakeDrill" and "actionID" from its
        // result.
        val intent = Intent(this, ActionActivity::class.java)
        intent.putExtra("filterID",        model.filterId)
        intent.putExtra("actionID",        item.actionId)
        intent.putExtra("nextLessonName",  item.nextLessonName)
        intent.putExtra("nextActionID",    item.nextActionId)
        intent.putExtra("nextLessonExists", item.nextLessonExists)
        intent.putExtra("retakeDrill",     retakeDrill)
        startActivityForResult(intent, actionRequestCode)
    }

    /**
     * The flashcard intent carries no filter id or retake flag, unlike launchActionActivity.
     */
    private fun launchFlashcardActivity(item: CategoriesViewModel.FilterItem) {
        val intent = Intent(this, FlashcardActivity::class.java)
        intent.putExtra("actionID",        item.actionId)
        intent.putExtra("nextLessonName",  item.nextLessonName)
        intent.putExtra("nextActionID",    item.nextActionId)
        startActivityForResult(intent, flashcardRequestCode)
    }

    private fun launchPaywall(filterId: Int, actionId: Int, showDownload: Boolean) {
        val db = SQLiteHandler.getInstance(this)
        // A purchased pack id of -1 forces the download option off; for example showDownload true
        // with id -1 sends false, while any other id keeps the caller's value.
        val bShowDownload = if (db.getPurchasedPackId() == -1) false else showDownload

        val intent = Intent(this, PaywallActivity::class.java)
        intent.putExtra("showDownload", bShowDownload)
        startActivityForResult(intent, paywallRequestCode)
        // Replaces the default animation: the paywall slides up while this screen fades out.
        overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out)
    }

    // ── Shimmer ───────────────────────────────────────────────────────────────

    private fun showShimmer() {
        findViewById<ShimmerFrameLayout>(R.id.shimmer_frame_layout).startShimmer()
    }

    /**
     * The placeholder card is always hidden, but stopShimmer is only called when the animation is
     * running.
     */
    private fun hideShimmer() {
        findViewById<CardView>(R.id.shimmer_container).visibility = View.GONE
        if (findViewById<ShimmerFrameLayout>(R.id.shimmer_frame_layout).isShimmerStarted) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer_frame_layout).stopShimmer()
        }
    }

    // ── Sync ──────────────────────────────────────────────────────────────────

    private fun startSync() {
        // When no sync time is stored, the fixed default string is used, so the first sync exports
        // everything changed since then; the !! throws if the store returns null.
        val preferenceStore = PreferenceStore(this)
        val lastSyncedAt = preferenceStore.getString(AppConfig.LAST_SYNCED_TIME, "2018-03-26 00:00:00")!!
        performSync(lastSyncedAt, PreferenceStore(this))
    }

    /**
     * Always returns true, whatever the request's outcome, because the request completes later
     * through SyncCallback.
     */
    private fun performSync(lastSyncedAt: String, preferenceStore: PreferenceStore): Boolean {
        val db = SQLiteHandler.getInstance(this)
        val syncData = db.exportChangesSince(lastSyncedAt)
        // Only the JSON half of the exported pair is sent, as a string, with request type 7; the
        // first half is kept for the callback.
        NetworkCaller(this).sendRequest(7, SyncCallback(preferenceStore, syncData), "${syncData.second}")
        return true
    }

    private class SyncCallback(
        private val preferenceStore: PreferenceStore,
        private val syncData: Pair<String, org.json.JSONObject>
    ) : ApiCallback {
        /**
         * The stored sync time advances only on success; after a failure it is unchanged, so the
         * next sync exports the same range again.
         */
        override fun onSuccess(response: String) {
            preferenceStore.putString(AppConfig.LAST_SYNCED_TIME, syncData.first)
        }
        override fun onFailure(error: String) {}
    }

    // ── Activity lifecycle ────────────────────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every returning child screen triggers a sync, whether or not it returned data.
        startSync()
        try {
            // Before the first list delivery the adapter is null, the cast throws, and the refresh
            // is skipped by the catch.
            val categoriesAdapter = findViewById<RecyclerView>(R.id.rvcontainer).adapter
            (categoriesAdapter as CategoriesRecyclerAdapter).loadSubmissionStats()
            (findViewById<RecyclerView>(R.id.rvcontainer).adapter as CategoriesRecyclerAdapter).notifyDataSetChanged()
        } catch (e: Exception) { e.printStackTrace() }

        // A null result ends here except for the paywall, whose unlocked set is reloaded even when
        // it returns nothing.
        if (data == null && requestCode != paywallRequestCode) return

        if (requestCode == actionRequestCode) {
            if (data!!.getBooleanExtra("openNextLesson", false)) {
                val currentActionId = data.getIntExtra("actionID", -1)
                // When the next item isn't loaded yet, it is queued in the model, and
                // CategoriesObserver routes it once the list arrives.
                val nextItem = model.findNextActionItem(currentActionId)
                if (nextItem == null) {
                    model.addPending(currentActionId, false, true)
                } else if (nextItem.actionId != -1) {
                    // A found item whose actionId is -1 is skipped; otherwise it goes through the
                    // same routing as a tap, so an incomplete or locked next lesson still opens
                    // the paywall.
                    routeItemClick(-1, nextItem.actionId, nextItem.actionTypeId)
                }
            } else if (data.getBooleanExtra("retakeDrill", false)) {
                // A retake relaunches the same action with retakeDrill true, or is queued with the
                // instant flag when the item isn't loaded.
                val actionId = data.getIntExtra("actionID", -1)
                val item = model.findActionItem(actionId)
                if (item == null) model.addPending(actionId, true, false)
                else launchActionActivity(item, true)
            }
        } else if (requestCode == paywallRequestCode) {
            try {
                // The unlocked set is reloaded so that later calls to routeItemClick see any
                // change made on the paywall.
                model.loadUnlockedActions()
                findViewById<RecyclerView>(R.id.rvcontainer).adapter!!.notifyDataSetChanged()
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    override fun onBackPressed() {
        // Always reports RESULT_OK with an empty intent to the screen that opened this one.
        setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories2)

        // Read intent extras
        val filterOrder      = intent.getIntExtra("filterOrder", 1)
        // A missing filter id or filter order defaults to 1; a missing short name stays null until
        // the !! below.
        val filterId         = intent.getIntExtra("filterID", 1)
        val filterShortName  = intent.getStringExtra("filter_short_name")

        if (Build.VERSION.SDK_INT >= 21) {
            // Status and navigation bar backgrounds are excluded so that only the content fades
            // during enter and exit.
            val transition = Fade()
            transition.excludeTarget(android.R.id.statusBarBackground, true)
            transition.excludeTarget(android.R.id.navigationBarBackground, true)
            window.enterTransition = transition
            window.exitTransition  = transition
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // The names carry filterOrder, so order 2 gives "iconTransition2" and
            // "textTransition2".
            findViewById<ImageView>(R.id.titleImage).transitionName = "iconTransition$filterOrder"
            findViewById<TextViewMuseo500>(R.id.titleText).transitionName = "textTransition$filterOrder"
        }

        // theme_icons is indexed by filterOrder, so an order outside the array throws here.
        findViewById<ImageView>(R.id.titleImage).setImageResource(AppConfig.theme_icons[filterOrder])
        findViewById<ImageView>(R.id.icon_image).setImageResource(AppConfig.theme_icons[filterOrder])
        findViewById<TextViewMuseo500>(R.id.titleText).text = filterShortName

        // Set up ViewModel and load data
        model = ViewModelProviders.of(this).get(CategoriesViewModel::class.java)
        // The shimmer runs until the observer's first delivery calls hideShimmer.
        showShimmer()
        findViewById<RecyclerView>(R.id.rvcontainer).layoutManager = LinearLayoutManager(this)
        // filterShortName must be present in the intent, or the !! throws here.
        model.loadFilter(filterId, filterOrder, filterShortName!!).observe(this, CategoriesObserver(filterId))

        findViewById<ImageView>(R.id.back_button).setOnClickListener { onBackPressed() }

        // Apply theme colors and icon (now that model is ready)
        findViewById<ImageView>(R.id.titleImage).setImageResource(AppConfig.theme_icons[model.filterOrder])
        findViewById<ImageView>(R.id.icon_image).setImageResource(AppConfig.theme_icons[model.filterOrder])
        findViewById<TextViewMuseo500>(R.id.titleText).text       = model.filterShortName

        // themeColors holds color resource ids, which getColor resolves before they are applied to
        // the toolbar, collapsing layout, its scrim and the root.
        val bgcolor = AppConfig.themeColors[model.filterOrder]
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(bgcolor))
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setBackgroundColor(resources.getColor(bgcolor))
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(resources.getColor(bgcolor))
        findViewById<CoordinatorLayout>(R.id.coordinator_layout).setBackgroundColor(resources.getColor(bgcolor))

        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(
                AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                    val alpha = verticalOffset * -1f / appBarLayout.totalScrollRange
                    // The alpha is -offset / totalScrollRange: 0 when expanded, 1 when fully
                    // collapsed; with a range of 300 and an offset of -150 it is 0.5.
                    findViewById<View>(R.id.icon_image).alpha = alpha
                })
    }

    override fun onDestroy() {
        // A recreated activity (e.g. on rotation) keeps the model and its loading.
        if (!isChangingConfigurations) model.disposables.dispose()
        // On a final destroy the model's disposables are released before the superclass call.
        super.onDestroy()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        if (Build.VERSION.SDK_INT >= 21) {
            // The icon's transition name is set again after the enter animation, this time from
            // the model's filter order.
            findViewById<ImageView>(R.id.titleImage).transitionName = "iconTransition${model.filterOrder}"
        }
    }
}
