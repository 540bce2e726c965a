/*
 * Holds one answer choice: its ID, its raw description text and whether it is the correct choice.
 * Both formatting methods turn the raw description into display markup. They wrap each dollar sign
 * in a span, convert <eq> and </eq> to the \( and \) inline math delimiters, and strip newlines.
 */
package com.zenlafen.gre.helpers.model;

public class Answer {

    private int answerID;
    private String answerDescription;
    private boolean correctAnswer;

    public Answer() {
    }

    /**
     * Example: "Pay $5 if <eq>x>1</eq>\n" becomes "Pay <span>$</span>5 if \(x>1\)". The
     * description must have been set first; a null description throws NullPointerException.
     */
    public String getFormattedDescription() {
        String returnString = "";
        String raw = answerDescription;
        raw = raw.replace("$", "<span>$</span>");
        raw = raw.replace("<eq>", "\\(");
        raw = raw.replace("</eq>", "\\)");
        raw = raw.replaceAll("\n","");
        return returnString + raw;
    }

    /**
     * Runs the same conversion as getFormattedDescription and puts the given prefix in front
     * instead of an empty string.
     */
    public String withPrefix(String prefix){
        String returnString = prefix;
        String raw = answerDescription;
        raw = raw.replace("$", "<span>$</span>");
        raw = raw.replace("<eq>", "\\(");
        raw = raw.replace("</eq>", "\\)");
        raw = raw.replaceAll("\n","");
        return returnString + raw;
    }

    public int getAnswerID() {
        return answerID;
    }

    public boolean isCorrectAnswer() {
        return correctAnswer;
    }

    public void setAnswerDescription(String answerDescription) {
        this.answerDescription = answerDescription;
    }

    public void setAnswerID(int answerID) {
        this.answerID = answerID;
    }

    public void setCorrectAnswer(boolean correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    public void setUnusedId(int id){

    }

    @Override
    public String toString() {
        return "answerID: "+answerID+", answerDescription: "+answerDescription+", correctAnswer: "+correctAnswer;
    }
}
