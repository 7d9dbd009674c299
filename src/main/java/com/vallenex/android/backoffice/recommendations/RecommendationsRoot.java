/*
 * Category object for the VOD recommendations root whose pager puts the last-seen category in
 * front of the first page. Its constructors only pass through to ItvCategoryObject, and the
 * CREATOR rebuilds it from a Parcel.
 */
package com.vallenex.android.backoffice.recommendations;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Recommendations root whose first page is prefixed with the last seen category.
 */
public class RecommendationsRoot extends ItvCategoryObject implements Parcelable {
    private final static String TAG = RecommendationsRoot.class.getSimpleName();

    public static final Parcelable.Creator<RecommendationsRoot> CREATOR = new Parcelable.Creator<RecommendationsRoot>() {
        @Override
        public RecommendationsRoot createFromParcel(Parcel source) {
            return new RecommendationsRoot(source);
        }

        @Override
        public RecommendationsRoot[] newArray(int size) {
            return new RecommendationsRoot[size];
        }
    };

    public RecommendationsRoot() {
        super();
    }
    
    public RecommendationsRoot(ItvObjectType overrideContentType) {
        super(overrideContentType);
    }

    public RecommendationsRoot(ItvJSONParser<?> parser, JSONObject data){
        super(parser, data);
    }

    public RecommendationsRoot(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
        // Pages are loaded by the standard category factory bound to the session and this root;
        // only the result of page 0 is changed.
        return new PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
            @Override
            public List<CommonInfo> getPage(int pageIndex, int pageSize, List<CommonInfo> cache) throws Exception {
                List<CommonInfo> content = super.getPage(pageIndex, pageSize, cache);
                
                // Only page 0 gets the extra item, so it appears once; when the base page is full
                // it holds pageSize + 1 entries, e.g. 21 for a page size of 20.
                if (pageIndex == 0) {
                    // The last-seen category is read from the session's manager on every page-0
                    // load, so a newly set asset shows up on the next reload.
                    RecommendationsDataManager recommendationsManager = ItvSession.getInstance().getRecommendations();
                    // Null until a last-seen asset is set.
                    CommonInfo dummyCategory = recommendationsManager.getLastSeenCategory();
                    if (dummyCategory != null) {
                        // Inserting at index 0 shifts the fetched items down by one and needs the
                        // list returned by super.getPage to be modifiable.
                        content.add(0, dummyCategory);
                    }
                }
                
                return content;
            }
        };
    }
}
