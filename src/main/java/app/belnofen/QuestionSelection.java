/*
 * Tracks one question's answer choices, grouped by answer group id, together with its submitted
 * flag, text, rank and status. Both constructors seed one group with one selection;
 * toggleSelection then adds or removes ids, and getSelectedIds and countNonEmpty read the groups
 * back. Equality and hashing use only the question group id and question id, so two selections for
 * the same question match whatever they hold.
 */
package app.belnofen;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Locale;

public class QuestionSelection {

    private int questionGroupId;
    private int questionId;
    private boolean multiple;
    /**
     * Maps an answer group id to the ids selected in it; a group stays as a key even after its
     * list is emptied.
     */
    private SparseArray<ArrayList<Integer>> selections;
    private boolean submitted = false;
    private String text;
    private int rank;
    private int status;
    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;

    public QuestionSelection(int questionGroupId, int questionId, int selectionId, int answerGroupId,
                             boolean isMultiple, String selectionText) {
        this.questionGroupId = questionGroupId;
        this.questionId = questionId;
        multiple = isMultiple;
        selections = new SparseArray<>();
        ArrayList<Integer> s = new ArrayList<>();
        s.add(selectionId);
        selections.put(answerGroupId, s);
        text = selectionText;
    }


    /**
     * Flattens every group into one list, walking keys in the SparseArray's ascending key order;
     * ids are not deduplicated across groups.
     */
    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (int i = 0; i < selections.size(); i++) {
            int key = selections.keyAt(i);
            selected.addAll(selections.get(key));
        }
        return selected;
    }

    public int getStatus() {
        return status;
    }


    public int getIndex() {
        return index;
    }

    public int getRank() {
        return rank;
    }

    public QuestionSelection(int questionGroupId, int questionId, int selectionId, int answerGroupId,
                             boolean isMultiple, boolean submitted, String selectionText, int rank, int status) {
        this.questionGroupId = questionGroupId;
        this.questionId = questionId;
        multiple = isMultiple;
        selections = new SparseArray<>();
        ArrayList<Integer> s = new ArrayList<>();
        s.add(selectionId);
        selections.put(answerGroupId, s);
        this.submitted = submitted;
        text = selectionText;
        this.rank = rank;
        this.status = status;
    }


    public int getQuestionGroupId() {
        return questionGroupId;
    }

    public int getQuestionId() {
        return questionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof QuestionSelection)
            if (questionGroupId == ((QuestionSelection) obj).questionGroupId)
                if (questionId == ((QuestionSelection) obj).questionId)
                    return true;

        return false;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public String getText() {
        return text.trim();
    }


    /**
     * Built from the same two fields equals compares, so equal selections hash alike; for group 2
     * and question 3 it gives 2*17 + 3*13 = 73.
     */
    @Override
    public int hashCode() {
        return questionGroupId * 17 + questionId * 13;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    // sets the submitted state and replaces the text

    public void markSubmitted(boolean state, String text) {
        submitted = state;
        this.text = text;
    }

    // gets the count of groups in which user made a selection

    public int countNonEmpty() {
        int count = 0;
        // Counts keys whose list is not empty, so a group emptied by toggling is skipped: groups
        // {4:[9], 5:[]} give 1.
        for (int i = 0; i < selections.size(); i++) {
            int k = selections.keyAt(i);
            if (!selections.get(k).isEmpty())
                ++count;
        }
        return count;

    }

    public void toggleSelection(int selectionId, int groupId, String text) {

        // only statuses 1, 2 and 7 change the selection; any other status only updates the text
        if (status == 1 || status == 2 || status == 7) {
            if (multiple) {

                // Multiple mode flips the id's membership within its group, creating the group on
                // first use.
                if (selections.get(groupId) != null) {
                    if (selections.get(groupId).contains(selectionId)) {
                        // Removing by indexOf makes remove take a position, so the Integer id is
                        // never read as an index.
                        selections.get(groupId).remove(selections.get(groupId).indexOf(selectionId));
                    } else {
                        selections.get(groupId).add(selectionId);
                    }
                } else {
                    ArrayList<Integer> s = new ArrayList<>();
                    s.add(selectionId);
                    selections.put(groupId, s);
                }

            } else {
                // Single mode: picking the held id clears the group; picking another replaces it.
                if (selections.get(groupId) != null) {
                    if (selections.get(groupId).contains(selectionId)) {
                        selections.get(groupId).remove(selections.get(groupId).indexOf(selectionId));
                    } else {
                        // Drops the current first entry before adding the new one; an empty list
                        // makes remove(0) throw, which is caught so the add below still runs. For
                        // group -1 nothing is removed and the id is appended.
                        try {
                            if (groupId != -1)
                                selections.get(groupId).remove(0);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        selections.get(groupId).add(selectionId);
                    }

                } else {
                    ArrayList<Integer> s = new ArrayList<>();
                    s.add(selectionId);
                    selections.put(groupId, s);
                }
            }
        } else {
            this.text = text;
        }
    }


    @Override
    public String toString() {
        String s = "SELECTION => questionGroupID:" + questionGroupId +
                ", questionID:" + questionId +
                ", submitted:" + submitted +

                ", isMultiple:" + multiple +
                ", selection_size:" + selections.size();
        // Adds one line per group with its key and its list.
        for (int i = 0; i < selections.size(); i++) {
            int key = selections.keyAt(i);
            s = String.format(Locale.getDefault(), "%s\n id:%d, selection:%s", s, key, selections.get(key).toString());
        }
        return s;

    }

}
