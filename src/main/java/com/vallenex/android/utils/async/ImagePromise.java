package com.vallenex.android.utils.async;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.utils.Functions;

import java.io.FileNotFoundException;
import java.util.concurrent.Future;

/**
 * A promise of one image, loaded through the session's ImageCacher. The image arrives as a bitmap.
 * When there is none (no image for the item, a restricted item, a failed download) the promise
 * fails, unless the default image is in use: then the item's default drawable arrives, marked
 * isDefault.
 */
public class ImagePromise extends Promise<ImagePromise.Result> {
    private final ImageRequest.Builder builder;
    private volatile boolean useDefaultImage;

    public ImagePromise(ImageRequest.Builder builder) {
        super(null);
        this.builder = builder;
    }

    /**
     * An image by its address alone. As in ImageCacher.displayImage(String, ImageView), the 1x1
     * size only passes the size check; without a CommonInfo it is not used further.
     */
    public static ImagePromise forURL(String url) {
        return new ImagePromise(new ImageRequest.Builder(ItvSession.getInstance().getEdgeManager(), 1, 1).setHash(url));
    }

    /**
     * The blurred form of the image the promise brings, requested once that image has arrived.
     */
    public static Promise<Result> blur(Promise<Result> promise) {
        return promise.also(new Functions.F1<Promise<Result>, Result>() {
            @Override
            public Promise<Result> apply(Result result) {
                return new ImagePromise(new ImageRequest.Builder(result.builder).blurImage(true));
            }
        });
    }

    public void setUseDefaultImage(boolean useDefaultImage) {
        this.useDefaultImage = useDefaultImage;
    }

    @Override
    protected void doRequest(Pipeline.Priority maxPriority) {
        // The answer goes to the callback of this run; after cancel() that callback ignores it.
        final Callback<Object> target = internalCallback;
        final ImageCacher cacher = ItvSession.getInstance().getImageManager();
        final ImageRequest.Builder requested = new ImageRequest.Builder(builder);
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                target.onFinish(answer(cacher, requested, msg.obj));
                return true;
            }
        });
        // The cacher answers on the message: obj is the bitmap, or null when there is none.
        cacher.displayImage(new ImageRequest.Builder(requested).setMessage(Message.obtain(handler)).build());
    }

    private Future<Object> answer(ImageCacher cacher, ImageRequest.Builder requested, Object obj) {
        if (obj instanceof Bitmap) {
            return new Present<Object>(new Result((Bitmap) obj, null, requested, false));
        }
        if (useDefaultImage) {
            ImageRequest request = requested.build();
            Drawable drawable = cacher.getDefaultDrawable(request.getItvObject(), request.getUsage(), request.isBlurImageRequested());
            if (drawable != null) {
                // As ImageCacher.setDefaultImage does, the shared default is mutated before use.
                return new Present<Object>(new Result(null, drawable.mutate(), requested, true));
            }
        }
        return new HopelessFuture<Object>(new FileNotFoundException("No image for " + (requested.getItvObject() != null ? requested.getItvObject() : requested.getHash())));
    }

    public static class Result {
        public final Bitmap bitmap;
        public final Drawable drawable;
        public final ImageRequest.Builder builder;
        public final boolean isDefault;

        Result(Bitmap bitmap, Drawable drawable, ImageRequest.Builder builder, boolean isDefault) {
            this.bitmap = bitmap;
            this.drawable = drawable;
            this.builder = builder;
            this.isDefault = isDefault;
        }
    }
}
