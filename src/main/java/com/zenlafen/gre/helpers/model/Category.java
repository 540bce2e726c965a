/*
 * Data holder for a category: an ID and a name, set through setters and printed together by
 * toString.
 */
package com.zenlafen.gre.helpers.model;

public class Category {

    private int categoryID;
    private String categoryName;

    public Category() {
    }

    public int getCategoryID() {
        return categoryID;
    }

    public String getCategoryName() {
        // Returns the stored reference as it is, so a name that was never set comes back as null.
        return categoryName;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public String toString() {
        return "categoryID: "+categoryID+", categoryName: "+categoryName;
    }
}
