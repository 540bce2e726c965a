/*
 * Holds one reading passage: an ID and a raw description. formatWithPrefix prepares the
 * description for display after a given prefix.
 */
package com.zenlafen.gre.helpers.model;

public class Passage {

    private int passageID;
    private String passageDescription;

    public Passage() {
    }

    public String formatWithPrefix(String prefix){
        String returnString = prefix;
        String raw = passageDescription;
        // Existing <img src=" attributes get the app's math_object_views asset folder put in front
        // of their file name; for example, src="map.png" then points at map.png in that folder.
        // Unlike the other model formatters, no .png suffix is added and newlines are kept. A null
        // description throws NullPointerException.
        raw = raw.replace("<img src=\"", "<img src=\"file:///android_asset/math_object_views/");
        raw = raw.replace("<eq>", "\\(");
        raw = raw.replace("</eq>", "\\)");
        raw = raw.replace("$", "<span>$</span>");

        return  returnString + raw;
    }

    public int getPassageID() {
        return passageID;
    }

    public void setPassageDescription(String passageDescription) {
        this.passageDescription = passageDescription;
    }

    public void setPassageID(int passageID) {
        this.passageID = passageID;
    }

    @Override
    public String toString() {
        return "PASSAGE => passageID: "+passageID+", passageDescription: "+passageDescription;
    }
}
