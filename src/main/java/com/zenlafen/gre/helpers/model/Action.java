/*
 * Data holder for an action: an ID, a name and a type ID. It is filled through setters after the
 * no-argument constructor, and toString prints all three fields on one labelled line.
 */
package com.zenlafen.gre.helpers.model;

public class Action {

    private int actionID;
    private String actionName;
    private int actionTypeID;

    public Action() {
    }

    public int getActionID() {
        return actionID;
    }

    public String getActionName() {
        // Concatenating an empty string makes a null name come back as the text "null", so this
        // getter never returns null.
        return actionName + "";
    }

    public int getActionTypeID() {
        return actionTypeID;
    }

    public void setActionID(int actionID) {
        this.actionID = actionID;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setActionTypeID(int actionTypeID) {
        this.actionTypeID = actionTypeID;
    }

    @Override
    public String toString() {
        return "ACTION => actionID: "+actionID+", actionName: "+actionName+", actionTypeID: "+actionTypeID;
    }
}
