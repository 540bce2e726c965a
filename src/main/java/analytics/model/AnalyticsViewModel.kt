/*
 * Builds the sections shown by the analytics screen on a background thread. There is one section
 * per course filter: the filter's rows come from preferences and are combined with per-action
 * progress and time read from the database. getSections must be called first, because it creates
 * the LiveData and starts the build once; getItem, getSectionSize and sectionCount read whatever
 * that LiveData currently holds. Each section is laid out as a header item, the filter summary,
 * the filter's category headers and items, and then a footer item. progressList receives one pair
 * of average ratio and scored count per section, in the same order.
 */
package analytics.model

import android.app.Application
import android.util.Log
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.database.AppDatabaseHelper
import data.local.prefs.PreferenceStore
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class AnalyticsViewModel(application: Application) : AndroidViewModel(application) {


    /**
     * Stays null until getSections creates it, and that happens only once per ViewModel.
     */
    private var sectionsLiveData: MutableLiveData<ArrayList<ArrayList<AnalyticsItem>>>? = null
    /**
     * Only items with these actionTypeIds add their answers, score and ratio to their category
     * header and filter summary.
     */
    private val scoredTypes = listOf(2, 3, 5, 6, 7)
    var toggled: Boolean = false
    val isToggled get() = toggled
    var rowMargin: Int = 0
        private set
    /**
     * Gets one name per filter during the build, in the same order as the sections.
     */
    val filterNames: ArrayList<String> = ArrayList()
    val disposables = CompositeDisposable()
    var insetMargin: Int = 0
        private set
    /**
     * Each pair is a filter's mean item ratio and its number of scored items.
     */
    var progressList: ArrayList<Pair<Float, Int>>? = null


    fun toggle(): Unit{
        toggled = !toggled
    }

    fun getItem(section: Int, position: Int): AnalyticsItem? {
        // Call this only after getSections; it returns null until the build has posted its value.
        return sectionsLiveData!!.value?.get(section)?.get(position)
    }

    fun getSectionSize(section: Int): Int {
        // Returns 0 both before data arrives and for a section index beyond the list.
        val values = sectionsLiveData?.value ?: return 0
        return if (values.size > section) {
            values[section].size
        } else {
            0

        }
    }

    val sectionCount: Int
        get() = sectionsLiveData?.value?.size ?: 0

    /**
     * The margins are re-read on every call, but the build runs once per ViewModel. Later calls
     * return the same LiveData.
     */
    fun getSections(): LiveData<ArrayList<ArrayList<AnalyticsItem>>> {

        insetMargin = AppConfig.dpToPx(getApplication(), INSET_MARGIN_DP)
        rowMargin = AppConfig.dpToPx(getApplication(), ROW_MARGIN_DP)

        if (progressList == null) { // placeholder entry, removed once the sections are built
            progressList = ArrayList()
            progressList!!.add(Pair(0f, 0))
        }

        if (sectionsLiveData == null) {
            sectionsLiveData = MutableLiveData()
            // The callable returns Unit and buildSections delivers its result through postValue,
            // so the subscriber callbacks have nothing to do.
            disposables.add(Observable.fromCallable { buildSections() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {},
                        onComplete = {},
                        onNext = {}
                    ))
        }

        return sectionsLiveData!!
    }

    /**
     * Filter Lists for RecyclerView
     */
    private fun buildSections() {

        val data = ArrayList<ArrayList<AnalyticsItem>>() //main data list

        val dbHandler = AppDatabaseHelper.getInstance(getApplication())
        val progressSummary = dbHandler.progressSummary
        val answeredTime = dbHandler.answeredTimeByAction
        val appCourseFilters = dbHandler.getFiltersForCourse(AppConfig.COURSE_ID)

        val context = getApplication<Application>().applicationContext
        val preferenceStore = PreferenceStore(context)
        // An empty stored string makes the JSONObject constructor throw. The catch below then
        // leaves the section list empty.
        val filterJson = preferenceStore.getString(AppConfig.FILTER_DATA_KEY, "")

        try {
            val locFilterObject = JSONObject(filterJson)
            for (nextFilter in appCourseFilters) {
                val headerTitle = nextFilter.filterName

                // The filter summary row gets itemType 2, dataType 3 and zeroed counters, and it
                // carries the filter's ID.
                val filterSummary = AnalyticsItem(2, 3, 0, 0, 0, 0, 0, 0, headerTitle, false, nextFilter.filterID, -1, -1, -1, -1)
                // Only the filter with ID 3 starts expanded, and every row read for it copies that
                // flag.
                if (nextFilter.filterID == 3) filterSummary.expanded = true
                filterNames.add(nextFilter.filterName)

                val modelList = ArrayList<AnalyticsItem>() //submodel

                // getJSONArray throws when a filter has no stored rows. That ends the whole loop,
                // so later filters get no section.
                val rows = locFilterObject.getJSONArray("filter_" + nextFilter.filterID)
                var categoryHeaderIndex = -1
                for (k in 0 until rows.length()) {
                    val jo = rows.getJSONObject(k)
                    val content = AnalyticsItem(jo)
                    if (content.dataType == 1) { //category header
                        // A category header's own total is dropped. Its total becomes the sum of
                        // its items' totals, which are added below.
                        content.total = 0
                        categoryHeaderIndex = modelList.size
                        modelList.add(content)

                        filterSummary.addTotal(content.total)
                        content.expanded = filterSummary.expanded

                    } else if (content.dataType == 2) { //category item
                        content.expanded = filterSummary.expanded
                        // optLong gives 0 for an absent key, so the has check decides whether any
                        // time is added at all.
                        val myTime = answeredTime.optLong("" + content.actionId)
                        if (answeredTime.has("" + content.actionId)) {
                            content.addMyTime(myTime)
                            // Items of action type 5 add time to the filter summary but not to
                            // their header.
                            if (categoryHeaderIndex > -1 && content.actionTypeId != 5) {
                                modelList[categoryHeaderIndex].addMyTime(content.myTime)
                            }
                            filterSummary.addMyTime(content.myTime)
                        }

                        val itemProgress = progressSummary.optJSONObject("" + content.actionId)
                        if (itemProgress != null) {
                            content.answered = itemProgress.optInt("total_submitted")
                            // A progress entry has either a correct count, or a mastered count
                            // plus somewhat and dontknow counts. The second shape forces the item
                            // open and feeds those three counts into the summary.
                            if (itemProgress.has("correct")) {
                                content.myScore = itemProgress.optInt("correct")
                            } else {
                                content.expanded = true
                                content.myScore = itemProgress.optInt("mastered")

                                filterSummary.addMastered(itemProgress.optInt("mastered"))
                                filterSummary.addSomewhat(itemProgress.optInt("somewhat"))
                                filterSummary.addDontKnow(itemProgress.optInt("dontknow"))
                            }
                            if (content.answered != 0)
                                // For example, 3 correct out of 4 submitted gives a ratio of 0.75.
                                content.ratio = content.myScore * 1f / content.answered
                            else
                                content.ratio = 0f

                            //for scored things [2, 3, 5, 6, 7]
                            if (scoredTypes.contains(content.actionTypeId)) {
                                // A scored item adds to the most recent category header, so each
                                // item is expected to come after a header in the stored rows.
                                modelList[categoryHeaderIndex].addAnswered(content.answered)
                                modelList[categoryHeaderIndex].addMyScore(content.myScore)
                                modelList[categoryHeaderIndex].ratio = modelList[categoryHeaderIndex].ratio + content.ratio
                                modelList[categoryHeaderIndex].scoredItems = modelList[categoryHeaderIndex].scoredItems + 1

                                filterSummary.addAnswered(content.answered)
                                filterSummary.addMyScore(content.myScore)
                                filterSummary.ratio = filterSummary.ratio + content.ratio
                                filterSummary.scoredItems = filterSummary.scoredItems + 1
                            }
                            Log.e(TAG, "filterid ${filterSummary.filterId}")
                            Log.e(TAG, "item: $content")
                        }
                        // Totals are added even when the action has no progress entry.
                        modelList[categoryHeaderIndex].addTotal(content.total)
                        filterSummary.addTotal(content.total)
                        modelList.add(content)
                    }
                }
                // These items are removed only after their counts were added, so the header and
                // summary totals still include them.
                val iterator = modelList.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.dataType == 2 && entry.assignmentId == 15057) {
                        iterator.remove()
                    }
                }

                if (filterSummary.scoredItems != 0) {
                    // For example, summed ratios of 1.5 over 2 scored items give the pair (0.75,
                    // 2). A filter with no scored items gets (0, 0).
                    progressList!!.add(Pair(filterSummary.ratio / filterSummary.scoredItems, filterSummary.scoredItems))
                } else {
                    progressList!!.add(Pair(0f, 0))
                }


                // The header goes in at index 0 and the summary at index 1, ahead of the category
                // rows. The footer goes last.
                modelList.add(0, AnalyticsItem(HEADER_TYPE, 3, -1, -1, 0, 0, 0, -1, "", false, -1, -1, -1, -1, -1))

                modelList.add(1, filterSummary)
                modelList.add(AnalyticsItem(FOOTER_TYPE, 3, -1, -1, 0, 0, -1, -1, "", false, -1, -1, -1, -1, -1))

                data.add(modelList)
            }
        } catch (e: Exception) {
            // If an exception occurs, the sections finished before it are still posted.
            e.printStackTrace()
        }
        // Removes the placeholder added in getSections, so index i of progressList matches section
        // i.
        progressList!!.removeAt(0)

        // postValue is used because this runs on the io thread; observers receive the list on the
        // main thread.
        sectionsLiveData!!.postValue(data)
    }



    companion object {
        private const val TAG = "AnalyticsViewModel"
        private const val HEADER_TYPE = 0
        private const val FOOTER_TYPE = 1
        /**
         * Both margins are in dp; getSections converts them with AppConfig.dpToPx into insetMargin
         * and rowMargin.
         */
        private const val INSET_MARGIN_DP = 32
        private const val ROW_MARGIN_DP = 16
    }
}
