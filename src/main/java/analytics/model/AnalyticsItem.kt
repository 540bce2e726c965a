/*
 * Holds one row of the analytics list: scores, times, answer counts and the ids that tie the row
 * to a category, assignment and action. It is built either from a JSON object or from explicit
 * values, and toJson writes it back under the same keys. The add methods let aggregate rows, such
 * as category headers and filter summaries, start at zero and sum the values of their child rows.
 * The get text methods then turn those totals into display strings. Both constructors set
 * mastered, somewhat, dontKnow and expanded to zero or false; ratio and scoredItems start at zero.
 */
package analytics.model

import android.annotation.SuppressLint
import com.zenlafen.gre.helpers.AppConfig
import org.json.JSONObject

class AnalyticsItem {

    var actionId: Int = 0
    var actionTypeId: Int = 0
    var answered: Int = 0

    var assignmentId: Int = 0
    /**
     * category looks like this
     *
     * dataType: int(1) -> Category Header
     * dataType: int(2) -> Category Item
     */
    var categoryId: Int = 0
    var dataType: Int = 0
    var dontKnow = 0
    /**
     * Defaults to -1. Only the explicit constructor sets it; the JSON constructor leaves -1 and
     * toJson does not write it.
     */
    var filterId: Int = -1
    /**
     * Has no initializer, so each constructor must assign it.
     */
    var inset: Boolean
    var itemType: Int = 0
    var mastered = 0
    var myScore: Int = 0
    var myTime: Long = 0
    var total: Int = 0
    var title: String = ""
    var somewhat = 0
    var expanded = false
    val isExpanded get() = expanded

    /**
     * Private, so they are read only by getAvgTimeText, getAvgScorePercent and toJson.
     */
    private var avgTime: Long = 0
    private var avgScore: Int = 0

    /**
     * On an item this is correct answers over answered. On an aggregate row it is the sum of its
     * items' ratios, and scoredItems counts how many were summed, so getScorePercent can average
     * them.
     */
    var ratio = 0f
    var scoredItems = 0

    /**
     * opt reads give 0, false or an empty string for missing keys. The key spellings, including
     * "item_type" and the "ID" suffixes, must match toJson.
     */
    constructor(jo: JSONObject) {
        itemType = jo.optInt("item_type")
        dataType = jo.optInt("dataType")

        myScore = jo.optInt("myScore")
        avgScore = jo.optInt("avgScore")

        myTime = jo.optLong("myTime")
        avgTime = jo.optLong("avgTime")

        answered = jo.optInt("answered")
        total = jo.optInt("total")

        title = jo.optString("title")
        inset = jo.optBoolean("inset")

        categoryId = jo.optInt("categoryID")
        assignmentId = jo.optInt("assignmentID")
        actionId = jo.optInt("actionID")
        actionTypeId = jo.optInt("actionTypeID")

        mastered = 0
        somewhat = 0
        dontKnow = 0
        expanded = false
    }

    constructor(itemType: Int, dataType: Int, myScore: Int, avgScore: Int, myTime: Long, avgTime: Long, answered: Int, total: Int, title: String, inset: Boolean, filterId: Int, categoryId: Int, assignmentId: Int, actionId: Int, actionTypeId: Int) {
        this.itemType = itemType
        this.dataType = dataType

        this.myScore = myScore
        this.avgScore = avgScore

        this.myTime = myTime
        this.avgTime = avgTime

        this.answered = answered
        this.total = total

        this.title = title
        this.inset = inset
        this.filterId = filterId
        this.categoryId = categoryId

        this.assignmentId = assignmentId
        this.actionId = actionId
        this.actionTypeId = actionTypeId

        this.mastered = 0
        this.somewhat = 0
        this.dontKnow = 0
        this.expanded = false
    }


    /**
     * filterId, mastered, somewhat, dontKnow, expanded, ratio and scoredItems are not written, so
     * a trip through toJson and the JSON constructor resets them.
     */
    fun toJson(): JSONObject {
        val jo = JSONObject()
        jo.put("item_type", itemType)
        jo.put("dataType", dataType)

        jo.put("myScore", myScore)
        jo.put("avgScore", avgScore)

        jo.put("myTime", myTime)
        jo.put("avgTime", avgTime)

        jo.put("answered", answered)
        jo.put("total", total)

        jo.put("title", title)
        jo.put("inset", inset)

        jo.put("categoryID", categoryId)
        jo.put("assignmentID", assignmentId)
        jo.put("actionID", actionId)
        jo.put("actionTypeID", actionTypeId)

        return jo
    }

    /**
     * Each add method increases its field by the given amount; a negative argument lowers it.
     */
    fun addAnswered(answered: Int) {
        this.answered += answered
    }

    fun addDontKnow(dontKnow: Int) {
        this.dontKnow += dontKnow
    }

    fun addMastered(mastered: Int) {
        this.mastered += mastered
    }

    fun addMyScore(myScore: Int) {
        this.myScore += myScore
    }

    fun addMyTime(myTime: Long) {
        this.myTime += myTime
    }

    fun addSomewhat(somewhat: Int) {
        this.somewhat += somewhat
    }

    fun addTotal(total: Int) {
        this.total += total
    }

    fun getAvgScorePercent(): String {
        // The stored value is shown unscaled, so an avgScore of 80 gives "80%".
        return "$avgScore%"
    }
    @SuppressLint("DefaultLocale")
    fun getAvgTimeText(): String {
        // Divides the stored time by answered using integer division, so avgTime 9000 with
        // answered 3 passes 3000. It returns an empty string whenever total or answered is not
        // positive, which also avoids dividing by zero.
        return if (total > 0 && answered > 0) {
            AppConfig.timeStringFrom(avgTime / answered, false)
        } else ""
    }
    @SuppressLint("DefaultLocale")
    fun getScorePercent(): String {
        // Without summed ratios it uses myScore over answered: 3 of 4 gives 75%. Otherwise it
        // averages the ratios: 1.5 over 2 scored items gives round(150 / 2), which is 75%. Rows
        // with nothing answered show "-".
        if (scoredItems == 0 && answered != 0) {
            return "${Math.round(myScore * 100f / answered)}%"
        } else if (answered != 0) {
            return "${Math.round(ratio * 100 / scoredItems)}%"
        } else {
            return "-"
        }
    }
    @SuppressLint("DefaultLocale")
    fun getMyTimeText(): String {
        // Works like getAvgTimeText on myTime, but also returns an empty string for actionTypeId
        // 5.
        return if (total > 0 && answered > 0 && actionTypeId != 5) {
            AppConfig.timeStringFrom(myTime / answered, false)
        } else ""
    }
    /**
     * Returns the JSON text, so logging an item prints every serialised field.
     */
    override fun toString(): String {
        return toJson().toString()
    }
}
