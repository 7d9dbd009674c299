/*
 * Gathers the searchable roots of the edge manager, the remote scheduler and the EPG into one
 * fixed list, holds the current query text, and resolves search hits into full objects. The
 * constructor runs once and decides which roots exist. get() loads details through the edge
 * manager and, when an EPG was supplied, links the result's sources to channels.
 * getRecordingsPage() matches the remote scheduler's search results against the session's
 * recordings by id. The EPG and the remote scheduler are optional, and each path that uses them
 * checks for null first.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteScheduler;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access all of the search functionality.
 */
public class SearchDataManager
    extends AbsDataManager
{
    
    public SearchDataManager(ItvEdgeManager edgeManager, EpgDataManager epg, RemoteScheduler rs)
    {
        super(edgeManager);
        this.epg = epg;
        this.remoteScheduler = rs;
        List<ItvRootObject> roots = new ArrayList<>();
        roots.addAll(edgeManager.getRootSearchables());
        // Remote scheduler roots are added only when a scheduler is supplied; with rs null they
        // are left out and getRecordingsPage throws EdgeCommException on every call.
        if(rs != null) {
            roots.addAll(rs.getRootSearchables());
        }

        // The live-channels root depends only on an EPG being present, not on anything the edge
        // manager reports.
        if(epg != null) {
            roots.add(EpgDataManager.LIVE_CHANNELS_ROOT);
        }

        // The roots are re-sorted by ListUtils using the type order VOD, LIVE_TV, DVR,
        // LIVE_CHANNEL; the result replaces roots, so the loop below walks the sorted list.
        roots = ListUtils.sortListByType(roots, ItvObjectType.VOD, ItvObjectType.LIVE_TV, ItvObjectType.DVR, ItvObjectType.LIVE_CHANNEL);
        // Each root contributes exactly one entry, its search root, so rootObjectList has the same
        // size and order as the sorted roots.
        rootObjectList = new ArrayList<>(roots.size());
        for(ItvRootObject r: roots) {
            rootObjectList.add(r.getSearchRoot());
        }
    }
    
    /**
     * Raw JSON parsing is not supported here and always returns null; full objects come from get()
     * instead.
     */
    @Override
    public <T extends CommonInfo> T parse(org.json.JSONObject o) { return null; }

    @Override
    public void cleanup() {

    }

    /**
     * Only the query is reset; the root list built in the constructor stays.
     */
    public void clear() {
        currentQuery = null;
    }

    /**
     * Built once in the constructor and never replaced; getSearchables returns this same list
     * object, so a change made by one caller is seen by all later callers.
     */
    private final List<ItvParentObject> rootObjectList;

    public List<ItvParentObject> getSearchables() {
        return rootObjectList;
    }
    
    /**
     * The query is only stored here; no method in this class searches with it.
     */
    public void setQuery(String q) {
        currentQuery = q;
    }
    
    public String getQuery() {
        return currentQuery;
    }
    
    /**
     * Requires both the session's RecordingsDataManager and the remote scheduler; if either is
     * missing, EdgeCommException is thrown before any request is made.
     */
    List<CommonInfo> getRecordingsPage(String match) throws EdgeCommException
    {
        RecordingsDataManager rs = ItvSession.getInstance().getRecordings();
        if(rs == null) {
            throw new EdgeCommException("RecordingsDataManager is not available!");
        }
        if(remoteScheduler == null) {
            throw new EdgeCommException("RemoteScheduler is not available!");
        }
        final JSONArray recs = remoteScheduler.getNextSearchPage(match);
        final int count = recs.length();
        final List<String> ids = new ArrayList<>(count);
        // Example: a page [{"id":"7"}, {}, "x"] yields ids ["7", "-1"]. The empty object falls
        // back to "-1", and the string entry makes getJSONObject throw, so it is logged and
        // skipped.
        for(int i=0; i<count; i++) {
            try {
                JSONObject r = recs.getJSONObject(i);
                if(r != null) {
                    ids.add( r.optString("id", "-1"));
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            
        }
        // The collected ids, in page order, are resolved against recordings known to the session's
        // manager.
        return rs.getMatching(ids);
    }
    
    /**
     * Returns at the first searchable root; an empty list gives false.
     */
    public boolean isAnySearchable(List<ItvRootObject> roots) {
        for(ItvRootObject root : roots) {
            if(root.isSearchable()) {return true;}
        }
        return false;
    }

    /**
     * Loads full details for a search hit. Episodes, movies and shows also have their sources
     * linked to channels through the EPG when one is present; seasons do not. Parse and IO failures are logged and
     * return null, while EdgeCommException and InstantiationException propagate. Any other type is
     * handed to its type's default data manager.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends CommonInfo> T get(CommonInfo obj) throws InstantiationException, IOException, EdgeCommException
    {
        // obj must be non-null, since its URI is read for the log before anything else.
        ItvLog.d(TAG, "get() " + obj.getUri());
        ItvObjectType type = obj.getType();
        switch(type)
        {
            case EPISODE:
                try {
                    // Reflective failures from ItvJSONParser.parse and IO errors fall to the
                    // catches below. setChannelForProgram is inside the same try, so an
                    // IllegalArgumentException it throws also ends in a null result.
                    TvEpisode ep = ItvJSONParser.parse(ItvTvEpisodeObject.class, edgeManager.getDetails(obj));
                    if(epg != null) {
                        epg.setChannelForProgram(ep.getSources());
                    }
                    // The unchecked cast is not verified here; a caller expecting another type for
                    // T gets a ClassCastException at its own assignment.
                    return  (T) ep;
                } catch(NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                return null;
            case MOVIE:
                try {
                    MultipleSources ep = ItvJSONParser.parse(ItvTvMovieObject.class, edgeManager.getDetails(obj));
                    if(epg != null) {
                        epg.setChannelForProgram(ep.getSources());
                    }
                    return (T) ep;
                } catch(NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                return null;
            case SEASON:
                try { 
                    return (T) ItvJSONParser.parse(ItvTvSeasonObject.class, edgeManager.getDetails(obj));
                } catch(NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                return null;
            case SHOW:
                try {
                    MultipleSources ep = ItvJSONParser.parse(ItvTvShowObject.class, edgeManager.getDetails(obj));
                    if(epg != null) {
                        epg.setChannelForProgram(ep.getSources());
                    }
                    return (T) ep;
                } catch(NoSuchMethodException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalAccessException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IllegalArgumentException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(InvocationTargetException e) {
                    ItvLog.e(TAG, e.toString());
                } catch(IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
                return null;
            // Every other type goes to the data manager its type names as default, and that
            // manager's exceptions are not caught here.
            default:
                return (T) type.getDefaultDataManager().get(obj);
        }
    }

    /**
     * Null when no scheduler was given; getRecordingsPage checks it on each call.
     */
    private final RemoteScheduler remoteScheduler;
    /**
     * Null when no EPG was given; the constructor and get() check it before each use.
     */
    private final EpgDataManager epg;
    /**
     * Null until setQuery is called, and null again after clear().
     */
    private String currentQuery;
    private static final String TAG = SearchDataManager.class.getSimpleName();
    
}
