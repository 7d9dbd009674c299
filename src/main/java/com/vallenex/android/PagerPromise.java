/*
 * Loads a list-like result page by page on top of Promise: the first page becomes the promise's
 * result, and later pages are merged into it and sent again as new results. A PageFactory supplies
 * the per-type fetch, merge, size and a state token. doRequest(int) runs a fetch on the session's
 * network bus, and onPage decides whether the answer is still current, stores it and may chain the
 * next request. Callers drive page 0 through refresh and checkRefresh, and later pages through
 * itemHit, which fetches once the hit index comes within minRemainingItems of the end.
 */
package com.vallenex.android;

import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * Paging promises helper.
 */
public class PagerPromise<T> extends Promise<T> {

    private static final String TAG = "PagerPromise";

    private final ItvSession session;

    private final PageFactory<T> pageFactory;

    /**
     * Items per request; a returned page shorter than this marks the end of the list.
     */
    private final int pageSize;

    /**
     * Distance from the end of loaded content at which the next page is fetched; with pageSize 50
     * it is max(1, 100 / 5) = 20, so hitting index 30 of 50 loaded items requests page 1.
     */
    private final int minRemainingItems;

    /**
     * Everything loaded since the last first page, merged through the factory; null after reset().
     */
    private T content;

    /**
     * Page number the pager expects next; onPage drops answers for any other page number.
     */
    private int nextPageNumber;

    /**
     * Start time of the latest page-0 request; callbacks from requests started earlier are
     * discarded, and it is passed to PageFactory.getState.
     */
    private long requestTimestamp;

    /**
     * Start time of the request whose page 0 was last answered, whether that fetch succeeded or
     * failed.
     */
    private long responseTimestamp;

    /**
     * Highest item index reported through itemHit since paging was last reset.
     */
    private int requestedChildIndex;

    private boolean isEndPageReached;

    /**
     * Set when any page fetch or merge throws; it blocks further page requests until resetPaging.
     */
    private boolean nexPageFailed;

    /**
     * Request currently in flight, cleared by its own callback; while non-null, itemHit starts no
     * other request.
     */
    private Promise<T> nextPagePromise;

    /**
     * State token captured at the last page-0 request; answers tagged with a different token are
     * ignored.
     */
    private Object refreshState;

    public PagerPromise(@NonNull ItvSession session, @NonNull PageFactory<T> pageFactory) {
        super(null);
        this.pageFactory = pageFactory;
        this.session = session;
        pageSize = 50;
        minRemainingItems = Math.max(1, pageSize * 2 / 5);
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    @Override
    protected void reset() {
        // Clears the paging counters as well as the loaded content, so the next page-0 answer
        // starts a new list.
        super.reset();
        resetPaging();
        content = null;
    }

    private void resetPaging() {
        nextPageNumber = 0;
        requestedChildIndex = 0;
        isEndPageReached = false;
        nexPageFailed = false;
    }

    private void doRequest(final int pageNumber) {
        // For page 0, a fresh state token is taken first. If it matches the last one and a page-0
        // request is still in flight, the call is dropped as a duplicate; otherwise old results
        // are forgotten and the token and timestamp are recorded. savedContent is captured here so
        // the factory sees what was loaded before this page.
        final long ts = System.currentTimeMillis();
        final T savedContent = content;
        if (pageNumber == 0) {
            Object state = getState();
            if (state.equals(refreshState) && nextPageNumber == 0 && nextPagePromise != null) {
                ItvLog.d(TAG, "doRequest " + pageNumber + " ignored");
                return;
            }
            forgetResult(Amnesia.FULL);
            requestTimestamp = ts;
            refreshState = state;
        }
        ItvLog.d(TAG, "doRequest " + pageNumber);
        // pageNumber is handed to the factory as its start argument; ts and refreshState are bound
        // into the callback so onPage can tell stale answers apart.
        nextPagePromise = session.getBus().network.makePromise(new Callable<Promise<T>>() {
            @Override
            public Promise<T> call() throws Exception {
                return forValue(pageFactory.getPage(pageNumber, pageSize, savedContent));
            }
        });
        nextPagePromise.subscribe((Callback<T>) makePageCallback(nextPagePromise, pageNumber, ts, refreshState));
    }

    /**
     * Refresh promise; if already pending, just poke.
     */
    public Promise<T> refresh(final Pipeline.Priority priority) {
        // A pending promise already has a request under way, so only poke() is called; otherwise
        // paging restarts from page 0.
        if (getStatus() != Status.PENDING) {
            resetPaging();
            doRequest(priority);
        } else {
            poke();
        }
        return this;
    }

    /**
     * Check current refresh state, if differs refresh.
     */
    public boolean checkRefresh() {
        // Earlier failures are forgotten first so a failed load is retried. With no fulfilled
        // result a refresh is always started; with one, only a changed state token triggers it.
        // Returns whether a refresh was requested.
        forgetResult(Promise.Amnesia.FAILURES_ONLY);
        boolean refresh = true;
        if (isFullfilled()) {
            Object state = getState();
            refresh = !state.equals(refreshState);
        }
        if (refresh) {
            refresh(Pipeline.Priority.CRITICAL);
        }
        return refresh;
    }

    public void itemHit(int index) {
        // Keeps the furthest index viewed and, when neither the promise nor a page request is
        // running, checks whether another page is due.
        requestedChildIndex = Math.max(index, requestedChildIndex);
        if (!isRunning() && nextPagePromise == null) {
            ensureContent();
        }
    }

    boolean isEndPageReached() {
        return isEndPageReached;
    }

    @Override
    protected void doRequest(Pipeline.Priority priority) {
        doRequest(0);
    }

    private void ensureContent() {
        // With no content yet it falls back to poke(). Otherwise it requests nextPageNumber when
        // the end is not reached, no fetch has failed and the highest hit index is within
        // minRemainingItems of the loaded size; e.g. 100 items loaded and hit index 85 ≥ 100 − 20
        // fetches the next page.
        if (content == null) {
            poke(); 
        } else {
            if (!isEndPageReached
                    && requestedChildIndex >= size() - minRemainingItems
                    && ! nexPageFailed) {
                doRequest(nextPageNumber);
            }
        }
    }

    private Object getState() {
        return pageFactory.getState(requestTimestamp);
    }

    private Callback<Object> makePageCallback(final Promise<T> nextPage, final int pageNumber, final long ts,
            final Object savedRefreshState) {
        // Wraps onPage with the values captured when the request started.
        return new Callback<Object>() {
            @Override
            public void onFinish(Future<Object> objectFuture) {
                onPage(nextPage, pageNumber, ts, savedRefreshState, objectFuture);
            }
        };
    }

    private void onPage(Promise<T> nextPage, int pageNumber, long ts, Object saveState, Future<Object> objectFuture) {
        // Clears the in-flight marker only if this is still the current request, so a newer
        // request's marker survives.
        if (nextPage == nextPagePromise) {
            nextPagePromise = null;
        }
        // Accepts the answer only when no page-0 request started after it, it is for the expected
        // page and the state token still matches. Example: page 1 is requested, then refresh()
        // starts page 0 with a later requestTimestamp; the page 1 answer carries an older ts and
        // is dropped.
        if (!(requestTimestamp > ts || nextPageNumber != pageNumber)
                && (refreshState == null || refreshState.equals(saveState))) {
            boolean resultOK = true;
            try {
                // Throws if the fetch failed, which lands in the catch and sets nexPageFailed.
                T page = (T) objectFuture.get();
                int pageSize = pageFactory.size(page);
                if (pageNumber == 0) {
                    content = page;
                } else {
                    content = pageFactory.accumulate(page, content);
                }
                // A short page, including an empty one, marks the end; a full page advances
                // nextPageNumber and may chain the next request at once.
                if (pageSize < this.pageSize) {
                    isEndPageReached = true;
                } else {
                    nextPageNumber += 1;
                    ensureContent();
                }
            } catch (Exception e) {
                resultOK = false;
                nexPageFailed = true;
            } finally {
                // Page 0 stamps the response time even when it failed.
                if (pageNumber == 0) {
                    responseTimestamp = ts;
                }
            }
            // first page sends simply result
            // next pages replace with new one
            if (pageNumber == 0) {
                // Page 0 forwards the raw future, so a fetch failure reaches subscribers as the
                // promise's failure; later pages send the merged content only on success.
                sendResult(objectFuture, pageNumber);
            } else if (resultOK) {
                sendResult(new Present<>(content), pageNumber);
            }
        }
    }

    private void sendResult(Future<Object> result, int pageNumber) {
        // pageNumber is not used; the result goes straight to the base Promise's internal
        // callback.
        internalCallback.onFinish(result);
    }

    private int size() {
        return content != null ? pageFactory.size(content) : 0;
    }

    /**
     * Fetches pages from the VOD filter address built from the filter items and lock state and
     * returns only the filtered list; merging, size and state come from CategoryPageFactory and
     * BasePageFactory.
     */
    public static class VodFilterStripePageFactory extends CategoryPageFactory {

        private final List<VodFilterItem> items;

        public VodFilterStripePageFactory(ItvSession session, ItvParentObject parentObject, List<VodFilterItem> items) {
            super(session, parentObject);
            this.items = items;
        }

        @Override
        public List<CommonInfo> getPage(int start, int pageSize, List<CommonInfo> previous) throws Exception {
            ItvEdgeManager edgeManager = session.getEdgeManager();
            URL cmd = edgeManager.getVodFiltersAddress(start, session.getParental().isLocked(), pageSize, items);
            VodFilterResult vodFilterResult = edgeManager.getVodFilterResult(cmd, pageSize, parentObject);
            return vodFilterResult.getFilteredVodList();
        }
    }

    private static List<CommonInfo> getPage(ItvSession session, ItvParentObject parentObject,
            boolean filterRestricted, int start, int pageSize) throws MalformedURLException, EdgeCommException {
        // Asks the edge manager for the next-page URL, parses the returned JSON array and wraps it
        // as an ItvList; a malformed URL throws to the caller, and onPage records the page as
        // failed.
        URL nextPage = new URL(session.getEdgeManager().getNextPageUrl(parentObject, filterRestricted, start, pageSize));
        JSONArray nextPageJsonArray = session.getEdgeManager().parseList(nextPage, parentObject);
        ItvList<CommonInfo> parsedNextPage = new ItvList<CommonInfo>().parseFromJSONArray(nextPageJsonArray);
        return parsedNextPage;
    }

    /**
     * Pages VOD filter results using a state token that is the page-0 filter URL, so a change in
     * lock state or filter items gives a new token whatever the timestamp.
     */
    public static class VodFilterPageFactory implements PageFactory<VodFilterResult> {

        private final ItvSession session;

        private final CommonInfo parentObject;

        private final List<VodFilterItem> items;

        public VodFilterPageFactory(ItvSession session, CommonInfo parentObject, List<VodFilterItem> items) {
            this.session = session;
            this.parentObject = parentObject;
            this.items = items;
        }

        @Override
        public VodFilterResult getPage(int start, int pageSize, VodFilterResult previous) throws Exception {
            ItvEdgeManager edgeManager = session.getEdgeManager();
            URL cmd = edgeManager.getVodFiltersAddress(start, session.getParental().isLocked(), pageSize, items);
            return edgeManager.getVodFilterResult(cmd, pageSize, parentObject);
        }

        @Override
        public Object getState(long ts) {
            ItvEdgeManager edgeManager = session.getEdgeManager();
            try {
                // Fixed start 0 and size 50 make the string depend only on lock state and items;
                // the checked exception is rethrown unchecked because getState declares none.
                String cmd = edgeManager.getVodFiltersAddress(0, session.getParental().isLocked(), 50, items).toString();
                return cmd;
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public VodFilterResult accumulate(VodFilterResult page, VodFilterResult content) {
            // Appends into the existing content object and returns it, so the accumulated result
            // is changed in place.
            content.addNextPage(page);
            return content;
        }

        @Override
        public int size(VodFilterResult content) {
            return content.getFilteredVodList().size();
        }

    }

    /**
     * Pages plain category item lists; accumulate appends to the existing list in place.
     */
    public static class CategoryPageFactory extends BasePageFactory<List<CommonInfo>> {

        public CategoryPageFactory(ItvSession session, ItvParentObject parentObject) {
            super(session, parentObject);
        }

        @Override
        public List<CommonInfo> getPage(int start, int pageSize, List<CommonInfo> previous) throws Exception {
            return PagerPromise.getPage(session, parentObject, getFilterRestricted(), start, pageSize);
        }

        @Override
        public List<CommonInfo> accumulate(List<CommonInfo> page, List<CommonInfo> content) {
            content.addAll(page);
            return content;
        }

        @Override
        public int size(List<CommonInfo> content) {
            return content.size();
        }

    }

    /**
     * Fetches category pages like CategoryPageFactory but wraps each in a VodFilterResult so pages
     * can be merged with addNextPage.
     */
    public static class CategoryGOPPageFactory extends BasePageFactory<VodFilterResult> {

        public CategoryGOPPageFactory(ItvSession session, ItvParentObject parentObject) {
            super(session, parentObject);
        }

        @Override
        public VodFilterResult getPage(int start, int pageSize, VodFilterResult previous) throws Exception {
            session.getEdgeManager();
            List<CommonInfo> parsedNextPage = PagerPromise.getPage(session, parentObject,
                    getFilterRestricted(), start, pageSize);
            return new VodFilterResult(parsedNextPage);
        }

        @Override
        public VodFilterResult accumulate(VodFilterResult page, VodFilterResult content) {
            content.addNextPage(page);
            return content;
        }

        @Override
        public int size(VodFilterResult content) {
            return content.getFilteredVodList().size();
        }
    }

    /**
     * Supplies a time-based state token shared by the category factories.
     */
    public static abstract class BasePageFactory<T> implements PageFactory<T> {

        protected final ItvSession session;

        protected final ItvParentObject parentObject;

        /**
         * Lock state seen when the token was last renewed; null before the first getState call.
         */
        private Object savedBaseState;

        /**
         * Current token, a Long holding the time it was renewed.
         */
        private Object savedState;

        public BasePageFactory(ItvSession session, ItvParentObject parentObject) {
            this.session = session;
            this.parentObject = parentObject;
        }

        @Override
        public Object getState(long requestTimestamp) {
            long ts = System.currentTimeMillis();
            Object nextBaseState = getBaseState();
            // Renews the token when the lock state changed (always on the first call, as
            // savedBaseState is null) or when an interval other than -1 has fully elapsed since
            // requestTimestamp. Example: interval 60000, requestTimestamp 1000, now 61000 gives
            // 61000 ≤ 61000, so the token becomes 61000 and the pager sees a changed state.
            boolean ignoreInterval = !nextBaseState.equals(savedBaseState);
            if (ignoreInterval || parentObject.getRefreshIntervalMillis() != -1L &&
                    requestTimestamp + parentObject.getRefreshIntervalMillis() <= ts) {
                savedBaseState = nextBaseState;
                this.savedState = ts;
            }
            return savedState;
        }

        /**
         * Boxed lock state as the base part of the state; subclasses may override it.
         */
        protected Object getBaseState() {
            return session.getParental().isLocked();
        }

        protected boolean getFilterRestricted() {
            // Restricted filtering is asked for only when the edge API level is at least 4 and
            // parental control is locked.
            return ItvEdgeManager.getApiLevel() >= 4 && session.getParental().isLocked();
        }
    }

    /**
     * The pager relies on this contract: getPage may throw to mark a failed page, the size of a
     * page decides the end of the list, and getState tokens are compared with equals.
     */
    public interface PageFactory<T> {
        /**
         * Get next page in sequence.
         * 
         * @param next next index
         * @param pageSize page size
         * 
         * @return next page
         * @throws Exception if can't get page from server (or anywhere)
         */
        T getPage(int next, int pageSize, T previous) throws Exception;

        /**
         * Get state for comparing server content for refresh requests.
         *
         * @param ts timestamp
         * @return state
         */
        Object getState(long ts);

        /**
         * Add page to content.
         *
         * @param page next page
         * @param content content
         * @return update content
         */
        T accumulate(T page, T content);

        /**
         * Size of content.
         *
         * @param content content
         * @return size
         */
        int size(T content);
    }

}
