/*
 * Builds, on an I/O thread, the rows for a profile screen: a block of daily question counts, then
 * a lessons total, then each filter's header followed by its sublessons. Sublesson totals and
 * progress come from filter JSON kept in preferences, combined with the database's progress
 * summary. The finished list is posted to a LiveData that getItemsLiveData creates on its first
 * call, and items reads it from there. The daily goal is kept in preferences through the goal
 * property.
 */
package app.profile.goal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.database.AppDatabaseHelper
import analytics.model.AnalyticsRecord
import data.local.prefs.PreferenceStore
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A plain row whose only content is item_type; spacer and top patch rows use it directly.
     */
    open inner class ItemContainer(val item_type: Int) {
        override fun toString(): String {
            return "ItemContainer(item_type=$item_type)"
        }
    }

    inner class QuestionProgressContainer(item_type: Int, dataList: JSONObject) : ItemContainer(item_type) {
        var answeredToday = 0
            private set
        var answeredTotal = 0
            private set
        val answeredList = ArrayList<Int>()

        /**
         * dataList maps day offsets, written as strings, to counts. answeredList takes keys "13"
         * down to "0", oldest first, with 0 for a missing day. The total sums every key present,
         * even ones past 13. For {"0":3,"1":2,"20":5}, today is 3, the total is 10 and the list
         * ends 2, 3.
         */
        init {

            (13 downTo 0).forEach { answeredList.add(dataList.optInt("$it", 0)) }

            answeredToday = dataList.optInt("0", 0)
            dataList.keys().forEach {
                answeredTotal += dataList.optInt(it, 0)
            }

        }

        override fun toString(): String {
            return "UserQuestionProgressBodyContainer(goal=$goal, answered_today=$answeredToday, answered_total=$answeredTotal, answered_list=$answeredList)"
        }
    }

    inner class LessonProgressItem(item_type: Int, val title: String, isFilter: Boolean, var current: Int, var total: Int, val filterId: Int) :
        ItemContainer(item_type) {

        /**
         * This is set once from the constructor values, so later changes to current or total leave
         * it stale; loadItems sets it again after counting.
         */
        var complete = total == current

        override fun toString(): String {
            return "UserLessonProgressItemContainer(title='$title', current=$current, total=$total, filterID=$filterId, complete=$complete)"
        }
    }

    /**
     * These codes are the item_type values of the rows; the top patch code is 0.
     */
    private val spacerType = 1
    private val questionType = 2
    private val lessonsType = 3
    private val filterType = 4
    private val lessonType = 5
    private var topPatchType = 0

    private val preferences = PreferenceStore(application.applicationContext)

    private val disposables = CompositeDisposable()

    private val dbHandler = AppDatabaseHelper.getInstance(getApplication())

    private var itemsLiveData: MutableLiveData<ArrayList<ItemContainer>>? = null

    var goal = preferences.getInt(AppConfig.GOAL_KEY, 10)
        get() {
            // A goal other than the default is re-read from the preferences
            if (field != 10) {
                field = preferences.getInt(AppConfig.GOAL_KEY, 10)
            }
            return field
        }
        set(value) {
            // The field and the stored preference are written together so both stay in step.
            field = value
            preferences.putInt(AppConfig.GOAL_KEY, value)
        }

    /**
     * This throws until getItemsLiveData has been called and loadItems has posted its list.
     */
    val items get() = itemsLiveData!!.value!!

    fun getDisposables() = disposables

    /**
     * The LiveData is created before the load is subscribed so that postValue has a target. Later
     * calls return the same instance and do not load again. The subscriber callbacks do nothing;
     * the data arrives only through postValue.
     */
    fun getItemsLiveData(): MutableLiveData<ArrayList<ItemContainer>> {
        if (itemsLiveData != null) {
            return itemsLiveData!!
        } else {
            itemsLiveData = MutableLiveData()

            disposables.add(
                Observable.fromCallable(::loadItems)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {

                        },
                        onComplete = {

                        },
                        onNext = {

                        })
            )

            return itemsLiveData!!
        }
    }

    private fun loadItems(): String {
        val items = ArrayList<ItemContainer>()

        val progressSummary = dbHandler.progressSummary
        val questionProgress = dbHandler.getDaysSubmittedCounts()

        items.add(ItemContainer(topPatchType))
        items.add(QuestionProgressContainer(questionType, questionProgress))
        items.add(ItemContainer(spacerType))
        items.add(ItemContainer(topPatchType))

        // This row sums every filter: its current goes up by one for each complete sublesson.
        val lessonProgress = LessonProgressItem(lessonsType, "lessons completed", false, 0, 0, -1)
        items.add(lessonProgress)

        val filters = dbHandler.getFiltersForCourse(AppConfig.COURSE_ID)
        val filterData = JSONObject(preferences.getString(AppConfig.FILTER_KEY, "{}"))

        for ((position, filter) in filters.withIndex()) {
            // filterId is the filter's position in the list, not its filterID.
            val filterProgress = LessonProgressItem(filterType, filter.filterName, true, 0, 0, position)
            items.add(filterProgress)

            val filterItems = filterData.optJSONArray("filter_${filter.filterID}")

            val sublessonList = ArrayList<LessonProgressItem>()

            // When the preferences hold no array for this filter, the loop runs zero times and the
            // filter has no sublessons.
            for (i in 0 until (filterItems?.length() ?: 0)) {
                val item = filterItems.getJSONObject(i)

                // A dataType 1 entry starts a new sublesson with its own total. dataType 2 entries
                // that follow update the sublesson added last.
                if (item.optInt("dataType") == 1) {

                    val title = item.optString("title")
                    val total = item.optInt("total")

                    sublessonList.add(LessonProgressItem(lessonType, title, false, 0, total, -1))

                } else if (item.optInt("dataType") == 2) {

                    val analyticsRecord = AnalyticsRecord(filterItems.getJSONObject(i))

                    val sublessonProgressBody = progressSummary.optJSONObject("${analyticsRecord.actionId}")

                    // An action of type 1 adds one to total, and also one to current if the
                    // summary has an entry for it. Other types add the entry's total_submitted to
                    // current. For example, a sublesson with total 2 and one finished type 1
                    // action becomes 1 of 3.
                    if (analyticsRecord.actionTypeId == 1) {
                        sublessonList[sublessonList.size - 1].total += 1
                    }

                    if (sublessonProgressBody != null) {

                        if (analyticsRecord.actionTypeId == 1) {
                            sublessonList[sublessonList.size - 1].current += 1
                        } else {
                            sublessonList[sublessonList.size - 1].current += sublessonProgressBody.optInt("total_submitted")
                        }
                    }
                }

            }

            // A sublesson counts as complete when its current equals its total, even when both are
            // 0.
            filterProgress.total = sublessonList.size

            for (l in sublessonList) {
                items.add(l)

                if (l.current == l.total) {
                    l.complete = true
                    filterProgress.current++
                    lessonProgress.current++
                }
            }

        }

        items.add(ItemContainer(spacerType))

        // postValue is used because this runs on the I/O thread.
        itemsLiveData?.postValue(items)

        // This returned string only gives fromCallable a value that is not null; the subscriber
        // ignores it.
        return ""
    }
}
