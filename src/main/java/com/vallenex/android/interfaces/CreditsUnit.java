package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvPersonObject;

import java.util.List;

/**
 * This Interface represents all Credits object properties
 */
public interface CreditsUnit extends Parcelable {

    /**
     * Get the directors as one display string
     */
    String getDirector();

    /**
     * Get the cast (actors and hosts) as one display string
     */
    String getCast();

    String getActors();

    String getHosts();

    /**
     * The lists are null when the credits came without a structured "credits" object.
     */
    List<ItvPersonObject> getHostsList();

    List<ItvPersonObject> getDirectorsList();

    List<ItvPersonObject> getActorsList();

    void setHosts(List<ItvPersonObject> hosts);

    void setDirectors(List<ItvPersonObject> directors);

    void setActors(List<ItvPersonObject> actors);

    void setCastString(String cast);

    void setActorString(String actors);

    void setHostString(String hosts);

    void setDirectorString(String directors);

}
