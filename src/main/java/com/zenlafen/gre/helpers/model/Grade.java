/*
 * Data holder for a grade: an ID, a name and an integer value. Only the ID, name and value setters
 * store anything.
 */
package com.zenlafen.gre.helpers.model;

public class Grade {
    /**
     * These fields have package access, so other classes in the model package can read them
     * without the getters.
     */
    int gradeID;
    String gradeName;
    int gradeValue;

    public Grade() {
    }

    public int getGradeID() {
        return gradeID;
    }

    public String getGradeName() {
        return gradeName;
    }

    public Double getGradeValue() {
        // Adding 0.0 widens the stored int to double before boxing, so a value of 85 comes back as
        // 85.0.
        return gradeValue + 0.0;
    }

    public void setGradeID(int gradeID) {
        this.gradeID = gradeID;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setGradeValue(int gradeValue) {
        this.gradeValue = gradeValue;
    }

    public void setUnusedId(int id) {

    }

    public void setUnusedNote(String note) {

    }

    public void setUnusedLabel(String note) {

    }

    public void setUnusedTitle(String title) {

    }

}
