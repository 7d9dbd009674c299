/*
 * Checks how PromiseGroup waits for its input promises and finishes. The group finishes with the
 * reducer's result over all inputs, and failures and cancellation are passed on. Cancelling the
 * group does not cancel its inputs. Callbacks run on the main looper, which Robolectric holds
 * paused, so each test idles it after every change before asserting.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.utils.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class PromiseGroupTest {

    @Test
    public void completesWithTheReducersValueOnceAllInputsHave() {
        Promise<String> a = Promise.forLater();
        Promise<String> b = Promise.forLater();
        // The reducer joins the input values and writes "-" for any input whose get throws.
        PromiseGroup<String, String> group = new PromiseGroup<>(new Functions.FN<Future<String>, Future<String>>() {
            @Override
            public Future<String> apply(Future<String>... in) {
                StringBuilder joined = new StringBuilder();
                for (Future<String> f : in) {
                    try {
                        joined.append(f.get());
                    } catch (Exception e) {
                        joined.append('-');
                    }
                }
                return new Present<>(joined.toString());
            }
        }, a, b);
        Recorder<String> seen = new Recorder<>();
        group.subscribe(seen);

        // Only b has resolved, so the group keeps waiting for a.
        b.resolve(Promise.forValue("b"));
        idle();
        assertFalse(group.isFinished());

        a.resolve(Promise.forError(new Exception("no a")));
        idle();
        // Inputs come in input order; this reducer turns the failed one into "-".
        assertEquals(Promise.FinishDetail.FULFILLED, group.finishDetail);
        // The reducer gets the inputs in input order, not arrival order: failed a gives "-" and b
        // gives "b", so the one value is "-b".
        assertEquals("[-b]", seen.values.toString());
    }

    @Test
    public void failsOrCancelsWithAnInputItPassesOn() {
        Exception failure = new Exception("failed");
        Promise<Object> failing = Promise.forLater();
        // The identity reducer passes the single input's failure on as the group's error.
        PromiseGroup<Object, Object> failed = new PromiseGroup<>(Promise.IDENTITY_REDUCER, failing);
        Recorder<Object> seenFailed = new Recorder<>();
        failed.subscribe(seenFailed);
        failing.resolve(Promise.forError(failure));
        idle();
        assertEquals(Promise.FinishDetail.ERROR, failed.finishDetail);
        assertEquals(failure, seenFailed.errors.get(0));

        Promise<Object> cancelled = Promise.forLater();
        // A promise chained with then finishes as cancelled when its source is cancelled.
        Promise<Object> chained = cancelled.then(Promise.IDENTITY_TRANSFORMER);
        chained.subscribe(new Recorder<Object>());
        cancelled.cancel();
        idle();
        assertEquals(Promise.FinishDetail.CANCELLED, chained.finishDetail);
    }

    @Test
    public void cancelledGroupStopsWaitingButLeavesItsInputs() {
        Promise<Object> input = Promise.forLater();
        PromiseGroup<Object, Object> group = new PromiseGroup<>(Promise.IDENTITY_REDUCER, input);
        Recorder<Object> seen = new Recorder<>();
        group.subscribe(seen);

        // The group is cancelled before its input resolves; the late value must reach neither the
        // group nor its callback.
        group.cancel();
        idle();
        input.resolve(Promise.forValue("late"));
        idle();

        assertEquals(Promise.FinishDetail.CANCELLED, group.finishDetail);
        // The callback saw one cancellation and no values, while the input still resolved on its
        // own.
        assertEquals(1, seen.cancels);
        assertTrue(seen.values.isEmpty());
        assertTrue(input.isFullfilled());
    }

    /**
     * Runs every task pending on the paused main looper, which is where promise callbacks are
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects what a callback receives: arrived values, errors, and the number of cancellations.
     */
    private static class Recorder<T> extends Promise.AbstractCallback<T> {
        final List<T> values = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        int cancels;

        @Override
        protected void onArrival(T t) {
            values.add(t);
        }

        @Override
        protected void onError(Exception e) {
            errors.add(e);
        }

        @Override
        protected void onCancel(Exception e) {
            cancels++;
        }
    }
}
