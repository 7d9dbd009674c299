package com.vallenex.android.interfaces;

/**
 * This Interface represents all Genre object properties
 */
public interface Genre extends GenreUnit {

    /**
     * get a GenreUnit
     *
     * @return GenreUnit
     */
    GenreUnit getGenreUnit();

    /**
     * Set the GenreUnit interface
     *
     * @param genreUnit - the GenreUnit object
     */
    void setGenreUnit(GenreUnit genreUnit);

}
