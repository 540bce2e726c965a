/*
 * Data holder for a question group, carrying only its ID, which is set through a setter and
 * printed by toString.
 */
package com.zenlafen.gre.helpers.model;

public class QuestionGroup {

    private int questionGroupID;

    public QuestionGroup() {
    }

    public int getQuestionGroupID() {
        return questionGroupID;
    }

    public void setQuestionGroupID(int questionGroupID) {
        this.questionGroupID = questionGroupID;
    }

    @Override
    public String toString() {
        return "QuestionGroup => questionGroupID: "+questionGroupID;
    }
}
