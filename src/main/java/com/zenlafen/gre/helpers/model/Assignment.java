/*
 * Data holder for an assignment: an ID and a name, set through setters and printed together by
 * toString.
 */
package com.zenlafen.gre.helpers.model;

public class Assignment {

    private int assignmentID;
    private String assignmentName;

    public Assignment() {
    }

    public int getAssignmentID() {
        return assignmentID;
    }

    public String getAssignmentName() {
        // Concatenating an empty string makes a null name come back as the text "null" rather than
        // null.
        return assignmentName+"";
    }

    public void setAssignmentID(int assignmentID) {
        this.assignmentID = assignmentID;
    }

    public void setAssignmentName(String assignmentName) {
        this.assignmentName = assignmentName;
    }

    @Override
    public String toString() {
        return "assignmentID: "+assignmentID+", assignmentName: "+assignmentName;
    }
}
