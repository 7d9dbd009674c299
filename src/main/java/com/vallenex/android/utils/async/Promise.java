/*
 * Implements a lazily started promise that is always completed on the main thread and supports
 * subscribers and chaining. Once request() moves the status from PENDING to RUNNING, a subclass's
 * doRequest starts the work. The result goes to InternalCallback.onFinish, which stores it and
 * posts itself to the main looper. There, internalFinish either follows a returned promise as a
 * continuation, or records the future, sets the status to FINISHED and notifies three subscriber
 * sets outside the lock. Shared state is guarded by the promise's monitor, then/also build derived
 * PromiseGroup promises, and Fragile/UICallback tie callbacks to weakly held Android components.
 */
package com.vallenex.android.utils.async;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Subclasses start work in doRequest and complete it through resolve() or
 * internalCallback.onFinish(); a finished result stays in future until forgetResult resets the
 * promise, and a failed result is retried on the next poke.
 */
public abstract class Promise<T> implements Pokeable {
    /**
     * Main-looper handler that every completion is posted to, so internalFinish and all subscriber
     * notifications after a finish run on the UI thread.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    public static final Functions.F1<Object, Object> IDENTITY_TRANSFORMER = new Functions.F1<Object, Object>() {
        @Override
        public Object apply(Object o) {
            return o;
        }
    };
    /**
     * Ignores its input and yields a BrokenPromise carrying a RuntimeException, so a step using it
     * produces a promise that fails.
     */
    public static final Functions.F1<Object, Object> FAIL_TRANSFORMER = new Functions.F1<Object, Object>() {
        @Override
        public Object apply(Object o) {
            return forError(new RuntimeException("FAIL_TRANSFORMER"));
        }
    };
    /**
     * Reducer that passes the first input future's value through unchanged, or turns that future's
     * failure into a HopelessFuture.
     */
    public static final Functions.FN<Future<Object>, Future<Object>> IDENTITY_REDUCER = simple(IDENTITY_TRANSFORMER);
    private static final String TAG = "Promise";
    protected Callable<Promise<T>> producer;
    protected Status status;
    protected FinishDetail finishDetail;
    /**
     * Completed future, set by InternalCallback.finish and null before the first finish or after
     * reset; subscribers joining a finished promise receive it directly.
     */
    protected Future<Object> future;
    /**
     * Starts at OFFLINE after each reset and otherwise changes only when request() gets a priority
     * that compares lower; a new lower value is also forwarded to a pending continuation.
     */
    protected Pipeline.Priority maxPriority;
    /**
     * When set, the result is dropped right after the subscriber snapshots are taken, so the next
     * subscribe starts the work again.
     */
    private volatile boolean autoForget;
    /**
     * One-shot subscribers, cleared on every finish whatever the outcome.
     */
    private Set<Callback<T>> subscribers;
    /**
     * One-shot subscribers notified only on a FULFILLED finish; they stay through error finishes
     * and wait for a later successful run.
     */
    private Set<Callback<T>> subscribersForFulfillment;
    private Set<Callback<T>> subscribersRecurring; // notified on every finish and kept afterwards
    /**
     * Replaced by a fresh instance in cancel(), so a late result reaching the old instance is
     * discarded.
     */
    protected InternalCallback internalCallback;
    /**
     * Optional cache told when a result appears, is accessed or is forgotten; each notify method
     * reads it once into a local because it is volatile and may change concurrently.
     */
    private volatile PromiseCache<Object, T> cache;

    /**
     * Starts PENDING; no work happens until subscribe or poke calls request().
     */
    public Promise(Callable<Promise<T>> producer) {
        this.producer = producer;
        reset();
        subscribers = new HashSet<>();
        subscribersForFulfillment = new HashSet<>();
        subscribersRecurring = new HashSet<>();
        internalCallback = new InternalCallback();
        cache = null;
    }

    /**
     * Returns the state to unstarted but leaves the subscriber sets alone, so waiting subscribers
     * stay registered for the next run.
     */
    protected void reset() {
        status = Status.PENDING;
        finishDetail = FinishDetail.NA;
        future = null;
        maxPriority = Pipeline.Priority.OFFLINE;
    }

    void setCache(PromiseCache<Object, T> cache) {
        this.cache = cache;
    }

    public synchronized boolean isFullfilled() {
        return finishDetail == FinishDetail.FULFILLED;
    }

    public synchronized boolean isFinished() {
        return status == Status.FINISHED;
    }

    public synchronized boolean isRunning() {
        return status == Status.RUNNING;
    }

    /**
     * An unfinished promise queues the subscriber and requests work; a finished one delivers the
     * stored future at once on the caller's thread, even if it holds an error or cancellation. The
     * lock is released before calling out, so the callback and doRequest run unlocked.
     */
    public void subscribe(Callback<T> subscriber, Pipeline.Priority priority) {
        boolean request = false;
        Future<T> finished = null;
        synchronized (this) {
            if (status != Status.FINISHED) {
                subscribers.add(subscriber);
                request = true;
            } else {
                finished = (Future<T>) future;
            }
        }
        if (request) {
            request(priority);
        } else {
            notifySubscriber(subscriber, finished);
        }
    }

    public void subscribe(Callback<T> subscriber) {
        subscribe(subscriber, Pipeline.Priority.MEDIUM);
    }

    /**
     * Only an existing FULFILLED result is delivered at once. Otherwise the subscriber is queued
     * and request() runs; for example, after an ERROR finish the pair FINISHED/ERROR passes
     * request()'s check, so the work starts again.
     */
    public void subscribeForFulfillment(Callback<T> subscriber, Pipeline.Priority priority) {
        boolean request = true;
        Future<T> fulfilled = null;
        synchronized (this) {
            if (finishDetail == FinishDetail.FULFILLED) {
                request = false;
                fulfilled = (Future<T>) future;
            } else {
                subscribersForFulfillment.add(subscriber);
            }
        }
        if (!request) {
            notifySubscriber(subscriber, fulfilled);
        } else {
            request(priority);
        }
    }

    /**
     * poke() first restarts an idle promise that has no fulfilled result. For example, an errored
     * promise is reset and becomes RUNNING, so there is nothing to deliver now. A fulfilled one is
     * left alone and its result is delivered at once. The subscriber is kept across all later
     * finishes.
     */
    public void subscribeRecurring(Callback<T> subscriber) {
        poke();
        Future<T> r = null;
        synchronized (this) {
            if (status == Status.FINISHED) {
                r = (Future<T>) future;
            }
            subscribersRecurring.add(subscriber);
        }
        if (r != null) {
            notifySubscriber(subscriber, r);
        }
    }

    public synchronized void unsubscribe(Activity activityToUnsubscribeFrom) {
        unsubscribe(Fragile.from(activityToUnsubscribeFrom));
    }

    public synchronized void unsubscribe(Fragment fragmentToUnsubscribeFrom) {
        unsubscribe(Fragile.from(fragmentToUnsubscribeFrom));
    }

    public synchronized void unsubscribe(android.app.Fragment fragmentToUnsubscribeFrom) {
        unsubscribe(Fragile.from(fragmentToUnsubscribeFrom));
    }

    /**
     * Removes only UICallback subscribers bound to this component from all three sets; plain
     * callbacks are kept.
     */
    public synchronized void unsubscribe(Fragile fragile) {
        filterFragile(subscribers, fragile);
        filterFragile(subscribersForFulfillment, fragile);
        filterFragile(subscribersRecurring, fragile);
    }

    /**
     * Compares by identity, not equals(), in all three sets.
     */
    public synchronized void unsubscribe(Callback<T> callbackToUnsubscribe) {
        filter(subscribers, callbackToUnsubscribe);
        filter(subscribersForFulfillment, callbackToUnsubscribe);
        filter(subscribersRecurring, callbackToUnsubscribe);
    }

    /**
     * Matches callbacks whose Fragile refers to this service object or whose context is this
     * service object.
     */
    public synchronized void unsubscribe(Service serviceToUnsubscribeFrom) {
        Object ref = serviceToUnsubscribeFrom;
        filterFragile(subscribers, ref, true);
        filterFragile(subscribersForFulfillment, ref, true);
        filterFragile(subscribersRecurring, ref, true);
    }

    /**
     * For an activity, also removes callbacks whose context is that activity, such as a fragment
     * callback whose getActivity() returns it.
     */
    private void filterFragile(Set<Callback<T>> subscribers, Fragile fragileToUnsubscribeFrom) {
        boolean compareWithContext = fragileToUnsubscribeFrom instanceof Promise.ActivityFragile;
        for (Iterator<Callback<T>> iterator = subscribers.iterator(); iterator.hasNext(); ) {
            Callback<T> subscriber = iterator.next();
            if (!(subscriber instanceof UICallback)) {
                continue;
            }
            UICallback<T> uicb = (UICallback<T>) subscriber;
            if (uicb.fragile.match(fragileToUnsubscribeFrom) || (compareWithContext && fragileToUnsubscribeFrom.getContext() == uicb.getContext())) {
                iterator.remove();
            }
        }
    }

    private void filterFragile(Set<Callback<T>> subscribers, Object fragileToUnsubscribeFrom, boolean compareWithContext) {
        for (Iterator<Callback<T>> iterator = subscribers.iterator(); iterator.hasNext(); ) {
            Callback<T> subscriber = iterator.next();
            if (!(subscriber instanceof UICallback)) {
                continue;
            }
            UICallback<T> uicb = (UICallback<T>) subscriber;
            if (uicb.fragile.match(fragileToUnsubscribeFrom) || (compareWithContext && uicb.getContext() == fragileToUnsubscribeFrom)) {
                iterator.remove();
            }
        }
    }

    private void filter(Set<Callback<T>> subscribers, Callback<T> subscriber) {
        for (Iterator<Callback<T>> iterator = subscribers.iterator(); iterator.hasNext(); ) {
            Callback<T> s = iterator.next();
            if (s == subscriber) {
                iterator.remove();
            }
        }
    }

    public synchronized Status getStatus() {
        return status;
    }

    /**
     * Acts only on a promise that is not RUNNING and has no fulfilled result. A failed one is
     * reset first, so its old failure is gone before the work restarts.
     */
    @Override
    public void poke(Pipeline.Priority priority) {
        boolean request = false;
        synchronized (this) {
            request = (status != Status.RUNNING) && (finishDetail != FinishDetail.FULFILLED);
        }
        if (request) {
            forgetResult(Amnesia.FAILURES_ONLY);
            request(priority);
        }
    }

    @Override
    public void poke() {
        // Passes the current maxPriority; forgetResult inside poke(priority) resets the field, but
        // the value has already been read.
        poke(maxPriority);
    }

    /**
     * Priority is raised before the running check, so a caller joining a running promise can still
     * speed up its continuation. The switch to RUNNING happens under the lock and doRequest is
     * called outside it, so only one caller starts each run.
     */
    protected void request(Pipeline.Priority priority) {
        if (priority.compareTo(maxPriority) < 0) {
            maxPriority = priority;
            internalCallback.poke(priority);
        }
        boolean doRequest = false;
        synchronized (this) {
            doRequest = status != Status.RUNNING && finishDetail != FinishDetail.FULFILLED;
            if (doRequest) {
                status = Status.RUNNING;
            }
        }
        if (doRequest) {
            doRequest(priority);
        }
    }

    /**
     * Called outside the lock with status already RUNNING; unless the work reaches
     * internalCallback.onFinish or resolve(), subscribers are never notified.
     */
    protected abstract void doRequest(Pipeline.Priority maxPriority);

    /**
     * Hook that cancel() runs after the cancellation result has been queued, outside the lock.
     */
    protected void doCancel() {
        // noop
    }

    /**
     * Called by the internal callback when the promise finishes; can be overridden.
     */
    protected void onFinish() {
        // noop
    }

    /**
     * Posting moves completion off whatever thread called onFinish and onto the main thread.
     */
    protected void scheduleFinish() {
        HANDLER.post(internalCallback);
    }

    /**
     * A throwing subscriber is logged and does not stop the others; each delivery, failed or not,
     * counts as a cache access.
     */
    private void notifySubscriber(Callback<T> s, Future<T> value) {
        try {
            s.onFinish(value);
        } catch (Exception e) {
            ItvLog.e(TAG, "Promise subscriber failed at handling callback", e);
        }
        notifyCacheForAccess();
    }

    /**
     * The arrays are snapshots taken under the lock, so subscribing or unsubscribing during
     * delivery does not change this round. subscribersForFulfillment is null unless the finish was
     * FULFILLED, which is why it is read only in that case.
     */
    private void notifySubscribers(Future<T> value, Callback<T>[] subscribers, FinishDetail finishDetail, Callback<T>[] subscribersForFulfillment, Callback<T>[] subscribersRecurring) {
        for (Callback<T> s : subscribers) {
            notifySubscriber(s, value);
        }
        if (finishDetail == FinishDetail.FULFILLED) {
            for (Callback<T> s : subscribersForFulfillment) {
                notifySubscriber(s, value);
            }
        }
        for (Callback<T> s : subscribersRecurring) {
            notifySubscriber(s, value);
        }
    }

    private void notifyCacheForFulfill() {
        PromiseCache<Object, T> c = cache;
        if (c == null) {
            return;
        }
        c.resultAppeared(this);
    }

    private void notifyCacheForForget() {
        PromiseCache<Object, T> c = cache;
        if (c == null) {
            return;
        }
        c.resultDisappeared(this);
    }

    private void notifyCacheForAccess() {
        PromiseCache<Object, T> c = cache;
        if (c == null) {
            return;
        }
        c.resultAccessed(this);
    }

    /**
     * Ignored while RUNNING. FULL drops any result; FAILURES_ONLY keeps a fulfilled one. The cache
     * is told before the state is reset.
     */
    public synchronized void forgetResult(Amnesia amnesia) {
        if (status != Status.RUNNING && (amnesia == Amnesia.FULL || (amnesia == Amnesia.FAILURES_ONLY && !isFullfilled()))) {
            notifyCacheForForget();
            reset();
        }
    }

    public synchronized void setAutoForget(boolean active) {
        this.autoForget = active;
    }

    public synchronized boolean isAutoForget() {
        return autoForget;
    }

    /**
     * Does nothing unless RUNNING. The old callback is flagged, so internalFinish drops any result
     * it later gets, directly or from its continuation. A fresh callback then gets a
     * HopelessFuture with a CancellationException and finishes the promise the normal way on the
     * main thread. Any continuation is cancelled last, outside the lock.
     */
    public final void cancel() {
        InternalCallback oldcb = null;
        synchronized (this) {
            if (status != Status.RUNNING) {
                return;
            }
            oldcb = internalCallback;
            oldcb.cancel();
            internalCallback = new InternalCallback();
        }
        internalCallback.onFinish(new HopelessFuture<Object>(new CancellationException()));
        doCancel();
        oldcb.cancelContinuation();
    }

    /**
     * Completes this promise with another promise: internalFinish unwraps a SurePromise directly
     * and follows any other promise as a continuation.
     */
    public <Result> void resolve(Promise<Result> until) {
        internalCallback.onFinish(new Present<Object>(until));
    }

    /**
     * Adapts a plain callable into a producer; an exception from call() propagates to whoever
     * invokes the producer.
     */
    public static <Result> Callable<Promise<Result>> wrap(final Callable<Result> callable) {
        return new Callable<Promise<Result>>() {
            @Override
            public Promise<Result> call() throws Exception {
                return forValue(callable.call());
            }
        };
    }

    public static <Result> Promise<Result> forValue(final Result value) {
        return new SurePromise<Result>(value);
    }

    public static <Result> Promise<Result> forError(final Exception e) {
        return new BrokenPromise<Result>(e);
    }

    /**
     * Follows the given promise lazily: nothing happens until the first request, which resolves
     * this promise with it.
     */
    public static <Result> Promise<Result> forPromise(final Promise<Result> promise) {
        return new Promise<Result>(null) {
            @Override
            protected void doRequest(Pipeline.Priority priority) {
                resolve(promise);
            }
        };
    }

    /**
     * doRequest does nothing, so once requested the promise stays RUNNING until resolve() or its
     * internal callback's onFinish is called from outside.
     */
    public static <Result> Promise<Result> forLater() {
        return new Promise<Result>(null) {
            @Override
            protected void doRequest(Pipeline.Priority priority) {
            }
        };
    }

    /**
     * Uses only the first input future. For example, an input holding 5 with a transformer that
     * adds one gives Present(6); if get() or the transformer throws, the exception is captured in
     * a HopelessFuture instead of propagating.
     */
    private static <Result, T> Functions.FN<Future<Result>, Future<T>> simple(final Functions.F1<Result, T> transformer) {
        return new Functions.FN<Future<Result>, Future<T>>() {
            @Override
            public Future<Result> apply(Future<T>... a) {
                Future<T> s = a[0];
                try {
                    return new Present<Result>(transformer.apply(s.get()));
                } catch (Exception e) {
                    return new HopelessFuture<Result>(e);
                }
            }
        };
    }

    public <Result> Promise<Result> then(final Pipeline pipeline, final Functions.F1<Result, T> transformer) {
        return then(pipeline, transformer, null);
    }

    /**
     * The step's value is the promise returned by pipeline.makePromise; its resolver calls the
     * transformer with the input value and wraps the result with forValue, so the transform runs
     * through the pipeline rather than inline.
     */
    public <Result> Promise<Result> then(final Pipeline pipeline, final Functions.F1<Result, T> transformer, final Promise<Result> errorContinuation) {
        return also(new Functions.F1<Promise<Result>, T>() {
            @Override
            public Promise<Result> apply(final T t) {
                Callable<Promise<Result>> resolver = new Callable<Promise<Result>>() {
                    @Override
                    public Promise<Result> call() throws Exception {
                        return forValue(transformer.apply(t));
                    }
                };
                return pipeline.makePromise(resolver);
            }
        }, errorContinuation);
    }

    public <Result> Promise<Result> also(final Functions.F1<Promise<Result>, T> promiseAdapter) {
        return also(promiseAdapter, null);
    }

    /**
     * The raw cast lets a promise-returning adapter serve as a plain transformer, so the derived
     * step's value is the adapter's promise.
     */
    public <Result> Promise<Result> also(final Functions.F1<Promise<Result>, T> promiseAdapter, final Promise<Result> errorContinuation) {
        return then((Functions.F1) promiseAdapter, errorContinuation);
    }

    /**
     * Ignores the input value: when this promise succeeds the step yields anotherPromise, and
     * errors serves as the error continuation.
     */
    public <Result> Promise<Result> also(final Promise<Result> anotherPromise, final Promise<Result> errors) {
        return also(new Functions.F1<Promise<Result>, T>() {
            @Override
            public Promise<Result> apply(T a) {
                return anotherPromise;
            }
        }, errors);
    }

    public <Result> Promise<Result> then(final Functions.F1<Result, T> transformer) {
        return then(transformer, null);
    }

    /**
     * Without errorContinuation, a failure of this promise or of the transformer passes on as a
     * HopelessFuture. With it, any such failure is replaced by the fallback promise.
     */
    public <Result> Promise<Result> then(final Functions.F1<Result, T> transformer, final Promise<Result> errorContinuation) {
        Functions.FN<Future<Result>, Future<T>> reducer = simple(transformer);
        if (errorContinuation != null) {
            final Functions.FN<Future<Result>, Future<T>> inner = reducer;
            reducer = new Functions.FN<Future<Result>, Future<T>>() {
                @Override
                public Future<Result> apply(Future<T>... a) {
                    // handle exceptions from the transformer function
                    try {
                        Future<Result> r = inner.apply(a);
                        Object value = r.get();
                        // A returned promise may still fail later; re-chaining it with
                        // then(IDENTITY_TRANSFORMER, errorContinuation) extends the fallback to
                        // that failure.
                        if (value instanceof Promise) {
                            @SuppressWarnings("unchecked")
                            Promise promisedResult = ((Promise) value).then(IDENTITY_TRANSFORMER, errorContinuation);
                            r = new Present(promisedResult);
                        }
                        return r;
                    } catch (Exception e) {
                        ItvLog.d(TAG, "Yielding error continuation because of exception", e);
                        return new Present(errorContinuation);
                    }
                }
            };
        }
        // The derived promise is a PromiseGroup built from the reducer, with this promise as its
        // only input.
        return new PromiseGroup<Result, T>((Functions.FN) reducer, this);
    }

    /**
     * Unchecked casts that return the same object under a wider type parameter.
     */
    public static <T> Callable<Object> upcast(Callable<Promise<T>> source) {
        @SuppressWarnings("unchecked")
        Callable<Object> result = (Callable) source;
        return result;
    }

    /**
     * A thread without a looper has myLooper() null and counts as off the UI thread.
     */
    private static boolean isOnUIThread() {
        boolean result = false;
        Looper looper = Looper.myLooper();
        if (looper != null) {
            result = looper == Looper.getMainLooper();
        }
        return result;
    }

    public static <T> Promise<Object> upcast(Promise<T> source) {
        @SuppressWarnings("unchecked")
        Promise<Object> result = (Promise<Object>) source;
        return result;
    }

    public static <T> Future<Object> upcast(Future<T> source) {
        @SuppressWarnings("unchecked")
        Future<Object> result = (Future<Object>) source;
        return result;
    }

    protected void log(Exception e) {
        // noop by default
    }

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    public enum Amnesia {
        FULL, FAILURES_ONLY
    }

    /**
     * NA before the first finish and again after reset; the other values record which
     * AbstractCallback branch handled the result.
     */
    public enum FinishDetail {
        NA, FULFILLED, ERROR, CANCELLED, INTERRUPTED
    }

    public interface Hopeful {
        <T, P extends Promise<T>> P hope(P promise);
    }

    /**
     * Posts runnables to the main looper through its own handler.
     */
    private static class IdleHandler {

        private final Handler runnableUIHandler;

        public IdleHandler() {
            runnableUIHandler = new Handler(Looper.getMainLooper());
        }

        public void dispatch(Runnable r) {
            runnableUIHandler.post(r);
        }
    }

    /**
     * Tracks promises a component waits on; the WeakHashMap keys let held promises be collected,
     * and drop() unsubscribes the component's UICallbacks from every promise still alive.
     */
    public static class Holder {
        private final Fragile fragile;
        private final WeakHashMap<Promise<?>, Boolean> hopes;

        public Holder(Fragile fragile) {
            this.fragile = fragile;
            hopes = new WeakHashMap<>();
        }

        /**
         * Returns its argument so a promise can be held inline.
         */
        public synchronized <T, P extends Promise<T>> P hold(P hope) {
            hopes.put(hope, Boolean.TRUE);
            return hope;
        }

        public synchronized void drop() {
            for (Promise<?> p : hopes.keySet()) {
                p.unsubscribe(fragile);
            }
            hopes.clear();
        }

        public Fragile getFragile() {
            return fragile;
        }

        /**
         * True only if the promise was held; removing it does not unsubscribe anything.
         */
        public synchronized <T> boolean remove(Promise<T> p) {
            return Boolean.TRUE.equals(hopes.remove(p));
        }
    }

    /**
     * Weak handle to an Android component that decides whether UI callbacks may run; two Fragiles
     * are equal when their current referents are the same object.
     */
    public static abstract class Fragile {

        public static Fragile from(Activity activity) {
            return new ActivityFragile(activity);
        }

        public static Fragile from(Fragment fragment) {
            return new FragmentFragile(fragment);
        }

        public static Fragile from(android.app.Fragment fragment) {
            return new AppFragmentFragile(fragment);
        }

        public static Fragile from(Service s) {
            return new ServiceFragile(s);
        }

        /**
         * Accepts either the raw component, matched by identity with the referent, or another
         * Fragile, matched through equals().
         */
        final boolean match(Object fragileRef) {
            Object ref = getRef();
            return ref == fragileRef || this.equals(fragileRef);
        }

        protected abstract Object getRef();

        /**
         * Whether UI work can currently be done for the referenced component.
         */
        abstract boolean isActive();

        /**
         * Use this method to retrieve context from refs
         */
        public abstract Context getContext();

        /**
         * Compares referents by identity, so two Fragiles built separately from the same activity
         * are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Promise.Fragile) {
                Fragile f = (Fragile) obj;
                return getRef() == f.getRef();
            }
            return super.equals(obj);
        }
    }

    private static class FragmentFragile extends Fragile {
        protected volatile WeakReference<Fragment> ref;

        FragmentFragile(Fragment act) {
            ref = new WeakReference<Fragment>(act);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        /**
         * Active only while the fragment is still reachable, added and has a view.
         */
        @Override
        public boolean isActive() {
            Fragment f = ref.get();
            return f != null && f.isAdded() && f.getView() != null;
        }

        @Override
        public Context getContext() {
            // The context is the hosting activity, which is null once the fragment is collected or
            // no longer attached.
            Fragment f = ref.get();
            return f == null ? null : f.getActivity();
        }
    }

    /**
     * Active as long as the service object has not been collected; the service itself serves as
     * the context.
     */
    private static class ServiceFragile extends Fragile {
        protected volatile WeakReference<Service> ref;

        ServiceFragile(Service a) {
            ref = new WeakReference<Service>(a);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        @Override
        public boolean isActive() {
            return ref.get() != null;
        }

        @Override
        public Context getContext() {
            return ref.get();
        }
    }

    private static class ActivityFragile extends Fragile {
        protected volatile WeakReference<Activity> ref;

        ActivityFragile(Activity act) {
            ref = new WeakReference<Activity>(act);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        /**
         * An activity counts as inactive once isFinishing() is true, even before it is destroyed.
         */
        @Override
        public boolean isActive() {
            Activity a = ref.get();
            return a != null && !a.isFinishing();
        }

        @Override
        public Context getContext() {
            return ref.get();
        }
    }

    private static class AppFragmentFragile extends Fragile {
        protected volatile WeakReference<android.app.Fragment> ref;

        AppFragmentFragile(android.app.Fragment act) {
            ref = new WeakReference<android.app.Fragment>(act);
        }

        @Override
        protected Object getRef() {
            return ref.get();
        }

        /**
         * Unlike the androidx variant, isAdded() is not checked; having a view is enough.
         */
        @Override
        public boolean isActive() {
            android.app.Fragment f = ref.get();
            return f != null && f.getView() != null;
        }

        @Override
        public Context getContext() {
            android.app.Fragment f = ref.get();
            return f == null ? null : f.getActivity();
        }
    }

    /**
     * Receives the completed future; implementations call get() to read the value or the failure.
     */
    public interface Callback<T> {
        void onFinish(Future<T> what);
    }

    // Dispatches a finished future to onArrival, onError, onCancel or onInterrupt
    public abstract static class AbstractCallback<T> implements Callback<T> {
        /**
         * Nested ExecutionExceptions are peeled while each cause is an Exception. For example,
         * ExecutionException(ExecutionException(IOException)) reaches onError as the IOException,
         * while a cause that is an Error stops the loop and the wrapper itself is passed.
         * onArrival runs outside the try, so an exception it throws propagates instead of reaching
         * onError.
         */
        @Override
        public void onFinish(Future<T> what) {
            boolean fulfilled = false;
            T result = null;
            try {
                result = what.get();
                fulfilled = true;
            } catch (ExecutionException e) {
                Throwable cause = e;
                while (cause instanceof ExecutionException && cause.getCause() instanceof Exception) {
                    cause = cause.getCause();
                }
                onError((Exception) cause);
            } catch (CancellationException e) {
                onCancel(e);
            } catch (InterruptedException e) {
                onInterrupt(e);
            }

            if (fulfilled) {
                onArrival(result);
            }
        }

        protected abstract void onArrival(T t);

        protected abstract void onError(Exception e);

        protected void onInterrupt(Exception e) {
        }

        /**
         * Cancellation is handled as an interrupt unless a subclass overrides this.
         */
        protected void onCancel(Exception e) {
            onInterrupt(e);
        }
    }

    public abstract static class UICallback<T> extends AbstractCallback<T> {
        private static final String TAG = "UICallback";
        protected Fragile fragile;

        public UICallback(Activity activity) {
            this(Fragile.from(activity));
        }

        public UICallback(Fragment fragment) {
            this(Fragile.from(fragment));
        }

        public UICallback(android.app.Fragment fragment) {
            this(Fragile.from(fragment));
        }

        public UICallback(Service service) {
            this(Fragile.from(service));
        }

        public UICallback(Fragile fragile) {
            this.fragile = fragile;
        }

        public Context getContext() {
            return fragile.getContext();
        }

        /**
         * Final, so subclasses cannot skip the liveness check. When the component is gone the
         * result is logged and dropped, and because one-shot sets are cleared on finish, this
         * subscriber never receives it.
         */
        @Override
        public final void onFinish(Future<T> what) {
            if (fragile.isActive()) {
                super.onFinish(what);
            } else {
                ItvLog.w(TAG, "No activity or fragment currently attached, ignoring this callback");
            }
        }
    }

    /**
     * Completion path of the enclosing promise: onFinish may be called from any thread and stores
     * the future, while run() on the main thread finishes or chains. Its fields are read and
     * written under the enclosing promise's lock.
     */
    public final class InternalCallback extends AbstractCallback<Object> implements Runnable {
        private boolean cancelled;
        /**
         * Latest future waiting for internalFinish. A second onFinish before the post runs
         * overwrites it, and the extra post then finds null and returns.
         */
        private Future<Object> eventualWhat;
        /**
         * Set by internalFinish and moved into Promise.future by finish().
         */
        private Future<Object> finalWhat;
        /**
         * Promise currently being followed; pokes and cancellations are forwarded to it.
         */
        private Promise<Object> continuation;

        protected InternalCallback() {
        }

        /**
         * Returns false when the result is itself a promise and completion must wait. A
         * SurePromise is unwrapped and posted again at once; any other promise is subscribed with
         * this callback, which runs this path again when that promise finishes. A failing get()
         * leaves value null, so the failure goes on to normal finishing.
         */
        protected boolean inspect(Future<Object> what) {
            boolean ok = true;
            Object value = null;
            try {
                value = what.get();
            } catch (Exception e) {
                // eat this properly as an error
                ok = true;
            }
            if (value instanceof SurePromise) {
                SurePromise<Object> sure = (SurePromise<Object>) value;
                onFinish(new Present<Object>(sure.get()));
                ok = false;
            } else if (value instanceof Promise) {
                continuation = (Promise<Object>) value;
                continuation.subscribe(this, maxPriority);
                ok = false;
            }
            return ok;
        }

        /**
         * Runs under the promise lock from within internalFinish, so the onFinish() hook also runs
         * locked on the main thread.
         */
        private void finish(FinishDetail fd) {
            Promise.this.future = finalWhat;
            finalWhat = null;
            Promise.this.status = Status.FINISHED;
            Promise.this.finishDetail = fd;
            Promise.this.onFinish();
        }

        @Override
        public void onFinish(Future<Object> what) {
            synchronized (Promise.this) {
                eventualWhat = what;
            }
            scheduleFinish();
        }

        /**
         * The order matters: snapshots are taken and one-shot sets cleared under the lock,
         * auto-forget resets the state before anyone is notified, and the cache and subscribers
         * are called only after the lock is released. Recurring subscribers are copied but not
         * cleared.
         */
        private void internalFinish() {
            Future<Object> what;
            Callback<T>[] subscribers_, subscribersForFulfillment_, subscribersRecurring_;
            Callback<T>[] tmp = null;
            FinishDetail fd = null;
            boolean forgotten = false;
            synchronized (Promise.this) {
                if (eventualWhat == null) {
                    return;
                }
                what = eventualWhat;
                eventualWhat = null;
                // A cancelled callback still consumes its pending future, so that future cannot be
                // delivered later.
                if (cancelled) {
                    return;
                }
                if (!inspect(what)) {
                    return;
                }
                continuation = null;
                finalWhat = what;
                // Dispatches to onArrival, onError, onCancel or onInterrupt below, each of which
                // calls finish().
                super.onFinish(what);
                tmp = new Callback[subscribers.size()];
                subscribers_ = subscribers.toArray(tmp);
                subscribers.clear();
                fd = Promise.this.finishDetail;
                if (fd == FinishDetail.FULFILLED) {
                    tmp = new Callback[subscribersForFulfillment.size()];
                    subscribersForFulfillment_ = subscribersForFulfillment.toArray(tmp);
                    subscribersForFulfillment.clear();
                } else {
                    subscribersForFulfillment_ = null;
                }
                tmp = new Callback[subscribersRecurring.size()];
                subscribersRecurring_ = subscribersRecurring.toArray(tmp);
                // The snapshots are already taken, so this round's subscribers still get the
                // result; the cache is not told of a fulfill because the result is gone.
                if (autoForget) {
                    ItvLog.d(TAG, "Autoforgetting result for " + Promise.this);
                    forgetResult(Amnesia.FULL);
                    forgotten = true;
                }
            }
            if (fd == FinishDetail.FULFILLED && !forgotten) {
                notifyCacheForFulfill();
            }
            notifySubscribers((Future<T>) what, subscribers_, fd, subscribersForFulfillment_, subscribersRecurring_);
        }

        @Override
        public void onArrival(Object t) {
            finish(FinishDetail.FULFILLED);

        }

        @Override
        public void onError(Exception e) {
            finish(FinishDetail.ERROR);
        }

        @Override
        public void onCancel(Exception e) {
            finish(FinishDetail.CANCELLED);
        }

        @Override
        public void onInterrupt(Exception e) {
            ItvLog.w(TAG, "Interrupted promise", e);
            finish(FinishDetail.INTERRUPTED);
        }

        /**
         * Reads the continuation under the lock but pokes it outside, so the other promise's lock
         * is not taken while holding this one.
         */
        public void poke(Pipeline.Priority priority) {
            Promise<Object> cont = null;
            synchronized (Promise.this) {
                cont = continuation;
            }
            if (cont != null) {
                cont.poke(priority);
            }
        }

        /**
         * Called only from Promise.cancel under the promise lock, which matches how internalFinish
         * reads the flag.
         */
        public void cancel() {
            cancelled = true;
        }

        public void cancelContinuation() {
            Promise<Object> cont = null;
            synchronized (Promise.this) {
                cont = continuation;
            }
            if (cont != null) {
                cont.cancel();
            }
        }

        @Override
        public void run() {
            internalFinish();
        }
    }
}
