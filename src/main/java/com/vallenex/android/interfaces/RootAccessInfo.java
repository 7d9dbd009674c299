package com.vallenex.android.interfaces;

/**
 * The service paths a root category gives for reaching its content.
 */
public interface RootAccessInfo {

    /**
     * @return the path of the bulk request for single items
     */
    String getItemBulk();

    /**
     * @return the path of the bulk request for lists
     */
    String getListBulk();

    /**
     * @return the path of the search request
     */
    String getSearch();

    boolean isSearchable();

}
