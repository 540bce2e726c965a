/*
 * Keeps a drill session's state in an AndroidViewModel so it outlives configuration changes of the
 * screen: question groups, per-question running flags and elapsed times, the user's selections,
 * answered flags, favourites and the current position. Most members only store and return values;
 * the few that load data query AppDatabaseHelper for an action id. initAnswered and loadFavorites
 * each fill their data once and keep it, and restoreAnswers marks already-added items as correct
 * or incorrect from saved results. Items must be added through addItem before restoreAnswers,
 * indexOfItem or allItemsEmpty can match anything, and setPosition raises a dirty flag that stays
 * set until clearDirty.
 */
package app.belnofen;

import android.app.Application;

import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;

import com.zenlafen.gre.helpers.database.AppDatabaseHelper;
import com.zenlafen.gre.helpers.database.AnswerResult;
import com.zenlafen.gre.helpers.model.Action;
import com.zenlafen.gre.helpers.model.Question;
import com.zenlafen.gre.helpers.model.QuestionGroup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared between the host activity and its question fragments, which reach this instance through
 * ViewModelProviders on the same activity.
 */
public class DrillViewModel extends AndroidViewModel {
    private ArrayList<QuestionGroup>sections;

    private JSONObject favorites;
    private ArrayList<ArrayList<Question>>groups;
    /**
     * Running flags and elapsed times are only stored and handed back; no method here reads or
     * changes their entries.
     */
    private ArrayList<Boolean> runningFlags;
    private ArrayList<Long> elapsedTimes;

    /**
     * Lookups in this list go through contains and indexOf, so they match by QuestionSelection's
     * own equality.
     */
    private ArrayList<QuestionSelection> items = new ArrayList<>();
    private boolean answersLoaded = false;



    /**
     * One flat entry per question across all groups of the action, in group order and then
     * question order; fragments index it by their position.
     */
    private ArrayList<Boolean> answered;
    private boolean enabled = true;
    private boolean reviewing = false;
    public boolean openNextLesson = false;

    private boolean timerShown;

    /**
     * Null until the first checkAnswer call without saved data; it is then set to "checked" so
     * that later calls take the completed path.
     */
    private String checkState = null;

    /**
     * Set by setPosition and cleared only by clearDirty, letting callers tell whether the position
     * moved since they last looked.
     */
    private boolean dirty = false;

    /**
     * (-1, -1) until the first setPosition call.
     */
    private Pair<Integer, Integer> position = new Pair<>(-1, -1);

    private boolean completed = false;
    private boolean retryable = true;
    private boolean restored = false;
    private boolean locked = false;

    public DrillViewModel(Application application) {
        super(application);
    }

    public boolean isReviewing() {
        return reviewing;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTimerShown() {
        return timerShown;
    }

    public void clearDirty() {
        dirty = false;
    }
    /**
     * For each saved result the matching item gets index 1 when correct and 0 otherwise.
     */
    public void restoreAnswers(int actionId) {
        ArrayList<AnswerResult>answerResults = AppDatabaseHelper.getInstance(getApplication()).getAnswerResults(actionId);
        for (int i = 0; i < answerResults.size(); i++) {
            int groupId = answerResults.get(i).getQgroupId();
            int qId = answerResults.get(i).getQuestionId();
            boolean correct = answerResults.get(i).isCorrect();
            // The probe is built from the result's group and question ids only.
            int index = indexOfItem(new QuestionSelection(groupId, qId, -1, -1, false, ""));

            // When no item matches, indexOfItem gives -1, getItem returns null, and the exception
            // from the call is caught, so that result is skipped and the loop goes on.
            try {
                getItem(index).setIndex(correct?1:0);
            } catch (Exception e) {

            }
        }

    }
    public void setAnswersLoaded(boolean answersLoaded) {
        this.answersLoaded = answersLoaded;
    }
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }
    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public void setRunningFlags(ArrayList<Boolean> runningFlags) {
        this.runningFlags = runningFlags;
    }

    public void setElapsedTimes(ArrayList<Long> elapsedTimes) {
        this.elapsedTimes = elapsedTimes;
    }

    public void setPosition(Pair<Integer, Integer> position) {
        this.position = position;
        dirty = true;
    }

    public void setSections(ArrayList<QuestionGroup> sections) {
        this.sections = sections;
    }

    /**
     * The favourites are read once. Later calls keep the in-memory copy. setFavorited and
     * isFavorited need this to have run first.
     */
    public void loadFavorites() {
        if (favorites == null) {
            favorites = AppDatabaseHelper.getInstance(getApplication()).getFavoritedQuestions(0);
        }
    }
    /**
     * The in-memory copy is keyed by the id as a decimal string, 42 becoming "42", the same key
     * isFavorited reads; the database write follows even if the JSON update fails.
     */
    public void setFavorited(int id, boolean selected) {
        try {
            favorites.put("" + id, selected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppDatabaseHelper.getInstance(getApplication()).setQuestionFavorited(id, selected);
    }

    public void setGroups(ArrayList<ArrayList<Question>> groups) {
        this.groups = groups;
    }

    public void setReviewing(boolean reviewing) {
        this.reviewing = reviewing;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setTimerShown(boolean timerShown) {
        this.timerShown = timerShown;
    }

    /**
     * Builds the list only on the first call; later calls keep it, even for a different actionId.
     */
    public void initAnswered(int actionId) {
        if (answered == null) {
            ArrayList<AnswerResult>answerResults = AppDatabaseHelper.getInstance(getApplication()).getAnswerResults(actionId);
            ArrayList<QuestionGroup> qGroups = AppDatabaseHelper.getInstance(getApplication()).getQgroupsForAction(actionId);
            answered = new ArrayList<>();

            // Example: groups A with 3 questions and B with 2 give 5 entries, and index 3 is B's
            // first question.
            for (int i = 0; i < qGroups.size(); i++) {

                int groupId = qGroups.get(i).getQuestionGroupID();
                ArrayList<Question>questions = AppDatabaseHelper.getInstance(getApplication()).getQuestionsForQgroup(groupId);

                for (int j = 0; j < questions.size(); j++) {
                    int qId = questions.get(j).getQuestionID();

                    boolean isAnswered = false;
                    // The whole results list is scanned for every question, and a question counts
                    // as answered when any result has both its group id and its question id.
                    for (int k = 0; k < answerResults.size(); k++) {
                        if (answerResults.get(k).getQgroupId() == groupId && answerResults.get(k).getQuestionId() == qId) {
                            isAnswered = true;
                        }
                    }
                    answered.add(isAnswered);
                }
            }
        }
    }
    /**
     * i must fall inside the list built by initAnswered, which therefore has to run first.
     */
    public void setAnswered(int i, boolean answer) {
        answered.set(i, answer);
    }

    public void addItem(QuestionSelection selection) {
        items.add(selection);
    }

    /**
     * First call with saved false asks the database whether the action has saved answers, stores
     * that in reviewing and returns it; any later call, or any call with saved true, sets
     * completed and returns reviewing unchanged.
     */
    public boolean checkAnswer(Action action, boolean saved) {
        if (checkState == null) {

            if (!saved) {
                reviewing = AppDatabaseHelper.getInstance(getApplication()).hasMcAnswers(action.getActionID());
                checkState = "checked";
            } else {
                completed = true;
            }
        } else {
            completed = true;
        }
        return reviewing;
    }

    public boolean containsItem(QuestionSelection selection) {
        return items.contains(selection);
    }
    /**
     * Out-of-range ids, including the -1 that indexOf gives for a miss, return null instead of
     * throwing.
     */
    public QuestionSelection getItem(int id) {
        if (id >= 0 && id < items.size()) return items.get(id);
        else return null;
    }
    public ArrayList<Boolean> getRunningFlags() {
        return runningFlags;
    }
    public ArrayList<Long> getElapsedTimes(){
        return elapsedTimes;
    }
    public Pair<Integer, Integer> getPosition() {
        return position;
    }

    public ArrayList<QuestionGroup> getSections() {
        return sections;
    }

    /**
     * Ids never set read as false, so a missing favourite and an unfavourited one look the same.
     */
    public boolean isFavorited(int id) {
        return favorites.optBoolean(""+id, false);
    }

    public ArrayList<ArrayList<Question>> getGroups() {
        return groups;
    }

    public ArrayList<QuestionSelection> getItems() {
        return items;
    }

    public boolean isLocked() { return locked; }

    public ArrayList<Boolean> getAnswered() {
        return answered;
    }

    /**
     * Returns true for an empty list, and false at the first item holding any input.
     */
    public boolean allItemsEmpty() {
        for (int i = 0; i < items.size(); i++) {
            // Statuses 1, 2 and 7 are judged by their selected ids; every other status is judged
            // by whether its text is non-empty.
            if (items.get(i).getStatus() == 1 || items.get(i).getStatus() == 2 || items.get(i).getStatus() == 7) {
                if (!items.get(i).getSelectedIds().isEmpty()) return false;
            } else {
                if (items.get(i).getText().length() > 0) return false;
            }
        }
        return true;
    }

    public int indexOfItem(QuestionSelection selection) {
        return items.indexOf(selection);
    }

    public boolean isAnswersLoaded() {
        return answersLoaded;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isRestored() {
        return restored;
    }

    public boolean isDirty() {
        return dirty;
    }



}
