/*
 * Gives the rest of the app access to one SQLite database that ships in the app's assets and holds
 * both study content (passages, question groups, questions, answers, flashcards, lessons,
 * categories, packages) and the learner's progress (multiple-choice answers and timings, flashcard
 * answers, passage completion, favorites). The first construction copies the bundled file into the
 * app's database directory, and getInstance keeps one helper whose writable and readable handles
 * live in static fields that every query and write method uses. Read methods build SQL, walk a
 * Cursor and turn rows into model objects, lists, pairs or JSON maps keyed by id. Write methods
 * upsert progress rows. For syncing, exportChangesSince gathers rows changed after a timestamp,
 * while insertRecords and deleteRecords apply JSON arrays row by row inside one transaction.
 * Purchase rows decide which actions are active, and checkPurchaseExpired can clear them and prune
 * content with removeUnpurchasedContent.
 */
package com.zenlafen.gre.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.util.Pair;

import com.zenlafen.gre.helpers.AppConfig;
import com.zenlafen.gre.helpers.model.Action;
import com.zenlafen.gre.helpers.model.Answer;
import com.zenlafen.gre.helpers.model.Assignment;
import com.zenlafen.gre.helpers.model.Category;
import com.zenlafen.gre.helpers.model.Explanation;
import com.zenlafen.gre.helpers.model.Filter;
import com.zenlafen.gre.helpers.model.Flashcard;
import com.zenlafen.gre.helpers.model.Grade;
import com.zenlafen.gre.helpers.model.Passage;
import com.zenlafen.gre.helpers.model.Question;
import com.zenlafen.gre.helpers.model.QuestionGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema version 2 is passed to SQLiteOpenHelper, so a copied file whose stored version is 1 goes
 * through onUpgrade on first open, while onCreate stays empty because the tables come from the
 * bundled file.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
  /**
   * The same name serves as the asset file to copy and as the database file name under the app's
   * database path, so the copied file is the one SQLiteOpenHelper opens.
   */
  private static String dbName = "tmaxgre.db";
  private static AppDatabaseHelper instance;
  /**
   * These two handles are set only inside getInstance, and every query and write method in the
   * class goes through them, so callers must obtain the helper through getInstance rather than the
   * public constructor.
   */
  private static SQLiteDatabase writableDb;
  private static SQLiteDatabase readableDb;
  private static String TAG = "SQLiteHandler";
  /**
   * Charset used by URLEncoder in exportChangesSince and by URLDecoder in getSelectedAnswers, so
   * answer_short text survives the round trip in the same encoding.
   */
  private static String encoding = "UTF-8";

  /**
   * The copy runs before any database handle is opened, because SQLiteOpenHelper opens the file
   * lazily on getWritableDatabase, so the first open sees the bundled file instead of creating an
   * empty one. An existing file is never overwritten, so progress stored in it is kept across
   * launches.
   */
  public AppDatabaseHelper(Context context) {
    super(context, dbName, null, 2);
    if (!databaseExists(context)) {
      copyDatabaseFromAssets(context);
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  /**
   * Runs only from insertRecords for answered_mc, before the incoming rows are written, so answers
   * coming from sync replace the local answers of the same session instead of mixing with them. An
   * incoming row triggers a delete only if the device already has answers for that act_id and
   * session_idx. For an action of type 2 the whole session and all of the action's timing rows are
   * removed. For any other type only the matching question's answers in that session and its
   * timing row are removed.
   */
  private void deleteAnsweredItems(JSONArray data) {
    for (int i = 0; i < data.length(); i++) {
      JSONObject item = data.optJSONObject(i);
      if (hasAnsweredMcInSession(item.optInt("act_id"), item.optInt("session_idx"))) {
        // Because the type-2 branch clears the whole session, a later item with the same act_id
        // and session_idx finds nothing left, and hasAnsweredMcInSession makes it skip the delete.
        if (getAction(item.optInt("act_id")).getActionTypeID() == 2) {
          String[] values = {String.valueOf(item.optInt("act_id")), String.valueOf(item.optInt("session_idx"))};
          writableDb.delete("answered_mc", "act_id=? AND session_idx=? ", values);
          writableDb.delete("answered_mc_time", "act_id=? ", new String[]{String.valueOf(item.optInt("act_id"))});
        } else {
          String[] values = {String.valueOf(item.optInt("act_id")), String.valueOf(item.optInt("session_idx")),
                  String.valueOf(item.optInt("qgroup_id")), String.valueOf(item.optInt("q_id"))};
          writableDb.delete("answered_mc", "act_id=? AND session_idx=? AND qgroup_id=? AND q_id=? ", values);
          values = new String[]{String.valueOf(item.optInt("act_id")), String.valueOf(item.optInt("qgroup_id")), String.valueOf(item.optInt("q_id"))};
          writableDb.delete("answered_mc_time", "act_id=? AND qgroup_id=? AND q_id=? ", values);
        }
      }
    }
  }

  /**
   * Column names are taken from the keys of the first row only, and that one list is applied to
   * every row. A later row that lacks a key therefore yields an empty string through optString in
   * the callers. The array must be non-empty, which both callers check before calling.
   */
  private ArrayList<String> getColumnNames(String tableName, JSONArray res) {
    JSONObject row = res.optJSONObject(0);
    Iterator<?> keys = row.keys();
    ArrayList<String> columnNames = new ArrayList<>();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      columnNames.add(key);
    }
    // The active key is dropped for action_groups and action_lessons, so it is neither inserted
    // nor used as a delete condition for those two tables.
    if ((tableName.equals("action_groups")) || (tableName.equals("action_lessons")))
      columnNames.remove("active");
    return columnNames;
  }

  /**
   * Counts the answer rows for one action and session. The result is true only when at least one
   * row exists; a missing cursor or row gives false.
   */
  private boolean hasAnsweredMcInSession(int act_id, int idx) {
    String countQuery = "select count(*) as length from answered_mc where act_id=" + act_id + " and session_idx=" + idx;
    Cursor cursor = readableDb.rawQuery(countQuery, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        boolean answered = cursor.getInt(cursor.getColumnIndex("length")) > 0;
        cursor.close();
        return answered;
      }
      cursor.close();
    }
    return false;
  }

  /**
   * Only checks that the file exists at the app's database path for dbName. Any exception is
   * treated as absent, which leads the constructor to copy the asset.
   */
  private boolean databaseExists(Context context) {
    try {
      ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
      File databasePath = cw.getDatabasePath(dbName);
      File file = new File(databasePath.toString());
      return file.exists();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The method is synchronized, so concurrent first calls create only one helper. It is built from
   * the application context so the helper does not hold on to a shorter-lived context. Both
   * handles are opened here once and then shared by every instance method.
   */
  public static synchronized AppDatabaseHelper getInstance(Context context) {
    if (instance == null) {
      instance = new AppDatabaseHelper(context.getApplicationContext());
      writableDb = instance.getWritableDatabase();
      readableDb = instance.getReadableDatabase();
    }
    return instance;
  }

  /**
   * Streams the asset into the database path in 1024-byte chunks, creating the parent directory
   * first because it may not exist on a fresh install. An IOException is only printed, so the
   * constructor continues and SQLiteOpenHelper then opens whatever file is at that path, if any.
   */
  private void copyDatabaseFromAssets(Context context) {
    byte[] data = new byte[1024];
    InputStream dbInputStream;
    OutputStream dbOutputStream;
    int length;
    try {
      dbInputStream = context.getAssets().open(dbName);
      ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
      File databasePath = cw.getDatabasePath(dbName);
      String outFileName = databasePath.toString();
      File f = new File(outFileName);
      if (!f.getParentFile().exists()) {
        f.getParentFile().mkdir();
      }
      dbOutputStream = new FileOutputStream(outFileName);
      while ((length = dbInputStream.read(data)) > 0) {
        dbOutputStream.write(data, 0, length);
      }
      dbOutputStream.close();
      dbOutputStream.flush();
      dbInputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when no passage row has that id. getPassageForQgroup and getPassageForAction
   * resolve their link tables through this method.
   */
  public Passage getPassage(int passageId) {
    String sql = "SELECT * FROM passage WHERE passage_id=" + passageId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Passage p = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        p = new Passage();
        p.setPassageDescription(cursor.getString(cursor.getColumnIndex("passage")));
        p.setPassageID(passageId);
      }
      cursor.close();
    }
    return p;
  }

  /**
   * A missing row counts as not complete; any positive passage_complete value counts as complete.
   */
  public boolean isPassageComplete(int passageId) {
    String sql = "SELECT passage_complete FROM passage_complete WHERE passage_id=" + passageId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    boolean isComplete = false;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        isComplete = cursor.getInt(cursor.getColumnIndex("passage_complete")) > 0;
      }
      cursor.close();
    }
    return isComplete;
  }

  /**
   * Picks the purchase with the lowest pack_id when several exist, and returns -1 when the
   * purchase table is empty.
   */
  public int getPurchasedPackId() {
    String sql = "SELECT * FROM purchase order by pack_id limit 1;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndex("pack_id"));
      }
      cursor.close();
    }
    return -1;
  }

  /**
   * Returns null when the question row is absent, for example after removeUnpurchasedContent has
   * pruned it.
   */
  public Question getQuestion(int qId) {
    String sql = "SELECT * FROM question WHERE q_id=" + qId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Question q = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        q = new Question();
        q.setQuestionDescription(cursor.getString(cursor.getColumnIndex("question")));
        q.setAnswerTypeID(cursor.getInt(cursor.getColumnIndex("answer_type_id")));
        q.setQuestionID(qId);
      }
      cursor.close();
    }
    return q;
  }

  /**
   * Deletes every incoming row by matching all of its columns except the table's own timestamp
   * column, because that column may differ between devices while the key columns identify the row.
   * For example, keys act_id, qgroup_id and answered_mc_time_ts on table answered_mc_time give the
   * clause "act_id=? AND qgroup_id=? ". All deletes run in one transaction, and a failing delete
   * is printed and skipped so the remaining rows are still processed.
   */
  public void deleteRecords(String tableName, JSONArray res) {
    if (res.length() > 0) {
      ArrayList<String> columnsToDelete = getColumnNames(tableName, res);
      columnsToDelete.remove(tableName + "_ts");
      StringBuilder whereStringBuilder = new StringBuilder();
      String separator = "";
      for (int i = 0; i < columnsToDelete.size(); i++) {
        String columnName = columnsToDelete.get(i);
        // The separator stays empty for the first column and becomes "AND " from the second on, so
        // the clause never starts with a connector.
        if (i != 0) {
          separator = "AND ";
        }
        whereStringBuilder.append(separator);
        whereStringBuilder.append(columnName);
        whereStringBuilder.append("=? ");
      }
      String whereClause = whereStringBuilder.toString();
      writableDb.beginTransaction();
      for (int i = 0; i < res.length(); i++) {
        JSONObject row = res.optJSONObject(i);
        String[] whereValues = new String[columnsToDelete.size()];
        for (int j = 0; j < columnsToDelete.size(); j++) {
          String columnName = columnsToDelete.get(j);
          // Every value is bound as a string, which SQLite compares against the stored column
          // value using the column's type affinity.
          whereValues[j] = "" + row.optString(columnName);
        }
        try {
          writableDb.delete(tableName, whereClause, whereValues);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      writableDb.setTransactionSuccessful();
      writableDb.endTransaction();
    }
  }

  /**
   * For each distinct question answered in the action's latest session, the query marks correct as
   * 1 only when the chosen answers exactly match the answer rows flagged correct. It computes the
   * chosen set minus the correct set and the correct set minus the chosen set. It counts each
   * difference, combines the two counts with UNION and sums them. For example, chosen {A,B}
   * against correct {A,C} gives counts 1 and 1; UNION collapses them to one row of 1, the sum is
   * 1, and correct is 0. Chosen {A} against correct {A} gives 0 and 0, the sum is 0, and correct
   * is 1.
   */
  public ArrayList<AnswerResult> getAnswerResults(int actId) {
    ArrayList<AnswerResult> answerResults = new ArrayList<>();
    // The latest session is the maximum session_idx across the whole action, not per question, so
    // questions answered only in earlier sessions do not appear. The act_id filter sits outside
    // the subquery, so the inner part is evaluated for all actions before filtering.
    String sql = " SELECT q_id, correct,qgroup_id\n" +
            "    FROM (\n" +
            "    SELECT DISTINCT(a.q_id), a.act_id,a.qgroup_id ,\n" +
            "    (SELECT (SUM(incorrect_count) = 0) AS correct FROM \n" +
            "    ( \n" +
            "    SELECT COUNT(*) as incorrect_count from (\n" +
            "    SELECT am_out.q_id, am_out.answer_id FROM answered_mc am_out WHERE am_out.q_id = a.q_id AND am_out.act_id = a.act_id AND am_out.qgroup_id = a.qgroup_id  and am_out.session_idx = (select max(session_idx) from answered_mc am_in where am_in.act_id = am_out.act_id)\n" +
            "    EXCEPT \n" +
            "    SELECT q_id,answer_id FROM answer WHERE q_id = a.q_id AND correct = 1  AND act_id = a.act_id AND qgroup_id = a.qgroup_id )\n" +
            "    UNION\n" +
            "    SELECT COUNT(*) as incorrect_count from (\n" +
            "    SELECT q_id,answer_id FROM answer WHERE q_id = a.q_id AND correct = 1  AND act_id = a.act_id AND qgroup_id = a.qgroup_id\n" +
            "    except \n" +
            "    SELECT am_out.q_id, am_out.answer_id FROM answered_mc am_out WHERE am_out.q_id = a.q_id AND am_out.act_id = a.act_id AND am_out.qgroup_id = a.qgroup_id  and am_out.session_idx = (select max(session_idx) from answered_mc am_in where am_in.act_id = am_out.act_id))\n" +
            "    )) correct\n" +
            "    FROM answered_mc a where a.session_idx = (select max(session_idx) from answered_mc am_in where am_in.act_id = a.act_id)\n" +
            "    ) WHERE act_id = " + actId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          AnswerResult result = new AnswerResult();
          result.setCorrect(cursor.getInt(cursor.getColumnIndex("correct")) == 1);
          result.setQuestionId(cursor.getInt(cursor.getColumnIndex("q_id")));
          result.setQgroupId(cursor.getInt(cursor.getColumnIndex("qgroup_id")));
          answerResults.add(result);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return answerResults;
  }
  
  /**
   * Returns the first explanation row for the question, or null when there is none.
   */
  public Explanation getQuestionExplanation(int qId) {
    String sql = "SELECT * FROM question_expl WHERE q_id=" + qId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Explanation questionExplanation = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        questionExplanation = new Explanation();
        questionExplanation.setExplanationDescription(cursor.getString(cursor.getColumnIndex("explanation")));
        questionExplanation.setExplanationTypeID(cursor.getInt(cursor.getColumnIndex("expl_type_id")));
      }
      cursor.close();
    }
    return questionExplanation;
  }

  /**
   * Returns a fixed fallback message, rather than null, when the group has no instructions row, so
   * callers can always display a string.
   */
  public String getQgroupInstructions(int qgroupId) {
    String sql = "SELECT * FROM qgroup_instructions WHERE qgroup_id=" + qgroupId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    String instructions = "No instructions found for this question group. Please contact Acme Learning to report anomaly.";
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        instructions = cursor.getString(cursor.getColumnIndex("instructions"));
      }
      cursor.close();
    }
    return instructions;
  }

  /**
   * The objects carry only their id, in qgroup_order, and callers fetch questions and passages per
   * group id afterwards.
   */
  public ArrayList<QuestionGroup> getQgroupsForAction(int actionId) {
    ArrayList<QuestionGroup> qGroups = new ArrayList<>();
    String sql = "SELECT qgroup_id FROM action_groups WHERE act_id=" + actionId + " ORDER BY qgroup_order ASC;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          QuestionGroup qGroup = new QuestionGroup();
          qGroup.setQuestionGroupID(cursor.getInt(cursor.getColumnIndex("qgroup_id")));
          qGroups.add(qGroup);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return qGroups;
  }

  /**
   * Resolves the group's first passage link and then loads the passage. Null is returned when
   * there is no link or when the linked passage row has been removed.
   */
  public Passage getPassageForQgroup(int qgroupId) {
    String sql = "SELECT * FROM qgroup_passage WHERE qgroup_id=" + qgroupId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Passage p = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int passageId = cursor.getInt(cursor.getColumnIndex("passage_id"));
        p = getPassage(passageId);
      }
      cursor.close();
    }
    return p;
  }

  /**
   * Keeps only content reachable from actions listed in action_free and deletes everything else
   * from passage, question, question_expl, answer and flashcard. The statements share one try, so
   * an SQLException in one skips all later deletes. The deletions do not run inside a transaction,
   * so any statement that already finished stays applied.
   */
  public void removeUnpurchasedContent() {
    try {
      // Kept passages come from four paths: type-1 actions through action_passage; lesson items of
      // item_type_id 1, whose item_id is the passage id itself; lesson items of item_type_id 2
      // through qgroup_passage; and types 2, 6 and 7 through action_groups and qgroup_passage.
      String allowedPassages = "select distinct(passage_id) from (\n" +
              "select distinct passage_id from action,action_passage where action.act_id IN (select act_id from action_free) AND act_type_id=1 and action.act_id=action_passage.act_id\n" +
              "union\n" +
              "select distinct item_id from action,action_lessons where act_type_id=5 and action.act_id=action_lessons.act_id and action.act_id In (select act_id from action_free) and item_type_id =1 " +
              " union " +
              "\n" +
              "select  distinct passage_id from action,action_lessons,qgroup_passage where act_type_id=5 and action.act_id=action_lessons.act_id and action.act_id  IN (select act_id from action_free) and item_type_id =2 and item_id=qgroup_passage.qgroup_id\n" +
              "union\n" +
              "select distinct passage_id from action,action_groups,qgroup_passage where action.act_id IN (select act_id from action_free) AND act_type_id IN (2,6,7) and action.act_id=action_groups.act_id and action_groups.qgroup_id=qgroup_passage.qgroup_id" +
              " ) ";
      writableDb.execSQL("delete from passage where passage_id NOT IN (" + allowedPassages + ") ;");
      // Kept questions come from lesson items of item_type_id 2 and from the groups of type 2, 6
      // and 7 actions, both through qgroup_questions. The same subquery is repeated for
      // question_expl and answer, so explanations and answers follow their questions.
      writableDb.execSQL("delete from question where q_id NOT IN (" +
              "select distinct(q_id) from (\n" +
              "select distinct qgroup_questions.q_id from action,action_lessons,qgroup_questions where act_type_id=5 and action.act_id=action_lessons.act_id and action.act_id  IN (select act_id from action_free) and item_type_id =2 and item_id=qgroup_questions.qgroup_id\n" +
              "union\n" +
              "select distinct qgroup_questions.q_id from action,action_groups,qgroup_questions where action.act_id IN (select act_id from action_free) AND act_type_id IN (2,6,7) and action.act_id=action_groups.act_id and action_groups.qgroup_id=qgroup_questions.qgroup_id\n" +
              ")" +
              ") ;");
      writableDb.execSQL("delete from question_expl where q_id NOT IN (" +
              "select distinct(q_id) from (\n" +
              "select distinct qgroup_questions.q_id from action,action_lessons,qgroup_questions where act_type_id=5 and action.act_id=action_lessons.act_id and action.act_id  IN (select act_id from action_free) and item_type_id =2 and item_id=qgroup_questions.qgroup_id\n" +
              "union\n" +
              "select distinct qgroup_questions.q_id from action,action_groups,qgroup_questions where action.act_id IN (select act_id from action_free) AND act_type_id IN (2,6,7) and action.act_id=action_groups.act_id and action_groups.qgroup_id=qgroup_questions.qgroup_id\n" +
              ")" +
              ");");
      writableDb.execSQL("delete from answer where q_id NOT IN (" +
              "select distinct(q_id) from (\n" +
              "select distinct qgroup_questions.q_id from action,action_lessons,qgroup_questions where act_type_id=5 and action.act_id=action_lessons.act_id and action.act_id  IN (select act_id from action_free) and item_type_id =2 and item_id=qgroup_questions.qgroup_id\n" +
              "union\n" +
              "select distinct qgroup_questions.q_id from action,action_groups,qgroup_questions where action.act_id IN (select act_id from action_free) AND act_type_id IN (2,6,7) and action.act_id=action_groups.act_id and action_groups.qgroup_id=qgroup_questions.qgroup_id\n" +
              ")" +
              ");");
      // Kept flashcards are only those linked through action_flashcards to a free action of type
      // 3. Flashcards reached through lesson items are not part of this subquery.
      writableDb.execSQL("delete from flashcard where fc_id NOT IN (" +
              "select distinct fc_id from action,action_flashcards where action.act_id=action_flashcards.act_id and action.act_id IN (select act_id from action_free) and act_type_id=3" +
              ") ;");
    } catch (SQLException e) {
      e.getStackTrace();
    }
  }

  /**
   * The inner join drops links whose question row no longer exists, so the list can be shorter
   * than the group's qgroup_questions rows. The order follows question_order.
   */
  public ArrayList<Question> getQuestionsForQgroup(int qgroupId) {
    ArrayList<Question> questions = new ArrayList<>();
    String sql = "SELECT qgroup_questions.qgroup_id,qgroup_questions.q_id,question.question,question.answer_type_id " +
            "FROM qgroup_questions,question WHERE qgroup_questions.q_id=question.q_id AND qgroup_questions.qgroup_id=" + qgroupId +
            " ORDER BY qgroup_questions.question_order ASC;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          Question q = new Question();
          q.setQuestionDescription(cursor.getString(cursor.getColumnIndex("question")));
          q.setAnswerTypeID(cursor.getInt(cursor.getColumnIndex("answer_type_id")));
          q.setQuestionID(cursor.getInt(cursor.getColumnIndex("q_id")));
          questions.add(q);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return questions;
  }

  /**
   * Maps "days ago" to the number of questions submitted that day. Each timestamp is turned into
   * whole seconds, integer-divided by 86400 to get a day number, and subtracted from today's day
   * number. Rows are first made distinct on question, group, action and session, so a question
   * with three selected answers counts once per session. For example, two questions answered in
   * one session yesterday give the key "1" with value 2.
   */
  public JSONObject getDaysSubmittedCounts() {
    JSONObject counts = new JSONObject();
    String sql = "select days_from_today, count(days_from_today) as questions_submitted\n" +
            "from\n" +
            "\t(select distinct q_id, qgroup_id, act_id, session_idx, \n" +
            "\t\t(\n" +
            "\t\t\t(\n" +
            "\t\t\t\tstrftime('%s', 'now', 'localtime')/86400 - strftime('%s', answered_mc_ts, 'localtime')/86400\n" +
            "\t\t\t)\n" +
            "\t\t) as days_from_today\n" +
            "\tfrom answered_mc)\n" +
            "group by days_from_today;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          try {
            int difference = cursor.getInt(cursor.getColumnIndex("days_from_today"));
            int total = cursor.getInt(cursor.getColumnIndex("questions_submitted"));
            counts.put("" + difference, total);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return counts;
  }

  // Collects all rows changed after the given timestamp, together with the newest timestamp found.
  public Pair<String, JSONObject> exportChangesSince(String timestamp) {
    JSONObject allChanges = new JSONObject();
    // Parsing uses the device default locale and the same text layout as the stored timestamps. A
    // ParseException is ignored and leaves the latest timestamp as it was.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    String latestTimestamp = timestamp;
    try {
      // Answered MC
      JSONArray answeredMc = new JSONArray();
      Cursor cursor;
      String sql = "SELECT * \n" +
              "FROM answered_mc WHERE \n" +
              "answered_mc_ts > ? order by " +
              "answered_mc" + "_ts asc;";
      // The bound string is compared with the stored timestamp text; with this fixed layout, text
      // order matches time order. Ordering ascending puts the newest row last, which the code
      // below reads.
      cursor = readableDb.rawQuery(sql, new String[]{timestamp});
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            JSONObject answeredMcRow = new JSONObject();
            try {
              answeredMcRow.put("q_id", cursor.getInt(cursor.getColumnIndex("q_id")));
              answeredMcRow.put("qgroup_id", cursor.getInt(cursor.getColumnIndex("qgroup_id")));
              answeredMcRow.put("answer_id", cursor.getInt(cursor.getColumnIndex("answer_id")));
              answeredMcRow.put("session_idx", cursor.getInt(cursor.getColumnIndex("session_idx")));
              answeredMcRow.put("act_id", cursor.getInt(cursor.getColumnIndex("act_id")));
              // Double quotes are escaped before URL encoding, and getSelectedAnswers later
              // applies only URL decoding, so any backslash added here remains in decoded text
              // that comes back through sync.
              answeredMcRow.put("answer_short", URLEncoder.encode(cursor.getString(cursor.getColumnIndex("answer_short")).replace("\"", "\\\""), encoding));
              answeredMcRow.put("answered_mc_ts", cursor.getString(cursor.getColumnIndex("answered_mc_ts")));
            } catch (Exception e) {
              e.printStackTrace();
            }
            // The row is appended even when filling it threw, so a partly filled object can appear
            // in the export.
            answeredMc.put(answeredMcRow);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
      if (answeredMc.length() > 0) {
        allChanges.put("answered_mc", answeredMc);
        // The last element has the newest timestamp because of the ascending order. It replaces
        // the running value only when it parses as strictly later.
        String answeredMcTimestamp = answeredMc.getJSONObject(answeredMc.length() - 1).optString("answered_mc_ts");
        try {
          Date currentTimestamp = dateFormat.parse(timestamp);
          Date parsedAnsweredMcTimestamp = dateFormat.parse(answeredMcTimestamp);
          if (currentTimestamp.before(parsedAnsweredMcTimestamp))
            latestTimestamp = answeredMcTimestamp;
        } catch (ParseException ignored) {
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // Answered MC Time
      JSONArray answeredMcTime = new JSONArray();
      String sql = "SELECT * \n" +
              "FROM answered_mc_time WHERE \n" +
              "answered_mc_time_ts > ? order by answered_mc_time_ts asc;";
      Cursor cursor = readableDb.rawQuery(sql, new String[]{timestamp});
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            JSONObject answeredMcTimeRow = new JSONObject();
            try {
              answeredMcTimeRow.put("q_id", cursor.getInt(cursor.getColumnIndex("q_id")));
              answeredMcTimeRow.put("qgroup_id", cursor.getInt(cursor.getColumnIndex("qgroup_id")));
              answeredMcTimeRow.put("answered_time", cursor.getInt(cursor.getColumnIndex("answered_time")));
              answeredMcTimeRow.put("act_id", cursor.getInt(cursor.getColumnIndex("act_id")));
              answeredMcTimeRow.put("answered_mc_time_ts", cursor.getString(cursor.getColumnIndex("answered_mc_time_ts")));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            answeredMcTime.put(answeredMcTimeRow);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
      if (answeredMcTime.length() > 0) {
        allChanges.put("answered_mc_time", answeredMcTime);
        String answeredMcTimeTimestamp = answeredMcTime.getJSONObject(answeredMcTime.length() - 1).optString("answered_mc_time_ts");
        try {
          // From here on each table is compared against the running latestTimestamp rather than
          // the input, so the result is the maximum across all tables. For example, an input of
          // 10:00, answered_mc newest at 10:05 and answered_mc_time newest at 10:03 give 10:05.
          Date maxTimestampDate = dateFormat.parse(latestTimestamp);
          Date parsedAnsweredMcTimeTimestamp = dateFormat.parse(answeredMcTimeTimestamp);
          if (maxTimestampDate.before(parsedAnsweredMcTimeTimestamp))
            latestTimestamp = answeredMcTimeTimestamp;
        } catch (ParseException ignored) {
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // Answered Passage Complete
      JSONArray passageComplete = new JSONArray();
      String sql = "SELECT * \n" +
              "FROM passage_complete WHERE \n" +
              "passage_complete_ts > ? order by passage_complete_ts asc;";
      // Completion rows are exported with their flag value, so a passage marked not complete is
      // also synced.
      Cursor cursor = readableDb.rawQuery(sql, new String[]{timestamp});
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            JSONObject passageCompleteRow = new JSONObject();
            try {
              passageCompleteRow.put("passage_id", cursor.getInt(cursor.getColumnIndex("passage_id")));
              passageCompleteRow.put("passage_complete", cursor.getInt(cursor.getColumnIndex("passage_complete")));
              passageCompleteRow.put("passage_complete_ts", cursor.getString(cursor.getColumnIndex("passage_complete_ts")));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            passageComplete.put(passageCompleteRow);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
      if (passageComplete.length() > 0) {
        allChanges.put("passage_complete", passageComplete);
        String passageCompleteTimestamp = passageComplete.getJSONObject(passageComplete.length() - 1).optString("passage_complete_ts");
        try {
          Date maxTimestampDate = dateFormat.parse(latestTimestamp);
          Date parsedPassageCompleteTimestamp = dateFormat.parse(passageCompleteTimestamp);
          if (maxTimestampDate.before(parsedPassageCompleteTimestamp))
            latestTimestamp = passageCompleteTimestamp;
        } catch (ParseException ignored) {
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // Answered FC
      JSONArray answeredFc = new JSONArray();
      String sql = "SELECT * \n" +
              "FROM answered_fc WHERE \n" +
              "answered_fc_ts > ? order by answered_fc_ts asc;";
      // Flashcard answers are exported without an answer id; the answer type and session index
      // carry the result.
      Cursor cursor = readableDb.rawQuery(sql, new String[]{timestamp});
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            JSONObject answeredFcRow = new JSONObject();
            try {
              answeredFcRow.put("fc_id", cursor.getInt(cursor.getColumnIndex("fc_id")));
              answeredFcRow.put("act_id", cursor.getInt(cursor.getColumnIndex("act_id")));
              answeredFcRow.put("fc_answer_type_id", cursor.getInt(cursor.getColumnIndex("fc_answer_type_id")));
              answeredFcRow.put("session_idx", cursor.getInt(cursor.getColumnIndex("session_idx")));
              answeredFcRow.put("answered_fc_ts", cursor.getString(cursor.getColumnIndex("answered_fc_ts")));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            answeredFc.put(answeredFcRow);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
      if (answeredFc.length() > 0) {
        allChanges.put("answered_fc", answeredFc);
        String answeredFcTimestamp = answeredFc.getJSONObject(answeredFc.length() - 1).optString("answered_fc_ts");
        try {
          Date maxTimestampDate = dateFormat.parse(latestTimestamp);
          Date parsedAnsweredFcTimestamp = dateFormat.parse(answeredFcTimestamp);
          if (maxTimestampDate.before(parsedAnsweredFcTimestamp))
            latestTimestamp = answeredFcTimestamp;
        } catch (ParseException ignored) {
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      // Favorited
      JSONArray favoritedEntries = new JSONArray();
      String sql = "SELECT * \n" +
              "FROM favorited WHERE \n" +
              "favorited_ts > ? order by favorited_ts asc;";
      // Favorite rows carry item_type_id, which separates question favorites (2) from flashcard
      // favorites (3) as written by the setters below.
      Cursor cursor = readableDb.rawQuery(sql, new String[]{timestamp});
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            JSONObject favoritedEntry = new JSONObject();
            try {
              favoritedEntry.put("item_id", cursor.getInt(cursor.getColumnIndex("item_id")));
              favoritedEntry.put("item_type_id", cursor.getInt(cursor.getColumnIndex("item_type_id")));
              favoritedEntry.put("favorited", cursor.getInt(cursor.getColumnIndex("favorited")));
              favoritedEntry.put("favorited_ts", cursor.getString(cursor.getColumnIndex("favorited_ts")));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            favoritedEntries.put(favoritedEntry);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
      if (favoritedEntries.length() > 0) {
        allChanges.put("favorited", favoritedEntries);
        String favoritedEntryTimestamp = favoritedEntries.getJSONObject(favoritedEntries.length() - 1).optString("favorited_ts");
        try {
          Date maxTimestampDate = dateFormat.parse(latestTimestamp);
          Date parsedFavoritedEntryTimestamp = dateFormat.parse(favoritedEntryTimestamp);
          if (maxTimestampDate.before(parsedFavoritedEntryTimestamp))
            latestTimestamp = favoritedEntryTimestamp;
        } catch (ParseException ignored) {
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new Pair<>(latestTimestamp, allChanges);
  }

  /**
   * Reads the chosen answers of one question in the action's current session and decodes each
   * answer_short. Types 5, 6 and 7 always read session 0, because getNextSessionIdx returns 0 for
   * them and subtracting 1 would point at -1. For other types, a highest stored session of 3 gives
   * 4 - 1 = 3. With no answers yet, 0 - 1 = -1 matches nothing and the list is empty.
   */
  public ArrayList<Pair<Integer, String>> getSelectedAnswers(int actId, int qgroupId, int qId) {
    ArrayList<Pair<Integer, String>> selectedAnswers = new ArrayList<>();
    int actionType = getAction(actId).getActionTypeID();
    int sessionIdx = actionType == 5 || actionType == 6 || actionType == 7 ? 0 : (getNextSessionIdx(actId) - 1);
    String sql = "SELECT * FROM answered_mc WHERE act_id=" +
            actId + " AND q_id=" + qId + " AND qgroup_id=" + qgroupId + " AND session_idx=" + sessionIdx + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          int selectedId = cursor.getInt(cursor.getColumnIndex("answer_id"));
          String ansShort = cursor.getString(cursor.getColumnIndex("answer_short"));
          try {
            // If decoding throws, the stored text is kept as it is.
            ansShort = URLDecoder.decode(ansShort, encoding);
          } catch (UnsupportedEncodingException ignored) {
          }
          selectedAnswers.add(new Pair<>(selectedId, ansShort));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return selectedAnswers;
  }

  /**
   * Removes every purchase row without pruning content; checkPurchaseExpired is the path that also
   * calls removeUnpurchasedContent.
   */
  public void clearPurchases() {
    writableDb.delete("purchase", null, null);
  }

  /**
   * Returns -1 when no timing row exists for that question. The value is read with getInt even
   * though the method returns long and saveMcTime stores a long.
   */
  public long getAnsweredTime(int actId, int qgroupId, int qId) {
    String sql = "SELECT answered_time FROM answered_mc_time WHERE act_id=" +
            actId + " AND qgroup_id=" + qgroupId + " AND q_id=" + qId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    long answeredTime = -1;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        answeredTime = cursor.getInt(cursor.getColumnIndex("answered_time"));
      }
      cursor.close();
    }
    return answeredTime;
  }

  /**
   * With no purchase rows only the actions listed in action_free are active. With at least one
   * purchase every action is active, whatever pack was bought.
   */
  public ArrayList<Integer> getActiveActionIds() {
    ArrayList<Integer> actionIds = new ArrayList<>();
    String sql2 = "select count(*) as length from purchase";
    Cursor cursor = readableDb.rawQuery(sql2, null);
    int value = 0;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getInt(cursor.getColumnIndex("length"));
      }
      cursor.close();
    }

    String totalQueryName = value == 0 ? "select * from action_free" : String.format("select * from %s", "action");

    cursor = readableDb.rawQuery(totalQueryName, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          actionIds.add(cursor.getInt(cursor.getColumnIndex("act_id")));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return actionIds;
  }

  /**
   * For answered_mc the matching local answers are cleared first, so synced answers replace rather
   * than add to them. Every row is written with the first row's column list as strings, in one
   * transaction. CONFLICT_REPLACE overwrites a row that collides on a unique key, and a failing
   * insert is printed and skipped.
   */
  public void insertRecords(String tableName, JSONArray res) {
    if (tableName.equals("answered_mc") && res.length() > 0) {
      deleteAnsweredItems(res);
    }
    if (res.length() > 0) {
      ArrayList<String> columns = getColumnNames(tableName, res);
      writableDb.beginTransaction();
      for (int i = 0; i < res.length(); i++) {
        JSONObject row = res.optJSONObject(i);
        ContentValues insertData = new ContentValues();
        for (String column : columns) {
          insertData.put(column, row.optString(column));
        }
        try {
          writableDb.insertWithOnConflict(tableName, null, insertData, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      writableDb.setTransactionSuccessful();
      writableDb.endTransaction();
    }
  }

  /**
   * Returns null when the action row is missing. Several callers call getActionTypeID on the
   * result directly, so they rely on the id existing.
   */
  public Action getAction(int actId) {
    String sql = "SELECT * FROM action WHERE act_id=" + actId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Action action = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        action = new Action();
        action.setActionName(cursor.getString(cursor.getColumnIndex("action_name")));
        action.setActionTypeID(cursor.getInt(cursor.getColumnIndex("act_type_id")));
        action.setActionID(actId);
      }
      cursor.close();
    }
    return action;
  }

  /**
   * Counts whole days since each purchase using the same day-number arithmetic as
   * getDaysSubmittedCounts. It matches "month" packs older than 30 days and "6month" packs older
   * than 180 days. One match is enough to delete every purchase row and prune content to the free
   * set. A null cursor is also reported as expired. An SQLException leaves the result false.
   */
  public boolean checkPurchaseExpired() {
    boolean hasExpired = false;
    try {
      String sql = "SELECT *, STRFTIME('%s', 'now', 'localtime')/86400 - STRFTIME('%s', purchase_ts, 'localtime')/86400 AS time_difference FROM package,purchase WHERE purchase.pack_id=package.pack_id AND ((pack_duration= \"month\" AND time_difference>30) OR (+pack_duration= \"6month\" AND time_difference>180))  ;";
      Cursor cursor = readableDb.rawQuery(sql, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          writableDb.delete("purchase", null, null);
          removeUnpurchasedContent();
          hasExpired = true;
        }
        cursor.close();
      } else {
        hasExpired = true;
      }
    } catch (SQLException e) {
      e.getStackTrace();
    }
    return hasExpired;
  }

  /**
   * Stores the favorite as item_type_id 3. CONFLICT_REPLACE turns a repeat call for the same item
   * into an update, as long as the table's key covers these columns. The new row is then picked up
   * by exportChangesSince through favorited_ts.
   */
  public boolean setFlashcardFavorited(int fcId, boolean favorited) {
    boolean success = true;
    try {
      ContentValues insertData = new ContentValues();
      insertData.put("favorited", favorited ? 1 : 0);
      insertData.put("item_id", fcId);
      insertData.put("item_type_id", 3);
      writableDb.insertWithOnConflict("favorited", null, insertData, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException ex) {
      success = false;
    }
    return success;
  }

  /**
   * Same upsert as the flashcard variant but with item_type_id 2, which getFavoritedQuestions
   * filters on.
   */
  public boolean setQuestionFavorited(int qId, boolean favorited) {
    boolean success = true;
    try {
      ContentValues insertData = new ContentValues();
      insertData.put("favorited", favorited ? 1 : 0);
      insertData.put("item_id", qId);
      insertData.put("item_type_id", 2);
      writableDb.insertWithOnConflict("favorited", null, insertData, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException e) {
      success = false;
    }
    return success;
  }
  
  /**
   * Builds one JSON object per action id. The first query reuses the exact-match scoring from
   * getAnswerResults, grouped by action, to give correct and total_submitted for the latest
   * session. The second counts flashcard answers by type. The third lists read passages.
   */
  public JSONObject getProgressSummary() {
    String sql = " SELECT act_id,SUM(correct) as correct, COUNT(correct) as total_submitted\n" +
            "    FROM (\n" +
            "    SELECT DISTINCT(a.q_id), a.act_id, a.qgroup_id,\n" +
            "    (SELECT (SUM(incorrect_count) = 0) AS correct FROM \n" +
            "    ( \n" +
            "    SELECT COUNT(*) as incorrect_count from (\n" +
            "    SELECT am_out.q_id, am_out.answer_id FROM answered_mc am_out WHERE am_out.q_id = a.q_id AND am_out.act_id = a.act_id AND am_out.qgroup_id = a.qgroup_id  and am_out.session_idx = (select max(session_idx) from answered_mc am_in where am_in.act_id = am_out.act_id)\n" +
            "    EXCEPT \n" +
            "    SELECT q_id,answer_id FROM answer WHERE q_id = a.q_id AND correct = 1 AND act_id = a.act_id AND qgroup_id = a.qgroup_id)\n" +
            "    UNION\n" +
            "    SELECT COUNT(*) as incorrect_count from (\n" +
            "    SELECT q_id,answer_id FROM answer WHERE q_id = a.q_id AND correct = 1 AND act_id = a.act_id AND qgroup_id = a.qgroup_id\n" +
            "    except \n" +
            "    SELECT am_out.q_id, am_out.answer_id FROM answered_mc am_out WHERE am_out.q_id = a.q_id AND am_out.act_id = a.act_id AND am_out.qgroup_id = a.qgroup_id  and am_out.session_idx = (select max(session_idx) from answered_mc am_in where am_in.act_id = am_out.act_id))\n" +
            "    )) correct\n" +
            "    FROM answered_mc a where a.session_idx = (select max(session_idx) from answered_mc am_in where am_in.act_id = a.act_id)\n" +
            "    ) GROUP BY act_id;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    JSONObject actionResults = new JSONObject();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          try {
            JSONObject result = new JSONObject();
            int actId = cursor.getInt(cursor.getColumnIndex("act_id"));
            result.put("correct", cursor.getInt(cursor.getColumnIndex("correct")));
            result.put("total_submitted", cursor.getInt(cursor.getColumnIndex("total_submitted")));
            // Keys are the action id as a string. A later query that returns the same action id
            // replaces the object stored here instead of merging into it.
            actionResults.put("" + actId, result);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    // SUM over a comparison counts rows, because each comparison yields 1 or 0. For example, types
    // 1, 1, 2 give mastered 2, dontknow 1, somewhat 0 and total_submitted 3.
    sql = "SELECT act_id, SUM(fc_answer_type_id = 1) AS mastered, SUM(fc_answer_type_id = 3) AS somewhat, SUM(fc_answer_type_id = 2) as "
            + "dontknow, COUNT(fc_answer_type_id) AS total_submitted FROM answered_fc GROUP BY act_id;";
    cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          try {
            JSONObject result = new JSONObject();
            int actId = cursor.getInt(cursor.getColumnIndex("act_id"));
            result.put("mastered", cursor.getInt(cursor.getColumnIndex("mastered")));
            result.put("somewhat", cursor.getInt(cursor.getColumnIndex("somewhat")));
            result.put("dontknow", cursor.getInt(cursor.getColumnIndex("dontknow")));
            result.put("total_submitted", cursor.getInt(cursor.getColumnIndex("total_submitted")));
            actionResults.put("" + actId, result);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    // An action linked to several completed passages is written once per passage, so the last row
    // returned decides the stored passage id.
    sql = "SELECT action_passage.act_id, passage_complete.passage_id FROM passage_complete, action_passage where passage_complete.passage_id = action_passage.passage_id and passage_complete=1;";
    cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          try {
            int actId = cursor.getInt(cursor.getColumnIndex("act_id"));
            JSONObject result = new JSONObject();
            result.put("passage_marked_as_read", cursor.getInt(cursor.getColumnIndex("passage_id")));
            actionResults.put("" + actId, result);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return actionResults;
  }

  /**
   * Each answer is written under session 0 with CONFLICT_REPLACE, so whether answers for the same
   * card accumulate or replace depends on the table's unique key.
   */
  public boolean saveFlashcardAnswer(int actId, int fcId, int selectedId, int selectedType) {
    boolean success = true;
    try {
      ContentValues insertData = new ContentValues();
      insertData.put("act_id", actId);
      insertData.put("fc_id", fcId);
      insertData.put("fc_answer_type_id", selectedType);
      insertData.put("session_idx", 0);
      writableDb.insertWithOnConflict("answered_fc", null, insertData, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException e) {
      success = false;
    }
    return success;
  }
  /**
   * Counts the items an action contains, not the answers. Type 3 counts flashcard links, types 2,
   * 6 and 7 count question links across all of the action's groups, and type 5 sums over lesson
   * items. Any other type returns 0.
   */
  public int getTotalQuestionCount(int actId)
  {
    int totalCount = 0;

    Action act = getAction(actId);
    if (act.getActionTypeID() == 3) {
      // get  from action_flashcards table
      String sql;
      sql = "SELECT COUNT(*) as total FROM action_flashcards WHERE act_id=" + actId + ";";
      Cursor cursor = readableDb.rawQuery(sql, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          totalCount = cursor.getInt(cursor.getColumnIndex("total"));
        }
        cursor.close();
      }
    } else if (act.getActionTypeID() == 2 || act.getActionTypeID() == 6 || act.getActionTypeID() == 7) {
      String sql = "SELECT COUNT(*) as total FROM action_groups,qgroup_questions WHERE action_groups.qgroup_id=qgroup_questions.qgroup_id AND act_id=" + actId + ";";

      Cursor cursor = readableDb.rawQuery(sql, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          totalCount = cursor.getInt(cursor.getColumnIndex("total"));
        }
        cursor.close();
      }

    } else if (act.getActionTypeID() == 5) {
      // get count for this action
      ArrayList<Pair<Integer, Integer>> items = getLessonItems(actId);

      for (int index = 0; index < items.size(); index++) {
        int itemType = items.get(index).second;
        int itemId = items.get(index).first;
        if (itemType == 3) {
          // get count for lesson and add to totalCount
          String sql;
          // A lesson item of type 3 uses its item_id as an act_id in action_flashcards, so it
          // points at a flashcard action rather than a single card.
          sql = "SELECT COUNT(*) as total FROM action_flashcards WHERE act_id=" + itemId + ";";
          Cursor cursor = readableDb.rawQuery(sql, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              totalCount += cursor.getInt(cursor.getColumnIndex("total"));
            }
            cursor.close();
          }
        } else if (itemType == 2) {
          // A lesson item of type 2 is a question group; its question links are added to the
          // total. Items of other types, such as passages, add nothing.
          String sql = "SELECT COUNT(*) as total FROM qgroup_questions WHERE qgroup_id=" + itemId + ";";
          Cursor cursor = readableDb.rawQuery(sql, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              totalCount += cursor.getInt(cursor.getColumnIndex("total"));
            }
            cursor.close();
          }

        }
      }


    }
    return totalCount;

  }

  /**
   * Upserts the completion flag for the passage, which isPassageComplete and the passage part of
   * getProgressSummary read.
   */
  public boolean savePassageComplete(int passageId, boolean passageComplete) {
    boolean success = true;
    try {
      ContentValues insertData = new ContentValues();
      insertData.put("passage_id", passageId);
      insertData.put("passage_complete", passageComplete ? 1 : 0);
      writableDb.insertWithOnConflict("passage_complete", null, insertData, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException e) {
      success = false;
    }

    return success;
  }

  /**
   * Answer text is stripped with the configured pattern before it is stored. insertOrThrow
   * surfaces a constraint violation, such as a repeat of an existing answer row, as an
   * SQLException, which is returned as false instead of replacing the row.
   */
  public boolean saveMcAnswer(int actId, int qgroupId, int qId, int sessionIdx, int selectedId, String answerShort) {
    boolean success = true;
    try {
      ContentValues insertData = new ContentValues();
      insertData.put("act_id", actId);
      insertData.put("qgroup_id", qgroupId);
      insertData.put("q_id", qId);
      insertData.put("answer_id", selectedId);
      insertData.put("session_idx", sessionIdx);
      insertData.put("answer_short", answerShort.replaceAll(AppConfig.ANSWER_SHORT_STRIP_REGEX, ""));
      writableDb.insertOrThrow("answered_mc", null, insertData);
    } catch (SQLException e) {
      success = false;
    }
    return success;
  }

  /**
   * One timing row is kept per question. CONFLICT_REPLACE overwrites the previous time instead of
   * adding to it, as far as the table's key allows.
   */
  public boolean saveMcTime(int actId, int qgroupId, int qId, long doneTimeMS) {
    boolean success = true;
    try {
      ContentValues insertData = new ContentValues();
      insertData.put("act_id", actId);
      insertData.put("qgroup_id", qgroupId);
      insertData.put("q_id", qId);
      insertData.put("answered_time", doneTimeMS);
      writableDb.insertWithOnConflict("answered_mc_time", null, insertData, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException e) {
      success = false;
    }
    return success;
  }

  /**
   * Each entry pairs item_id with item_type_id, in lgroup_order. Callers read .first as the id and .second
   * as the type.
   */
  public ArrayList<Pair<Integer, Integer>> getLessonItems(int actionId) {
    ArrayList<Pair<Integer, Integer>> actionItems = new ArrayList<>();
    String sql = "SELECT * FROM action_lessons WHERE act_id=" + actionId + " ORDER BY lgroup_order ASC;";
    // Returns an empty list for an action with no lesson rows. getTotalQuestionCount and
    // isActionComplete, through getActionItems, iterate over this list.
    Cursor cursor = readableDb.rawQuery(sql, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          int itemId = cursor.getInt(cursor.getColumnIndex("item_id"));
          int itemTypeId = cursor.getInt(cursor.getColumnIndex("item_type_id"));
          actionItems.add(new Pair<>(itemId, itemTypeId));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return actionItems;
  }

  /**
   * Actions are returned in act_order. Links whose action row no longer exists are dropped by the
   * join.
   */
  public ArrayList<Action> getActionsForAssignment(int assignmentId) {
    ArrayList<Action> actions = new ArrayList<>();
    String sql = "SELECT action.act_id,action.action_name,action.act_type_id FROM as_actions,action WHERE as_actions.act_id=action.act_id AND as_actions.as_id=" + assignmentId + "  ORDER BY as_actions.act_order ASC;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          Action a = new Action();
          a.setActionName(cursor.getString(cursor.getColumnIndex("action_name")));
          a.setActionTypeID(cursor.getInt(cursor.getColumnIndex("act_type_id")));
          a.setActionID(cursor.getInt(cursor.getColumnIndex("act_id")));
          actions.add(a);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return actions;
  }

  /**
   * The second value of each pair is not always the same kind of code. Types 1 and 3 pair ids with
   * the action type, types 2 and 6 pair group ids with 2, type 5 returns lesson items with their
   * item type, and type 7 expands groups into individual question ids paired with 7. Any other
   * type gives an empty list.
   */
  public ArrayList<Pair<Integer, Integer>> getActionItems(Action a) // returns the passage, flashcards, question groups, questions or lesson items of an action
  {
    ArrayList<Pair<Integer, Integer>> actionItems = new ArrayList<>();
    if (a.getActionTypeID() == 1) {
      // this is a passage type action
      Passage p = getPassageForAction(a.getActionID());
      // getPassageForAction returns null when the action has no passage link or the passage was
      // pruned, so this line relies on the passage being present.
      actionItems.add(new Pair<>(p.getPassageID(), a.getActionTypeID()));
    } else if (a.getActionTypeID() == 2 || a.getActionTypeID() == 6) {
      // this is a quiz/workbook , add question groups to actionItems 
      ArrayList<QuestionGroup> actionQgroups = getQgroupsForAction(a.getActionID());
      for (int i = 0; i < actionQgroups.size(); i++) {
        actionItems.add(new Pair<>(actionQgroups.get(i).getQuestionGroupID(), 2));
      }
    } else if (a.getActionTypeID() == 3) {
      // this is a flashcard type action , add all flashcards
      ArrayList<Flashcard> actionFc = getFlashcards(a.getActionID());
      for (int i = 0; i < actionFc.size(); i++) {
        actionItems.add(new Pair<>(actionFc.get(i).getFlashcardID(), a.getActionTypeID()));
      }

    } else if (a.getActionTypeID() == 5) {
      // this is a lesson type action , add all lesson groups
      actionItems = getLessonItems(a.getActionID());
    } else if (a.getActionTypeID() == 7) {
      // custom type quiz 

      ArrayList<QuestionGroup> actionQgroups = getQgroupsForAction(a.getActionID());

      for (int i = 0; i < actionQgroups.size(); i++) {
        // add each question!
        ArrayList<Question> actionQs = getQuestionsForQgroup(actionQgroups.get(i).getQuestionGroupID());
        for (int j = 0; j < actionQs.size(); j++) {
          actionItems.add(new Pair<>(actionQs.get(j).getQuestionID(), a.getActionTypeID()));
        }

      }


    }


    return actionItems;
  }

  /**
   * Resolves only the first action_passage row for the action and returns null when there is no
   * link or the passage row is missing.
   */
  public Passage getPassageForAction(int actionId) {
    String sql = "SELECT * FROM action_passage WHERE act_id=" + actionId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Passage p = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int passageId = cursor.getInt(cursor.getColumnIndex("passage_id"));
        p = getPassage(passageId);

      }
      cursor.close();
    }
    return p;
  }

  /**
   * True as soon as one answer row exists for the action, in any session.
   */
  public boolean hasMcAnswers(int actUniqueId) {
    boolean hasAnswers = false;
    String sql = "SELECT * FROM answered_mc WHERE act_id=" + actUniqueId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      hasAnswers = cursor.moveToFirst();
      cursor.close();
    }
    return hasAnswers;
  }

  /**
   * A null MAX, meaning no answers yet, gives 0; otherwise the next index is the maximum plus one,
   * for example 2 gives 3. Types 5, 6 and 7 always get 0 after the query, so their answers always
   * land in session 0. An action id missing from the table throws when its type is read.
   */
  public int getNextSessionIdx(int actId) {
    int idx = -1;
    String sql = "SELECT MAX(session_idx) AS session_idx FROM answered_mc WHERE act_id=" + actId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        idx = cursor.isNull(cursor.getColumnIndex("session_idx")) ? 0 : cursor.getInt(cursor.getColumnIndex("session_idx")) + 1;
      }
      cursor.close();
    }

    int actionType = getAction(actId).getActionTypeID();
    if (actionType == 5 || actionType == 6 || actionType == 7)
      return 0;

    return idx;
  }

  /**
   * Sums the stored times per action and reads them as long, because the sum over many questions
   * can exceed an int.
   */
  public JSONObject getAnsweredTimeByAction() {
    JSONObject answeredTimes = new JSONObject();
    String sql = "SELECT  SUM(answered_time) AS answered_time,act_id FROM answered_mc_time GROUP BY act_id;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          try {
            int actId = cursor.getInt(cursor.getColumnIndex("act_id"));
            long answeredTime = cursor.getLong(cursor.getColumnIndex("answered_time"));
            answeredTimes.put("" + actId, answeredTime);

          } catch (JSONException e) {
            e.printStackTrace();
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return answeredTimes;
  }

  /**
   * Adds the distinct action count from multiple-choice answers to the one from flashcard answers,
   * so an action with rows in both tables is counted twice. Both counts are written to the error
   * log.
   */
  public int countActionsTaken() {
    int count = 0;
    // get count from mc actions
    String sql = "select count(distinct(act_id)) from answered_mc";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count += cursor.getInt(0);
      }
      cursor.close();
    }

    Log.e(TAG, "taken in mc:" + count);


    sql = "select count(distinct(act_id)) from answered_fc";
    cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count += cursor.getInt(0);
      }
      cursor.close();
    }

    Log.e(TAG, "taken in fc+mc:" + count);
    return count;

  }


  /**
   * Returns -1 when the question has no answers, because MAX over zero rows is null.
   */
  public int getMaxAnswerGroup(int qId) {
    int maxAnswerGroup = -1;
    String sql = "SELECT MAX(answer_group) AS answer_group FROM answer WHERE q_id=" + qId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        maxAnswerGroup = cursor.isNull(cursor.getColumnIndex("answer_group")) ? -1 : cursor.getInt(cursor.getColumnIndex("answer_group"));
      }
      cursor.close();
    }
    return maxAnswerGroup;
  }

  /**
   * Builds one list per group number from 0 up to the maximum, each in answer_order, so list index
   * i is group i. A number with no rows still adds an empty list, which keeps later indexes
   * aligned. For example, a maximum of 2 gives three lists even if group 1 is empty.
   */
  public ArrayList<ArrayList<Answer>> getAnswerGroups(int qId) {
    ArrayList<ArrayList<Answer>> groups = new ArrayList<>();
    int maxGrp = getMaxAnswerGroup(qId);
    if (maxGrp != -1) {
      for (int i = 0; i <= maxGrp; i++) {
        ArrayList<Answer> singleGrp = new ArrayList<>();
        String sql = "SELECT * FROM answer WHERE q_id=" + qId + " AND answer_group=" + i + " ORDER BY answer_order ASC;";
        Cursor cursor = readableDb.rawQuery(sql, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            do {
              Answer a = new Answer();
              a.setAnswerDescription(cursor.getString(cursor.getColumnIndex("answer")));
              a.setAnswerID(cursor.getInt(cursor.getColumnIndex("answer_id")));
              a.setUnusedId(i);
              a.setCorrectAnswer(cursor.getInt(cursor.getColumnIndex("correct")) != 0);
              singleGrp.add(a);
            } while (cursor.moveToNext());
          }
          cursor.close();
        }
        groups.add(singleGrp);
      }
    }

    return groups;
  }


  /**
   * Checks whether the action's content is present in the local database, not whether the learner
   * has finished it. For types 2, 6 and 7 it subtracts the number of question links from the
   * number of links whose question row exists, and any missing question makes the difference
   * non-zero. The counter starts at 1, so a missing cursor means incomplete. An action with no
   * groups gives 0 - 0 and counts as complete.
   */
  public boolean isActionComplete(int actId, int actionType) {
    boolean actCompleted = false;
    String sql;
    Cursor cursor;
    if (actionType == 2 || actionType == 6 || actionType == 7) {
      sql = "SELECT\n" +
              "(select count(*) from action_groups,qgroup_questions,question where action_groups.qgroup_id=qgroup_questions.qgroup_id and qgroup_questions.q_id=question.q_id and action_groups.act_id==" + actId + ")\n" +
              "  - (select count(*) from action_groups,qgroup_questions where action_groups.qgroup_id=qgroup_questions.qgroup_id and action_groups.act_id==" + actId + ") AS Difference";
      cursor = readableDb.rawQuery(sql, null);
      int count = 1;
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          count = cursor.getInt(cursor.getColumnIndex("Difference"));
        }
        cursor.close();
      }
      actCompleted = count == 0;

    } else if (actionType == 1) {
      // passage action
      sql = "select count(*) as count from action_passage,passage where action_passage.passage_id=passage.passage_id and action_passage.act_id==" + actId;
      cursor = readableDb.rawQuery(sql, null);
      int count = 0;
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
      }
      // A type-1 action needs exactly one linked passage that still exists.
      actCompleted = count == 1;
    } else if (actionType == 3) {
      // flashcard action
      sql = "select \n" +
              "(select count(*) from action_flashcards where action_flashcards.act_id==" + actId + ")\n" +
              "-\n" +
              "(select count(*) from action_flashcards,flashcard where action_flashcards.fc_id=flashcard.fc_id and action_flashcards.act_id==" + actId + ") as difference;";
      cursor = readableDb.rawQuery(sql, null);
      int count = 1;
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          count = cursor.getInt(cursor.getColumnIndex("difference"));
        }
        cursor.close();
      }
      // Uses the same subtraction for flashcards: every flashcard link must still have its
      // flashcard row.
      actCompleted = count == 0;
    } else if (actionType == 5) {
      // lesson action
      ArrayList<Pair<Integer, Integer>> items = getActionItems(getAction(actId));

      // A lesson starts as complete and fails at the first passage item whose passage is gone or
      // at the first group missing a question. Items of other types are not checked, so a lesson
      // with no items is complete.
      actCompleted = true;
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i).second == 1) {
          // check that this passage exists
          sql = "select count(*) as count from passage where passage.passage_id=" + items.get(i).first;
          cursor = readableDb.rawQuery(sql, null);
          int count = 0;
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
          }
          actCompleted = count == 1;
          if (!actCompleted)
            break;
        } else if (items.get(i).second == 2) {
          // check that all questions of this group exist

          sql = "SELECT\n" +
                  "(select count(*) from qgroup_questions,question where qgroup_questions.q_id=question.q_id and qgroup_questions.qgroup_id==" + items.get(i).first + ")\n" +
                  "  - (select count(*) from qgroup_questions where qgroup_questions.qgroup_id==" + items.get(i).first + ") AS Difference";

          int count = 0;
          cursor = readableDb.rawQuery(sql, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              count = cursor.getInt(cursor.getColumnIndex("Difference"));
            }
            cursor.close();
          }

          actCompleted = count == 0;
          if (!actCompleted)
            break;

        }
      } // end of for loop

    }
    return actCompleted;
  }

  //get assignments in category 
  public ArrayList<Assignment> getAssignments(int catId) {
    ArrayList<Assignment> assignments = new ArrayList<>();
    String sql = " SELECT assignment.as_id,assignment.as_name FROM cat_assignments,assignment WHERE cat_assignments.cat_id=" + catId
            + " AND assignment.as_id=cat_assignments.as_id ORDER BY cat_assignments.as_order ASC";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          Assignment a = new Assignment();
          a.setAssignmentName(cursor.getString(cursor.getColumnIndex("as_name")));
          a.setAssignmentID(cursor.getInt(cursor.getColumnIndex("as_id")));

          assignments.add(a);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return assignments;
  }

  /**
   * Returns the content of the first styling row, or an empty string when the table is empty.
   */
  public String getContentStyling() {
    String css = "";
    String sql = "SELECT * FROM content_styling limit 1;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        css = cursor.getString(cursor.getColumnIndex("cnt_content"));
      }
      cursor.close();
    }
    return css;
  }

  /**
   * Returns null when the category id has no row.
   */
  public Category getCategory(int catId) {
    String sql = "SELECT cat_name FROM category WHERE cat_id=" + catId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Category c 		= null;
    if(cursor!=null){
      if (cursor.moveToFirst()){
        c=new Category();
        c.setCategoryName(cursor.getString(cursor.getColumnIndex("cat_name")));
        c.setCategoryID(catId);
      }
      cursor.close();
    }
    return c;
  }

  /**
   * Ids are collected in cat_order first, then each category is loaded. A missing category adds a
   * null element rather than being skipped, so positions stay aligned with cat_order.
   */
  public ArrayList<Category> getCategoriesForFilter(int filterId){
    ArrayList<Integer> catIds		=	new ArrayList<>();
    String sql				=	"SELECT cat_id FROM filter_categories WHERE filter_id="+filterId
            + " ORDER BY cat_order ASC ;";
    Cursor cursor 			= 	readableDb.rawQuery(sql, null);
    if(cursor!=null){
      if (cursor.moveToFirst()) {
        do {
          catIds.add(cursor.getInt(cursor.getColumnIndex("cat_id")));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    ArrayList<Category> categories = new ArrayList<>();
    for(int i=0;i<catIds.size();i++){
      int id = catIds.get(i);
      categories.add(getCategory(id));
    }
    return categories;
  }

  /**
   * Returns the favorite state of every flashcard in the table, keyed by item_id as a string,
   * using the item_type_id 3 written by setFlashcardFavorited.
   */
  public JSONObject getFavoritedFlashcards(int actId) {
    // get favorited state of all flashcards
    String sql = "SELECT * FROM favorited WHERE item_type_id=3;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    JSONObject favoritedFlashcards = new JSONObject();
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            int fcId = cursor.getInt(cursor.getColumnIndex("item_id"));
            boolean isFavorited = cursor.getInt(cursor.getColumnIndex("favorited")) > 0;
            favoritedFlashcards.put("" + fcId, isFavorited);
          } while (cursor.moveToNext());
        }
        cursor.close();
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    return favoritedFlashcards;
  }

  /**
   * Runs only when the stored version is 1 and brings it to the schema this class reads: it adds
   * the action_instructions table and the question_max_selected table, then reloads the latter's
   * seed rows. The tables are created with IF NOT EXISTS and the seed table is emptied before the
   * insert, so running it against a file that already has them does not fail on duplicate keys. An
   * SQLException is printed and the upgrade still counts as done.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion == 1) {
      try {
        db.execSQL("CREATE TABLE IF NOT EXISTS 'action_instructions' (\n" +
                "    'act_id' INT(8) PRIMARY KEY,\n" +
                "    'act_instructions' TEXT NOT NULL,\n" +
                "    'action_instructions_ts' TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP\n" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS 'question_max_selected' (\n" +
                "  'q_id' mediumint(8) NOT NULL,\n" +
                "  'max_selected_count' tinyint(3) NOT NULL DEFAULT '1',\n" +
                "  'question_max_selected_ts' timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
                "  PRIMARY KEY ('q_id'),\n" +
                "  CONSTRAINT 'question_max_selected_ibfk_1' FOREIGN KEY ('q_id') REFERENCES 'question' ('q_id')\n" +
                ");");
        db.execSQL("DELETE FROM 'question_max_selected';");
        db.execSQL("INSERT INTO 'question_max_selected' ('q_id', 'max_selected_count', 'question_max_selected_ts')\n" +
                "VALUES\n" +
                "(50006, 255, '2018-09-07 20:55:24'),(50012, 255, '2018-09-07 20:55:24'),(50041, 255, '2018-09-07 20:55:24'),(50051, 255, '2018-09-07 21:01:00'),(50071, 255, '2018-09-07 21:04:47'),(50280, 255, '2018-09-07 21:12:49'),(50356, 255, '2018-09-07 21:16:24'),(50360, 255, '2018-09-07 21:16:24'),(50404, 255, '2018-09-07 21:21:08'),(50455, 255, '2018-09-07 21:24:08'),(50519, 255, '2018-09-07 21:27:07'),(50525, 255, '2018-09-07 21:28:50'),(50580, 255, '2018-09-07 20:54:41'),(50596, 255, '2018-09-07 20:54:41'),(50600, 2, '2018-09-07 21:03:25'),(50636, 255, '2018-09-07 21:20:09'),(50710, 255, '2018-09-07 20:19:19'),(50713, 255, '2018-09-07 20:19:19'),(50726, 255, '2018-09-07 20:26:58'),(50729, 255, '2018-10-17 17:48:16'),(50753, 255, '2018-09-07 20:34:50'),(50754, 255, '2018-09-07 20:34:50'),(50763, 255, '2018-09-07 20:37:07'),(50771, 255, '2018-09-07 20:38:10'),(50774, 255, '2018-09-07 20:38:35'),(50779, 255, '2018-09-07 20:39:16'),(50787, 255, '2018-09-07 20:40:01'),(50832, 2, '2018-09-07 20:43:47'),(50833, 2, '2018-09-07 20:43:47'),(50834, 2, '2018-09-07 20:43:47'),(50835, 2, '2018-09-07 20:43:47'),(50836, 2, '2018-09-07 20:43:47'),(50837, 2, '2018-09-07 20:43:47'),(50838, 2, '2018-09-07 20:43:47'),(50839, 2, '2018-09-07 20:43:47'),(50840, 2, '2018-09-07 20:43:47'),(50841, 2, '2018-09-07 20:43:47'),(50842, 2, '2018-09-07 20:43:47'),(50843, 2, '2018-09-07 20:43:47'),(50844, 2, '2018-09-07 20:43:47'),(50845, 2, '2018-09-07 20:43:47'),(50846, 2, '2018-09-07 20:43:47'),(50847, 2, '2018-09-07 20:43:47'),(50848, 2, '2018-09-07 20:43:47'),(50849, 2, '2018-09-07 20:43:47'),(50850, 2, '2018-09-07 20:43:47'),(50851, 2, '2018-09-07 20:43:47'),(50852, 2, '2018-09-07 20:43:47'),(50853, 2, '2018-09-07 20:43:47'),(50854, 2, '2018-09-07 20:43:47'),(50855, 2, '2018-09-07 20:43:47'),(50856, 2, '2018-09-07 20:43:47'),(50857, 2, '2018-09-07 20:43:47'),(50858, 2, '2018-09-07 20:43:47'),(50859, 2, '2018-09-07 20:43:47'),(50860, 2, '2018-09-07 20:43:47'),(50861, 2, '2018-09-07 20:43:47'),(50862, 2, '2018-09-07 20:43:47'),(50863, 2, '2018-09-07 20:43:47'),(50864, 2, '2018-09-07 20:43:47'),(50865, 2, '2018-09-07 20:43:47'),(50881, 255, '2018-09-07 20:32:04'),(50893, 2, '2018-09-07 20:43:47'),(50894, 2, '2018-09-07 20:43:47'),(50895, 2, '2018-09-07 20:43:47'),(50896, 2, '2018-09-07 20:43:47'),(50897, 2, '2018-09-07 20:43:47'),(50898, 2, '2018-09-07 20:43:47');");
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the favorite state of every question, keyed by item_id as a string, using the
   * item_type_id 2 written by setQuestionFavorited.
   */
  public JSONObject getFavoritedQuestions(int actId) {
    // get favorited state of all questions
    String sql = "SELECT * FROM favorited WHERE item_type_id=2;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    JSONObject favoritedQuestions = new JSONObject();
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            int qId = cursor.getInt(cursor.getColumnIndex("item_id"));
            boolean isFavorited = cursor.getInt(cursor.getColumnIndex("favorited")) > 0;
            favoritedQuestions.put("" + qId, isFavorited);
          } while (cursor.moveToNext());
        }
        cursor.close();
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    return favoritedQuestions;
  }

  /**
   * Returns null when the filter id has no row.
   */
  public Filter getFilter(int filterId) {
    String sql = "SELECT filter_name FROM filter WHERE filter_id=" + filterId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    Filter f = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        f = new Filter();
        f.setFilterName(cursor.getString(cursor.getColumnIndex("filter_name")));
        f.setFilterID(filterId);
      }
      cursor.close();
    }
    return f;
  }

  /**
   * Like getCategoriesForFilter, this loads ids in filter_order first and then each filter, so a
   * missing filter appears as a null element.
   */
  public ArrayList<Filter> getFiltersForCourse(int courseId) {
    ArrayList<Integer> filterIds = new ArrayList<>();
    String sql = "SELECT filter_id FROM course_filters WHERE course_id=" + courseId + " ORDER BY filter_order ASC ;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          filterIds.add(cursor.getInt(cursor.getColumnIndex("filter_id")));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    ArrayList<Filter> filters = new ArrayList<>();
    for (int i = 0; i < filterIds.size(); i++) {
      int id = filterIds.get(i);
      filters.add(getFilter(id));
    }
    return filters;
  }

  /**
   * Zeroes every timing row of the action and sets its timestamp to now, so exportChangesSince
   * includes the reset rows in the next export.
   */
  public boolean resetAnsweredTime(int actId) {
    try {
      String query = "UPDATE  answered_mc_time SET answered_time=0,answered_mc_time_ts=CURRENT_TIMESTAMP WHERE act_id=" + actId + ";";
      writableDb.execSQL(query);
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }

    return true;

  }

  /**
   * Only flashcards that still exist are returned, because of the join, in fc_order.
   */
  public ArrayList<Flashcard> getFlashcards(int actionId) {
    ArrayList<Flashcard> actionFc = new ArrayList<>();
    String sql = "SELECT action_flashcards.fc_id,action_flashcards.act_id,qtext,atext,fc_order FROM flashcard,action_flashcards WHERE action_flashcards.fc_id=flashcard.fc_id AND action_flashcards.act_id=" + actionId + " ORDER BY fc_order ASC;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          Flashcard f = new Flashcard();
          f.setAnswerText(cursor.getString(cursor.getColumnIndex("atext")));
          f.setQuestionText(cursor.getString(cursor.getColumnIndex("qtext")));
          f.setFlashcardID(cursor.getInt(cursor.getColumnIndex("fc_id")));
          actionFc.add(f);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return actionFc;
  }

  /**
   * Maps each flashcard id to its answer type for the action. If several rows exist for one card,
   * the last row returned overwrites the earlier ones.
   */
  public JSONObject getAnsweredFlashcards(int actId) {
    // get answered fc from actId
    String sql = "SELECT * FROM answered_fc WHERE act_id=" + actId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    JSONObject answeredFlashcards = new JSONObject();
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            int fcId = cursor.getInt(cursor.getColumnIndex("fc_id"));
            int answerTypeId = cursor.getInt(cursor.getColumnIndex("fc_answer_type_id"));
            answeredFlashcards.put("" + fcId, answerTypeId);
          } while (cursor.moveToNext());
        }
        cursor.close();
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }

    return answeredFlashcards;
  }


  /**
   * Same rule as getNextSessionIdx (0 when empty, otherwise max plus one), but without the
   * per-type override.
   */
  public int getNextFcSessionIdx(int actId) {
    int idx = -1;
    String sql = "SELECT MAX(session_idx) AS session_idx FROM answered_fc WHERE act_id=" + actId + ";";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        idx = cursor.isNull(cursor.getColumnIndex("session_idx")) ? 0 : cursor.getInt(cursor.getColumnIndex("session_idx")) + 1;
      }
      cursor.close();
    }
    return idx;
  }

  /**
   * Returns the newest timestamp text from the chosen table, or an empty string when the table has
   * no rows.
   */
  public String getLatestTimestamp(boolean isFc) {
    String tableName = isFc ? "answered_fc" : "answered_mc";
    String columnName = tableName + "_ts";
    String sql = "SELECT * FROM " + tableName + " ORDER BY " + columnName + " DESC limit 1;";
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        String latest = cursor.getString(cursor.getColumnIndex(columnName));
        cursor.close();
        return latest;
      }
      cursor.close();
    }
    return "";
  }

  /**
   * Names come in lgroup_order, the same order getLessonItems uses, so index i in both lists
   * refers to the same lesson row.
   */
  public ArrayList<String> getLessonNames(int actId) {
    ArrayList<String> lessonNames = new ArrayList<>();

    String sql = "SELECT * FROM action_lessons WHERE act_id=" + actId + " ORDER BY lgroup_order ASC;";
    Cursor cursor = readableDb.rawQuery(sql, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String name = cursor.getString(cursor.getColumnIndex("item_name"));
          lessonNames.add(name);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return lessonNames;
  }

  /**
   * Defaults to 1 when the question has no row in question_max_selected.
   */
  public int getMaxSelectedCount(int qId) {
    int maxSelected = 1;
    String sql = "SELECT * FROM question_max_selected WHERE q_id =" + qId;
    Cursor cursor = readableDb.rawQuery(sql, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        maxSelected = cursor.getInt(cursor.getColumnIndex("max_selected_count"));
      }
      cursor.close();
    }
    return maxSelected;
  }

  /**
   * Loads two fixed package ids and copies each package's columns into a Grade: name, id and price
   * into the named fields, and the description, type, duration and app id into the remaining ones.
   */
  public ArrayList<Grade> getProductPackages(){

    ArrayList<Grade> grades			=	new ArrayList<>();
    String sql						=	"SELECT * FROM package WHERE pack_id=30 OR pack_id=32 ;";
    Cursor cursor 					= 	readableDb.rawQuery(sql, null);
    if(cursor!=null){
      if (cursor.moveToFirst()) {
        do {
          Grade g					=	new Grade();
          g.setUnusedNote(cursor.getString(cursor.getColumnIndex("pack_desc")));
          g.setGradeName(cursor.getString(cursor.getColumnIndex("pack_name")));
          g.setUnusedLabel(cursor.getString(cursor.getColumnIndex("pack_type")));
          g.setUnusedTitle(cursor.getString(cursor.getColumnIndex("pack_duration")));
          g.setGradeID(cursor.getInt(cursor.getColumnIndex("pack_id")));
          g.setUnusedId(cursor.getInt(cursor.getColumnIndex("app_id")));
          g.setGradeValue(cursor.getInt(cursor.getColumnIndex("pack_price")));
          grades.add(g);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return grades;
  }
}
