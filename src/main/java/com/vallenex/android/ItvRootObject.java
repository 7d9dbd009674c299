/*
 * Represents a root category that carries three endpoint strings (item bulk, list bulk and search)
 * and a searchable flag, and writes them to a Parcel after the parent fields. The root lazily
 * builds one nested SearchRoot that shares its URI and reports its type. That search root's page
 * factory reads the session's current query on every page request. It then switches on the root's
 * type to search EPG channels, fetch paged results from the edge manager, or load personal
 * recordings.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.RootAccessInfo;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implementation of root object of any type.
 */
public class ItvRootObject extends ItvCategoryObject implements RootAccessInfo, Parcelable {
    private static final String TAG = "ItvRootObject";
    private final String itemBulk;
    private final String listBulk;
    private final String search;
    private final boolean searchable;

    /**
     * Not final, and kept separately from the parent's value; getType returns this field, so it is
     * the type the search factory switches on.
     */
    private ItvObjectType type;

    private ItvParentObject searchRoot;

    public ItvRootObject() {
        super();
        type = super.getType();
        itemBulk = "";
        listBulk = "";
        search = "";
        searchable = false;
    }

    public ItvRootObject(ItvObjectType type) {
        super(type);
        this.type = type;
        itemBulk = "";
        listBulk = "";
        search = "";
        searchable = false;
    }

    public ItvRootObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        type = super.getType();
        itemBulk = parser.getString(json, "itemBulk");
        listBulk = parser.getString(json, "listBulk");
        // The flag depends only on whether the key exists, so a present "search" key with an empty
        // value still counts as searchable.
        searchable = json.has("search");
        search = parser.getString(json, "search");
    }

    protected ItvRootObject(Parcel in) {
        super(in);
        // Reads must mirror writeToParcel exactly: parent fields, type ordinal, itemBulk,
        // listBulk, search, then the flag byte; any change to one order must be made in the other.
        int tmpType = in.readInt();
        // The type travels as its enum ordinal, so both writer and reader must have the same
        // ItvObjectType constant order.
        type = ItvObjectType.values()[tmpType];
        itemBulk = in.readString();
        listBulk = in.readString();
        search = in.readString();
        searchable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type.ordinal());
        dest.writeString(itemBulk);
        dest.writeString(listBulk);
        dest.writeString(search);
        dest.writeByte((byte) (searchable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItvRootObject> CREATOR = new Creator<ItvRootObject>() {
        @Override
        public ItvRootObject createFromParcel(Parcel in) {
            return new ItvRootObject(in);
        }

        @Override
        public ItvRootObject[] newArray(int size) {
            return new ItvRootObject[size];
        }
    };

    @Override
    public String getItemBulk() {
        return itemBulk;
    }

    @Override
    public String getListBulk() {
        return listBulk;
    }

    @Override
    public String getSearch() {
        return search;
    }

    /**
     * Created on first call and cached for this instance; it is not parcelled, so a copy restored
     * from a Parcel builds its own.
     */
    public ItvParentObject getSearchRoot() {
        if (searchRoot == null) {
            searchRoot = new SearchRoot(this);
        }
        return searchRoot;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public ItvObjectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ItvRootObject [itemBulk=" + itemBulk + ", listBulk=" + listBulk + ", search=" + search + ", searchable=" + searchable + "]";
    }

    /**
     * Keeps one timestamp per search, taken at page 0 and sent with every later edge page request.
     */
    private static class SearchPageFactory extends PagerPromise.CategoryPageFactory {
        private long searchTime;

        public SearchPageFactory(ItvSession session, ItvParentObject parentObject) {
            super(session, parentObject);
        }

        @Override
        public List<CommonInfo> getPage(int pageNumber, int pageSize, List<CommonInfo> sourceList) throws Exception {
            // The query is read from the search manager on each call rather than stored, so a
            // changed query affects the next page; an empty or null query throws.
            String query = session.getSearchManager().getQuery();
            if (TextUtils.isEmpty(query)) {
                throw new AssertionError("Empty search query");
            }
            // If a later page is requested before page 0, searchTime is still 0.
            if (pageNumber == 0) {
                searchTime = System.currentTimeMillis();
            }
            switch (parentObject.getType()) {
                case LIVE_CHANNEL:
                    // Channel search returns everything on page 0; any later page returns an empty
                    // list, which ends paging.
                    return pageNumber > 0 ? Collections.<CommonInfo>emptyList() : session.getEpg().searchChannels(query, getFilterRestricted());
                case VOD:
                case LIVE_TV:
                    // The cast holds because this factory is only created by
                    // SearchRoot.makePagerFactory.
                    return filter(new ItvList<CommonInfo>().parseFromJSONArray(session.getEdgeManager().getNextSearchPage(session.getSearchManager().getQuery(),
                            getFilterRestricted(), ((SearchRoot) parentObject).root, pageNumber, pageSize, searchTime)));
                case DVR:
                    return pageNumber > 0 ? Collections.<CommonInfo>emptyList() : session.getSearchManager().getRecordingsPage(query);
                default:
                    throw new AssertionError(String.format(Locale.ROOT, "Search for %s is not implemented", parentObject.getType()));
            }
        }

        /**
         * Only LIVE_TV results are changed: adult entries are removed in place, and each remaining
         * TvProgram gets its channel set when an EPG is present; other types pass through
         * unchanged.
         */
        private List<CommonInfo> filter(ItvList<CommonInfo> list) {
            switch (parentObject.getType()) {
                case LIVE_TV:
                    ParentalControlManager parental = ItvSession.getInstance().getParental();
                    EpgDataManager epg = session.getEpg();
                    for (Iterator<CommonInfo> it = list.iterator(); it.hasNext(); ) {
                        CommonInfo program = it.next();
                        if (parental.isAdult(program)) {
                            it.remove();
                        } else if (epg != null && program instanceof TvProgram) {
                            epg.setChannelForProgram((TvProgram) program);
                        }
                    }
                    break;
            }
            return list;
        }

        @Override
        public Object getBaseState() {
            // Appending the query makes the state differ per query, so for example base state "A"
            // with query "news" becomes "Anews".
            return super.getBaseState() + session.getSearchManager().getQuery();
        }
    }

    /**
     * Acts as the parent node for search results, using the root's URI, a title chosen from the
     * root's type, and the root's own type.
     */
    private static class SearchRoot extends ItvPresetObject {
        final ItvRootObject root;

        private SearchRoot(ItvRootObject root) {
            super(root.getUri(), getTitleRes(root));
            this.root = root;
        }

        private static @StringRes
        int getTitleRes(ItvRootObject root) {
            switch (root.getType()) {
                case LIVE_TV:
                    return R.string.live_tv;
                case LIVE_CHANNEL:
                    return R.string.search_channels_title;
                case VOD:
                    return R.string.on_demand;
                case DVR:
                    return R.string.personal_recordings;
            }
            // Only LIVE_TV, LIVE_CHANNEL, VOD and DVR have titles; any other type makes
            // getSearchRoot throw here.
            throw new IllegalArgumentException("Unknow root object: " + root.getType());
        }

        @Override
        protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
            // Uses the singleton session, not a session passed in.
            return new SearchPageFactory(ItvSession.getInstance(), this);
        }

        @Override
        public ItvObjectType getType() {
            return root.getType();
        }

    }
}
