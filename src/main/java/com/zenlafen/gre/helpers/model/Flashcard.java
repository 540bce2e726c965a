/*
 * Holds one flashcard: an ID, the question-side text and the answer-side text. There is no
 * explicit constructor; the fields are filled through setters, and getters return the stored
 * strings unchanged, so unset text is null.
 */
package com.zenlafen.gre.helpers.model;

public class Flashcard {
    private int flashcardID;
    private String questionText;
    private String answerText;


    public String getAnswerText() {
        return answerText;
    }

    public int getFlashcardID() {
        return flashcardID;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public void setFlashcardID(int flashcardID) {
        this.flashcardID = flashcardID;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }


    @Override
    public String toString() {
        // The two texts are wrapped in single quotes, so a null text prints as 'null' and an empty
        // one as ''.
        return "Flashcard{" +
                "flashcardID=" + flashcardID +
                ", qtext='" + questionText + '\'' +
                ", atext='" + answerText + '\'' +
                '}';
    }
}
