/*
 * Talks HTTP to one backoffice server whose base address is built once from host, port and scheme,
 * and turns its JSON replies into JSONObject and JSONArray results or promise-based model objects.
 * A session starts with doLogin, which posts credentials, reads optional boot parameters and then
 * runs the follow handshake; the follow reply sets the static apiLevel and loads rootList, and
 * most later URL and bookmark choices depend on both. List reads go through parseList, which can
 * serve responses from a URL-keyed database cache, while per-URL EPG page counters live in mHash.
 * The VOD season, episode and details flows chain Promise objects on the bus network pipeline, so
 * their HTTP calls run off the caller's thread.
 */
package com.vallenex.android.backoffice;

import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.Bus;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IOUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.VersionNumber;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.urlcache.Binary;
import com.vallenex.android.utils.urlcache.UrlCacheDbHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Edge conversation
 */
public class ItvEdgeManager implements Singleton {

    /**
     * Default page size for paged requests, and also the threshold in incrementPage: a stored page
     * counter advances only after a response holds at least this many items.
     */
    public static final int REQUEST_PAGE_SIZE = 50;
    /**
     * Sent as the size parameter by getAll(CommonInfo, boolean), so a whole child list is asked
     * for in a single page-0 request of up to 2000 items.
     */
    public static final int REQUEST_PAGE_SIZE_ALL = 2000;
    public final static int DEFAULT_HTTP_PORT = 7780;
    public final static int DEFAULT_HTTPS_PORT = 4446;
    public final static int SSL_TUNNEL_PORT = 4447;
    private static final String TAG = "ItvEdgeManager";
    /**
     * Four minutes, that is 240000 milliseconds.
     */
    public static final long CACHE_EXPIRE_MILLIS = TimeUnit.MINUTES.toMillis(4);
    /**
     * getRootSearchables walks these types in this order, so any searchable VOD roots come before
     * live TV roots in its result.
     */
    private static final ItvObjectType SEARCHABLE_TYPES[] = new ItvObjectType[]{
            ItvObjectType.VOD, ItvObjectType.LIVE_TV
    };
    public static boolean FREE_PURCHASE_ALLOWED = true;
    /**
     * Recomputed by setApiLevel after each successful follow: true for SERVER_60 and SERVER_103,
     * false below. When true, VOD search, getAll and next-page URLs add groupBy=series.
     */
    public static boolean DEFAULT_GROUP_BY = false;
    /**
     * The SERVER_ values are ranks in ascending server-version order, so the code compares them
     * with < and >= rather than testing equality.
     */
    private final static int SERVER_54 = 1;
    private final static int SERVER_56 = 2;
    private final static int SERVER_57 = 3;
    public final static int SERVER_60 = 4;
    public final static int SERVER_103 = 5;
    /**
     * Static, so every instance shares it; it stays at the lowest rank until a follow reply has
     * been parsed by setApiLevel, and the static getThumbnailHash reads it too.
     */
    private static int apiLevel = SERVER_54;
    /**
     * Prefix put between the server address and every API path below; the clientQuery paths and
     * the default branding and promo addresses are built without it.
     */
    private static final String SERVICE = "/xtv-ws-client";

    private static final String ROOT = "/api/content/list";
    private static final String FOLLOW = "/api/login/follow";
    private static final String LOGIN = "/api/login/auth";
    private static final String ACCOUNTS = "/api/userdata/customerByMac";
    private static final String PURCHASE = "/api/content/purchase";
    private static final String TRACKING_INFO = "/api/user/stats/ins";
    private static final String GET_NEW_TOKEN = "/api/login/token";
    private static final String GET_DEVICE_VUID = "/api/multirights/devices";
    /**
     * The ##NAME## tokens in these paths are plain text swapped out with String.replace before the
     * URL is built, for example ##CONTENT_ID## becoming a content id.
     */
    private static final String BOOKMARK_GET = "/api/user/bookmark/##CONTENT_ID##";
    private static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
    /**
     * Used only for non-asset playables when the server rank is at least SERVER_57 and below
     * SERVER_60; the position then travels in the XML BOOKMARK_BODY instead of the path.
     */
    private static final String BOOKMARK_57 = "/api/user/bookmarkcontent";
    /**
     * Already carries a query string, so getURLString joins the extra type parameter with '&'
     * instead of '?'.
     */
    private static final String IS_WATCHED = "/api/user/bookmark/##CONTENT_ID##/##POSITION##?isWatched=##ISWATCHED##";
    private static final String SUBSCRIBE = "/api/user/device/subscribe";
    private static final String GET_RECORDING_TASKS_INFO = "/api/rs/rec_tasks/list";
    private static final String GET_RECORDING_ASSETS_INFO = "/api/recording/list";
    private final static String VOD_FILTERS_URL = "/api/content/vod/filter";
    private final static String BINGE = "/api/content/bingeNext";

    /**
     * These three fragments build the pre-6.0 thumbnail URLs and the fallback thumbnail hash keys;
     * THUMBNAIL_WIDTH opens the query with '?'.
     */
    private static final String THUMBNAIL_WIDTH = "?width=";
    private static final String THUMBNAIL_HEIGHT = "&height=";
    private static final String THUMBNAIL_BLUR = "&blur=";
    /**
     * The ##URI## and ##POSITION## tokens are replaced in setBookmark with the playable's URI and
     * position before the body is posted as application/xml.
     */
    private static final String BOOKMARK_BODY = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
        "<BookmarkContentInput>" +
        "<content>##URI##</content>" +
        "<position>##POSITION##</position>" +
        "</BookmarkContentInput>";

    /**
     * All three clientQuery paths are the same servlet; the action parameter chooses the
     * operation, and they are appended to the bare server address.
     */
    private static final String ASQ_GET_BOOTPARAMS = "/dataservices/servlet/clientQuery";
    private static final String ASQ_PURCHASE_VOD = "/dataservices/servlet/clientQuery";
    private static final String ASQ_PURCHASE_BUNDLE = "/dataservices/servlet/clientQuery";
    private static final String ASQ_PARAM_DEVICE_ID = "DeviceID";
    private static final String ASQ_PARAM_MAC_ADDRESS = "MacAddress";
    private static final String ASQ_PARAM_ACTION = "action";
    private static final String ASQ_PARAM_ACCOUNT_ID = "AccountID";
    private static final String ASQ_PARAM_ASSEST_ID = "AssetID";
    private static final String ASQ_PARAM_PRICE = "Price";
    private static final String ASQ_PARAM_SHARE_FLAG = "ShareFlag";
    /**
     * Filled by parseASQGetBootParams from the boot-parameters text; each one stays null when its
     * tag is missing from that text.
     */
    public static String CAS_SERVER;
    /**
     * The *_TAG values are option prefixes searched for in the boot-parameters text; a value runs
     * from just after the tag to the next space or double quote.
     */
    private static final String CAS_SERVER_TAG = "-casrv=";
    private static String CAS_NAME;
    private static final String CAS_NAME_TAG = "-casname=";
    private static final String WIDEVINE_BASE_URL_TAG = "-wvbaseurl=";
    /**
     * Boolean.valueOf gives false for a missing (null) value and for anything other than "true" in
     * any letter case.
     */
    public static boolean PURCHASE_ALLOWED;
    public static String WIDEVINE_BASE_URL;
    private static final String ASQ_PARAM_STB_MODEL = "StbModel";
    private static final String PURCHASE_ALLOWED_TAG = "-purchaseallowed=";


    private static final String PARAM_SEARCH = "searchText";

    private static final String PARAM_PAGE = "page";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_CONTENT_ID = "contentId";
    private static final String PARAM_CONTENT_TYPE = "contentType";

    //timeframe param
    private static final String PARAM_DATE_FROM = "dateFrom";
    private static final String PARAM_DATE_TO = "dateTo";
    private static final String PARAM_CUTV_DATE_FROM = "ctvDateFrom";

    private static final String PARAM_VOD_FILTERS = "filters";
    private static final String PARAM_VOD_FILTERS_LANG = "lang";

    private static final String PARAM_RESTRICTED = "restricted";
    private static final String PARAM_SHOW_ADULT = "showAdultContent";
    private static final String PARAM_VOD_FILTERS_GROUP_BY = "groupBy";
    private static final String PARAM_VOD_FILTERS_GROUP_BY_VALUE = "series";

    /**
     * Page counters for getNextEpgPage. Keys are String.hashCode values of children URLs, not the
     * URLs themselves, and every read and write holds this object's monitor.
     */
    private final SparseIntArray mHash;
    /**
     * Static: the last successful follow reply, shared by all instances and replaced on each
     * follow.
     */
    static private JSONObject followResponse;
    /**
     * Static and set first thing in doLogin, even if the login then fails; followLogin,
     * getMSCSToken, getAccountData and generatePaseoPostData all read it.
     */
    private static DeviceFollowData deviceData;
    private final String edgeUrl;
    private final boolean https;
    @NonNull
    private final UrlCacheDbHelper dbHelper;
    @NonNull
    private final Bus mBus;
    private final EdgeUrlCommunicator communicator;
    private String accountId;
    private String password;
    private final SessionDataManager sessionDataManager;
    private SessionDataManager.UsernameType type;
    /**
     * startTime begins as the creation time and is moved back by the reverse-EPG window after a
     * follow; epgRequestTime keeps the creation time; lastBookmarkTime records the last asset
     * bookmark that succeeded.
     */
    private long startTime, epgRequestTime, lastBookmarkTime;
    /**
     * The host alone, without scheme or port, used for the default branding and promo addresses.
     */
    private final String edgeIp;

    @Override
    public Class<? extends Singleton> hashClass() {
        // Returns the runtime class, so a subclass instance reports the subclass.
        return getClass();
    }

    /**
     * Does no network work: it only builds the base address, takes the HTTP communicator from
     * bus.http and registers itself through ItvFusionApp.onSingletonInstantiated.
     */
    public ItvEdgeManager(String ip, String port, boolean https,
                          @NonNull Bus bus,
                          SessionDataManager sessionDataManager,
                          @NonNull UrlCacheDbHelper dbHelper) {
        edgeUrl = makeAddress(ip, port, https);
        mBus = bus;
        communicator = bus.http;
        this.dbHelper = dbHelper;
        this.sessionDataManager = sessionDataManager;
        startTime = System.currentTimeMillis();
        // Both times start equal, so getReverseEpg covers an empty range until a follow with
        // reverse EPG moves startTime back.
        epgRequestTime = startTime;
        edgeIp = ip;
        mHash = new SparseIntArray();
        this.https = https;
        ItvFusionApp.onSingletonInstantiated(this);
    }

    /**
     * Appends the parameters in sorted key order, URI-encoding keys and values and skipping null
     * values and values whose text is empty. Example: "x?a=1" with {size=50, page=0,
     * restricted=false} gives "x?a=1&page=0&restricted=false&size=50".
     */
    private String getURLString(String url, Map<String, Object> params) {
        if (params == null || params.size() <= 0) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        // A '?' anywhere in the base URL means a query already exists, so new pairs are joined
        // with '&'.
        char sep = url.contains("?") ? '&' : '?';
        sb.append(sep);

        // Sorting makes the same parameters give the same URL text, which matters because
        // getWithCache keys cache entries on that text.
        ArrayList<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            Object val = params.get(key);
            if (val == null) {
                continue;
            }
            String valStr = String.valueOf(val);
            if (TextUtils.isEmpty(valStr)) {
                continue;
            }
            sb.append(Uri.encode(key));
            sb.append('=');
            sb.append(Uri.encode(valStr));
            sb.append('&');
        }
        // Drops the trailing '&'. If every value was skipped, the only appended character is the
        // separator, and this removes it, returning the base URL unchanged.
        sb.deleteCharAt(sb.length() - 1); // remove last char
        return sb.toString();
    }

    private URL getURL(String url, Map<String, Object> params) throws MalformedURLException {
        url = getURLString(url, params);
        // java.net.URL throws MalformedURLException when the text has no scheme, as when the base
        // address came out empty.
        URL url_ = new URL(url);
        return url_;
    }

    private Communicator.HttpResponse get(URL url, Map<String, String> headers) throws IOException {
      Communicator.HttpResponse retVal = communicator.get(url, headers);
      return retVal;
    }

    /**
     * Only a Cacheable parent enables the cache, so a null or non-Cacheable parent always goes to
     * the network. A stored entry older than the parent's expiry rule is deleted and refetched; a
     * fresh one is replayed as a 200 response.
     */
    private Communicator.HttpResponse getWithCache(URL url, Map<String, String> headers, CommonInfo commonInfo)
        throws IOException {
      Communicator.HttpResponse retVal = null;
      String _url = url.toString();
      if(!(commonInfo instanceof Cacheable)) {
        retVal = get(url, headers);
        return retVal;
      }
      Binary fromCache = dbHelper.getCachedEntry(_url);
      if (fromCache != null) {
        if (((Cacheable)commonInfo).isExpired(fromCache.getTimestamp())) {
          // postDelete only queues the delete; retVal stays null, so the request below refetches
          // and stores a new entry.
          dbHelper.postDelete(_url);
        } else {
          // The stored gzipped flag is turned back into the content-encoding name the response is
          // built with.
          String contentEncoding = fromCache.isGzipped() ? "gzip" : "identity";
          retVal = new Communicator.HttpResponse(200, fromCache.getPayloadStream(),
              null, contentEncoding, fromCache.getMimeType());
        }
      }
      if(retVal == null) {
        // The third argument to communicator.get is false only on this cache-filling path; the
        // reply then passes through writeCache.
        retVal = communicator.get(url, headers, false);
        retVal = writeCache(_url, retVal);
      }

      return retVal;
    }

    private Communicator.HttpResponse post(URL url, Map<String, String> headers, String jsonBody) throws IOException {
      Communicator.HttpResponse retVal = communicator.post(url, headers, jsonBody);
      return retVal;
    }

    /**
     * Only successful responses are cached. The whole body is read into memory and the network
     * response is closed, so a new response over the saved bytes has to be returned instead;
     * failed responses come back untouched.
     */
    private Communicator.HttpResponse writeCache(String key, Communicator.HttpResponse uncached) throws IOException {
      Communicator.HttpResponse retVal = uncached;
      if (uncached.isSuccess()) {
        String mimeType = uncached.getMimeType();
        String encoding = uncached.getContentEncoding();
        byte[] bytes = IOUtils.toByteArray(uncached.stream);
        uncached.close();
        boolean gzipped = "gzip".equals(encoding);
        Binary cacheable = new Binary(mimeType, bytes, gzipped, System.currentTimeMillis());
        // Queued at MEDIUM pipeline priority with the current time as timestamp, which the
        // Cacheable expiry check later compares against.
        dbHelper.postPut(key, cacheable, Pipeline.Priority.MEDIUM);
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        // When the body was gzip-encoded, the returned stream is wrapped in GZIPInputStream so
        // readers of this response get decompressed bytes.
        InputStream wrapped = gzipped ? new GZIPInputStream(input) : input;
        retVal = new Communicator.HttpResponse(uncached.code, wrapped, null, encoding, mimeType);
      }
      return retVal;
    }

    private Communicator.HttpResponse login(URL url, Map<String, String> headers, Map<String, String> postParams) throws IOException {
      // Credentials travel as the postParams map handed to communicator.login, not in a JSON body.
      Communicator.HttpResponse retVal = communicator.login(url, headers, postParams);
      return retVal;
    }

    public static String makeAddress(String ip, String port, boolean https) {
        StringBuilder sb = new StringBuilder();
        if (ip == null || ip.isEmpty()) {
            return "";
        }

        String scheme = https ? "https://" : "http://";
        sb.append(scheme);
        sb.append(ip);
        sb.append(":");
        sb.append(port);

        return sb.toString();
    }

    private String getAddress() {
        return edgeUrl;
    }

    @Nullable
    protected URL getBulkAddress(ItvRootObject rootItem) throws MalformedURLException {
        // Uses the root object's item-bulk path; parseBulkGet uses getBulkGetAddress, which takes
        // the list-bulk path instead.
        return getURL(getServiceAddress() + rootItem.getItemBulk(), null);
    }

    @Nullable
    private URL getLoginAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + LOGIN, null);
    }

    @Nullable
    private URL getFollowAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + FOLLOW, null);
    }

    @Nullable
    private URL getAccountsAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + ACCOUNTS, null);
    }

    @Nullable
    private URL getSubscribeAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + SUBSCRIBE, null);
    }

    @Nullable
    private URL getNewTokenAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_NEW_TOKEN, null);
    }

    @Nullable
    private URL getTrackingAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + TRACKING_INFO, null);
    }

    private String getServiceAddress() {
        return getAddress() + SERVICE;
    }

    @Nullable
    private URL getRootAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + ROOT, null);
    }

    @Nullable
    private URL getPurchaseAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + PURCHASE, null);
    }

    @Nullable
    private URL getBulkGetAddress(ItvRootObject rootItvObject) throws MalformedURLException {
        return getURL(getServiceAddress() + rootItvObject.getListBulk(), null);
    }

    @Nullable
    private URL getRecordingTasksInfoAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_RECORDING_TASKS_INFO, null);
    }

    @Nullable
    private URL getRecordingAssetsInfoAddress() throws MalformedURLException {
        return getURL(getServiceAddress() + GET_RECORDING_ASSETS_INFO, null);
    }

    /**
     * The query comes from getFiltersPostfix, so grouping by series and the lang parameter are
     * always present.
     */
    public URL getVodFiltersAddress(Integer page, boolean restricted,
                                    Integer size, List<VodFilterItem> filterItems) throws MalformedURLException {
        String hack = getServiceAddress();
        return getURL(hack + VOD_FILTERS_URL, getFiltersPostfix(page, restricted, size, filterItems));
    }

    /**
     * Takes keys and values in alternating order and turns each key into text with String.valueOf;
     * a repeated key keeps its last value, and an odd count throws. makeParams("a", 1, "b", null)
     * gives {a=1, b=null}, and getURLString later leaves b out.
     */
    private Map<String, Object> makeParams(Object... keyVals) {
      int kvLen = keyVals.length;
      if (kvLen % 2 != 0) {
        throw new IllegalArgumentException("Keys and Values array must even number of elements");
      }
      Map<String, Object> map = new HashMap<String, Object>();
      for (int i = 0; i < kvLen; i += 2) {
        String key = String.valueOf(keyVals[i]);
        Object val = keyVals[i + 1];
        map.put(key, val);
      }
      return map;
    }

    /**
     * Only ASSET and BUNDLE produce a URL; any other type falls out of the switch and returns
     * null. accountId is null before a successful doLogin, and getURLString then omits it.
     */
    @Nullable
    private URL getASQPurchaseAddress(ItvObjectType itvObjectType, String assetId,
                                      boolean isShareFlagSet, double price) throws MalformedURLException {
        // The share flag is sent as "Y" or "N"; the double price is written with String.valueOf,
        // so 4.5 becomes "4.5".
        String shareFlagRepresentation = isShareFlagSet ? "Y" : "N";
        URL url = null;
        boolean isVod = itvObjectType == ItvObjectType.ASSET;
        switch (itvObjectType) {
            case ASSET:
            case BUNDLE:
                Map<String, Object> map = makeParams(
                  ASQ_PARAM_ACTION, isVod ? "PurchaseVOD" : "PurchaseVODBundle",
                  ASQ_PARAM_ACCOUNT_ID, accountId,
                  ASQ_PARAM_ASSEST_ID, assetId,
                  ASQ_PARAM_SHARE_FLAG, shareFlagRepresentation,
                  ASQ_PARAM_PRICE, price,
                  ASQ_PARAM_DEVICE_ID, sessionDataManager.getDeviceId(),
                  ASQ_PARAM_MAC_ADDRESS, sessionDataManager.getMacAddress()
                );
                url = getURL(getAddress() + ASQ_PURCHASE_VOD, map);
        }
        return url;
    }

    @Nullable
    private String getSearchAddress(ItvRootObject rootItvObject) {
        return getServiceAddress() + rootItvObject.getSearch();
    }

    public String getBrandingAddress(String brandingUri) {
        // The branding URI is appended to the service address as-is, so it must start with '/'.
        return getServiceAddress() + brandingUri;
    }

    private final static String DEFAULT_BRANDING_URI = "/download/theme/##REGION_ID##/Android/Android_Theme.zip";

    /**
     * Returns a default branding address (used in case the real branding parsing failed).
     */
    public String getDefaultBrandingAddress(@NonNull String brandingRegionId) {
        // Built from the bare host, so no port is added; the region id replaces ##REGION_ID## in
        // the theme path.
        if (https) {
            return "https://" + edgeIp + DEFAULT_BRANDING_URI.replace("##REGION_ID##", brandingRegionId);
        } else {
            return "http://" + edgeIp + DEFAULT_BRANDING_URI.replace("##REGION_ID##", brandingRegionId);
        }
    }

    private final static String DEFAULT_PROMO_URI = "/promoted/promoted.json";

    public String getDefaultPromoAddress() {
        return "http://" + edgeIp + DEFAULT_PROMO_URI;
    }

    public String getPromoAddress(String promoUri) {
        return null;
    }

    @Nullable
    private URL getASQGetBootParamsAddress(String stb_model) throws MalformedURLException {
        // Only the action and STB model parameters are sent; getURLString drops the model if it is
        // empty.
        Map<String, Object> map = makeParams(
          ASQ_PARAM_ACTION, "GetBootParameters",
          ASQ_PARAM_STB_MODEL, stb_model
        );
        return getURL(getAddress() + ASQ_GET_BOOTPARAMS, map);
    }

    /**
     * Overwrites all four static boot values on every call and always returns true; any tag not
     * found leaves its value null.
     */
    private boolean parseASQGetBootParams(String response) {
        ItvLog.d(TAG, "GET_MW_ARGS: " + response);
        CAS_SERVER = getASQParam(response, CAS_SERVER_TAG);
        CAS_NAME = getASQParam(response, CAS_NAME_TAG);
        PURCHASE_ALLOWED = Boolean.valueOf(getASQParam(response, PURCHASE_ALLOWED_TAG));
        WIDEVINE_BASE_URL = getASQParam(response, WIDEVINE_BASE_URL_TAG);
        return true;
    }

    /**
     * Finds the tag and ends the value at whichever of the next space or double quote comes first.
     * For the text -casrv=srv1 -x the value for "-casrv=" is "srv1". No tag gives null, and a
     * value at the very end of the text with no space or quote after it also gives null.
     */
    private String getASQParam(String response, String param) {
        String paramVal = null;
        int pos = response.indexOf(param);
        if (pos != -1) {
            int endOfParam = response.indexOf(" ", pos);
            if (endOfParam == -1 || response.indexOf("\"", pos) < endOfParam) {
                endOfParam = response.indexOf("\"", pos);
            }
            if (endOfParam != -1) {
                paramVal = response.substring(pos + param.length(), endOfParam);
            }
        }
        ItvLog.d(TAG, String.format("ASQBoot param %s: %s", param, paramVal));
        return paramVal;
    }

    /**
     * A status of 400 or more is logged with its body and reported as false; otherwise the body is
     * parsed for boot values. An IOException from the request propagates to the caller.
     */
    private boolean getASQBootParams(String stbModel) throws IOException {
        final Communicator.HttpResponse response = get(getASQGetBootParamsAddress(stbModel), null);
        if (response.code >= 400) {
            ItvLog.d(TAG, "ASQ get bootparams Error: " + response.code);
            ItvLog.d(TAG, response.read());
            return false;
        }
        return parseASQGetBootParams(response.read());
    }

    /**
     * Callers re-send a request after a 403 only when this returns true; it calls
     * ItvFusionApp.emergencyRelease and returns false.
     */
    private boolean doAutoLogin() {
        ItvFusionApp.emergencyRelease();
        return false;
    }

    /**
     * Posts the credentials, throws a parsed EdgeCommError on 400 or more, fetches boot parameters
     * only when the device's MW argument type is non-empty, stores the credentials, and runs the
     * follow handshake, which also loads the root list.
     */
    public void doLogin(String accountId, String password, SessionDataManager.UsernameType type, DeviceFollowData deviceData, boolean watchForLogouts) throws EdgeCommException, IOException {
        ItvEdgeManager.deviceData = deviceData;
        String stbModel = deviceData.getMwArgType();
        final URL loginAddress = getLoginAddress();

        Map<String, String> params = new HashMap<>();
        params.put("accountId", accountId);
        params.put("password", password);
        params.put("type", type.value);
        final Communicator.HttpResponse loginResponse = login(loginAddress, null, params);

        if (loginResponse.code >= 400) {
            // try to read login error
            EdgeCommError err = makeError(loginResponse.code, loginResponse.read());
            // The error body is parsed by makeError, so the thrown exception carries the server's
            // structured error when the body has one.
            throw new EdgeCommException(err);
        }

        loginResponse.close();
        // The boolean result is not used, but an IOException from the boot-parameter request does
        // abort the login before the credentials are stored.
        if (!stbModel.equals("")) getASQBootParams(stbModel);
        this.accountId = accountId;
        this.password = password;
        this.type = type;
        followLogin(watchForLogouts);
    }

    /**
     * Appends the MAC address as a path segment to the accounts URL and returns the customerInfo
     * object of the reply. Any status other than 200 throws, and a body that is not JSON or lacks
     * customerInfo gives null.
     */
    public JSONObject doWSGetAccounts(String macAddress) throws EdgeCommException, IOException {
        // String concatenation calls URL.toString, and the result is turned back into a URL below.
        String path = getAccountsAddress() + "/" + macAddress;

        // Send the request
        JSONObject accountsResponse = null;
        final URL url = getURL(path, null);

        final Communicator.HttpResponse response = get(url, null);
        if (response != null) {
            if (200 != response.code) {
                ItvLog.w(TAG, "doWSGetAccounts failed!");
                throw new EdgeCommException(response.code);
            }
            final String body = response.read();
            ItvLog.d(TAG, "doWSGetAccounts response received");

            try {
                accountsResponse = new JSONObject(body);
                accountsResponse = accountsResponse.getJSONObject("customerInfo");

            } catch (JSONException ex) {
                ItvLog.e(TAG, "Problem retrieving accounts! " + ex.toString());
            }
        }
        return accountsResponse;
    }

    /**
     * Prefers the structured error object nested in the JSON body; when the body is not JSON or
     * lacks that object, the error holds the status code and the raw body.
     */
    public static EdgeCommError makeError(int code, String body) {
        EdgeCommError err = null;
        try {
            JSONObject errJson = new JSONObject(body);
            errJson = errJson.getJSONObject("MinervaError");
            err = new EdgeCommError(errJson);
        } catch (JSONException ie) {
            err = new EdgeCommError(code, body);
        }
        return err;
    }

    /**
     * Posts the device data JSON to the follow endpoint. With subscribeAndTryAgain set, a 412
     * reply triggers one subscribe post and, when that returns 200, one more follow post. Success
     * stores the reply, updates the session data and API level, and loads the root list.
     */
    private void followLogin(boolean subscribeAndTryAgain) throws EdgeCommException, IOException {
        final URL followAddress = getFollowAddress();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        String deviceDataJson = deviceData.toJSON().toString();
        ItvLog.dJson(TAG, "DEVICE_DATA", deviceDataJson);
        Communicator.HttpResponse response = post(followAddress, headers, deviceDataJson);
        String body = response.read();
        // 412 means the device must subscribe first; without permission to subscribe this becomes
        // error 1109 carrying the raw body.
        if (response.code == 412) {
            if (!subscribeAndTryAgain) {
                throw new EdgeCommException(new EdgeCommError(1109, body));
            }
            // handle 412
            ItvLog.d(TAG, "SUBSCRIBING");
            final URL subAddress = getSubscribeAddress();
            response = post(subAddress, headers, deviceDataJson);
            body = response.read();
            // Only a 200 from the subscribe call repeats the follow; a subscribe 412 throws at
            // once, and any other subscribe code falls through to the status check below.
            if (response.code == 200) {
                response = post(followAddress, headers, deviceDataJson);
                body = response.read();
            } else if (response.code == 412) {
                throw new EdgeCommException(makeError(response.code, body));
            }
        } else if (response.code == 403) {
            throw new EdgeCommException(makeError(response.code, body));
        }
        // Whatever response is current here, from the first follow, the subscribe call or the
        // repeated follow, must be 200, or its parsed error is thrown.
        if (response.code != 200) {
            throw new EdgeCommException(makeError(response.code, body));
        } else {
            try {
                followResponse = new JSONObject(body);
                sessionDataManager.onFollowCompleted(followResponse);
                // Must run after onFollowCompleted, because the server version it reads comes from
                // the follow reply.
                setApiLevel();
                if (sessionDataManager.hasReverseEpg()) {
                    // Moves the start back by the reverse-EPG window: with a window of 7200000 ms,
                    // getReverseEpg then covers the two hours before this object was created.
                    startTime -= sessionDataManager.getReverseEpgMillis();
                }
            } catch (JSONException e) {
                // A non-JSON follow body is reported as an IOException, not as an
                // EdgeCommException.
                throw new IOException(e);
            }
        }
        // Runs after every successful follow, so rootList is refreshed each time the session is
        // followed again.
        getRoot();
    }

    /**
     * Removes all letters from the server version and compares it with 10.3, 6.0, 5.7 and 5.6 in
     * turn. "6.1b" becomes "6.1" and gives SERVER_60; "10.3" gives SERVER_103; a version that
     * cannot be parsed falls back to SERVER_60.
     */
    private void setApiLevel() {
        String version = sessionDataManager.getServerVersion();
        try {
            VersionNumber version_ = new VersionNumber(version.replaceAll("[a-zA-Z]", ""));
            if (version_.equalOrGreaterThan(new VersionNumber("10.3"))) {
                apiLevel = SERVER_103;
            } else if (version_.equalOrGreaterThan(new VersionNumber("6.0"))) {
                apiLevel = SERVER_60;
            } else if (version_.equalOrGreaterThan(new VersionNumber("5.7"))) {
                apiLevel = SERVER_57;
            } else if (version_.equalOrGreaterThan(new VersionNumber("5.6"))) {
                apiLevel = SERVER_56;
            } else {
                apiLevel = SERVER_54;
            }
        } catch (NumberFormatException ne) {
            apiLevel = SERVER_60;
            ItvLog.w(TAG, String.format("Cant parse server version '%s'", version), ne);
        }

        // Grouping by series is turned on exactly for SERVER_60 and SERVER_103.
        DEFAULT_GROUP_BY = apiLevel >= SERVER_60;
    }

    /**
     * Posts the short device JSON to the token endpoint and returns the followUp.multiscreenData
     * object. Non-200 throws with the status code, and a reply missing either key throws
     * JSONException.
     */
    @NonNull
    private JSONObject getMSCSToken() throws IOException, EdgeCommException, JSONException {
        final URL tokenAddress = getNewTokenAddress();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        final JSONObject body = deviceData.toSmallJSON();
        final Communicator.HttpResponse response = post(tokenAddress, headers, body.toString());
        final String responseBody = response.read();
        if (response.code != 200) {
            throw new EdgeCommException(response.code);
        }

        final JSONObject tokenJson = new JSONObject(responseBody);
        final JSONObject followUpJson = tokenJson.getJSONObject("followUp");
        final JSONObject mscsJson = followUpJson.getJSONObject("multiscreenData");
        return mscsJson;
    }

    /**
     * Posts the given JSON as-is and returns the raw reply text on 200; any other status throws
     * with the code.
     */
    public String sendTrackingInfo(JSONObject json) throws EdgeCommException, IOException {
        final URL trackingAddress = getTrackingAddress();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        final String body = json.toString();
        final Communicator.HttpResponse response = post(trackingAddress, headers, body);
        final String responseBody = response.read();
        if (response.code != 200) {
            throw new EdgeCommException(response.code);
        }
        return responseBody;
    }

    /**
     * Null until the first getRoot succeeds; each later load replaces the whole list.
     */
    private ItvList<ItvRootObject> rootList;

    @NonNull
    private ItvList<ItvRootObject> getRoot() throws EdgeCommException, IOException {
        JSONArray array = parseList(getRootAddress());
        rootList = new ItvList<ItvRootObject>().parseFromJSONArray(array, ItvRootObject.class, ItvList.NO_IGNORE_TYPES);
        return rootList;
    }

    /**
     * Loads the roots lazily but only off the main thread, then returns the first root of the
     * given type. It gives null when loading fails, when called on the main thread before any
     * load, or when no root has that type.
     */
    public ItvRootObject getRoot(ItvObjectType type) {
        if (rootList == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    ItvList<ItvRootObject> roots = getRoot();
                    if (roots == null) {
                        return null;
                    }
                } catch (EdgeCommException | IOException ignore) {
                    return null;
                }
            } else {
                // roots cannot be loaded on the main thread
                return null;
            }
        }

        for (ItvRootObject root : rootList) {
            if (root.getType() == type) {
                return root;
            }
        }

        return null;
    }

    /**
     * Keeps roots whose type is in SEARCHABLE_TYPES, is enabled for this session and that flag
     * themselves searchable; it reads rootList as already loaded.
     */
    public ItvList<ItvRootObject> getRootSearchables() {
        ItvList<ItvRootObject> searchable = new ItvList<>();
        for (ItvObjectType type : SEARCHABLE_TYPES) {
            boolean searchableTypeFound = isSearchableTypeFound(type);
            if (!searchableTypeFound) {
                continue;
            }
            for (ItvRootObject root : rootList) {
                if (root.getType() == type && root.isSearchable()) {
                    searchable.add(root);
                }
            }
        }
        return searchable;
    }

    /**
     * Maps a content type to the session's feature flag; any type not listed counts as not
     * available.
     */
    private boolean isSearchableTypeFound(ItvObjectType type) {
        switch (type) {
            case LIVE_TV:
                return sessionDataManager.hasLiveTv();
            case VOD:
                return sessionDataManager.hasVod();
            case RECORDING:
                return sessionDataManager.hasRS();
            default:
                return false;
        }
    }

    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }

    public static int getApiLevel() {
        return apiLevel;
    }


    /**
     * Below SERVER_57 or for assets, non-asset playables return without a request and assets post
     * an empty body with no headers. Otherwise the position is posted in the XML body. A status of
     * 400 or more throws, while an IOException is only logged.
     */
    public void setBookmark(Playable playable) throws EdgeCommException {
        String body = "";
        try {
            final URL bookmarkUrl = getSetBookmarkUrl(playable);

            Map<String, String> headers = new HashMap<>();
            // Example: at SERVER_56 a TV_CHANNEL returns here; at SERVER_57 a recording gets the
            // XML body and the BOOKMARK_57 URL.
            if (apiLevel < SERVER_57 || playable.getType() == ItvObjectType.ASSET) {
                if (playable.getType() != ItvObjectType.ASSET) {
                    return;
                }
            } else {
                headers.put("Content-Type", "application/xml");
                body = BOOKMARK_BODY.replace("##URI##", playable.getUri())
                    .replace("##POSITION##", String.valueOf(playable.getPosition()));
            }

            Communicator.HttpResponse response = post(bookmarkUrl, headers, body);
            response.read();
            ItvLog.d(TAG, "bookmark response code " + response.code);
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "setBookmark " + response.code);
                if (doAutoLogin()) {
                    response = post(bookmarkUrl, headers, body);
                    response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "bookmark response code " + response.code);
                throw new EdgeCommException(response.code);
            } else {
                // Only assets update the bookmark time that getVodBookmarkTime reports.
                if (playable.getType() == ItvObjectType.ASSET) setVodBookmarkTimeNow();
            }
        } catch (IOException ie) {
            ItvLog.w(TAG, ie.toString());
        }
    }

    /**
     * Skips playables whose end-credits duration is zero or less, otherwise posts an empty body to
     * the watched URL. A status of 400 or more throws, and an IOException is only logged.
     */
    public void setWatched(Playable playable, int position, boolean isWatched) throws EdgeCommException {
        if (playable.getEndCreditsDuration() <= 0) {
            ItvLog.d(TAG, "setWatched for playable SKIPPED! " + playable);
            return;
        }

        try {
            final URL bookmarkUrl = getSetWatchedUrl(playable, position, isWatched);
            final String body = "";
            Map<String, String> headers = new HashMap<>();

            Communicator.HttpResponse response = post(bookmarkUrl, headers, body);
            response.read();
            ItvLog.d(TAG, "watched response code " + response.code);
            if (response.code >= 400) {
                throw new EdgeCommException(response.code);
            }
        } catch (IOException ie) {
            ItvLog.w(TAG, ie.toString());
        }
    }

    /**
     * Reads bookmark.position from the reply and gives 0 when the request fails, the status is not
     * 200, the body is not JSON or the bookmark key is missing.
     */
    public int getRecordingsBookmark(TvRecording recording) {
        try {
            final URL bookmarkUrl = getGetUrlBookmark(recording.getId(), recording.getType());
            Map<String, String> headers = new HashMap<>();
            if (apiLevel >= SERVER_57) {
                headers.put("Content-Type", "application/xml");
            }

            Communicator.HttpResponse response = get(bookmarkUrl, headers);
            String body = response.read();
            ItvLog.d(TAG, "bookmark get response code " + response.code);
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "getBookmark " + response.code);
                if (doAutoLogin()) {
                    response = get(bookmarkUrl, headers);
                    response.read();
                }
            }
            if (response.code == 200) {
                try {
                    JSONObject bookmarkJson = new JSONObject(body);
                    if (bookmarkJson.has("bookmark")) {
                        return bookmarkJson.getJSONObject("bookmark").optInt("position", 0);
                    }
                } catch (JSONException e) {
                    ItvLog.w(TAG, "get recordings bookmark failed to parse " + body);
                }
            }
        } catch (IOException ie) {
            ItvLog.w(TAG, "Unable to get bookmark", ie);
        }
        return 0;
    }

    /**
     * From SERVER_57 up to below SERVER_60, non-assets use the fixed content path; otherwise id
     * and position go in the path, with a type parameter from SERVER_60 on. Example at SERVER_60
     * for asset 42 at 300: .../api/user/bookmark/42/300?type=vod.
     */
    @NonNull
    private URL getSetBookmarkUrl(Playable playable) throws MalformedURLException {
        Map<String, Object> params = null;
        if (apiLevel >= SERVER_57 && playable.getType() != ItvObjectType.ASSET && apiLevel < SERVER_60) {
            return getURL(getServiceAddress() + BOOKMARK_57, null);
        }
        if (apiLevel >= SERVER_60) {
            params = getBookmarkParametersMap(playable.getType());
        }
        String url = getServiceAddress() +
            BOOKMARK.replace("##CONTENT_ID##", String.valueOf(playable.getPlayableId()))
                .replace("##POSITION##", String.valueOf(playable.getPosition()));
        return getURL(url, params);
    }

    /**
     * Always adds the type parameter whatever the server rank, unlike the set path.
     */
    @NonNull
    private URL getGetUrlBookmark(String contentId, ItvObjectType type) throws MalformedURLException {
        Map<String, Object> params = getBookmarkParametersMap(type);
        String url = getServiceAddress() +
            BOOKMARK_GET.replace("##CONTENT_ID##", contentId);
        return getURL(url, params);
    }

    @NonNull
    private URL getSetWatchedUrl(Playable playable, int position, boolean isWatched) throws MalformedURLException {
        Map<String, Object> params = getBookmarkParametersMap(playable.getType());
        String postfix = IS_WATCHED.replace("##CONTENT_ID##", String.valueOf(playable.getPlayableId()))
            .replace("##POSITION##", String.valueOf(position))
            .replace("##ISWATCHED##", String.valueOf(isWatched));
        return getURL(getServiceAddress() + postfix, params);
    }

    /**
     * ASSET, VOD and MOVIE all become "vod"; TV_SCHEDULE and TV_CHANNEL become "tv_schedule"; any
     * other type sends the lower-cased toString of that type.
     */
    @NonNull
    private Map<String, Object> getBookmarkParametersMap(ItvObjectType type) {
        Map<String, Object> params = new HashMap<String, Object>();
        switch (type) {
            case ASSET:
            case VOD:
            case MOVIE:
                type = ItvObjectType.VOD;
                break;
            case TV_SCHEDULE:
            case TV_CHANNEL:
                type = ItvObjectType.TV_SCHEDULE;
                break;
        }
        params.put("type", type.toString().toLowerCase());
        return params;
    }

    private String getChildrenUrl(@NonNull CommonInfo commonInfo) {
        return getServiceAddress() + commonInfo.getChildren();
    }

    private String getDetailsUrl(@NonNull CommonInfo commonInfo) {
        return getServiceAddress() + commonInfo.getUri();
    }

    private String getTrailerUrl(@NonNull VideoDetails videoDetails) {
        return getServiceAddress() + videoDetails.getTrailer();
    }

    /**
     * Search adds only searchText to the usual paging and restriction parameters; getURLString
     * drops it when it is empty.
     */
    private Map<String, Object> getSearchPostfix(String searchText, boolean restricted,
                                                 Integer page, Integer size) {
        Map<String, Object> params = getPagingPostfixWithParams(page, restricted, size);
        params.put(PARAM_SEARCH, searchText);

        return params;
    }

    private Map<String, Object> getPagingPostfix(Integer page) {
        // Uses REQUEST_PAGE_SIZE and restricted=false.
        return getPagingPostfixWithParams(page, false, REQUEST_PAGE_SIZE);
    }

    private Map<String, Object> getPagingPostfixWithParams(Integer page, boolean restricted,
                                                           Integer size) {
        return getPagingPostfixWithParams(page, restricted, size, false);
    }


    /**
     * Example: page 2, size 50, restricted and grouped gives
     * groupBy=series&page=2&restricted=true&showAdultContent=false&size=50 once sorted.
     */
    private Map<String, Object> getPagingPostfixWithParams(Integer page, boolean restricted,
                                                           Integer size, boolean groupBy) {
        // getURLString sorts the keys, so the request always has the same parameter order
        Map<String, Object> params = getRestrictionPostfixParams(restricted);
        params.put(PARAM_PAGE, page);
        params.put(PARAM_SIZE, size);
        if (groupBy) {
            params.put(PARAM_VOD_FILTERS_GROUP_BY, PARAM_VOD_FILTERS_GROUP_BY_VALUE);
        }

        return params;
    }

    /**
     * Always sends showAdultContent=false; getAllPostfix is the only path that overrides it.
     */
    private Map<String, Object> getRestrictionPostfixParams(boolean restricted) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_RESTRICTED, restricted);
        params.put(PARAM_SHOW_ADULT, false);

        return params;
    }

    /**
     * Always groups by series. Selected filters are copied, sorted in VodFilterItem's natural
     * order and joined with commas, for example "3,7"; a null or empty list sends no filters
     * parameter. lang is the default locale's three-letter language code.
     */
    private Map<String, Object> getFiltersPostfix(Integer page, boolean restricted,
                                                  Integer size,
                                                  List<VodFilterItem> filterItemList) {
        Map<String, Object> params = getPagingPostfixWithParams(page, restricted, size, true);

        if (filterItemList != null && filterItemList.size() > 0) {

            List<VodFilterItem> list = new ArrayList<>(filterItemList);
            Collections.sort(list);

            StringBuilder filters = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                filters.append(list.get(i).getId());
                if (i != list.size() - 1)
                    filters.append(",");
            }
            // The value stored is the StringBuilder itself; getURLString turns it into text with
            // String.valueOf.
            params.put(PARAM_VOD_FILTERS, filters);
        }

        params.put(PARAM_VOD_FILTERS_LANG, Locale.getDefault().getISO3Language());

        return params;
    }

    /**
     * dateFrom is fixed at epgRequestTime, the creation time, so every page of a channel's EPG
     * shares the same start.
     */
    private Map<String, Object> getEpgPagingPostfix(Integer page) {
        //date from
        Map<String, Object> params = getPagingPostfix(page);
        params.put(PARAM_DATE_FROM, String.valueOf(epgRequestTime));

        return params;
    }

    /**
     * size is the number of whole minutes in the range, at least 1: from T to T+1 gives 1/60000 =
     * 0, raised to 1, while a three-hour range of 10800000 ms gives 180.
     */
    private Map<String, Object> getTimeFramePostfix(long start, long end) {
        return makeParams(
          PARAM_SIZE, Math.max(1, (end - start) / 60000),
          PARAM_DATE_FROM, start,
          PARAM_DATE_TO, end
        );
    }

    /**
     * Always asks for page 0 and replaces the restriction map's showAdultContent=false with the
     * caller's value.
     */
    private Map<String, Object> getAllPostfix(boolean restricted, boolean showAdult, int pageSize, boolean groupBy) {
        Map<String, Object> params = getPagingPostfixWithParams(0, restricted, pageSize, groupBy);
        params.put(PARAM_SHOW_ADULT, showAdult);

        return params;
    }

    /**
     * Returns 0 for a URL that has never filled a page.
     */
    private int getCurrentPage(String uri) {
        int page = 0;
        synchronized (mHash) {
            page = mHash.get(uri.hashCode(), 0);
        }
        return page;
    }

    private void incrementPage(String uri, JSONArray array) {
        incrementPage(uri, array.length(), REQUEST_PAGE_SIZE);
    }

    /**
     * Advances only after a full page: 50 items at page size 50 moves to the next page, while 49
     * leaves it, so the next call asks for the same page again.
     */
    private void incrementPage(String uri, int length, int pageSize) {
        if (length >= pageSize) {
            synchronized (mHash) {
                mHash.put(uri.hashCode(), mHash.get(uri.hashCode(), 0) + 1);
            }
        }
    }

    int testJsonIndex = 0;

    //========   Actions  ============

    /**
     * search in all vod list by entered keyword
     *
     * @param searchText    entered keyword
     * @param isRestricted  return list with parental control restrictions applied
     * @param rootItvObject rootItvObject ItvObject
     * @param pageNumber    page number in paged list
     * @param pageSize      number of objects per page
     * @param dateFrom      date from in millisecond
     * @return the found items
     */
    public JSONArray getNextSearchPage(String searchText, boolean isRestricted,
                                       ItvRootObject rootItvObject, int pageNumber,
                                       int pageSize, long dateFrom) throws EdgeCommException, IOException {
        String url = getSearchAddress(rootItvObject);
        Map<String, Object> params = getSearchPostfix(searchText, isRestricted, pageNumber, pageSize);
        switch (rootItvObject.getType()) {
            case LIVE_TV:
                long now = dateFrom;
                params.put(PARAM_DATE_FROM, String.valueOf(now));
                if (sessionDataManager.hasCatchupTV()) {
                    params.put(PARAM_CUTV_DATE_FROM, "0");
                }
                break;
            case VOD:
                if (DEFAULT_GROUP_BY) {
                    params.put(PARAM_VOD_FILTERS_GROUP_BY, PARAM_VOD_FILTERS_GROUP_BY_VALUE);
                }
                break;
        }
        URL url_ = getURL(url, params);
        return parseList(url_, rootItvObject);
    }


    /**
     * Get current EPG schedule
     *
     * @param commonObject The Itv Object of whom you want the schedule of
     * @return JSONArray of child entities
     */
    public JSONArray getCurrentEpgSchedule(TvChannel commonObject) throws EdgeCommException, IOException {
        // A one-millisecond window, which getTimeFramePostfix turns into size=1.
        long now = System.currentTimeMillis();
        return getTimeFrame(now, 1 + now, commonObject);
    }

    /**
     * Get next Epg page
     *
     * @param commonObject The Itv Object of whom you want the schedule of
     * @return JSONArray of child entities
     */
    public JSONArray getNextEpgPage(TvChannel commonObject) throws EdgeCommException, IOException {
        // The page counter is keyed on the children URL without parameters, so each channel keeps
        // its own position across calls.
        String url = getChildrenUrl(commonObject);
        int page = getCurrentPage(url);
        URL url_ = getURL(url, getEpgPagingPostfix(page));
        JSONArray childrenJson = parseList(url_, commonObject);
        incrementPage(url, childrenJson);
        return childrenJson;
    }

    /**
     * Collect the items and send them all in one big bulk
     *
     * @param all           the itemes to get as bulk
     * @param rootItvObject the root of them all
     * @throws EdgeCommException backoffice wasnt happy
     * @throws IOException       something wrong with the net
     */
    @NonNull
    public JSONArray getAsBulk(List<? extends CommonInfo> all, ItvRootObject rootItvObject) throws EdgeCommException, IOException {
        // Collects each item's URI in list order and delegates to the array form.
        String[] uris = new String[all.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = all.get(i).getUri();
        }
        return getAsBulk(uris, rootItvObject);
    }

    @NonNull
    public JSONArray getAsBulk(String[] uriList, ItvRootObject rootItvObject) throws EdgeCommException, IOException {
        // our browsing URL
        JSONObject outerObject = new JSONObject();
        JSONObject middleObject = new JSONObject();
        JSONObject innerObject = new JSONObject();
        try {
            innerObject.put("uri", new JSONArray(Arrays.asList(uriList)));
            middleObject.put("urilist", innerObject);
            outerObject.put("multibrowse", middleObject);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return parseBulkGet(rootItvObject, outerObject);
    }

    public JSONObject getDetails(CommonInfo commonObject) throws EdgeCommException, IOException {
        // Goes straight to the network, never through the cache, and returns the reply's content
        // object.
        String url = getDetailsUrl(commonObject);
        return parseObject(url);
    }

    /**
     * Get first child of the object and its details.
     *
     * @param commonObject br & series objects
     * @return details of the first child, or an empty object
     * @throws EdgeCommException backoffice error
     * @throws IOException       network error
     */
    public JSONObject getFirstPlayable(CommonInfo commonObject) throws EdgeCommException, IOException {
        // Fetches the children without paging parameters, parses the first one and returns its
        // details; parse or reflection errors are logged and give an empty object.
        JSONObject retVal = new JSONObject();
        try {
            URL url_ = getURL(getChildrenUrl(commonObject), null);
            JSONArray children = parseList(url_, commonObject);
            if (children.length() > 0) {
                JSONObject childJson = children.getJSONObject(0);
                ItvCommonObject child = ItvJSONParser.parse(ItvCommonObject.class, childJson);
                retVal = getDetails(child);
            }

        } catch (JSONException | NoSuchMethodException | IllegalAccessException
          | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return retVal;
    }

    public JSONObject getTrailer(VideoDetails videoDetails) throws EdgeCommException, IOException {
        String url = getTrailerUrl(videoDetails);
        return parseObject(url);
    }

    /**
     * Covers startTime up to epgRequestTime, an empty range unless a follow moved startTime back;
     * any failure gives an empty array.
     */
    public JSONArray getReverseEpg(TvChannel channel) {
        try {
            return getTimeFrame(startTime, epgRequestTime, channel);
        } catch (EdgeCommException | IOException e) {
            return new JSONArray();
        }
    }

    public JSONArray getTimeFrame(long from, long to, TvChannel channel) throws EdgeCommException, IOException {
        // Uses the channel's children URL with size, dateFrom and dateTo parameters; the channel
        // is also passed as cache parent.
        String url = getChildrenUrl(channel);
        JSONArray childrenJson = parseList(getURL(url, getTimeFramePostfix(from, to)), channel);
        ItvLog.d(TAG, "reverse epg for " + channel.getCallSign() + " from " + from + " to " + to + " contains " + childrenJson.length() + " items");
        return childrenJson;
    }

    /**
     * Get all children of the object
     *
     * @param commonObject Get all objects from Edge
     */
    public JSONArray getAll(CommonInfo commonObject) throws EdgeCommException, IOException {
        return getAll(commonObject, false);
    }

    /**
     * Get all children of the object, optionally with parental restrictions.
     */
    public JSONArray getAll(CommonInfo commonObject, boolean restricted) throws EdgeCommException, IOException {
        // Unrestricted, adult content hidden, a single REQUEST_PAGE_SIZE_ALL page, grouping as the
        // server level allows.
        return getAll(commonObject, restricted, false, REQUEST_PAGE_SIZE_ALL, isGroupBy());
    }



    public JSONArray getAll(CommonInfo commonObject, boolean restricted,
                            boolean showAdultContent, int pageSize, boolean groupBy) throws EdgeCommException, IOException {
        // The parent is passed on, so a Cacheable parent can have its child list served from the
        // cache.
        String url = getChildrenUrl(commonObject);
        return parseList(getURL(url, getAllPostfix(restricted, showAdultContent, pageSize, groupBy)), commonObject);
    }

    /**
     * Bulk get.
     *
     * @param rootItvObject root item for defining bulk urls.
     * @param outerObject   the bulk request body.
     * @return the list of items
     * @throws EdgeCommException backoffice error
     * @throws IOException       network error
     */
    @NonNull
    private JSONArray parseBulkGet(ItvRootObject rootItvObject, JSONObject outerObject) throws EdgeCommException, IOException {
        // prepare the json object
        URL url_ = getBulkGetAddress(rootItvObject);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            JSONArray contentArray;
            String body = outerObject.toString();
            Communicator.HttpResponse response = post(url_, headers, body);
            String listBody = response.read();
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "bulk " + response.code);
                if (doAutoLogin()) {
                    response = post(url_, headers, body);
                    listBody = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "bulk " + response.code);
                throw new EdgeCommException(response.code);
            }
            ItvLog.i(TAG, "response length " + listBody.getBytes().length);
            outerObject = new JSONObject(listBody);
            outerObject = outerObject.getJSONObject("contents");
            contentArray = outerObject.optJSONArray("content");
            // The server may send content as an array or as a single object; a single object is
            // wrapped so callers always get an array.
            if (contentArray == null) {
                contentArray = new JSONArray();
                contentArray.put(outerObject.getJSONObject("content"));
            }
            return contentArray;
        } catch (IOException | JSONException e) {
            throw new EdgeCommException(e);
        }
    }

    @NonNull
    public JSONArray parseList(@NonNull URL url) throws EdgeCommException {
        return parseList(url, null);
    }

    /**
     * Parse a list and return a JSONArray of the children
     *
     * @param url the url!
     * @return the JSON array
     * @throws EdgeCommException EdgeCommException
     */
    @NonNull
    public JSONArray parseList(@NonNull URL url, @Nullable CommonInfo parent) throws EdgeCommException {
        JSONObject root = null;
        JSONArray childrenArray = null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            Communicator.HttpResponse response = getWithCache(url, headers, parent);
            String listBody = response.read();
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "parseList " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    listBody = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "parseList " + response.code);
                throw new EdgeCommException(response.code);
            }
            root = new JSONObject(listBody);
            root = root.getJSONObject("contents");
            childrenArray = root.optJSONArray("content");
            // A single content object is wrapped into a one-element array; if that object is also
            // missing, the new empty array is what gets returned.
            if (childrenArray == null) {
                childrenArray = new JSONArray();
                childrenArray.put(root.getJSONObject("content"));
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        if (childrenArray == null) {
            childrenArray = new JSONArray();
        }
        return childrenArray;
    }

    public JSONObject parseUri(String uri) throws EdgeCommException, IOException {
        // A null or empty URI is reported as a 404 without any request being sent.
        if (uri == null || uri.isEmpty()) {
            throw new EdgeCommException(404);
        }

        String browse = getServiceAddress() + uri;
        return parseObject(browse);
    }


    /**
     * Returns the content object of the reply. A status of 400 or more throws with its body, an
     * IOException is wrapped, and a body that is not JSON gives an empty object.
     */
    private JSONObject parseObject(String uri) throws EdgeCommException, IOException {
        JSONObject object = new JSONObject();
        URL url_ = getURL(uri, null);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            Communicator.HttpResponse response = get(url_, headers);
            String body = response.read();
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "parseObject " + response.code);
                if (doAutoLogin()) {
                    response = get(url_, headers);
                    body = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "parseObject response code: " + response.code);
                throw new EdgeCommException(new EdgeCommError(response.code, body));
            }
            object = new JSONObject(body);
            object = object.getJSONObject("content");
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return object;
    }

    /**
     * Gets a thumbnail URI of the given object without offsets.
     * <p>
     * Use {@link #getThumbnail(CommonInfo, ImageUsage, int, int, int, int)} instead.
     */
    @Deprecated
    public String getThumbnail(CommonInfo commonItvObject, ImageUsage usage, int width, int height) {
        return getThumbnail(commonItvObject, usage, width, height, 0, 0);
    }

    /**
     * From SERVER_60 the URL is built from the image for that usage: prefix p, 320x180, offsets
     * 0,0, suffix s and format jpg give p/320/180/0/0/s.jpg, and any positive offset switches the
     * format to png. Earlier servers use the object's thumbnail path with width and height query
     * values.
     */
    public String getThumbnail(CommonInfo commonItvObject, ImageUsage usage, int width, int height, int x, int y) {
        if (commonItvObject == null) {
            return null;
        }

        final String retVal;
        if (apiLevel >= SERVER_60) {
            final ItvCommonObject.Image image = commonItvObject.getImage(usage);
            if (image == null) {
                return null;
            }

            String format = image.format;
            if (x > 0 || y > 0) {
                format = "png";
            }

            retVal = image.prefix + "/" + width + "/" + height + "/" + x + "/" + y + "/" + image.suffix + "." + format;
        } else {
            if (commonItvObject.getType() == ItvObjectType.TV_CHANNEL) {
                // Only TV channels are fitted inside a 1.75 width-to-height box before the size
                // goes into the query.
                Point point = fixAspect(width, height, 1.75d);
                width = point.x;
                height = point.y;
            }

            String thumb = commonItvObject.getThumbnail();
            if (thumb != null) {
                retVal = this.getServiceAddress() + thumb + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
            } else {
                retVal = null;
            }
        }

        return retVal;
    }

    /**
     * Shrinks one side so the result has the given aspect. 400x300 is narrower than 1.75, so the
     * height becomes (int)(400/1.75) = 228; 350x100 is wider, so the width becomes 175. A zero
     * height gives a width of 0.
     */
    private Point fixAspect(int width, int height, double aspect) {
        float aspectCalc = (float) width / (float) height;
        if (aspectCalc < aspect) {
            height = (int) ((double) width / aspect);
        } else {
            width = (int) ((double) height * aspect);
        }
        return new Point(width, height);
    }

    @Deprecated
    public String getThumbnailHash(CommonInfo commonItvObject, ImageUsage usage, int width, int height) {
        return getThumbnailHash(commonItvObject, usage, width, height, 0, 0);
    }

    /**
     * Builds a key for the image at that size: from SERVER_60 with an image it is
     * source/width/height/x/y, otherwise the thumbnail path with the width and height query. A
     * null thumbnail makes the text "null?width=...".
     */
    public String getThumbnailHash(CommonInfo commonItvObject, ImageUsage usage, int width, int height, int x, int y) {
        String retVal = null;
        boolean hashByImage = false;
        if (apiLevel >= SERVER_60) {
            ItvCommonObject.Image image = commonItvObject.getImage(usage);
            if (image != null) {
                hashByImage = true;
                retVal = image.source + "/" + width + "/" + height + "/" + x + "/" + y;
            }
        }

        if (!hashByImage) {
            retVal = commonItvObject.getThumbnail() + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
        }

        return retVal;
    }

    /**
     * Same key as the instance form with the blur flag appended, for example src/320/180/0/0/true,
     * or &blur=true on the thumbnail form.
     */
    @NonNull
    public static String getThumbnailHash(@NonNull CommonInfo commonItvObject, ImageUsage usage,
                                          int width, int height, int x, int y, boolean blur) {
        if (apiLevel >= SERVER_60) {
            ItvCommonObject.Image image = commonItvObject.getImage(usage);
            if (image != null) {
                return image.source + "/" + width + "/" + height + "/" + x + "/" + y + "/" + blur;
            }
        }

        return commonItvObject.getThumbnail() + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height + THUMBNAIL_BLUR + blur;
    }

    /**
     * Returns the device JSON plus accountId, password and type, or null before a successful
     * doLogin (type still null) or when a put fails.
     */
    public JSONObject getAccountData() {
        if (deviceData == null || type == null) {
            return null;
        }
        final JSONObject followJson = deviceData.toJSON();
        try {
            followJson.put("accountId", accountId);
            followJson.put("password", password);
            followJson.put("type", type.value);
        } catch (JSONException ex) {
            return null;
        }

        return followJson;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Sends the purchase as a GET to the clientQuery servlet; a status of 400 or more gives false,
     * and a body containing status=success gives true.
     */
    private boolean purchaseASQ(ItvObjectType type, String assetId, boolean isShareFlagSet, double price) {
        try {
            final URL asqPurchaseUrl = getASQPurchaseAddress(type, assetId, isShareFlagSet, price);
            Communicator.HttpResponse response = get(asqPurchaseUrl, null);
            String asqResponseBody = response.read();
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "purchaseASQ " + response.code);
                if (doAutoLogin()) {
                    response = get(asqPurchaseUrl, null);
                    asqResponseBody = response.read();
                }
            }

            if (response.code >= 400) {
                ItvLog.e(TAG, "ASQ Purchase Error: " + response.code);
                return false;
            }

            if (asqResponseBody.contains("status=success")) {
                return true;
            }
        } catch (IOException ie) {
            ItvLog.e(TAG, ie.toString());
        }
        return true;
    }


    /**
     * The clientQuery purchase runs first only when the session's server version is the empty
     * string, and its result is only logged. The JSON purchase then decides the outcome: 418 gives
     * "{}", below 300 gives the body, 409 throws the parsed error, anything else throws the code.
     */
    public String purchase(JSONObject assetJson, ItvObjectType itvObjectType, String assetId,
                           boolean isShareFlagSet, double price) throws EdgeCommException, IOException {

        // First we try to deal with ASQ
        if (sessionDataManager.getServerVersion().equals("")) {
            boolean success = purchaseASQ(itvObjectType, assetId, isShareFlagSet, price);
            ItvLog.d(TAG, "ASQ purchase successful " + success);
        }
        final URL purchaseUrl = getPurchaseAddress();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            ItvLog.d(TAG, assetJson.toString());
            Communicator.HttpResponse response = post(purchaseUrl, headers, assetJson.toString());
            int returnCode = response.code;
            String body = response.read();
            if (returnCode == 418) {
                return "{}";
            } else if (returnCode < 300) {
                return body;
            } else {
                if (returnCode == 409) {
                    final EdgeCommError error = makeError(returnCode, body);
                    ItvLog.w(TAG, error.toString());
                    throw new EdgeCommException(error);
                }
                ItvLog.w(TAG, "" + response.code);
                throw new EdgeCommException(response.code);
            }
        } catch (IOException ie) {
            ItvLog.w(TAG, ie.toString());
            throw new EdgeCommException(ie);
        }
    }

    /**
     * Posts the given JSON, re-sends once after a 403 if doAutoLogin reports success, throws on
     * 400 or more, and returns contents.content as an array; IO and JSON errors become
     * EdgeCommException.
     */
    public JSONArray getRecordingTasksInfo(JSONObject assetJson) throws MalformedURLException, EdgeCommException {

        final URL getRecTasksUrl = getRecordingTasksInfoAddress();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            JSONArray contentArray;
            String body = assetJson.toString();
            Communicator.HttpResponse response = post(getRecTasksUrl, headers, body);
            String resultBody = response.read();
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "rec info " + response.code);
                if (doAutoLogin()) {
                    response = post(getRecTasksUrl, headers, body);
                    resultBody = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "rec info " + response.code);
                throw new EdgeCommException(response.code);
            } else {
                ItvLog.i(TAG, "response length " + resultBody.getBytes().length);
                assetJson = new JSONObject(resultBody);
                assetJson = assetJson.getJSONObject("contents");
                contentArray = assetJson.optJSONArray("content");
                if (contentArray == null) {
                    contentArray = new JSONArray();
                    contentArray.put(assetJson.getJSONObject("content"));
                }
                return contentArray;
            }
        } catch (IOException | JSONException e) {
            throw new EdgeCommException(e);
        }
    }

    /**
     * Same flow as getRecordingTasksInfo, aimed at the recording list endpoint.
     */
    public JSONArray getRecordingAssetsInfo(JSONObject assetJson) throws MalformedURLException, EdgeCommException {

        final URL getRecAssetsUrl = getRecordingAssetsInfoAddress();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            JSONArray contentArray;
            String body = assetJson.toString();
            Communicator.HttpResponse response = post(getRecAssetsUrl, headers, body);
            String resultBody = response.read();
            if (response.code == 403) {
                // try autologin
                ItvLog.i(TAG, "rec info " + response.code);
                if (doAutoLogin()) {
                    response = post(getRecAssetsUrl, headers, body);
                    resultBody = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "rec info " + response.code);
                throw new EdgeCommException(response.code);
            } else {
                ItvLog.i(TAG, "response length " + resultBody.getBytes().length);
                assetJson = new JSONObject(resultBody);
                assetJson = assetJson.getJSONObject("contents");
                contentArray = assetJson.optJSONArray("content");
                if (contentArray == null) {
                    contentArray = new JSONArray();
                    contentArray.put(assetJson.getJSONObject("content"));
                }
                return contentArray;
            }
        } catch (IOException | JSONException e) {
            throw new EdgeCommException(e);
        }
    }

    public DeviceFollowData getDeviceData() {
        return deviceData;
    }

    /**
     * get Device Name
     */
    public String getDeviceName() {
        // Gives "" rather than null before doLogin has stored device data.
        if (deviceData == null) {
            return "";
        }
        return deviceData.getDeviceName();
    }

    /**
     * Posts this device's id and the given cast device id and returns device.vuId from the reply.
     * The status code is not examined, so a body without that field raises JSONException.
     */
    public String getDeviceVuId(String otdDeviceId) throws IOException, JSONException {
        Log.i(TAG, "getDeviceVuid()");
        final JSONObject phoneJson = new JSONObject();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        String getDeviceVuidUrl = getServiceAddress() + GET_DEVICE_VUID;
        final URL url = getURL(getDeviceVuidUrl, null);

        phoneJson.put("deviceId", sessionDataManager.getDeviceId());
        phoneJson.put("castDeviceId", otdDeviceId);
        ItvLog.d(TAG, String.format("VUID sent (url: %s), (headers: %s), (jsonBody: %s)", url, new JSONObject(headers), phoneJson));
        final Communicator.HttpResponse response = post(url, headers, phoneJson.toString());
        return new JSONObject(response.read()).getJSONObject("device").getString("vuId");
    }


    // VOD Stuff
    /**
     * Asynchronously fetches the available VOD filters.
     */
    public Promise<VodFilterResult> getAvailableFiltersPromise(
        final boolean restricted, final ArrayList<VodFilterItem> vodFilterItems) {
        // Runs on the bus network pipeline and asks for page 0 with size 0; size 0 is still sent
        // because "0" is not empty text.
        return mBus.network.makePromise(new Callable<Promise<VodFilterResult>>() {
            @Override
            public Promise<VodFilterResult> call() throws Exception {
                URL url = getVodFiltersAddress(0, restricted, 0, vodFilterItems);
                // A null parent means this read always goes to the network.
                final VodFilterResult result = getVodFilterResult(url, 0, null);
                return Promise.forValue(result);

            }
        });
    }

    /**
     * filterItemList - list of item which where selected in a filter UI and restricted param => parental filter
     * based on above params this method will return a string URL
     */
    private String generateCatchFilterUrl(boolean restricted, List<VodFilterItem> filterItemList) {
        StringBuilder sb = new StringBuilder();
        sb.append(getServiceAddress()).append(VOD_FILTERS_URL).append(restricted);
        List<Long> filterInt = new ArrayList<Long>();
        for (VodFilterItem i : filterItemList) filterInt.add(i.getId());
        Collections.sort(filterInt);
        for (Long filterId : filterInt) sb.append(filterId).append('/');
        return sb.toString();
    }

    /**
     * Fetches and parses the VOD filter result from the given url.
     */
    @NonNull
    public VodFilterResult getVodFilterResult(URL url, int page, CommonInfo parent) throws IOException, EdgeCommException, JSONException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        final Communicator.HttpResponse response = getWithCache(url, headers, parent);
        ItvLog.d(TAG, "Got " + response.code + " while getting vod filters result - " + url.toString());
        if (response.code == 403) {
            doAutoLogin();
        } else if (response.code != 200) {
            throw new EdgeCommException(response.code);
        }
        String body = response.read();
        JSONObject object = new JSONObject(body);
        object = object.getJSONObject("result");
        return new VodFilterResult(object, page);
    }

    /**
     * Fetches one page of a season or series children list and returns the contents object.
     * Statuses of 400 or more throw, an IOException is wrapped, and a body that is not JSON gives
     * an empty object, which makes callers' getBoolean("hasNextPage") throw.
     */
    public JSONObject getVodSeasonResult(String children, int pageNum, boolean restricted, int pageSize) throws EdgeCommException {
        try {
            URL url = getURL(getServiceAddress() + children, getPagingPostfixWithParams(pageNum, restricted, pageSize));
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            Communicator.HttpResponse response = get(url, headers);
            String body = response.read();
            if(response.code == 403) {
                // try to re-login
                ItvLog.i(TAG, "getVodSeasonResult " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    body = response.read();
                }
            }
            if (response.code >= 400) {
                ItvLog.w(TAG, "getVodSeasonResult " + response.code);
                throw new EdgeCommException(response.code);
            }
            JSONObject seasonObj = new JSONObject(body);
            JSONObject contentsObj = seasonObj.getJSONObject("contents");
            return contentsObj;
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return new JSONObject();
    }

    /**
     * Runs on the network pipeline; the next-item JSON's contents object becomes a BingeObject,
     * and a missing contents key rejects the promise.
     */
    public Promise<BingeObject> createBingePromise(final Playable playable, final boolean restricted) {
        return mBus.network.makePromise(new Callable<Promise<BingeObject>>() {
            @Override
            public Promise<BingeObject> call() throws Exception {
                JSONObject bingeJson = getBingeJSON(playable.getContentId(), restricted, playable.getType());
                bingeJson = bingeJson.getJSONObject("contents");
                return Promise.forValue(new BingeObject(bingeJson));
            }
        });
    }

    private JSONObject createBingeTestJSON(String contentId, boolean restricted, ItvObjectType type) throws Exception {
        return getBingeJSON(contentId, restricted, type);
    }

    /**
     * Throws on 400 or more before the body is read; otherwise returns the whole reply object.
     */
    private JSONObject getBingeJSON(String contentId, boolean restricted, ItvObjectType type) throws Exception {
        URL url = getURL(getServiceAddress() + BINGE, getBingePostfix(contentId, restricted, type));
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        Communicator.HttpResponse response = get(url, headers);
        if (response.code >= 400) {
            ItvLog.w(TAG, "parseList " + response.code);
            throw new EdgeCommException(response.code);
        }
        String body = response.read();
        JSONObject resultJsonObject = new JSONObject(body);
        return resultJsonObject;
    }

    private Map<String, Object> getBingePostfix(String contentId, boolean restricted,
                                                ItvObjectType type) {
        Map<String, Object> params = getRestrictionPostfixParams(restricted);
        params.put(PARAM_CONTENT_ID, contentId);
        // The enum itself is stored; getURLString writes it with String.valueOf.
        params.put(PARAM_CONTENT_TYPE, type);

        return params;
    }

    /**
     * Fetches all the seasons of the specified series.
     */
    public Promise<ItvVodSeriesObject> createBrowseSeriesPromise(
        final ItvVodSeriesObject series, final VodAsset suggestedVod, final boolean restricted) {
        final ItvList<ItvVodSeasonObject> all = new ItvList<>();
        // Runs on the caller's thread before the request is queued, so paging state is reset
        // before any page is fetched.
        series.resetPaging();
        return getNetwork().makePromise(new Callable<Promise<ItvVodSeriesObject>>() {
            @Override
            public Promise<ItvVodSeriesObject> call() throws Exception {
                boolean hasMore = true;
                int curPage = 0;
                ItvVodSeriesObject newSeriesObj = series;
                // A series known only by URI has no children path yet, so its details are loaded
                // first to get one.
                if (TextUtils.isEmpty(newSeriesObj.getChildren())) {
                    newSeriesObj = ItvJSONParser.parse(
                        ItvVodSeriesObject.class, getDetails(series));
                }
                while (hasMore) {
                    final JSONObject vodSeasonResult = getVodSeasonResult(
                        newSeriesObj.getChildren(), curPage, restricted, REQUEST_PAGE_SIZE);
                    hasMore = vodSeasonResult.getBoolean("hasNextPage");
                    JSONArray contentsArr = vodSeasonResult.optJSONArray("content");
                    // A page with no content array stops the loop, since nothing further can be
                    // paged.
                    if (contentsArr == null) {
                        contentsArr = new JSONArray();
                        hasMore = false;
                    }

                    all.parseFromJSONArray(contentsArr, ItvVodSeasonObject.class, ItvList.NO_IGNORE_TYPES);

                    if (!hasMore) {
                        JSONObject seriesBack = vodSeasonResult.getJSONObject("series");
                        if (seriesBack != null) {
                            newSeriesObj = ItvJSONParser.parse(ItvVodSeriesObject.class, seriesBack);
                            if (all.isEmpty() && newSeriesObj.isRestricted()) {
                                throw new ParentallyRestrictedException("Serial is restricted");
                            }
                        }
                    }
                    ++curPage;
                }

                // Find season belonging to suggested vod
                String suggestedSeasonUri = suggestedVod != null ? suggestedVod.getSeasonUri() : null;
                if (!TextUtils.isEmpty(suggestedSeasonUri)) {
                    // indexOfUri gives a negative index when the suggested season is absent, and
                    // the series index is then left as it was.
                    int suggestedSeasonIdx = all.indexOfUri(suggestedSeasonUri);
                    if (suggestedSeasonIdx >= 0) {
                        ItvLog.d(TAG, "Set season index of suggested VOD: " + suggestedSeasonIdx);
                        newSeriesObj.setSuggestedSeasonIdx(suggestedSeasonIdx);
                    }
                }

                newSeriesObj.setHasNextPage(false);
                return Promise.forValue(newSeriesObj);
            }
        }).then(new Functions.F1<ItvVodSeriesObject, ItvVodSeriesObject>() {
            @Override
            public ItvVodSeriesObject apply(@Nullable ItvVodSeriesObject series) {
                // all is filled by the callable; this step appends it to the seasons list of the
                // series the callable resolved, which may be a freshly parsed object rather than
                // the one passed in.
                series.getSeasonsList().addAll(all);
                return series;
            }
        });
    }


    /**
     * Fetches all the episodes of the specified season.
     *
     * @param forSeason existing season object we wish to obtain episodes for
     * @param suggestedVod
     * @param restricted
     */
    public Promise<ItvVodSeasonObject> createBrowseSeasonPromise(@NonNull final ItvVodSeasonObject forSeason,
                                                                 @Nullable final VodAsset suggestedVod,
                                                                 final boolean restricted) {
        // Starts from the episodes the season already holds, lets getSeasonEpisodes append further
        // pages, and only then replaces the season's episode list in one step.
        return getNetwork().makePromise(new Callable<Promise<ItvVodSeasonObject>>() {
            @Override
            public Promise<ItvVodSeasonObject> call() throws Exception {
                final ItvList<ItvVodAssetObject> episodesOut = new ItvList<>(forSeason.getEpisodeList());
                getSeasonEpisodes(forSeason, episodesOut, suggestedVod, restricted);
                return Promise.forValue(forSeason).then(new Functions.F1<ItvVodSeasonObject, ItvVodSeasonObject>() {
                    @Override
                    public ItvVodSeasonObject apply(@Nullable ItvVodSeasonObject unlessSeason) {
                        // season itself doesnt change, episode list does.
                        forSeason.replaceAllEpisodes(episodesOut);
                        return unlessSeason;
                    }
                });
            }
        });
    }

    /**
     * used by {@link #createBrowseSeasonPromise(ItvVodSeasonObject, VodAsset, boolean)}
     */
    private void getSeasonEpisodes(@NonNull ItvVodSeasonObject series,
                                   @NonNull ItvList<ItvVodAssetObject> episodesOut,
                                   @Nullable VodAsset suggestedVod,
                                   boolean restricted) throws EdgeCommException, JSONException {
        if(series.hasNextPage()){
            JSONObject vodSeasonResult = getVodSeasonResult(series.getChildren(),
                series.getNextPageNumber(), restricted, REQUEST_PAGE_SIZE);

            JSONObject season = vodSeasonResult.getJSONObject("season"); // used to get suggested episode idx
            // suggIdx is one-based: 3 becomes 2, while 1, 0 or a missing value all end up as index
            // 0 after the check below.
            int suggestedEpisodeIdx = season.optInt("suggIdx", 0) - 1; //result is one based.
            series.setSuggestedEpisodeIdx(suggestedEpisodeIdx > 0 ? suggestedEpisodeIdx : 0);
            List<ItvCommonObject.Image> images = new ArrayList<ItvCommonObject.Image>();
            try {
                JSONObject imageJson = season.getJSONObject("images");
                JSONArray imagesJson = imageJson.getJSONArray("image");
                // A reference comparison: only the mapper's shared default array is skipped, not
                // every empty array.
                if (imagesJson != ResponseDataMapper.DEFAULT_JSON_ARRAY) {
                    for (int i = 0; i < imagesJson.length(); ++i) {
                        try {
                            ItvCommonObject.Image image = new ItvCommonObject.Image(imagesJson.getJSONObject(i));
                            // Only direct images are kept; a bad entry is logged and skipped
                            // without dropping the others.
                            if (image.direct) {
                                images.add(image);
                            }
                        } catch (JSONException e) {
                            ItvLog.w(getClass().getSimpleName(), "Invalid image JSON: " + e.toString());
                        } catch (IllegalArgumentException e) {
                            ItvLog.w(getClass().getSimpleName(), "Invalid image usage: " + e.toString());
                        }
                    }
                }
            }
            catch (JSONException e) {
                ItvLog.w(getClass().getSimpleName(), "Invalid image JSON: " + e.toString());
            }
            series.setImages(images);
            series.setHasNextPage(vodSeasonResult.getBoolean("hasNextPage"));
            episodesOut.parseFromJSONArray(vodSeasonResult.getJSONArray("content"), ItvVodAssetObject.class, ItvList.NO_IGNORE_TYPES);

            // Find episode belonging to suggested vod
            String suggestedEpisodeUri = suggestedVod != null ? suggestedVod.getUri() : null;
            if(!TextUtils.isEmpty(suggestedEpisodeUri))
            {
                // A suggested VOD found among the loaded episodes overrides the server's suggested
                // index.
                int episodeIdx = episodesOut.indexOfUri(suggestedEpisodeUri);
                if(episodeIdx >= 0)
                {
                    ItvLog.d(TAG, "Set episode index of suggested VOD: " + episodeIdx);
                    series.setSuggestedEpisodeIdx(episodeIdx);
                }
            }

            // Suggested episode is not loaded yet: fetch the next page, or fall back to the first episode
            if(series.getSuggestedEpisodeIdx() >= episodesOut.size())
            {
                if(series.hasNextPage())
                {
                    getSeasonEpisodes(series, episodesOut, suggestedVod, restricted);
                }
                else
                {
                    series.setSuggestedEpisodeIdx(0);
                }
            }
        }
    }

    /**
     * Requests the VideoDetails for the given CommonInfo through the default data manager of its type.
     */
    private Promise<VideoDetails> createDetailsPromise(final CommonInfo itvObject) {
        return getNetwork().makePromise(new Callable<Promise<VideoDetails>>() {
            @Override
            public Promise<VideoDetails> call() throws Exception {
                VideoDetails videoDetails = (VideoDetails) itvObject.getType().getDefaultDataManager().get(itvObject);
                // check if video has trailer
                if (videoDetails instanceof ItvVodAssetObject && videoDetails.hasTrailer()) {
                    ItvVodAssetObject vod = (ItvVodAssetObject) videoDetails;
                    // Get the trailer / advertisement
                    VodCategoriesManager.getTrailerObject(ItvEdgeManager.this, vod);
                }
                if (ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60
                  && videoDetails instanceof TvRecording && videoDetails instanceof Playable) {
                    int recordingBookmarkTime = getRecordingsBookmark((TvRecording) videoDetails);
                    ((Playable) videoDetails).setPosition(recordingBookmarkTime);
                }
                return Promise.forValue(videoDetails);
            }
        });
    }

    /**
     * Creates an async PromiseGroup that resolves VideoDetails for the specified item.
     */
    public Promise<VideoDetails> createPresentDetailsPromise(
        CommonInfo selectedRowItem, final boolean restricted) {
        Promise<ItvVodSeriesObject> seriesPromise;
        Promise<ItvVodSeasonObject> seasonPromise;

        ItvVodAssetObject initialVod = null;
        ItvVodSeriesObject suggestedSeries = null;
        VodAsset suggestedVod = null;
        Promise<VideoDetails> detailsPromise;

        // If we have a vod, initiate the search for the suggested episode and season
        if (selectedRowItem instanceof ItvVodAssetObject) {
            initialVod = (ItvVodAssetObject) selectedRowItem;
            suggestedVod = initialVod;
            if (initialVod.getSeries() != null)
                seriesPromise = Promise.forValue(initialVod.getSeries());
            else {
                // otherwise create a series with a suggested VOD to be found within (same season)
                String vodSeriesUri = initialVod.getSeriesUri();
                if (!TextUtils.isEmpty(vodSeriesUri)) {
                    suggestedSeries = new ItvVodSeriesObject(vodSeriesUri, null);
                    seriesPromise = createBrowseSeriesPromise(suggestedSeries,
                        (VodAsset) selectedRowItem, restricted);
                } else seriesPromise = null;
            }
        }
        // if we have a series, initiate the search for the suggested episode (no suggested season)
        else if (selectedRowItem.getType() == ItvObjectType.VOD_SERIES) {
            suggestedSeries = (ItvVodSeriesObject) selectedRowItem;
            seriesPromise = createBrowseSeriesPromise(suggestedSeries, suggestedVod, restricted);
        } else {
            seriesPromise = null;
        }

        // From here on seriesPromise is never null, which the later also() calls and the
        // PromiseGroup rely on.
        if (seriesPromise == null) {
            seriesPromise = Promise.forValue(null);
        }

        final VodAsset _suggestedVod = suggestedVod;

        // If the vod already has its season, use it and point the suggested index at the selected vod
        if (initialVod != null && initialVod.getSeason() != null) {
            ItvVodSeasonObject season = initialVod.getSeason();

            // fetch the correct episode based on the selected VOD URI
            int idx = season.getEpisodeList().indexOfUri(initialVod.getUri());
            season.setSuggestedEpisodeIdx(idx);
            seasonPromise = Promise.forValue(initialVod.getSeason());
        } else {
            // Without a known season, the series' suggested season is browsed; a null series makes
            // the season null too.
            seasonPromise = seriesPromise.also(new Functions.F1<Promise<ItvVodSeasonObject>, ItvVodSeriesObject>() {
                @Override
                public Promise<ItvVodSeasonObject> apply(ItvVodSeriesObject argSeriesObject) {
                    if (argSeriesObject != null) {
                        ItvVodSeasonObject season = argSeriesObject.getSeasonsList()
                            .get(argSeriesObject.getSuggestedSeasonIdx());
                        return createBrowseSeasonPromise(season, _suggestedVod, restricted);
                    }
                    return Promise.forValue(null);
                }
            });
        }

        // once details are completed
        detailsPromise = seasonPromise.also(new Functions.F1<Promise<VideoDetails>, ItvVodSeasonObject>() {
            @Override
            public Promise<VideoDetails> apply(@Nullable ItvVodSeasonObject season) {
                int suggestedEpisodeIdx = -1;
                CommonInfo theObject = null;

                // Select object
                if (season != null) {
                    // Clamps to the last loaded episode: 10 episodes with suggested index 12 gives
                    // 9, while an empty list gives -1 and the suggested VOD is used instead.
                    suggestedEpisodeIdx = Math.min(season.getEpisodeList().size() - 1, season.getSuggestedEpisodeIdx());
                }
                if (suggestedEpisodeIdx >= 0) {
                    theObject = season.getEpisodeList().get(suggestedEpisodeIdx);
                } else {
                    theObject = _suggestedVod;
                }

                // Falls back to the selected item itself when there is neither an episode nor a
                // suggested VOD.
                if (theObject == null) {
                    theObject = selectedRowItem;
                }
                // ...now, finally, request details for the object.
                return createDetailsPromise(theObject);
            }
        });

        // join series, season, details
        return new PromiseGroup<VideoDetails, Object>(new Functions.FN<Future<VideoDetails>, Future<Object>>() {

            @Override
            public Future<VideoDetails> apply(Future<Object>... futures) {
                VideoDetails retVal;

                try {
                    retVal = (VideoDetails) futures[0].get();
                } catch (Exception e) {
                    return new HopelessFuture<>(e);
                }

                if (retVal instanceof ItvVodAssetObject) {
                    ItvVodAssetObject finalResult = (ItvVodAssetObject) retVal;

                    try {
                        finalResult.setSeason((ItvVodSeasonObject) futures[1].get());
                    } catch (Exception ignore) {
                    }

                    // Set series data (if any)
                    try {
                        ItvVodSeriesObject series = (ItvVodSeriesObject) futures[2].get();
                        finalResult.setSeries(series);
                    } catch (Exception ignore) {
                    }
                }

                return new Present<>(retVal);

            }
        }, Promise.upcast(detailsPromise), Promise.upcast(seasonPromise), Promise.upcast(seriesPromise));
    }

    public Pipeline getNetwork() {
        return mBus.network;
    }

    public long getVodBookmarkTime() {
        // Returns 0 until an asset bookmark has succeeded.
        return lastBookmarkTime;
    }

    private void setVodBookmarkTimeNow() {
        lastBookmarkTime = System.currentTimeMillis();
    }

    private boolean isGroupBy() {
        return DEFAULT_GROUP_BY;
    }

    /**
     * Supply the next page url in the paged list of children of a certain ItvCommonObject.
     *
     * @param commonInfo          The parent object on whom the children Uri is set
     * @param isRestricted        whether parental restrictions apply
     * @param pageNumber          The page needed ("next one" is likely but not necessary)
     * @param receivedObjectCount The size of the collection this time to be brought from Edge
     * @return The next page of children url, or error is thrown if commonInfo has no url set
     */
    public String getNextPageUrl(CommonInfo commonInfo,
                                 boolean isRestricted, int pageNumber, int receivedObjectCount) {
        if (TextUtils.isEmpty(commonInfo.getChildren())) {
            throw new IllegalArgumentException("children Uri is empty of object " + commonInfo.getUri());
        }

        return getURLString(getChildrenUrl(commonInfo),
            getPagingPostfixWithParams(pageNumber, isRestricted, receivedObjectCount, isGroupBy()));
    }

    /**
     * Runs on the network pipeline, stores the multiscreen data in the session manager before
     * resolving, and resolves to its token string.
     */
    public Promise<String> generateMscsTokenPromise() {
        return mBus.network.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                final JSONObject mscsJson = getMSCSToken();
                sessionDataManager.setMscsData(mscsJson);
                final String mscsToken = mscsJson.getString("token");
                return Promise.forValue(mscsToken);
            }
        });
    }

    /**
     * Combines the token, the device id, the playback URL, protocol and encryption of the
     * resource, and device details from the stored follow data into one JSON body; it needs
     * doLogin to have stored device data.
     */
    private String generatePaseoPostData(String mscsToken, String deviceVuId,
                                         PlayableResource playableResource, Playable playable)
        throws JSONException {
        final JSONObject bodyJson = new JSONObject();
        final DeviceFollowData followData = getDeviceData();
        bodyJson.put("session_id", mscsToken);
        bodyJson.put("device_cas_id", deviceVuId);
        bodyJson.put("content_id", playable.getCommonInfoUnit().getContentId());
        bodyJson.put("content_url", playableResource.getPlaybackUrl());
        bodyJson.put("protocol", playableResource.getPlayableProtocol().name());
        bodyJson.put("encryption", playableResource.getEncryptionType());
        bodyJson.put("device_type", followData.getDeviceFollowArgType());
        bodyJson.put("device_os", followData.getDevicePlatform());
        bodyJson.put("device_brand", followData.getDeviceBrand());
        bodyJson.put("device_model", followData.getDeviceModel());
        bodyJson.put("app_version", followData.getVersion());
        return bodyJson.toString();
    }

    /**
     * Posts to the URL the session manager supplies; 200 resolves to the reply JSON, 403 fails
     * with TokenExpired, and any other status fails with the parsed server error.
     */
    public Promise<JSONObject> getPaseoDataPromise(final String mscsToken, final String deviceVuId,
                                                   final PlayableResource playableResource, final Playable playable) {
        return mBus.network.makePromise(new Callable<Promise<JSONObject>>() {
            @Override
            public Promise<JSONObject> call() throws Exception {
                final String body = generatePaseoPostData(mscsToken, deviceVuId, playableResource, playable);
                final URL paseoUrl = new URL(sessionDataManager.getPaseoDataUrl());
                final Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                final Communicator.HttpResponse response = post(paseoUrl, headers, body);
                final String responseBody = response.read();
                if (response.code == 200) {
                    return Promise.forValue(new JSONObject(responseBody));
                } else if (response.code == 403) {
                    throw new EdgeCommException.TokenExpired();
                } else {
                    throw new EdgeCommException(makeError(response.code, responseBody));
                }
            }
        });
    }

    /**
     * Fetches last played channel in this session
     */
    public Promise<TvChannel> getLastPlayedChannel(final EpgDataManager epgDataManager, final int channelId) {
        return mBus.network.makePromise(new Callable<Promise<TvChannel>>() {
            @Override
            public Promise<TvChannel> call() throws Exception {
                        // Looks up the channel by id, then loads it through the EPG data manager
                        // on the network pipeline; the cast requires that manager to return a
                        // TvChannel.
                        return Promise.forValue((TvChannel)epgDataManager.get(epgDataManager.getChannel(channelId)));
            }
        });
    }

    /**
     * Nothing to release: this object holds no resources of its own to close.
     */
    @Override
    public void cleanup() {}
}
