/*
 * Takes a snapshot of the session's managers and the login data when it is built. Every field is
 * final, so a manager replaced on the session later is not seen here. The Nullable fields mark
 * managers the session may not provide.
 */
package com.vallenex.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;

public class ManagerHolder {

    @NonNull
    public final ItvSession.LoginData loginData;
    @Nullable
    public final VodCategoriesManager vodCategories;
    @Nullable
    public final EpgDataManager epg;
    @Nullable
    public final MXRecommendationManager recommendations;
    @Nullable
    public final RecordingsDataManager recordings;
    @NonNull
    public final SearchDataManager search;
    @NonNull
    public final SessionDataManager sessionData;
    @NonNull
    public final ItvEdgeManager edge;
    @NonNull
    public final ParentalControlManager parental;
    @Nullable
    public final VodStorefrontManager vodStorefrontManager;

    /**
     * Each manager is read from its session getter once, in this call; the annotations only
     * declare nullability, and nothing here checks the values.
     */
    public ManagerHolder(ItvSession session, @NonNull ItvSession.LoginData loginData) {
        this.loginData = loginData;
        vodCategories = session.getVodCategoriesManager();
        epg = session.getEpg();
        this.recommendations = session.getMxRecommendations();
        recordings = session.getRecordings();
        search = session.getSearchManager();
        this.sessionData = session.getSessionData();
        edge = session.getEdgeManager();
        this.parental = session.getParental();
        this.vodStorefrontManager = session.getVodStorefrontManager();

    }
}
