/*
 * Builds a GenreUnit holding one comma-joined genre string from JSON details. It tries a fixed
 * order of formats: a "genres" array of objects carrying a name, a plain "genre" string, a
 * "category" array of values, then a "genreList" string. When none is present the genre is "".
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvArray;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * factory for building genre objects
 */
public class GenreFactory {
    private static final String TAG = GenreFactory.class.getSimpleName();

    private static final String GENRE_ARRAY_TAG = "genres";
    private static final String SINGLE_GENRE_TAG = "genre";
    private static final String CONCAT_GENRES=SINGLE_GENRE_TAG;
    private static final String GENRE_NAME_TAG = "name";
    private static final String LIST_GENRES_TAG = "category";
    private static final String LIST_GENRE_ITEM_TAG = "value";
    private static final String RECT_TASK_GENRE_LIST_TAG = "genreList";



    public static GenreUnit newUnit(final ItvJSONParser<?> parser, final JSONObject details){
        final GenreUnit genre = new GenreImpl();
        if (parser.has(details, GENRE_ARRAY_TAG)){
            // names parsed before an error are still used
            List<String> genreList = null;
            try {
                // The path is genres then genre, and each element must be an object with a string
                // name field.
                final ItvArray genreArray = parser.getItvArray(details, GENRE_ARRAY_TAG, SINGLE_GENRE_TAG);
                final int length = genreArray.length();
                // An empty array leaves genreList null, which becomes "" below.
                if(length!=0) {
                    genreList = new ArrayList<>(genreArray.length());

                    for (int i = 0; i<length; ++i) {
                        genreList.add(genreArray.getJSONObject(i).getString(GENRE_NAME_TAG));
                    }
                }
            } catch (JSONException e) {
                ItvLog.w(TAG, "unable to parse "+details.toString()+" error "+e.toString());
            }
            genre.setGenre(genreList != null ? concatGenres(genreList) : "");
        }
        else {
            final String genreString;
            final List<String> genres;
            // The first key present decides the format, even if a later key also exists.
            if(parser.has(details, SINGLE_GENRE_TAG)) {
                genreString = parser.getString(details, SINGLE_GENRE_TAG);
                genres = null;
            } else if(parser.has(details, LIST_GENRES_TAG)) {
                genreString = null;
                genres = Arrays.asList(ItvArray.toStringArray(parser.getJSONArray(details, LIST_GENRES_TAG, LIST_GENRE_ITEM_TAG)));
            } else if(parser.has(details, RECT_TASK_GENRE_LIST_TAG)) {
                genreString = details.optString(RECT_TASK_GENRE_LIST_TAG);
                genres = null;
            } else {
                genreString = "";
                genres = null;
            }

            // Only the category branch yields a list to join, while the other branches pass their
            // string through unchanged.
            genre.setGenre(genres!=null?concatGenres(genres):genreString);
        }
        return genre;
    }

    /**
     * Appends ", " after each genre and then removes the last two characters, so [Drama, Comedy]
     * gives "Drama, Comedy". An empty list stays "".
     */
    private static String concatGenres(List<String> genres) {
        final StringBuilder stringBuilder = new StringBuilder("");
        for (String genre : genres) {
            stringBuilder.append(genre);
            stringBuilder.append(", ");
        }
        if(stringBuilder.length() > 0){
            stringBuilder.delete(stringBuilder.length()-2,stringBuilder.length());
        }
        return stringBuilder.toString();
    }

}
