package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A promise that waits for all its input promises and then hands their results, in input order,
 * to the reducer. Failed, cancelled or interrupted inputs reach the reducer as their failing
 * futures, so the reducer decides: passing such a future on fails or cancels the group, while a
 * reducer may also replace it (Promise.then does so with its error continuation). A promise as
 * the reduced value is followed.
 *
 * @param <T> the result
 * @param <I> the result of each input
 */
public class PromiseGroup<T, I> extends Promise<T> {
    private final Functions.FN<Future<T>, Future<I>> reducer;
    private final List<Promise<I>> inputs;
    private Join join;

    @SafeVarargs
    public PromiseGroup(Functions.FN<Future<T>, Future<I>> reducer, Promise<I>... inputs) {
        this(reducer, Arrays.asList(inputs));
    }

    public PromiseGroup(Functions.FN<Future<T>, Future<I>> reducer, List<? extends Promise<I>> inputs) {
        super(null);
        this.reducer = reducer;
        this.inputs = new ArrayList<Promise<I>>(inputs);
    }

    @Override
    protected void doRequest(Pipeline.Priority maxPriority) {
        Join j = new Join();
        synchronized (this) {
            join = j;
        }
        // An input that has already finished answers at once.
        for (int i = 0; i < inputs.size(); i++) {
            inputs.get(i).subscribe(j.slots.get(i), maxPriority);
        }
        if (inputs.isEmpty()) {
            j.reduce();
        }
    }

    /**
     * The group stops listening to its inputs. Other promises may share them, so they go on.
     */
    @Override
    protected void doCancel() {
        Join j;
        synchronized (this) {
            j = join;
            join = null;
        }
        if (j != null) {
            j.detach();
        }
    }

    /**
     * One run of the group: it collects the inputs' futures and reduces them once all have come.
     */
    private final class Join {
        // Answers the callback of this run, which cancel() replaces.
        private final Callback<Object> target = internalCallback;
        private final Future<I>[] futures;
        private final List<Slot> slots;
        private int missing;
        private boolean detached;

        @SuppressWarnings("unchecked")
        Join() {
            int n = inputs.size();
            futures = (Future<I>[]) new Future[n];
            slots = new ArrayList<Slot>(n);
            for (int i = 0; i < n; i++) {
                slots.add(new Slot(i));
            }
            missing = n;
        }

        void arrive(int index, Future<I> what) {
            synchronized (PromiseGroup.this) {
                if (detached || futures[index] != null) {
                    return;
                }
                futures[index] = what;
                missing -= 1;
                if (missing > 0) {
                    return;
                }
            }
            reduce();
        }

        void reduce() {
            Future<T> reduced;
            try {
                reduced = reducer.apply(futures);
            } catch (Exception e) {
                reduced = new HopelessFuture<T>(e);
            }
            target.onFinish(upcast(reduced));
        }

        void detach() {
            synchronized (PromiseGroup.this) {
                detached = true;
            }
            for (int i = 0; i < slots.size(); i++) {
                inputs.get(i).unsubscribe(slots.get(i));
            }
        }

        private final class Slot implements Callback<I> {
            private final int index;

            Slot(int index) {
                this.index = index;
            }

            @Override
            public void onFinish(Future<I> what) {
                arrive(index, what);
            }
        }
    }
}
