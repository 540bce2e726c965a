/*
 * Builds the row list for one filter from a JSON object kept in preferences and exposes it as
 * LiveData, then resolves queued action requests against that list. loadFilter stores the ids,
 * reads the unlocked action ids from the database and, on its first call only, parses the JSON on
 * an IO thread and posts the rows. Until that post arrives, the lookups and pollPendingAction
 * yield null items, while getItemAt and getItemCount serve twenty placeholder rows.
 */
package app.filter.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.database.AppDatabaseHelper as SQLiteHandler
import data.local.prefs.PreferenceStore
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class FilterViewModel(application: Application) : AndroidViewModel(application)
{
    lateinit var unlockedActions : ArrayList<Int>

    var filterId = 1
        private set
    var sectionId = 0
        private set
    val filterOrder get() = sectionId
    var filterShortName = ""
        private set
    val disposables = CompositeDisposable()

    /**
     * FIFO of an action id paired with its (instant, nextLesson) flags, consumed one entry at a
     * time by pollPendingAction.
     */
    private val pendingQueue = ArrayList<Pair<Int, Pair<Boolean,Boolean>>>()

    inner class FilterItem(val type :Int, val title:String, val total:Int, val actionId : Int, val actionTypeId : Int,
                     var nextLessonName : String="", var nextActionId:Int=-1, var nextLessonExists : Boolean = true)

    private var filterItems : MutableLiveData<ArrayList<FilterItem>>? = null

    private fun loadItems()
    {
        val appPreferenceStore = PreferenceStore(getApplication())

        val filters = JSONObject(appPreferenceStore.getString(AppConfig.FILTERS_JSON_KEY, "{}"))

        val items =  filters.optJSONArray("filter_${filterId}")

        val filterItems = ArrayList<FilterItem>()

        // The list opens with a type 0 row, and each category after the first JSON element is
        // preceded by a type 1 then type 0 pair, so categories X and Y give 0, X, ..., 1, 0, Y,
        // ..., 1.
        filterItems.add(FilterItem(0,"",-1,-1,-1))

        for(i in 0 until (items?.length() ?: 0))
        {
            val item = items.getJSONObject(i)
            when(item.optInt("dataType",0))
            {
                0 -> {

                    val category = FilterItem(2, item.optString("title"), item.optInt("total"), item.optInt("categoryID"), -1)

                    if(i!=0)
                    {
                        filterItems.add(FilterItem(1,"",-1,-1,-1))
                        filterItems.add(FilterItem(0,"",-1,-1,-1))
                    }
                    // The separator pair is still added when the title is empty and the category
                    // row itself is skipped.
                    if(category.title != "") filterItems.add(category)
                }
                1 -> {
                    filterItems.add(FilterItem(3, item.optString("title"), item.optInt("total"), item.optInt("assignmentID"), -1))
                }
                2 -> {
                    filterItems.add(FilterItem(4, item.optString("title"), item.optInt("total"), item.optInt("actionID"), item.optInt("actionTypeID")))
                }
            }
        }

        var nextActionId = -1
        var nextName = "####"

        // Walks the rows backwards so each type 4 row learns the title and id of the type 4 row
        // after it: for actions A, B, C, A gets B, B gets C, and C gets "####" and -1.
        filterItems.reversed().forEach {
            if(it.type == 4)
            {
                it.nextLessonName = nextName
                nextName = it.title
                it.nextActionId = nextActionId
                nextActionId = it.actionId
            }
        }

        // Clears nextLessonExists on the final row read from JSON, or on the leading type 0 row when
        // the array is empty, before the closing type 1 row is appended.
        filterItems.last().nextLessonExists=false
        filterItems.add(FilterItem(1,"",-1,-1,-1))

        this.filterItems!!.postValue(filterItems)

    }

    fun addPending(actionId : Int, instant : Boolean, nextLesson:Boolean)
    {
        pendingQueue.add(Pair(actionId,Pair(instant,nextLesson)))
    }

    fun loadUnlockedActions()
    {
        unlockedActions = SQLiteHandler.getInstance(getApplication()).activeActionIds
    }

    fun findActionItem(actionId : Int):FilterItem?
    {
        // Null while no list is posted; a type -1 row, not null, when no type 4 row has this id.
        val items = filterItems?.value?:return null
        items.forEach {
            if(it.actionId == actionId && it.type==4)
                return it
        }
        return FilterItem(-1,"",-1,-1,-1)
    }
    fun findNextActionItem(actionId : Int):FilterItem?
    {
        // Gives the first type 4 row after the matching one; an absent id or the last action
        // yields a type -1 row.
        val items = filterItems?.value?:return null
        var found = false
        items.forEach {
            if(found && it.type==4)
                return it
            if(it.actionId == actionId && it.type==4)
                found = true
        }
        return FilterItem(-1,"",-1,-1,-1)
    }

    fun getItemAt(position : Int) : FilterItem {
        val filterItems = filterItems?.value
        if(filterItems!=null)
            return filterItems[position]
        else return when(position){
            0 -> FilterItem(0,"",-1,-1,-1)
            getItemCount()-1 -> FilterItem(0,"",-1,-1,-1)
            else -> FilterItem(4,"",0,-1,2)
        }
    }
    fun getItemCount() : Int{
        val filterItems = filterItems?.value
        return filterItems?.count()?:20
    }

    fun loadFilter(filterId : Int, sectionId : Int, filterShortName: String) : MutableLiveData<ArrayList<FilterItem>> {
                this.filterId = filterId
                this.sectionId = sectionId
                this.filterShortName = filterShortName

                loadUnlockedActions()

                // Later calls update the fields but return the existing list without reparsing, so
                // a new filterId is not reflected.
                if(filterItems == null)
                {
                    filterItems = MutableLiveData<ArrayList<FilterItem>>()

                    disposables.add(
                        Observable.fromCallable {
                            loadItems()
                        }.
                            subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribeBy(onError = { }, onComplete = { }, onNext = { })
                    )

                }
                return filterItems!!
    }

    fun pollPendingAction(): Pair<FilterItem?,Boolean>?
    {
        if(pendingQueue.size > 0) {
            // The nextLesson flag selects the following action; the entry is removed even when the
            // list is not loaded and the item is null.
            var act = if(pendingQueue[0].second.second)
                    Pair(findNextActionItem(pendingQueue[0].first),pendingQueue[0].second.first)
                else
                    Pair(findActionItem(pendingQueue[0].first),pendingQueue[0].second.first)
            pendingQueue.removeAt(0)
            return act
        }
        else return null
    }


}
