package com.vallenex.android.interfaces;

/**
 * An item that knows which of the available sources it came from.
 */
public interface SourcedItem {

    MultipleAvailableSources.Source getSource();

}
