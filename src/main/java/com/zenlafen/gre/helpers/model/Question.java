/*
 * Holds one question: its ID, an answer type ID, a raw description and a result status that is set
 * when drill results are computed. The status takes one of the three class constants. The two
 * formatters turn the raw description into display markup: dollar signs wrapped in spans, <eq>
 * tags into \( and \) inline math delimiters, image tags pointing at PNGs in the app's
 * math_object_views asset folder, and newlines removed.
 */
package com.zenlafen.gre.helpers.model;

public class Question {

    /**
     * Status codes stored in resultStatus: 1 for correct, 0 for incorrect, -1 for unanswered.
     */
    public static int CORRECT = 1;
    public static int INCORRECT = 0;
    public static int UNANSWERED = -1;

    private int questionID;
    /**
     * A new Question starts at 0, the same value as INCORRECT, until setResultStatus is called.
     */
    private int resultStatus;
    private int answerTypeID;
    private String questionDescription;



    public Question() {
    }

    public int getResultStatus() {
        return resultStatus;
    }

    public int getAnswerTypeID() {
        return answerTypeID;
    }

    /**
     * Both <img>name</img> and <dia>name</dia> become an image tag for name.png. Example: "Find
     * <dia>tri1</dia> if <eq>x</eq>" gives "Find ", then an img tag ending in tri1.png, then " if
     * \(x\)". A null description throws NullPointerException.
     */
    public String getFormattedDescription() {
        String returnString = "";
        String raw = questionDescription;
        raw = raw.replace("$", "<span>$</span>");
        raw = raw.replace("<eq>", "\\(");
        raw = raw.replace("</eq>", "\\)");
        raw = raw.replace("<img>", "<img src=\"file:///android_asset/math_object_views/");
        raw = raw.replace("</img>", ".png\" />");
        raw = raw.replace("<dia>", "<img src=\"file:///android_asset/math_object_views/");
        raw = raw.replace("</dia>", ".png\" />");
        raw = raw.replaceAll("\n","");
        return returnString + raw;
    }

    /**
     * Same steps as getFormattedDescription with the prefix in front, except that <dia> tags are
     * left unchanged.
     */
    public String formatWithPrefix(String prefix){
        String returnString = prefix;
        String raw = questionDescription;
        raw = raw.replace("$", "<span>$</span>");
        raw = raw.replace("<eq>", "\\(");
        raw = raw.replace("</eq>", "\\)");
        raw = raw.replace("<img>", "<img src=\"file:///android_asset/math_object_views/");
        raw = raw.replace("</img>", ".png\" />");
        raw = raw.replaceAll("\n","");
        return returnString + raw;
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setResultStatus(int resultStatus) {
        this.resultStatus=resultStatus;
    }

    public void setAnswerTypeID(int answerTypeID) {
        this.answerTypeID=answerTypeID;
    }

    public void setQuestionDescription(String questionDescription) {
        this.questionDescription=questionDescription;
    }

    public void setQuestionID(int questionID) {
        this.questionID=questionID;
    }

    @Override
    public String toString() {
        return "QUESTION => questionID: "+questionID+", questionDescription: "+questionDescription+", answerTypeID: "+answerTypeID;
    }
}
