/*
 * Holds one explanation: a type ID and a raw description, both set through setters.
 * formatWithPrefix turns the description into display markup placed after a caller-supplied
 * prefix.
 */
package com.zenlafen.gre.helpers.model;

public class Explanation {
    private int explanationTypeID;
    private String explanationDescription;

    public Explanation() {
    }

    /**
     * Wraps dollar signs in spans, turns <eq>…</eq> into \(…\), and turns <img>name</img> into an
     * image tag for name.png in the app's math_object_views asset folder. It then strips newlines.
     * Example: "See <img>fig2</img>" gives the prefix, then "See ", then an img tag ending in
     * fig2.png. A null description throws NullPointerException.
     */
    public String formatWithPrefix(String prefix){
        String returnString = prefix;
        String raw = explanationDescription;
        raw = raw.replace("$", "<span>$</span>");
        raw = raw.replace("<eq>", "\\(");
        raw = raw.replace("</eq>", "\\)");
        raw = raw.replace("<img>", "<img src=\"file:///android_asset/math_object_views/");
        raw = raw.replace("</img>", ".png\" />");
        raw = raw.replaceAll("\n","");
        return returnString + raw;
    }

    public void setExplanationDescription(String explanationDescription){
        this.explanationDescription = explanationDescription;
    }

    public void setExplanationTypeID(int explanationTypeID){
        this.explanationTypeID = explanationTypeID;
    }

    @Override
    public String toString() {
        return "explanationTypeID: "+explanationTypeID+", explanationDescription: "+explanationDescription;
    }
}
