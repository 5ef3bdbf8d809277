/*
 * Tests Ext3UseCase with two named single-thread executors, work and post, so each value can
 * record where it was built and where it was received. One test checks delivery to a Subscriber
 * and to an Action1 after fill; the other checks that unSubscribe stops an endless stream.
 */
package com.ralvalor.frame.domain.usecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.frame.domain.excutor.PostExecutionThread;
import com.ralvalor.frame.domain.excutor.ThreadExecutor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class Ext3UseCaseTest {

    private final ExecutorService work = Executors.newSingleThreadExecutor(r -> new Thread(r, "work"));
    private final ExecutorService post = Executors.newSingleThreadExecutor(r -> new Thread(r, "post"));
    /**
     * Copy-on-write because callbacks add from the post thread while the test thread reads.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /** A caller's use case: repeats a word, joined by a separator, and says where it ran. */
    private class Repeat extends Ext3UseCase<String, Integer, String, String> {
        Repeat() {
            // work::execute serves as the ThreadExecutor and a lambda giving a scheduler on post
            // as the PostExecutionThread.
            super(work::execute, () -> Schedulers.from(post));
        }

        @Override
        protected Observable<String> buildUseCaseObservable() {
            // p, p1 and p2 hold what fill was given: fill("ab", 3, "-") gives ab-ab-ab, then the
            // name of the thread that ran it.
            return Observable.fromCallable(() -> String.join(p2, Collections.nCopies(p1, p))
                    + " on " + Thread.currentThread().getName());
        }
    }

    @After
    public void stop() {
        work.shutdownNow();
        post.shutdownNow();
    }

    @Test
    public void executeDeliversOnThePostExecutionThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        new Repeat().fill("ab", 3, "-").execute(new Subscriber<String>() {
            @Override
            public void onNext(String value) {
                seen.add(value + " to " + Thread.currentThread().getName());
            }

            @Override
            public void onError(Throwable e) {
                seen.add("error " + e);
            }

            @Override
            public void onCompleted() {
                seen.add("completed");
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Built on work, received on post, and completion comes after the value.
        assertEquals(List.of("ab-ab-ab on work to post", "completed"), seen);

        CountDownLatch value = new CountDownLatch(1);
        new Repeat().fill("x", 2, "+").execute(v -> {
            seen.add(v);
            value.countDown();
        });
        assertTrue(value.await(10, TimeUnit.SECONDS));
        // Index 2, after the first run's two entries; the Action1 stores the value as built, so
        // only work is named.
        assertEquals("x+x on work", seen.get(2));
    }

    @Test
    public void unSubscribeStopsDelivery() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        Ext3Interactor<String, Integer, String, String> ticking = new Ext3UseCase<String, Integer, String, String>(
                work::execute, () -> Schedulers.from(post)) {
            @Override
            protected Observable<String> buildUseCaseObservable() {
                // interval emits 0, 1, 2 and on every 20 ms on work, and never completes by
                // itself.
                return Observable.interval(20, TimeUnit.MILLISECONDS, Schedulers.from(work)).map(i -> p + i);
            }
        }.fill("tick", null, null);
        ticking.execute(v -> {
            seen.add(v);
            first.countDown();
        });
        assertTrue(first.await(10, TimeUnit.SECONDS));
        ticking.unSubscribe();
        // The 50 ms pause lets an emission already in flight land before the count is taken; it
        // must not grow in the next 200 ms.
        Thread.sleep(50);
        int delivered = seen.size();
        Thread.sleep(200);
        assertEquals(delivered, seen.size());
    }
}
