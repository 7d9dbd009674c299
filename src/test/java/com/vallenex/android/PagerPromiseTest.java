/*
 * Drives PagerPromise with a fake page factory that serves consecutive integers and records each
 * page asked for. Each test subscribes a recurring callback that notes the content size on every
 * arrival, or -1 on an error. It then moves the pager with item hits and refreshes and waits until
 * the noted sizes equal a given sequence. The first arrival of 50 shows that pages hold 50 items
 * here.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.itvfusion.devices.AppDriver;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagerPromiseTest {

    /** Serves the numbers 0..total-1 a page at a time and notes each page asked for. */
    private static final class Numbers implements PagerPromise.PageFactory<List<Integer>> {
        /**
         * The list is synchronized, like the arrivals list, because the test polls it with
         * waitUntil while pages are still being served.
         */
        final List<Integer> asked = Collections.synchronizedList(new ArrayList<>());
        private final int total;
        /**
         * A value of -1 means no page fails. A test sets a page number to make getPage throw for
         * that page.
         */
        volatile int failing = -1;

        Numbers(int total) {
            this.total = total;
        }

        @Override
        public List<Integer> getPage(int page, int pageSize, List<Integer> previous) throws Exception {
            asked.add(page);
            if (page == failing) {
                throw new IOException("page " + page + " lost");
            }
            List<Integer> numbers = new ArrayList<>();
            // Page p holds p*pageSize up to, but not including, the smaller of total and
            // (p+1)*pageSize. With 120 items and pages of 50, page 2 holds 100 to 119, a short
            // page of 20.
            for (int i = page * pageSize; i < Math.min(total, (page + 1) * pageSize); i++) {
                numbers.add(i);
            }
            return numbers;
        }

        @Override
        public Object getState(long ts) {
            return "numbers";
        }

        @Override
        public List<Integer> accumulate(List<Integer> page, List<Integer> content) {
            // The page is appended to the same list, so each arrival's size is the running total.
            content.addAll(page);
            return content;
        }

        @Override
        public int size(List<Integer> content) {
            return content.size();
        }
    }

    /** The sizes of the content each time it arrives. */
    private static List<Integer> arrivals(PagerPromise<List<Integer>> pager) {
        List<Integer> sizes = Collections.synchronizedList(new ArrayList<>());
        pager.subscribeRecurring(new Promise.AbstractCallback<List<Integer>>() {
            @Override
            protected void onArrival(List<Integer> numbers) {
                sizes.add(numbers.size());
            }

            @Override
            protected void onError(Exception e) {
                sizes.add(-1);
            }
        });
        return sizes;
    }

    private static void waitFor(List<Integer> arrivals, Integer... sizes) {
        AppDriver.waitUntil("arrivals " + Arrays.toString(sizes), () -> arrivals.equals(Arrays.asList(sizes)));
    }

    @Test
    public void nextPagesComeAsTheHitsNearTheEndUntilAShortOrEmptyPage() throws Exception {
        Numbers numbers = new Numbers(120);
        PagerPromise<List<Integer>> pager = new PagerPromise<>(TestSession.start(), numbers);
        List<Integer> arrivals = arrivals(pager);
        waitFor(arrivals, 50);
        // A hit at item 30 of the first 50 brings page 1, and the total reaches 100.
        pager.itemHit(30);
        waitFor(arrivals, 50, 100);
        pager.itemHit(80);
        waitFor(arrivals, 50, 100, 120);
        assertTrue(pager.isEndPageReached());
        // Past the end page, the hit asks for nothing more. The refresh starts again from page 0,
        // so the content drops back to 50 and asked gains only a 0.
        pager.itemHit(119);
        pager.refresh(Pipeline.Priority.CRITICAL);
        waitFor(arrivals, 50, 100, 120, 50);
        assertEquals(Arrays.asList(0, 1, 2, 0), numbers.asked);

        // With exactly 100 items, the third page is empty. One hit at 99 brings page 1 and then
        // the empty page 2, whose arrival keeps the size at 100 and marks the end.
        Numbers full = new Numbers(100);
        PagerPromise<List<Integer>> fullPager = new PagerPromise<>(TestSession.start(), full);
        List<Integer> fullArrivals = arrivals(fullPager);
        waitFor(fullArrivals, 50);
        fullPager.itemHit(99);
        waitFor(fullArrivals, 50, 100, 100);
        assertTrue(fullPager.isEndPageReached());
        assertEquals(Arrays.asList(0, 1, 2), full.asked);
    }

    @Test
    public void aLostPageKeepsTheContentAndStopsPagingUntilARefresh() throws Exception {
        Numbers numbers = new Numbers(120);
        // Page 1 throws until the test clears failing.
        numbers.failing = 1;
        PagerPromise<List<Integer>> pager = new PagerPromise<>(TestSession.start(), numbers);
        List<Integer> arrivals = arrivals(pager);
        waitFor(arrivals, 50);
        pager.itemHit(30);
        // The failure is counted in asked but adds no arrival, not even -1, so the content of 50
        // stays.
        AppDriver.waitUntil("the lost page", () -> numbers.asked.size() == 2);
        // This hit comes after the failure and must not ask for page 1 again, since paging has
        // stopped.
        pager.itemHit(49);
        numbers.failing = -1;
        // A refresh while the lost page is still being answered is ignored, so it is asked again until taken.
        AppDriver.waitUntil("the first page asked again", () -> {
            if (numbers.asked.size() == 2) {
                pager.refresh(Pipeline.Priority.CRITICAL);
            }
            return numbers.asked.size() == 3;
        });
        waitFor(arrivals, 50, 50);
        // After the refresh, paging works again: a hit at 30 brings page 1 and 100 items, and with
        // 120 items the end is not yet reached.
        pager.itemHit(30);
        waitFor(arrivals, 50, 50, 100);
        assertFalse(pager.isEndPageReached());
        assertEquals(Arrays.asList(0, 1, 0, 1), numbers.asked);
    }
}
