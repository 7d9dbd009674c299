/*
 * Root node for the recordings tree. Its title is RECORDINGS_ROOT and its URI is the same text,
 * and it holds the current sort order and whether the recordings can be searched.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

public class ItvRecordingsRoot extends ItvRootObject {
    
    public static enum SortCategories {
       TITLE,DATE,CHANNEL,DEVICE
    }
    
    private boolean searchable = false;
    /**
     * Sorting defaults to title, and searching stays off until code in this package calls
     * setSearchable(true).
     */
    private SortCategories sortType = SortCategories.TITLE;

    public ItvRecordingsRoot(ItvObjectType type) {
        super(type);
        setTitle("RECORDINGS_ROOT");
        // Runs after setTitle so the URI picks up the title just stored.
        setUri(getTitle());
    }
    
    public SortCategories getSortType() {
        return sortType;
    }

    public void setSortType(SortCategories sortType) {
        this.sortType = sortType;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }
    
    @Override
    public String toString() {
        return "ItvRecordingsRoot [searchable=" + searchable + ", sortType=" + sortType + "]";
    }

}
