/*
 * Shows section analytics: a shimmer and a tap-blocking view until the view model's sections
 * arrive, then a tabbed pager of section fragments and a ring chart of weighted progress. onCreate
 * gets the AnalyticsViewModel, builds the views through initViews and calls showContent on each
 * non-null sections value. showContent installs a fresh pager adapter, stops blocking taps and
 * draws the arcs through updateArcProgress. The arcs' series indices are kept in seriesArr so that
 * selecting a page can recolour the series for that page. Scrolling blends the tab indicator
 * between theme colours, and the view model holds the average toggle shown on avgButton.
 */
package com.zenlafen.gre.section_analytics.activities

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import app.analytics.adapters.SectionPagerAdapter
import analytics.model.AnalyticsViewModel
import analytics.model.AnalyticsItem
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.tabs.TabLayout
import com.hookedonplay.decoviewlib.DecoView
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700

class AnalyticsActivity : AppCompatActivity() {

    companion object {
        private val logTag: String = "AnalyticsActivity"
    }

    private lateinit var analyticsPagerAdapter: SectionPagerAdapter
    private lateinit var model: AnalyticsViewModel
    lateinit var tabsHeaders: TabLayout
    private lateinit var avgButton: TextView
    private lateinit var shimmer: ShimmerFrameLayout
    lateinit var pager: ViewPager
    private lateinit var arcView: DecoView

    lateinit var argbEvaluator: ArgbEvaluator
    /**
     * Series indices returned by arcView.addSeries for the main arcs, in the order they were
     * added, which is the reverse of progress order; highlightSeries maps pages onto them.
     */
    private val seriesArr = ArrayList<Int>()

    /**
     * Walks the TabLayout's first child, the container of tab views, and sets the museo font on
     * every TextView inside each tab. It must run after setupWithViewPager, which creates the tabs
     * from the adapter's pages.
     */
    private fun styleTabFonts() {
        // Styling tabs programmatically
        val vg = tabsHeaders.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildCount = vgTab.childCount
            for (i in 0 until tabChildCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    val font = Typeface.createFromAsset(assets, "fonts/museo_sans_500.otf")
                    tabViewChild.typeface = font
                }
            }
        }
    }

    private fun updateArcProgress() {
        val decoProgress = model.progressList
        val proratedDecoProgress = ArrayList<Pair<Float, Int>>()
        var maxValue = 0f
        var percentage = 0f

        // Each pair's first is weighted by its second over the sum of seconds, and the results are
        // summed as they go. For example, [(0.5,2),(1.0,2)] gives a total of 4 and running values
        // 0.25 and 0.75, so the header reads 75%. The !! throws if progressList is null.
        if (decoProgress!!.size > 0) {
            var totalProgress = 0

            // Get total progress;
            decoProgress.iterator().forEach {
                totalProgress += it.second!!
            }

            // Prorate each progress value:
            proratedDecoProgress.add(Pair(0f, 0))
            // A leading (0,0) seeds the running sum so that the first entry can read a previous
            // total; it is removed after the loop.
            decoProgress.iterator().forEach {
                proratedDecoProgress.add(Pair(it.first!!.toFloat() * it.second!!.toFloat() / totalProgress + proratedDecoProgress[proratedDecoProgress.lastIndex].first, 0))
            }
            // Remove extra zero
            proratedDecoProgress.removeAt(0)
            // The range ends just above 1, so a background arc at a running value of 1 plus 0.001
            // still fits. With no progress, the range is 100, the header shows 0% and no arcs are
            // added.
            maxValue = 1.001f
            percentage = proratedDecoProgress[proratedDecoProgress.lastIndex].first
        } else {
            maxValue = 100f
            percentage = 0f
        }

        Log.e(logTag, "decoProgress:$decoProgress")
        Log.e(logTag, "proratedDecoProgress:$proratedDecoProgress")
        Log.e(logTag, "maxValue:$maxValue")
        Log.e(logTag, "percentage:$percentage")

        // Rounds the fraction times 100; for example, 0.75 becomes 75.
        findViewById<TextViewMuseo700>(R.id.header_percentage).text = "${Math.round(percentage * 100)}%"
        findViewById<LinearLayout>(R.id.percentage_container).visibility = View.VISIBLE

        // Runs from the largest running value down, so each shorter arc is added after the longer
        // ones. Each step adds a wider background arc and a narrower main arc. Only index 0 starts
        // in the first theme colour, matching the first page, and the rest start grey.
        for (i in (proratedDecoProgress.size - 1) downTo 0) {
            // Background item arc
            val seriesItemBackground = com.hookedonplay.decoviewlib.charts.SeriesItem.Builder(resources.getColor(R.color.analytics_user_background_color)).apply {
                setRange(0f, maxValue, 0f)
                setInitialVisibility(true)
                setSpinDuration(1300)
                setLineWidth(42f)
            }
            val seriesIndexBackground = arcView.addSeries(seriesItemBackground.build())

            // Main item arc
            val seriesItem = com.hookedonplay.decoviewlib.charts.SeriesItem.Builder(resources.getColor(if (i == 0) AppConfig.theme_colors[i] else R.color.secondary_text)).apply {
                setRange(0f, maxValue, 0f)
                setInitialVisibility(true)
                setSpinDuration(1300)
                setLineWidth(34f)
            }
            val seriesIndex = arcView.addSeries(seriesItem.build())

            // Save series index
            seriesArr.add(seriesIndex)

            // The background arc reaches 0.001 past its main arc, which leaves a thin edge of it
            // showing.
            val backgroundEvent = com.hookedonplay.decoviewlib.events.DecoEvent.Builder(proratedDecoProgress[i].first + 0.001f).apply {
                setIndex(seriesIndexBackground)
                setDelay(0)
            }

            arcView.addEvent(backgroundEvent.build())

            val eventBuilder = com.hookedonplay.decoviewlib.events.DecoEvent.Builder(proratedDecoProgress[i].first).apply {
                setIndex(seriesIndex)
                setDelay(0)
            }

            arcView.addEvent(eventBuilder.build())
        }
    }

    /**
     * Needs model to be set first, since it reads the toggle state and hands the model to the
     * adapter.
     */
    private fun initViews() {
        pager = findViewById(R.id.pager)
        avgButton = findViewById(R.id.avg_btn)
        tabsHeaders = findViewById(R.id.tabs)
        arcView = findViewById(R.id.header_deco_view)
        val backgroundSeriesColor = Color.argb(255, 99, 71, 134)

        // Add background Series
        com.hookedonplay.decoviewlib.charts.SeriesItem.Builder(backgroundSeriesColor).also {
            // A full ring with range 0 to 100 that starts at 100, drawn as a backdrop before any
            // data arrives.
            it.setRange(0f, 100f, 100f)
            it.setInitialVisibility(true)
            it.setLineWidth(34f)
            arcView.addSeries(it.build())
        }

        shimmer = findViewById(R.id.progress_shimmer)
        shimmer.startShimmer()

        // Setup pager and then set fragments for it
        if (!::analyticsPagerAdapter.isInitialized) {
            // showContent replaces this adapter with a new one once the sections arrive.
            analyticsPagerAdapter = SectionPagerAdapter(supportFragmentManager).let {
                it.setModel(model)
                pager.adapter = it
                tabsHeaders.setupWithViewPager(pager)
                styleTabFonts()
                it
            }
        }

        // Attach content loading click disabler
        findViewById<View>(R.id.click_disabler).setOnClickListener(ClickDisabler)

        // The label comes from the view model, so it follows the toggle state across activity
        // recreation.
        avgButton.text = if (model.isToggled) "hide avg" else "student avg"
        avgButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                model.toggle()
                avgButton.text = if (model.isToggled) "hide avg" else "student avg"
                // Passes the new toggle state on to the adapter's fragments.
                analyticsPagerAdapter.setFragmentsVisible(model.isToggled)
            }
        })

        findViewById<View>(R.id.back_icon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
                // Swaps the default exit animation for a fade-in and a slide to the right.
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_right_out)
            }
        })

        // Add listener for page to animate tabs underlines and highlight arc series
        argbEvaluator = ArgbEvaluator()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Blends the colour of the current page into the next one as the offset goes from
                // 0 to 1, wrapping around the colour list. With 3 colours, position 2 and offset
                // 0.5, the indicator is halfway between colours[2] and colours[0].
                val startGradient = resources.getColor(AppConfig.theme_colors[position % AppConfig.theme_colors.size])
                val endGradient = resources.getColor(AppConfig.theme_colors[(position + 1) % AppConfig.theme_colors.size])
                tabsHeaders.setSelectedTabIndicatorColor(argbEvaluator.evaluate(positionOffset, startGradient, endGradient) as Int)
            }
            override fun onPageSelected(position: Int) {
                highlightSeries(position)
            }
        })
    }

    /** Hide progress and display content only when all data is loaded */
    private fun showContent() {
        if (shimmer.isShimmerStarted) {
            shimmer.stopShimmer()
        }
        findViewById<CardView>(R.id.shimmer_container).visibility = View.GONE
        // A new adapter is built on every non-null sections value, which rebinds the tabs and
        // restyles their fonts.
        analyticsPagerAdapter = SectionPagerAdapter(supportFragmentManager).let {
            it.setModel(model)
            pager.adapter = it
            tabsHeaders.setupWithViewPager(pager)
            styleTabFonts()
            it
        }
        // Clearing the listener and the clickable flag lets taps reach the content again.
        findViewById<View>(R.id.click_disabler).setOnClickListener(null)
        findViewById<View>(R.id.click_disabler).isClickable = false
        updateArcProgress()
    }

    private fun highlightSeries(currentPage: Int) {

        for (i in seriesArr.indices) {
            // This matches page currentPage to its series, given the reversed order in which
            // series were saved. All other series are greyed. The colour index wraps, as in the
            // scroll listener.
            val seriesColor = if (seriesArr.size - i - 1 == currentPage) AppConfig.theme_colors[(seriesArr.size - i - 1) % AppConfig.theme_colors.size] else R.color.secondary_text
            // With three series, page 0 matches i = 2, the last series added, which takes
            // theme_colors[0]. The other series change to secondary_text over 200 ms.
            val event = com.hookedonplay.decoviewlib.events.DecoEvent.Builder(com.hookedonplay.decoviewlib.events.DecoEvent.EventType.EVENT_COLOR_CHANGE, resources.getColor(seriesColor)).apply {
                setIndex(seriesArr[i])
                setDuration(200)
            }

            arcView.addEvent(event.build())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)
        // The model is fetched before initViews because initViews uses it.
        model = ViewModelProviders.of(this).get(AnalyticsViewModel::class.java)
        initViews()

        model.getSections().observe(this, Observer<ArrayList<ArrayList<AnalyticsItem>>> {
            // Null values are ignored, and every non-null value runs showContent again.
            if (it != null) {
                showContent()
            }
        })
    }

    override fun onDestroy() {
        // The model's subscriptions are disposed before the activity is torn down for good; a
        // recreated activity (e.g. on rotation) keeps the model and its loading.
        if (!isChangingConfigurations) model.disposables.dispose()
        super.onDestroy()
    }

    /**
     * Setting this as the listener makes click_disabler clickable, so it takes taps while loading
     * and does nothing with them.
     */
    private object ClickDisabler : View.OnClickListener {
        override fun onClick(v: View) {
            // Do nothing
        }
    }
}
