package com.vallenex.android.throwables;

public class ParentallyRestrictedException extends Exception
{
    /**
     * Creates a new instance of ParentallyRestrictedException.
     */
    public ParentallyRestrictedException(String message)
    {
        super(message);
    }
}
