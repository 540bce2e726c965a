/*
 * Data holder for a filter: an ID and a name, set through setters and printed as one labelled line
 * by toString.
 */
package com.zenlafen.gre.helpers.model;

public class Filter {

    private int filterID;
    private String filterName;

    public Filter() {
    }

    public int getFilterID() {
        return filterID;
    }

    public String getFilterName() {
        // Returns the stored reference unchanged, so an unset name is null.
        return filterName;
    }

    public void setFilterID(int filterID) {
        this.filterID = filterID;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    @Override
    public String toString() {
        return "filterID: "+filterID+", filterName: "+filterName;
    }
}
