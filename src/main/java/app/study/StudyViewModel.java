/*
 * Holds study-screen state that survives configuration changes: a question list, an index list,
 * labels, the current position, counts, title, subtitle, hint, and flipped and enabled flags.
 * Apart from toggleFlipped, which inverts the flipped flag, and codeFor, which maps a selector
 * index to one of three kind codes, the members are plain getters and setters. Nothing here loads
 * data, so callers must fill every field before reading it; the lists stay null until set.
 */
package app.study;

import android.app.Application;

import com.zenlafen.gre.helpers.model.Question;

import java.util.ArrayList;

public class StudyViewModel extends androidx.lifecycle.AndroidViewModel {


    private ArrayList<Question> cardList;
    private ArrayList<Integer> indexList;
    private ArrayList<String> labels;
    private int position;
    /**
     * These kind codes are read only by codeFor.
     */
    private int kindAll=1;
    private int kindNew=2;
    private int kindOther=3;

    private int totalCount;

    private String title;
    private boolean enabled=false;

    private int masteredCount;
    private int unknownCount;

    private String subtitle;

    private boolean flipped=false;

    /**
     * Starts as an empty string, while title and subtitle start null.
     */
    private String hint="";





    /**
     * Each call inverts the flag, so two calls restore the original state.
     */
    public void toggleFlipped(){


        this.flipped=!flipped;
    }


    public StudyViewModel(Application application) {
        super(application);
    }

    public void onSelect(final int position) {

    }




    public String getSubtitle() {
        return subtitle;
    }

    public int getMasteredCount() {
        return masteredCount;
    }

    public int getUnknownCount() {
        return unknownCount;
    }

    // Maps a selector index (0, 1, anything else) to its kind code.
    public int codeFor(int kind){

        // For example, 0 gives kindAll (1), 1 gives kindNew (2), and 5 or -1 give kindOther (3).
        if(kind == 0){

            return kindAll;
        }

        if(kind == 1){
            return kindNew;
        }

        return kindOther;
    }

    public void setLabels(ArrayList<String> labels) {
        this.labels = labels;
    }

    public ArrayList<Integer> getIndexList() {
        return indexList;
    }

    public ArrayList<Question> getCardList() {
        return cardList;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMasteredCount(int masteredCount) {
        this.masteredCount = masteredCount;
    }

    public void setUnknownCount(int unknownCount) {
        this.unknownCount = unknownCount;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIndexList(ArrayList<Integer> indexList) {
        this.indexList = indexList;
    }

    public void setCardList(ArrayList<Question> cardList) {
        this.cardList = cardList;
    }
}
