/*
 * Loads poster bitmaps for image views or Handler messages through three levels: a 4 MiB in-memory
 * LruCache, files on storage, and network downloads. A request is first looked up in memory on the
 * caller's thread. On a miss it is wrapped in a ViewRef or MessageRef and queued on one
 * low-priority decoder thread that reads the stored file. A storage miss is passed through
 * PoolScheduler to one of four downloader threads, which fetch, optionally blur, write the file
 * and fill the memory cache. Views receive results through BitmapDisplayer posted to a static
 * Handler, and messages receive them in obj; stored files are pruned by age when the decoder
 * starts and by total size when the pool first goes idle.
 */
package com.vallenex.android.cachers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.Assert;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Poster image downloader and cacher
 * The following methods enable setting an image to a eventually an image view with {@link #displayImage(String, android.widget.ImageView)}
 *
 */
public class ImageCacher {
    private static final String TAG = "ImageCacher";

    /**
     * Age limit for stored files, converted from a day count in resources to milliseconds; 7
     * becomes 604,800,000. The decoder's onPreRun deletes files older than this.
     */
    private final long FLASH_CACHE_LIFE;
    /**
     * Byte limit for all stored files, from a megabyte count in resources; 50 gives 52,428,800.
     * PoolScheduler.onIdle keeps the newest files up to and including the one that crosses it.
     */
    private final long FLASH_CACHE_SIZE;


    /**
     * Placeholder drawables loaded once in setDrawables and shared by every view; setDefaultImage
     * calls mutate() before applying one, while the restricted poster is set directly.
     */
    private Drawable mRestricted;
    private Drawable mDefaultVodPoster;
    private Drawable mDefaultSchedulePoster;
    private Drawable mDefaultFolderPoster;
    private Drawable mDefaultSeasonPoster;
    private Drawable mDefaultUserPoster;
    /**
     * Fractions from resources that scale the requested size when a stack of posters is asked for;
     * a coefficient of 0.9 on a width of 300 gives 270 after the int cast.
     */
    private final float mStackWidthCoef;
    private final float mStackHeightCoef;

    private final Context context;
    /**
     * Keyed by the request hash; every access is wrapped in synchronized(bitmapCache) because
     * caller threads and worker threads both read and write it.
     */
    private final LruCache<String, Bitmap> bitmapCache;
    /**
     * First worker stage: every queued request goes here to be read from storage, and its misses
     * go on to the PoolScheduler held as its nextManager.
     */
    private final ImageQueueManager decoderQueueManager;
    /**
     * Tested by every queue manager loop and cleared by stop().
     */
    private volatile boolean running = true;
    /**
     * Holds an empty path until ensureCacheDir assigns the real directory, so file access must
     * come after that call.
     */
    private File cacheDir;
    private volatile boolean isCacheDirInitialized = false;
    /**
     * Newest first, so the size pruning in PoolScheduler.onIdle keeps recent files and deletes
     * from the oldest end.
     */
    private final Comparator<File> dateModifiedComparator = new Comparator<File>() {
        @Override
        public int compare(File object1, File object2) {
            return Long.compare(object2.lastModified(), object1.lastModified());
        }
    };

    /**
     * 4 MiB counted in bytes through sizeOf; a 500 x 750 ARGB_8888 bitmap takes 1,500,000 bytes,
     * so two of them fit before the least recently used is evicted.
     */
    private static final int MEM_CACHE_SIZE = 1024 * 1024 * 4;
    /**
     * Number of downloader queues in PoolScheduler, each with its own thread.
     */
    private static final int POOL_SIZE = 4;

    /**
     * Static, so the client passed to the most recently constructed ImageCacher serves the
     * downloads of every instance.
     */
    private static Communicator httpClient;

    /**
     *  Handler for posting bitmaps to image views
     *
     */
    private static final Handler imgDisplayerHandler = new Handler();

    /**
     * Applies a downloaded bitmap on the Handler's looper thread, but only if the view still wants
     * it. Views are reused, so the tag may have moved on to another image while the download ran,
     * and a mismatch drops this bitmap.
     */
    private class BitmapDisplayer implements Runnable {
        @NonNull
        final Bitmap bitmap;
        /**
         * Weak so that a pending post does not keep a discarded view alive.
         */
        final WeakReference<ImageView> imageViewWeakReference;
        final String url;

        BitmapDisplayer(@NonNull Bitmap bitmap, @NonNull WeakReference<ImageView> imageViewWeakReference, String url) {
            this.bitmap = bitmap;
            this.imageViewWeakReference = imageViewWeakReference;
            this.url = url;
        }

        public void run() {
            final ImageView imageView = imageViewWeakReference.get();
            if (imageView == null) {
                ItvLog.i(TAG, "imageView : bitmapDisplayer : reference is null");
                return ;
            }

            try {
                String tag = (String) imageView.getTag(R.id.image_cacher_tag);
                // url is the value displayImage stored as the tag when this request was made, so
                // equality means the view still shows the same request.
                if (url.equals(tag)) {
                    imageView.setImageBitmap(bitmap);
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                ItvLog.d(TAG, "BitmapDisplayer - error presenting image", e);
            }
        }
    }

    /**
     * Origin for default request priorities. getDefaultPriority resets it after about 24.8 days,
     * which keeps priorities within int range.
     */
    private static long START_TIME = System.currentTimeMillis();
    /**
     * Loads every placeholder with the context theme except the user avatar, which uses the
     * theme-less Resources.getDrawable.
     */
    private void setDrawables(Context context) {
        Resources resources = context.getResources();
        mRestricted = ResourcesCompat.getDrawable(resources, R.drawable.poster_restricted, context.getTheme());
        mDefaultVodPoster = ResourcesCompat.getDrawable(resources, R.drawable.default_vod_poster, context.getTheme());
        mDefaultSchedulePoster = ResourcesCompat.getDrawable(resources, R.drawable.default_epg_poster, context.getTheme());
        mDefaultFolderPoster = ResourcesCompat.getDrawable(resources, R.drawable.default_folder_poster, context.getTheme());
        mDefaultSeasonPoster = ResourcesCompat.getDrawable(resources, R.drawable.default_season_poster, context.getTheme());
        mDefaultUserPoster = context.getResources().getDrawable(R.drawable.log_in_avatar_00);
    }

    /**
     * Leaves the view unchanged when getDefaultDrawable returns null.
     */
    void setDefaultImage(CommonInfo info, ImageView imageView, ImageUsage imageUsage, boolean blurImage) {
        Drawable defaultDrawable = getDefaultDrawable(info, imageUsage, blurImage);
        if (defaultDrawable != null) {
            if (imageView.getVisibility() == View.INVISIBLE) {
                imageView.setVisibility(View.VISIBLE);
            }
            // mutate() keeps later changes to this view's drawable out of the state shared with
            // other views using the same placeholder.
            imageView.setImageDrawable(defaultDrawable.mutate());
        }
    }

    /**
     * Returns null for null info, for S_DESC usage, for blurred requests and for TV_CHANNEL items.
     * Restricted items get the restricted poster whatever their type, and types not listed fall
     * back to the VOD poster.
     */
    public Drawable getDefaultDrawable(CommonInfo info, ImageUsage imageUsage, boolean blurImage) {
        Drawable default_bg = null;
        if (info == null)
            return null;
        if (!imageUsage.equals(ImageUsage.S_DESC) && !blurImage) {
            if (info.isRestricted()) {
                default_bg = mRestricted;
            } else {
                switch (info.getType()) {
                    case TV_SCHEDULE:
                        default_bg = mDefaultSchedulePoster;
                        break;
                    case SEASON:
                    case VOD_SERIES:
                        default_bg = mDefaultSeasonPoster;
                        break;
                    case CATEGORY:
                    case RECOMMENDATION:
                        default_bg = mDefaultFolderPoster;
                        break;
                    case USER_ACCOUNT:
                        default_bg = mDefaultUserPoster;
                        break;
                    case RECORDING:
                        default_bg = mDefaultSchedulePoster;
                        break;
                    case TV_CHANNEL:
                        break;
                    default:
                        default_bg = mDefaultVodPoster;
                }
            }
        }
        return default_bg;
    }

    /**
     * See {@link #displayImage(ImageRequest)}<br>
     *
     * Non blocking call<br>
     * @param hash
     * @param imageView - image view to show bitmap
     */
    public void displayImage(String hash, ImageView imageView) {
        final ItvSession itvSession = ItvSession.getInstance();
        displayImage(new ImageRequest.Builder(itvSession.getEdgeManager(), 1, 1)
                .setHash(hash).setImageView(imageView).build());
    }

    /**
     * Displays the requested image on the request's image view or delivers it with the request's message<br>
     * Non blocking call<br>
     * Optionally can set a default image on the image view<br>
     * @param imageRequest - the image request
     */
    public void displayImage(ImageRequest imageRequest) {
        // Chooses one of three paths: a URL already carried in message.obj, a bare hash when there
        // is no item info, or a thumbnail URL built by the edge manager from the item, size and
        // stack sizes.
        final int width = imageRequest.getWidth();
        final int height = imageRequest.getHeight();
        final Message message = imageRequest.getMessage();
        final ImageUsage usage = imageRequest.getUsage();
        final ImageView imageView = imageRequest.getImageView();
        final ItvEdgeManager itvEdgeManager = imageRequest.getEdgeManager();
        final CommonInfo info = imageRequest.getItvObject();
        final boolean blurImage = imageRequest.isBlurImageRequested();

        // A non-positive size cannot produce a thumbnail, so a message caller gets an immediate
        // null reply and a view caller gets nothing.
        if (width <= 0 || height <= 0) {
            if (message != null) {
                message.obj = null;
                message.sendToTarget();
            }
            return ;
        }

        // At least one way to deliver the result is required; with neither, the request fails
        // here.
        if (message == null && imageView == null) {
            throw new IllegalArgumentException("No callback mechanism is provided. Request message and imageView are null.");
        }

        int poster_stack_width = 0;
        int poster_stack_height = 0;
        // Both stack sizes stay 0 unless a stack is requested, and they are passed to getThumbnail
        // together with the size.
        if (imageRequest.isStackOfPosters()) {
            poster_stack_width = (int) (width * mStackWidthCoef);
            poster_stack_height = (int) (height * mStackHeightCoef);
        }

        // A non-empty String already in message.obj is used as the image URL and the request hash
        // as the cache key; the item availability check is skipped because info is passed as null.
        if (message != null && message.obj instanceof String && !TextUtils.isEmpty((String) message.obj)) {
            displayImage((String) message.obj, imageRequest.getHash(), message, null, null, blurImage);
        } else if (info == null) {
            final String hash = imageRequest.getHash();
            if (imageView != null) {
                // The tag is set before the lookup so that BitmapDisplayer can match it when the
                // download finishes.
                imageView.setTag(R.id.image_cacher_tag, hash);
                displayImage(hash, hash, imageView, blurImage);
            } else if (TextUtils.isEmpty(hash)) {
                message.obj = null;
                message.sendToTarget();
            } else {
                displayImage(hash, hash, message, null, null, blurImage);
            }
        } else {
            // The returned value is used both as the download URL and as the view tag, while the
            // request hash stays the cache key.
            final String hash = itvEdgeManager.getThumbnail(info, usage, width, height, poster_stack_width, poster_stack_height);
            if (hash == null) {
                if (message != null) {
                    message.obj = null;
                    message.sendToTarget();
                } else {
                    setDefaultImage(info, imageView, usage, blurImage);
                    // Clearing the tag makes any BitmapDisplayer still pending for this view skip
                    // it, so an earlier request cannot replace the default image.
                    imageView.setTag(R.id.image_cacher_tag, null);
                }
            } else {
                final String requestKey = imageRequest.getHash();
                if (message != null) {
                    // Restricted items never deliver a bitmap to messages; the reply is null.
                    if (info.isRestricted()) {
                        message.obj = null;
                        message.sendToTarget();
                    } else {
                        displayImage(hash, requestKey, message, info, usage, blurImage);
                    }
                } else {
                    displayImage(info, imageView, hash, requestKey, blurImage, usage);
                }
            }
        }
    }

    /**
     * View path for items: the tag receives the thumbnail URL, which BitmapDisplayer compares,
     * while requestKey is the cache key. Restricted items show the shared restricted drawable and
     * are never fetched. Other items show their type placeholder until the cached or downloaded
     * bitmap replaces it.
     */
    private void displayImage(@NonNull CommonInfo info, @NonNull ImageView imageView, @NonNull String hash, String requestKey, boolean blurImage, ImageUsage usage) {
        // Removes any colour filter so a reused view shows the new image unfiltered.
        imageView.setColorFilter(null);
        imageView.setTag(R.id.image_cacher_tag, hash);
        if (info.isRestricted()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(mRestricted);
        } else {
            setDefaultImage(info, imageView, usage, blurImage);
            displayImage(hash, requestKey, imageView, blurImage);
        }
    }

    /**
     * Shows the image in on a message or starts a image download request
     * @param hash hash for which to display the bitmap
     * @param message message that will handle the bitmap
     */
    private void displayImage(String hash, String requestKey, @NonNull Message message, CommonInfo info, ImageUsage usage, boolean blurImage) {
        Assert.assertNotNull(message);

        // When info and usage are both given and the item has neither an image for that usage nor
        // a thumbnail, the reply is null and the caches are not consulted.
        if (info != null && usage != null && info.getImage(usage) == null && info.getThumbnail() == null) {
            message.obj = null;
            message.sendToTarget();
            return ;
        }

        // obj carries the URL until a bitmap replaces it. queueImageForDecoding reads it back as
        // the MessageRef's url, so this assignment must come before queueing.
        message.obj = hash;
        Bitmap bitmap;
        synchronized (bitmapCache) {
            bitmap = bitmapCache.get(requestKey);
        }

        // On a memory hit the message is sent at once from the calling thread, and no worker is
        // involved.
        if (bitmap != null) {
            message.obj = bitmap;
            message.sendToTarget();
        } else {
            queueImageForDecoding(requestKey, message, blurImage);
        }
    }


    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The
     * binding is immediate if the image is found in the cache and will be done asynchronously
     * otherwise.
     *
     * @param url The URL of the image to download.
     * @param hash The hash of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     * @param blurImage should the image be blurred.
     */
    private void displayImage(@NonNull String url, String hash, @NonNull ImageView imageView, boolean blurImage) {
        Bitmap bitmap;
        synchronized (bitmapCache) {
            bitmap = bitmapCache.get(hash);
        }

        // A memory hit is applied synchronously on the calling thread. On a miss the placeholder
        // stays until BitmapDisplayer runs.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (imageView.getVisibility() == View.INVISIBLE) {
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            queueImage(url, hash, imageView, blurImage);
        }
    }

    /**
     * Clears only the memory cache; stored files and queued requests stay as they are. The return
     * value is always -1.
     */
    public int purgeCache() {
        bitmapCache.evictAll();
        return -1;
    }

    /**
     * The MessageRef takes message.obj, already set to the URL by the caller, as its url and the
     * cache key as its hash. Its constructor may take a priority from message.arg2.
     */
    private void queueImageForDecoding(String hash, Message message, boolean blurImage) {
        MessageRef messageRef = new MessageRef((String)message.obj, hash, message, blurImage);
        decoderQueueManager.schedule(messageRef);
    }

    /**
     * ViewRefs always have their downloads written to storage; see ViewRef.cacheImage.
     */
    private void queueImage(String url, String hash, ImageView imageView, boolean blurImage) {
        ViewRef viewRef = new ViewRef(url, hash, imageView, blurImage);
        decoderQueueManager.schedule(viewRef);
    }

    /**
     * Main constructor init
     *  @param context application context
     * @param httpClient
     */
    public ImageCacher(Context context, Communicator httpClient) {
        super();

        FLASH_CACHE_LIFE = TimeUnit.DAYS.toMillis(context.getResources().getInteger(R.integer.image_cache_lifetime));

        FLASH_CACHE_SIZE = context.getResources().getInteger(R.integer.image_cache_size) * 1024 * 1024L;

        setDrawables(context);

        mStackWidthCoef = context.getResources().getFraction(R.fraction.poster_stack_width, 1, 1);
        mStackHeightCoef = context.getResources().getFraction(R.fraction.poster_stack_height, 1, 1);

        this.context = context;
        // Replaced on the first call to ensureCacheDir.
        cacheDir = new File("");

        // The four downloader threads start inside this constructor; the decoder below hands them
        // its storage misses.
        PoolScheduler scheduler = new PoolScheduler(POOL_SIZE);
        decoderQueueManager = new ImageQueueManager("decoder", scheduler) {

            @Override
            public Bitmap getBitmap(String url, String hash, boolean cacheImage, boolean blurImage) throws GetImageException {
                ItvLog.d(TAG, "getting bitmap from storage " + url + " hash " + hash);
                // Reads storage by hash only; the url, cacheImage and blurImage arguments matter
                // only to the downloaders.
                return getBitmapFromStorage(hash);
            }

            // Runs once on the decoder thread before its loop. It picks the cache directory and
            // deletes expired and empty files; with a 7 day life, a file last modified 8 days ago
            // is removed.
            @Override
            public void onPreRun() {
                ensureCacheDir();
                long old = System.currentTimeMillis() - FLASH_CACHE_LIFE;
                long total = 0, delTotal = 0;
                int delCount = 0;
                File[] files = cacheDir.listFiles();
                if (null != files) {
                    for (File f : files) {
                        // Zero-length files cannot be decoded, so they are removed along with
                        // expired ones.
                        if ((f.lastModified() < old) || (f.exists() && f.length() == 0)) {
                            delTotal += f.length();
                            if (f.delete())
                                delCount++;
                        } else {
                            total += f.length();
                        }
                    }
                    int remainingCount = files.length - delCount;
                    ItvLog.i(TAG, "deleted " + delCount + " old files totaling " + delTotal + " bytes. remaining cache " + remainingCount + " files totaling " + total + " bytes.");
                }
            }
        };

        // The decoder runs at minimum priority on its own thread and immediately begins onPreRun
        // and its loop.
        Thread decoderQueueManagerThread = new Thread(decoderQueueManager, "Image Decoder Thread");
        decoderQueueManagerThread.setPriority(Thread.MIN_PRIORITY);
        decoderQueueManagerThread.start();

        ImageCacher.httpClient = httpClient;

        // The limit and sizeOf both count bytes, so MEM_CACHE_SIZE is a byte budget rather than an
        // entry count.
        bitmapCache = new LruCache<String, Bitmap>(MEM_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Uses double-checked locking on this with the volatile flag, so the directory is chosen once
     * even when the decoder and downloader threads call this together. App-specific external
     * Pictures storage is preferred; when that is null or throws, the internal files directory is
     * used.
     */
    private void ensureCacheDir() {
        if (!isCacheDirInitialized) {
            synchronized (this) {
                if (!isCacheDirInitialized) { // double check for thread safety
                    boolean cacheDirCreated = false;

                    try {
                        cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                        if (cacheDir == null) {
                            cacheDir = context.getFilesDir();
                            if (!cacheDir.exists()) {
                                cacheDirCreated = cacheDir.mkdirs();
                            }
                        } else if (!cacheDir.exists()) {
                            cacheDirCreated = cacheDir.mkdirs();
                        }
                    } catch (Exception e) {
                        ItvLog.d(TAG, "could not use external storage for caching, reason: " + e.toString());
                        cacheDir = context.getFilesDir();
                        if (!cacheDir.exists()) {
                            cacheDirCreated = cacheDir.mkdirs();
                        }
                    }

                    // Logged only when mkdirs actually created the directory.
                    if (cacheDirCreated) {
                        ItvLog.d(TAG, "cache dir created " + cacheDir.getAbsolutePath());
                    }

                    ItvLog.d(TAG, "using " + cacheDir.getAbsolutePath() + " for caching images");
                    isCacheDirInitialized = true;
                }
            }
        }
    }

    /**
     * Blocking call<br>
     * Downloads the bitmap from the server
     * If bitmap does not exist on server, return null
     * @param url
     * @param hash
     * @param cacheImage
     * @param blurImage
     * @return bitmap
     * @throws SocketTimeoutException
     */
    private Bitmap getBitmapFromNetwork(String url, String hash, boolean cacheImage, boolean blurImage) throws SocketTimeoutException {
        // Runs on a downloader thread. Only HTTP 200 is decoded; other codes and any exception
        // except a socket timeout give null. A timeout is rethrown, so the pool wrapper turns it
        // into GetImageException and the request is queued again.
        Communicator.HttpResponse response = null;
        InputStream is;
        Bitmap result = null;
        long s_time = System.currentTimeMillis();
        try {
            URL imagePathUrl = new URL(url);
            response = httpClient.get(imagePathUrl, null);

            is = response.stream;

            if (response.code == 200) {
                if (is == null) {
                    ItvLog.d(TAG, "got null stream from " + url);
                }
                // decodeStream returns null for data it cannot decode, and that is logged below as
                // a null image.
                result = BitmapFactory.decodeStream(is);

                response.close();
                if (result == null) {
                    ItvLog.d(TAG, "loading " + url + " took " + (System.currentTimeMillis() - s_time) + "ms and returned null image");
                } else {
                    ItvLog.d(TAG, "loading " + url + " took " + (System.currentTimeMillis() - s_time) + "ms");

                    // Blurring happens before the write, so the stored file already holds the
                    // blurred version and later storage hits are not blurred again.
                    if (blurImage) {
                        result = UIUtils.blurImage(result);
                    }

                    if (cacheImage) {
                        // The file name is the decimal hashCode of the cache key;
                        // getBitmapFromStorage builds the same name, so both must change together.
                        writeFile(result, new File(cacheDir, String.valueOf(hash.hashCode())));
                    }
                }
            } else {
                ItvLog.d(TAG, "loading " + url + " returned http code " + response.code);
                response.close();
            }

        } catch (SocketTimeoutException e) {
            ItvLog.w(TAG, e.toString());
            throw e;
        } catch (Exception e) {
            ItvLog.w(TAG, url + " download failed " + e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Writes the bitmap as PNG. PNG is lossless, so Bitmap.compress ignores the 95 quality value.
     * On an exception the partial file is deleted so that a later read does not find it.
     */
    private void writeFile(Bitmap bmp, File f) {
        ensureCacheDir();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);

            bmp.compress(Bitmap.CompressFormat.PNG, 95, out);

        } catch (Exception e) {
            boolean deleted = f.delete();
            if (deleted) {
                ItvLog.d(TAG, "file caching failed, deleted " + e.toString());
            }
        } finally {
            // The stream is closed whether or not compress succeeded, and close errors are
            // swallowed.
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) { }
        }

    }

    /**
     * Blocking call<br>
     * Tries to get the associated bitmap from storage.<br>
     * @param hash
     * @return bitmap
     */
    private Bitmap getBitmapFromStorage(String hash) {
        // Returns null when the file is missing, empty or undecodable; the decoder loop treats
        // null as a miss and forwards the request to the pool.
        ensureCacheDir();

        String name = String.valueOf(hash.hashCode());
        File file = new File(cacheDir, name);

        if (file.exists() && file.length() > 0) {
            ItvLog.d(TAG, "will load hash " + hash + " path " + file.getPath() + " size " + file.length());
            Bitmap pathcbitmap = BitmapFactory.decodeFile(file.getPath());
            if (pathcbitmap != null) {
                return pathcbitmap;
            }
        }

        return null;
    }

    /**
     * Clears the download queues and deletes the cached image files on a background thread
     */
    public void clearHardCache() {
        // Runs on a new thread. It empties the four downloader queues through the decoder's
        // nextManager, leaving the decoder's own queue, then deletes every file in the cache
        // directory; the memory cache is untouched.
        Runnable removeFiles = new Runnable() {

            public void run() {
                decoderQueueManager.nextManager.clearDownloadQueues();
                ensureCacheDir();
                File[] f = cacheDir.listFiles();
                if (null != f) {
                    int count = 0;
                    for (File file : f) {
                        if (file.delete()) {
                            count++;
                        }
                    }
                    ItvLog.d(TAG, "deleted " + count + " of " + f.length);
                }
            }
        };

        Thread t = new Thread(removeFiles);
        t.start();
    }

    /**
     * Marks a retryable failure: the queue manager loop catches it and reschedules the request
     * with a fresh priority.
     */
    private static class GetImageException extends Exception {
        private static final long serialVersionUID = 1L;

        GetImageException(Throwable e) {
            super(e);
        }
    }

    /**
     * Common interface of the decoder manager and PoolScheduler, so a manager can forward requests
     * without knowing which one follows it.
     */
    private abstract class Scheduler
    {
        /**
         * Overloads are chosen at compile time, so callers holding a plain RequestRef, such as the
         * run loop, arrive here and are routed by runtime type.
         */
        final void schedule(@NonNull RequestRef requestRef)
        {
            if (requestRef instanceof MessageRef) {
                schedule((MessageRef) requestRef);
            } else if (requestRef instanceof ViewRef) {
                schedule((ViewRef) requestRef);
            } else {
                throw new RuntimeException("Tried scheduling unknown ref type");
            }
        }
        abstract void schedule(@NonNull MessageRef requestRef);

        abstract void schedule(@NonNull ViewRef requestRef);

        abstract boolean isIdle();

        abstract void onIdle();

        abstract void clearDownloadQueues();
    }

    /**
     * add(T) inserts at the head, and the run loop takes from the head with pollFirst. Every
     * insert first removes an equal entry already queued.
     */
    private class ManagerQueue<T extends RequestRef<?>> extends LinkedList<T> {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(T entry) {
            add(0, entry);
            return true;
        }

        @Override
        public void add(int location, T entry) {
            int newLocation = cleanOldRefAndGetInsertionIndex(entry, location);
            super.add(newLocation, entry);
        }

        /**
         * Priority of the head entry, or 0 when the queue is empty; PoolScheduler compares a new
         * request against it.
         */
        synchronized long getMaxPriority() {
            return isEmpty() ? 0 : getFirst().getPriority();
        }

        // Removes an equal older entry and, for insertions at the head, moves the index past entries with a higher priority value
        private synchronized int cleanOldRefAndGetInsertionIndex(T newEntry, int desiredLocation) {
            int index = 0;
            // Only insertions at the head are repositioned: desiredLocation ends as the index of
            // the last entry seen with a higher priority value. Priorities [30, 60, 20] and a new
            // entry of 40 give index 1, so the list becomes [30, 40, 60, 20].
            boolean findLocation = desiredLocation == 0;
            Iterator<T> iterator = iterator();
            while (iterator.hasNext()) {
                RequestRef entry = iterator.next();
                // Only MessageRef overrides equals, matching refs that wrap the same message.
                // ViewRefs match only themselves, so repeated view requests are not collapsed.
                if (entry.equals(newEntry)) {
                    iterator.remove();
                    ItvLog.d(TAG, "contains old reference so removing it");
                }
                if (findLocation && entry.priority > newEntry.priority) {
                    desiredLocation = index;
                }
                index++;
            }
            return desiredLocation;
        }

    }

    /**
     * Holds its target weakly so a queued request does not keep it alive. priority defaults to the
     * milliseconds since START_TIME at construction, so later requests get larger values.
     */
    private abstract class RequestRef<U> implements Comparable<RequestRef> {
        final String url;
        final String hash;
        final boolean blurImage;
        final WeakReference<U> extra;
        long priority = getDefaultPriority();

        RequestRef(String url, String hash, U extra, boolean blurImage) {
            this.url = url;
            this.hash = hash;
            this.extra = new WeakReference<U>(extra);
            this.blurImage = blurImage;
        }

        public long getPriority() {
            return priority;
        }

        /**
         * The subtraction fits in an int because default priorities and arg2 priorities both lie
         * between 0 and Integer.MAX_VALUE.
         */
        public int compareTo(@NonNull RequestRef another) {
            return (int) (priority - another.priority);
        }

        public abstract void recycle();
        public abstract boolean cacheImage();
        public abstract WeakReference<U> getUuid();
    }

    /**
     * View request: its download is always written to storage, recycle does nothing, and getUuid
     * returns the weak view reference.
     */
    private class ViewRef extends RequestRef<ImageView> {
        public ViewRef(String url, String hash, ImageView imageView) {
            this(url, hash, imageView, false);
        }
        ViewRef(String url, String hash, ImageView imageView, boolean blurImage) {
            super(url, hash, imageView, blurImage);
        }

        @Override
        public void recycle() {

        }

        @Override
        public boolean cacheImage() {
            return true;
        }

        @Override
        public WeakReference<ImageView> getUuid() {
            return extra;
        }

    }

    /**
     * hardRef keeps the Message strongly reachable, so the weak extra is not cleared while the
     * request waits in a queue; recycle drops both references.
     */
    private class MessageRef extends RequestRef<Message>
    {
        private Message hardRef;
        public MessageRef(String url, String hash, Message message) {
            this(url, hash, message, false);
        }

        MessageRef(String url, String hash, Message message, boolean blurImage) {
            super(url, hash, message, blurImage);
            this.hardRef = message;
            // A positive arg2 replaces the time-based priority; arg2 = 5 gives priority 5, far
            // below the millisecond values of default requests.
            if (message.arg2 > 0) {
                priority = message.arg2;
            }
        }

        @Override
        public void recycle() {
            // Returns the message to its pool and clears both references. Afterwards extra.get()
            // is null, so schedule ignores the ref and the run loop skips it.
            Message message = extra.get();
            if (message != null) {
                message.recycle();
                extra.clear();
                hardRef = null;
            }
        }

        /**
         * Equal only while this ref still holds its message and the other ref's message equals it.
         * After recycle it equals nothing, so ManagerQueue no longer removes it as a duplicate.
         */
        @Override
        public boolean equals(Object o) {
            Message message = extra.get();
            if (o instanceof MessageRef && message != null) {
                MessageRef other = (MessageRef) o;
                return message.equals(other.extra.get());
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (extra.get() != null) {
                return extra.get().hashCode();
            }
            return super.hashCode();
        }

        @Override
        public boolean cacheImage() {
            // arg2 >= 0 writes the download to storage. A negative arg2 such as -1 downloads
            // without writing the file and keeps the default priority.
            return extra.get() != null && extra.get().arg2 >= 0;
        }

        @Override
        public WeakReference<Message> getUuid() {
            // Message refs have no identifier; only ViewRef returns its weak reference.
            return null;
        }
    }

    /**
     * A worker loop draining its own ManagerQueue: it checks the memory cache, then calls
     * getBitmap, forwards misses to nextManager when there is one, and delivers results when a
     * bitmap is found or this is the last stage. imageQueue guards the list, and lock is used only
     * to wait and notify.
     */
    private abstract class ImageQueueManager extends Scheduler implements Runnable {
        private boolean isIdle = true;
        private final Object lock = new Object();
        private final ManagerQueue<RequestRef<?>> imageQueue = new ManagerQueue<RequestRef<?>>();
        private final Scheduler nextManager;
        private final String name;

        ImageQueueManager(String name, Scheduler nextManager) {
            this.nextManager = nextManager;
            this.name = name;
        }

        @Override
        public void schedule(@NonNull MessageRef requestRef) {
            // A target that has already been collected or recycled is not queued.
            if (requestRef.extra.get() == null) {
                return;
            }
            synchronized (imageQueue) {
                // A message that is already queued gets its new ref at priority 1. add then
                // removes the old entry and, because every default priority exceeds 1, places the
                // new ref at the tail: [a, m, b] becomes [a, b, m].
                if (imageQueue.contains(requestRef)) {
                    requestRef.priority = 1;
                }
                imageQueue.add(requestRef);
            }

            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void schedule(@NonNull ViewRef requestRef) {
            if (requestRef.extra.get() == null) {
                return;
            }
            synchronized (imageQueue) {
                imageQueue.add(requestRef);
            }

            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Runs on the manager's own thread until running is false, the thread is interrupted, or a
         * wait is interrupted.
         */
        public void run() {
            TrafficStats.setThreadStatsTag(1); // tag the socket traffic of this thread
            try {
                onPreRun();
                while (running) {
                    // onIdle fires only on the transition from busy to empty, not on every empty
                    // pass.
                    if (imageQueue.size() == 0) {
                        if (!isIdle) {
                            isIdle = true;
                            onIdle();
                        }
                        synchronized (lock) {
                            // The wait is timed, so the loop re-checks running and the queue every
                            // 2 seconds even without a notify.
                            lock.wait(2000);
                        }
                    }

                    if (imageQueue.size() != 0) {
                        isIdle = false;
                        RequestRef<?> requestRef;
                        synchronized (imageQueue) {
                            requestRef = imageQueue.pollFirst();
                        }
                        if (requestRef == null) {
                            continue;
                        }

                        Object target = requestRef.extra.get();
                        if (target == null) {
                            ItvLog.d(TAG, "requestRef : reference is null");
                            continue;
                        }

                        Bitmap bmp;
                        final String hash = requestRef.hash;
                        final String url = requestRef.url;
                        final boolean cacheImage = requestRef.cacheImage();

                        // Another request for the same hash may have filled the memory cache while
                        // this one waited, which saves the getBitmap call.
                        bmp = getBitmapFromLruCache(hash);

                        if (bmp == null) {
                            try {
                                bmp = getBitmap(url, hash, cacheImage, requestRef.blurImage);
                            } catch (GetImageException e) {
                                ItvLog.w(TAG, e.toString());

                                // The ref is requeued on this same manager with a fresh time-based
                                // priority; the nested lock on imageQueue is reentrant.
                                requestRef.priority = getDefaultPriority();
                                synchronized (imageQueue) {
                                    schedule(requestRef);
                                }
                                continue;
                            }

                            // On the decoder a storage miss moves to the pool, and the pool stages
                            // have no nextManager.
                            if (bmp == null && null != nextManager) {
                                nextManager.schedule(requestRef);
                            } else if (null != bmp) {
                                synchronized (bitmapCache) {
                                    bitmapCache.put(hash, bmp);
                                }
                            }
                        }

                        // The decoder does not reply when it forwards a miss. The last stage
                        // always answers messages, even with null, while views receive nothing on
                        // null and keep their placeholder.
                        if (bmp != null || null == nextManager) {
                            if (requestRef instanceof MessageRef) {
                                Message message = ((MessageRef) requestRef).extra.get();
                                if (message != null) {
                                    message.obj = bmp;
                                    message.sendToTarget();
                                }
                            } else if (bmp != null && requestRef instanceof ViewRef) {
                                ViewRef vRef = (ViewRef) requestRef;
                                BitmapDisplayer bitmapDisplayer = new ImageCacher.BitmapDisplayer(bmp, vRef.extra, url);
                                imgDisplayerHandler.post(bitmapDisplayer);
                            }
                        }
                    }

                    // Thread.interrupted also clears the flag; an interrupt ends the loop.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException ignored) { }
        }

        @Nullable
        final Bitmap getBitmapFromLruCache(String hash) {
            synchronized (bitmapCache) {
                return bitmapCache.get(hash);
            }
        }

        /**
         * Hooks for subclasses; the base versions do nothing.
         */
        public void clearDownloadQueues() {}

        public void onIdle() {}

        public void onPreRun() {}

        public boolean isIdle() {
            return isIdle;
        }

        @Nullable
        public abstract Bitmap getBitmap(String url, String hash, boolean cacheImage, boolean blurImage) throws GetImageException;
    }

    /**
     * Spreads downloads across POOL_SIZE downloader managers. Each has its own thread and a null
     * nextManager, so they are the last stage and always deliver.
     */
    private class PoolScheduler extends Scheduler {
        final int size;
        private final Thread[] imageDownloaderPool;
        private final ImageQueueManager[] downloaderQueuePool;
        private volatile int counter;
        private boolean mPrunePassed;

        PoolScheduler(int size) {
            this.size = size;
            imageDownloaderPool = new Thread[this.size];
            downloaderQueuePool = new ImageQueueManager[this.size];
            for (int i = 0; i < this.size; i++) {
                downloaderQueuePool[i] = new ImageQueueManager("downloader pool", null) {
                    @Override
                    public Bitmap getBitmap(String url, String hash, boolean cacheImage, boolean blurImage) throws GetImageException {
                        try {
                            // A socket timeout becomes GetImageException so the run loop retries
                            // it; other failures come back as null.
                            return getBitmapFromNetwork(url, hash, cacheImage, blurImage);
                        } catch (SocketTimeoutException e) {
                            throw new GetImageException(e);
                        }
                    }

                    @Override
                    public void onIdle() {
                        ItvLog.d(TAG, Thread.currentThread().getName() + " isIdle");
                        // Each worker reports its idle transition here, and PoolScheduler.onIdle
                        // acts only when all of them are idle.
                        PoolScheduler.this.onIdle();
                    }

                    @Override
                    public void clearDownloadQueues() {
                        PoolScheduler.this.clearDownloadQueues();
                    }
                };
                imageDownloaderPool[i] = new Thread(downloaderQueuePool[i], "image downloader pool thread " + i);
                imageDownloaderPool[i].setPriority(Thread.MIN_PRIORITY);
                imageDownloaderPool[i].start();
            }
        }

        /**
         * Picks the smallest queue whose head priority is below the request's, or the smallest
         * queue overall when none qualifies. With sizes [3, 1, 2, 0], heads [100, 200, 50, 0] and
         * a request of 150, queues 0, 2 and 3 qualify, and queue 3 wins with 0 entries.
         */
        final void schedule(@NonNull MessageRef requestRef) {
            long reqPriority = requestRef.getPriority();
            int bestIndex = -1;
            int bestCount = Integer.MAX_VALUE;
            int smallestIndex = -1;
            int smallestCount = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                ManagerQueue<RequestRef<?>> queue = downloaderQueuePool[i].imageQueue;
                long maxPriority = queue.getMaxPriority();
                int currentCount = queue.size();
                if (maxPriority < reqPriority && bestCount > currentCount) {
                    bestIndex = i;
                    bestCount = currentCount;
                }

                if (currentCount < smallestCount) {
                    smallestIndex = i;
                    smallestCount = currentCount;
                }
            }
            bestIndex = bestIndex >= 0 ? bestIndex : smallestIndex;
            downloaderQueuePool[bestIndex].schedule(requestRef);
        }

        final void schedule(@NonNull ViewRef requestRef) {
            // Round robin; counter is incremented first, so the first view request goes to queue
            // 1, then 2, 3, 0.
            int cycle = ++counter % size;
            downloaderQueuePool[cycle].schedule(requestRef);
        }

        /**
         * True only when every downloader's last loop pass found its queue empty.
         */
        boolean isIdle() {
            for (ImageQueueManager queue : downloaderQueuePool) {
                if (!queue.isIdle) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Trims stored files by total size once per PoolScheduler. Sorted newest first, sizes
         * accumulate until the total exceeds FLASH_CACHE_SIZE, and every older file is then
         * deleted. With a 10 MB limit and files of 4, 5, 3 and 2 MB, the totals run 4, 9 and 12,
         * so only the 2 MB file goes.
         */
        void onIdle() {
            if (!mPrunePassed && isIdle()) {
                ItvLog.d(TAG, "image cacher pool isIdle");
                try {
                    File[] f = cacheDir.listFiles();
                    if (null != f) {
                        Arrays.sort(f, dateModifiedComparator);

                        long total = 0, delTotal = 0;
                        int counter = 0;
                        boolean pastLimit = false;
                        for (File file : f) {
                            if (pastLimit) {
                                long length = file.length();
                                if (file.delete()) {
                                    delTotal += length;
                                    counter++;
                                }
                            } else {
                                total += file.length();
                                pastLimit = total > FLASH_CACHE_SIZE;
                            }
                        }
                        if (counter != 0) {
                            ItvLog.i(TAG, "max cache exceeded, removed " + counter + " files, freed " + delTotal + " bytes. cache trimmed to " + total + " bytes");
                        } else {
                            ItvLog.i(TAG, "no files were removed");
                        }
                    }
                    // mPrunePassed is set only after a pass completes; an exception leaves it
                    // false, so the next idle tries again.
                    mPrunePassed = true;
                } catch (Exception ignored) { }
            } else {
                ItvLog.d(TAG, "image cacher pool isNOTIdle");
            }
        }

        /**
         * Requests dropped here are never answered, so their messages are not sent.
         */
        void clearDownloadQueues() {
            for (ImageQueueManager queue : downloaderQueuePool) {
                synchronized (queue.imageQueue) {
                    queue.imageQueue.clear();
                    ItvLog.d(TAG, "iQUEUE CLEARED");
                }
            }
        }
    }

    /**
     * The loops exit after their current item or within the 2 second wait; threads are not
     * interrupted, and the memory cache and stored files are kept.
     */
    public void stop() {
        running = false;
    }

    /**
     * Milliseconds since START_TIME. When that exceeds Integer.MAX_VALUE, which is about 24.8
     * days, START_TIME moves to now and the value restarts near 0, so priorities fit in
     * compareTo's int difference.
     */
    private long getDefaultPriority() {
        long now = System.currentTimeMillis() - START_TIME;
        if (now > Integer.MAX_VALUE) {
            START_TIME = System.currentTimeMillis();
            now = getDefaultPriority();
        }
        return now;
    }
}
