/*
 * Represents a container whose child items are fetched page by page. getPagingPromise builds one
 * PagerPromise on demand and picks a page factory from the children path and the refresh interval:
 * a bookmark-driven factory for the continue-watching list, a lazy-refresh factory when a positive
 * interval is set, or a plain category factory otherwise. Expiry checks go to the chosen factory
 * when it is Cacheable and to DEFAULT before that, so isExpired only reflects the factory once the
 * promise has been created.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A container object whose children are obtained page by page through a {@link PagerPromise}.
 */
public class ItvParentObject extends ItvCommonObject implements Cacheable, Parcelable {
	private static final String TAG = "ItvParentObject";
    /**
     * Expiry policy used by isExpired; stays DEFAULT until makePagerPromise replaces it with a
     * Cacheable factory.
     */
    private Cacheable cachable = DEFAULT;

	public static final Creator<ItvParentObject> CREATOR = new Creator<ItvParentObject>() {
        @Override
        public ItvParentObject createFromParcel(Parcel in) {
            return new ItvParentObject(in);
        }

        @Override
        public ItvParentObject[] newArray(int size) {
            return new ItvParentObject[size];
        }
    };

    public ItvParentObject() {
	}

    public ItvParentObject(Parcel in) {
        super(in);
    }

	public ItvParentObject(ItvJSONParser<?> parser, JSONObject json) {
		super(parser, json);
    }

	/**
     * @param type type constant of the object
     *
     * @see ItvObjectType
     */
    public ItvParentObject(ItvObjectType type) {
        super(type);
    }

    private PagerPromise<List<CommonInfo>> pagingPromise;

    /**
     * Created on the first call and reused afterwards, so every caller shares the same pager and
     * its loaded pages; this first call is also what switches cachable to the factory's policy.
     */
    public PagerPromise<List<CommonInfo>> getPagingPromise() {
        if (pagingPromise == null) {
            pagingPromise = makePagerPromise();
        }
        return pagingPromise;
    }

    private PagerPromise<List<CommonInfo>> makePagerPromise() {
        PagerPromise.PageFactory<List<CommonInfo>> factory = makePagerFactory();
        if (factory instanceof Cacheable) {
            cachable = (Cacheable) factory;
        }
        return new PagerPromise<>(ItvSession.getInstance(), factory);
    }

    /**
     * Checked in order: an exact match of getChildren against the bookmark list path wins even if
     * a refresh interval is set. Subclasses can override this to supply their own factory.
     */
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        ItvSession session = ItvSession.getInstance();
        if ("/api/user/bookmark/list?type=vod".equals(getChildren())) {
            return new ContinueWatchingPagerFactory(session, this);
        } else if (getRefreshIntervalMillis() > 0) {
            return new LazyRefreshPageCategory(session, this);
        } else {
            return new PagerPromise.CategoryPageFactory(session, this);
        }
    }

    @Override
    public boolean isExpired(long timeMillis) {
	    return cachable.isExpired(timeMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return time interval in milliseconds to check for out-of-date items (-1: to perform no check)
     */
    public long getRefreshIntervalMillis() {
        // Returns -1 here, so makePagerFactory picks the lazy-refresh factory only when a subclass
        // returns a positive value.
        return -1L;
    }

    private static class ContinueWatchingPagerFactory extends PagerPromise.CategoryPageFactory implements Cacheable {
        private static final long BOOKMARK_EXPIRE_MILLIS = TimeUnit.SECONDS.toMillis(1);
        private final ItvEdgeManager edge;

        ContinueWatchingPagerFactory(ItvSession session, ItvParentObject category) {
            super(session, category);
            edge = session.getEdgeManager();
        }

        /**
         * Appending the last VOD bookmark time makes the base state differ after each bookmark
         * update, so content compared against the earlier state counts as changed.
         */
        @Override
        protected Object getBaseState() {
            // add bookmark update time to track updates in playback
            return super.getBaseState() + String.valueOf(edge.getVodBookmarkTime());
        }

        /**
         * Expired when timeMillis is more than one second old or earlier than the last VOD
         * bookmark time; with the clock at 10,000 and the last bookmark at 9,800, a time of 9,500
         * is expired under both checks, and a time of 9,900 under neither.
         */
        @Override
        public boolean isExpired(long timeMillis) {
            // Items are expired when older than the expiry interval or than the last bookmark update
            long millis = System.currentTimeMillis();
            boolean expired = timeMillis < millis - BOOKMARK_EXPIRE_MILLIS;
            expired |= timeMillis < edge.getVodBookmarkTime();
            ItvLog.d(TAG, "'Continue watching expired: " + expired);
            return expired;
        }
    }

    /**
     * Enables "lazy refresh" for a page category provided by CategoryPageFactory<br>
     * and re-uses the cached first page with expired programs removed.
     * Data is re-obtained only when nothing is left or the base state has changed.
     */
    private static class LazyRefreshPageCategory extends PagerPromise.CategoryPageFactory {
        private final ItvParentObject category;
        private Object currentContentBaseState; // for detection changes of currentContent

        LazyRefreshPageCategory(ItvSession session, ItvParentObject category) {
            super(session, category);
            this.category = category;
        }

        /**
         * Only page 0 can reuse currentContent, and only when the base state equals the one
         * recorded on the previous call. Reused content goes through filterExpired, and an empty
         * result forces a full fetch, after which each program gets its channel from the EPG.
         */
        @Override
        public List<CommonInfo> getPage(int i, int pageSize, List<CommonInfo> currentContent) throws Exception {
            List<CommonInfo> items = null;
            if (i == 0 && currentContent != null && getBaseState().equals(currentContentBaseState)) {
                items = filterExpired(currentContent);
                if (items.size() == 0) {
                    items = null;
                }
            }

            if (items == null) {
                // fully re-obtain data
                items = super.getPage(i, pageSize, currentContent);
                EpgDataManager epg = ItvSession.getInstance().getEpg();
                setChannelForPrograms(items, epg);
            }

            // Recorded after every call, whether items were reused or fetched, so the next call
            // compares against the state that produced the returned items.
            currentContentBaseState = getBaseState();
            return items;
        }

        /**
         * Does nothing when the session has no EPG manager; only TvProgram items are touched.
         */
        private static void setChannelForPrograms(List<CommonInfo> items, @Nullable EpgDataManager epg) {
            if (epg == null) {
                return;
            }
            for (CommonInfo item : items) {
                if (item instanceof TvProgram) {
                    epg.setChannelForProgram((TvProgram) item);
                }
            }
        }

        /**
         * Remove all expired from the given list and returns it.
         */
        List<CommonInfo> filterExpired(List<CommonInfo> items) {
            // Adding the refresh interval also drops programs that end before the next refresh:
            // with a 60,000 ms interval, a program ending 30,000 ms from now is removed.
            long now = System.currentTimeMillis() + category.getRefreshIntervalMillis();
            int initialSize = items.size();
            Iterator<CommonInfo> iter = items.iterator();
            // Removes in place through the iterator, so the caller's list is modified and
            // returned, not a copy; items that are not TvProgram are kept.
            while (iter.hasNext()) {
                CommonInfo item = iter.next();
                if (item instanceof TvProgram) {
                    TvProgram program = (TvProgram) item;
                    if (program.getEndDateTime() < now) {
                        iter.remove();
                    }
                }
            }
            return items;
        }
    }
}
