package com.vallenex.android.multiscreen.messagefactory;

/**
 * Base of the message factories. A screen holds its factory as a class and calls the factory's
 * static methods by name, so this class declares nothing.
 */
public abstract class AbsMessageFactory {
}
