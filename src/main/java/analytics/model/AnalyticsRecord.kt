/*
 * A plain record with the same fields and JSON keys as AnalyticsItem, but without the aggregation
 * counters, expansion state or display helpers. It is filled either from a JSON object or from
 * explicit values, and toJson writes it back in the same shape. avgTime and avgScore are private,
 * so outside code reaches them only through the JSON form.
 */
package analytics.model

import org.json.JSONObject

class AnalyticsRecord {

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
    /**
     * Has no initializer, so both constructors must assign it.
     */
    var inset: Boolean
    var itemType: Int = 0
    var myScore: Int = 0
    var myTime: Long = 0
    var total: Int = 0
    var title: String = ""

    private var avgTime: Long = 0
    private var avgScore: Int = 0

    /**
     * Reads each field with an opt call, so a missing key gives 0, false or an empty string rather
     * than an exception.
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
    }

    constructor(itemType: Int, dataType: Int, myScore: Int, avgScore: Int, myTime: Long, avgTime: Long, answered: Int, total: Int, title: String, inset: Boolean, filterId: Int, categoryId: Int, assignmentId: Int, actionId: Int, actionTypeId: Int) {
        // Copies each argument unchanged. There is no range checking, so callers may pass -1 or 0
        // ids.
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
        this.categoryId = categoryId

        this.assignmentId = assignmentId
        this.actionId = actionId
        this.actionTypeId = actionTypeId
    }

    /**
     * Writes exactly the keys the JSON constructor reads, so every stored field survives a round
     * trip through toJson. The keys must stay in step with that constructor.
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
     * Returns the JSON text from toJson, so logging a record shows every stored field, including
     * the private averages.
     */
    override fun toString(): String {
        return toJson().toString()
    }
}
