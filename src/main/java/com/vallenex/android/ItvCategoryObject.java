/*
 * Loads a category's children through the inherited paging promise and splits them into
 * sub-categories and non-category items, each exposed as a lazily created, cached promise.
 * getSubcategories listens to every page arrival and asks for another page while the newest page
 * still ends with a category. It resolves once a page ends with something else or the last page is
 * reached. getItems waits on that same chain and keeps only entries that are not categories. Both
 * filters run on the session bus's network pipeline, and a Parcel is rebuilt through the parent's
 * parcel constructor.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class ItvCategoryObject extends ItvParentObject implements Parcelable {
  private static final String TAG = "ItvCategoryObject";

  /**
   * Created on the first getSubcategories call and reused afterwards, so every caller shares one
   * request; typed as a CommonInfo list and cast on return.
   */
  private Promise<List<CommonInfo>> subCategoriesPromise;
  private Promise<List<CommonInfo>> itemsPromise;

  public ItvCategoryObject() {
  }

  /**
   * Constructs category with given type.
   */
  public ItvCategoryObject(ItvObjectType type) {
    super(type);
  }

  public ItvCategoryObject(ItvJSONParser<?> parser, JSONObject json) {
    super(parser, json);
  }

  /**
   * Retrieves all sub-categories of this category. Keeps requesting pages while the last
   * received element is still a category.
   *
   * @return promise of {@link com.vallenex.android.ItvParentObject ItvParentObject} sub-categories
   */
  @SuppressWarnings("unchecked")
  public Promise<List<ItvParentObject>> getSubcategories() {
    if (subCategoriesPromise == null) {
      subCategoriesPromise = new Promise<List<CommonInfo>>(null) {
        ItvSession session = ItvSession.getInstance();

        @Override
        protected void doRequest(Pipeline.Priority priority) {
          // Uses a recurring subscription because one category may span several pages; the
          // callback unsubscribes itself before resolving, so it no longer receives arrivals.
          getPagingPromise().subscribeRecurring(new AbstractCallback<List<CommonInfo>>() {
            @Override
            protected void onArrival(List<CommonInfo> content) {
              ItvLog.d(TAG, String.format(Locale.ROOT, "subCategoriesPromise received (size: %d) (isEndOfPage: %s) (lastElement: %s)",
                  content.size(), getPagingPromise().isEndPageReached(), (content.size() > 0 && isCategory(content.get(content.size() - 1)) ? "Category" : "Item")));

              Promise<List<CommonInfo>> next;
              // Example: a page of 20 whose element 19 is a category, with more pages left, calls
              // itemHit(19) and leaves next null, so nothing resolves until the following arrival.
              // An empty page skips this branch and goes to filtering.
              if (content.size() > 0 && isCategory(content.get(content.size() - 1))) {
                if (!getPagingPromise().isEndPageReached()) {
                  ItvLog.d(TAG, "Requesting next page to get all sub-categories for " + ItvCategoryObject.this.getUri());
                  getPagingPromise().itemHit(content.size() - 1);
                  next = null;
                } else {
                  // On the last page the content is resolved as received, without filtering.
                  next = Promise.forValue(content);
                }
              } else {
                // The last element is not a category, so no further sub-categories are awaited and
                // the list is reduced to categories on the network pipeline.
                next = filter(content);
              }
              if (next != null) {
                getPagingPromise().unsubscribe(this);
                subCategoriesPromise.resolve(next);
              }
            }

            @Override
            protected void onError(Exception error) {
              getPagingPromise().unsubscribe(this);
              // An error stops the listening and resolves the shared promise with that error.
              subCategoriesPromise.resolve(Promise.<List<CommonInfo>>forError(error));
            }

          });
        }

        private Promise<List<CommonInfo>> filter(final List<CommonInfo> content) {
          return session.getBus().network.makePromise(new Callable<Promise<List<CommonInfo>>>() {
            @Override
            public Promise<List<CommonInfo>> call() throws Exception {
              return Promise.forValue(Functions.filter(IS_CATEGORY, content));
            }
          });
        }
      };
    }
    // The raw cast hands the CommonInfo list out as an ItvParentObject list without checking its
    // elements.
    return (Promise) subCategoriesPromise;
  }

  public Promise<List<CommonInfo>> getItems() {
    if (itemsPromise == null) {
      itemsPromise = new Promise<List<CommonInfo>>(null) {
        @Override
        protected void doRequest(Pipeline.Priority priority) {
          // Built on getSubcategories, so items come from the same paging run and are ready only
          // after it resolves; the function then drops every category.
          this.resolve(getSubcategories()
              .also(getPagingPromise(), null)
              .then(ItvSession.getInstance().getBus().network, new Functions.F1<List<CommonInfo>, List<CommonInfo>>() {
            @Override
            public List<CommonInfo> apply(List<CommonInfo> source) {
              return Functions.filter(NO_CATEGORY, source);
            }
          }));
        }
      };
    }
    return itemsPromise;
  }

  private static final Functions.F1<Boolean, CommonInfo> NO_CATEGORY = new Functions.F1<Boolean, CommonInfo>() {
    @Override
    public Boolean apply(CommonInfo source) {
      return !isCategory(source);
    }
  };

  private static final Functions.F1<Boolean, CommonInfo> IS_CATEGORY = new Functions.F1<Boolean, CommonInfo>() {
    @Override
    public Boolean apply(CommonInfo source) {
      return isCategory(source);
    }
  };

  /**
   * Uses instanceof, so subclasses of ItvCategoryObject count as categories, while null is not a
   * category and is kept as an item.
   */
  private static boolean isCategory(CommonInfo source) {
    return source instanceof ItvCategoryObject;
  }

  public ItvCategoryObject(Parcel in) {
    super(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ItvCategoryObject> CREATOR = new Creator<ItvCategoryObject>() {
    @Override
    public ItvCategoryObject createFromParcel(Parcel in) {
      return new ItvCategoryObject(in);
    }

    @Override
    public ItvCategoryObject[] newArray(int size) {
      return new ItvCategoryObject[size];
    }
  };
}
