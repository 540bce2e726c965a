/*
 * Writes the course catalog from the database into preferences as JSON, and applies a server
 * response to the database in up to three stages: updates, sync inserts and deletes. cacheCatalog
 * walks filters, categories, assignments and actions through the database helper, while
 * applyResponse reports whether the first stage touched any catalog table. Each stage re-parses
 * the response inside its own try, so a failure ends that stage but the later ones still run.
 */
package com.zenlafen.gre.helpers

import analytics.model.AnalyticsRecord
import com.zenlafen.gre.helpers.database.AppDatabaseHelper
import com.zenlafen.gre.helpers.model.Assignment
import com.zenlafen.gre.helpers.model.Action as AssignmentAction
import com.zenlafen.gre.helpers.model.Category
import data.local.prefs.PreferenceStore
import org.json.JSONArray
import org.json.JSONObject

class DataSyncer
{
    // Seeing any of these tables in the first stage makes applyResponse return true.
    private val relevantTables: List<String> = listOf("course", "course_filters", "filter", "filter_categories", "category",
                                              "cat_assignments", "assignment", "as_actions", "action")

    //Function to cache the catalog data stored in the DB
    fun cacheCatalog(prefs: PreferenceStore, dbHandler: AppDatabaseHelper)
    {
        // Keyed "filter_<id>"; each value is one flat array: a category record, then for each
        // assignment its record followed by its action records.
        var catalog: JSONObject = JSONObject()
        var filterData: JSONArray?
        for(filter in dbHandler.getFiltersForCourse(AppConfig.courseId))
        {
            filterData = JSONArray()
            for(cat: Category in dbHandler.getCategoriesForFilter(filter.getFilterID()))
            {
                var assignments: List<Assignment?> = dbHandler.getAssignments(cat.getCategoryID())
                // The category record's count is its number of assignments; the second argument is
                // 0 here, 1 for assignments and 2 for actions.
                var filterRecord = AnalyticsRecord(4, 0,0,0, 0,0,0, assignments.size, cat.getCategoryName(), false, filter.getFilterID(), cat.getCategoryID(), -2, -3, -1 )
                filterData.put(filterRecord.toJson())
                for(topic: Assignment? in assignments)
                {
                    var total: Int = 0
                    var topicRecord = AnalyticsRecord(4, 1, 0,0, 0,0,0, 0, topic!!.getAssignmentName(), false, filter.getFilterID(), cat.getCategoryID(), topic.getAssignmentID(), -2, -1)
                    // The later put at this index replaces the placeholder: with the category at 0
                    // and an assignment at 1 followed by two actions, index 1 is rewritten with
                    // the total.
                    var position: Int = filterData.length() //Position of the topic record, rewritten once the total is known
                    filterData.put(topicRecord.toJson())
                    for(action: AssignmentAction? in dbHandler.getActionsForAssignment(topic.getAssignmentID()))
                    {
                        var actionQuestions: Int = dbHandler.getTotalQuestionCount(action!!.getActionID())
                        // Actions with 10 and 15 questions give the assignment a total of 25.
                        total+= actionQuestions
                        var actionRecord = AnalyticsRecord(4, 2, 0,0, 0,0,0, actionQuestions, action.getActionName(), true, filter.getFilterID(), cat.getCategoryID(), topic.getAssignmentID(), action.getActionID(), action.getActionTypeID() )
                        filterData.put(actionRecord.toJson())
                    }
                    topicRecord.total = total
                    filterData.put(position, topicRecord.toJson())
                }
            }
            catalog.put("filter_"+filter.getFilterID(), filterData)
        }

        prefs.putString(AppConfig.catalogKey, catalog.toString()) //Store the catalog data as JSON string
    }

    //Function to apply the response data to the DB
    fun applyResponse(response: String, dbHandler: AppDatabaseHelper, mode: Int): Boolean
    {
        //First apply data upd
        var catalogUpdated: Boolean = false
        try
        {
            // Mode 1 reads data_upd and any other mode reads data; optJSONArray gives null when
            // the key is missing, which skips the stage.
            var dataUpd: JSONArray? = if(mode==1) JSONObject(response).optJSONArray("data_upd") else JSONObject(response).optJSONArray("data")
            if(dataUpd!=null)
            {
                for(i in 0 until dataUpd.length())
                {
                    var tableData: JSONObject = dataUpd.optJSONObject(i)
                    var tableName: String = tableData.optString("table_name")
                    if(tableName in relevantTables)
                    {
                        // Set before the insert, so the flag stays true even if the insert then
                        // throws.
                        catalogUpdated = true
                    }
                    dbHandler.insertRecords(tableName, tableData.optJSONArray("data"))
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        // Mode 2 returns true whether or not a catalog table was touched.
        if(mode==2) return true //Mode 2 stops after the first step

        //Next apply data sync
        try
        {
            var dataSync: JSONArray? = JSONObject(response).optJSONArray("data_sync")
            if(dataSync!=null)
            {
                for(i in 0 until dataSync.length())
                {
                    var tableData: JSONObject = dataSync.optJSONObject(i)
                    dbHandler.insertRecords(tableData.optString("table_name"), tableData.optJSONArray("data"))
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        //Next apply data delete
        try
        {
            var dataDel: JSONArray? = JSONObject(response).optJSONArray("data_del")
            if(dataDel!=null)
            {
                for(i in 0 until dataDel.length())
                {
                    var tableData: JSONObject = dataDel.optJSONObject(i)
                    dbHandler.deleteRecords(tableData.optString("table_name"), tableData.optJSONArray("data"))
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        // False when no listed table came through the first stage, including when the response did
        // not parse.
        return catalogUpdated
    }
}
