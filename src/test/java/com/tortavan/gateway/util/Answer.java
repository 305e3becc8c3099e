/*
 * Test helper that serves as the ReqCallBack. call hands a new Answer to the code under test, then
 * await idles Robolectric's main looper so that the callbacks the worker posted there actually
 * run. Tests read result, failed, error and count directly.
 */
package com.tortavan.gateway.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tortavan.gateway.net.ReqCallBack;

import java.util.function.Consumer;

/**
 * Collects the answers of one call, idling the main looper until the first arrives (10 s at most),
 * and checks that each came on the main thread.
 */
class Answer<T> implements ReqCallBack<T> {
    T result;
    String failed;
    Exception error;
    int count;
    private boolean onMainThread = true;

    @Override
    public void onReqSuccess(T result) {
        this.result = result;
        arrived();
    }

    @Override
    public void onReqFailed(String errorMsg) {
        failed = errorMsg;
        arrived();
    }

    @Override
    public void onReqError(Exception e) {
        error = e;
        arrived();
    }

    private void arrived() {
        count++;
        // Stays false once any answer comes from another thread, so a single stray callback fails
        // the check in await.
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
    }

    /** Makes the call with a new Answer and waits for it. */
    static <T> Answer<T> call(Consumer<ReqCallBack<T>> call) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        return answer.await();
    }

    /** The same for a call that answers with text, whose lambda can't name its type. */
    static Answer<String> callForText(Consumer<ReqCallBack<String>> call) throws InterruptedException {
        // A lambda such as cb -> g.logout(cb) gives the compiler nothing to infer T from, so this
        // overload fixes T to String.
        return call(call);
    }

    Answer<T> await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Stops at the first answer, but answers delivered by the same idle are counted too, which
        // lets tests check count == 1. The sleep gives the worker thread time to post.
        while (count == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer in time", count > 0);
        assertTrue("answered off the main thread", onMainThread);
        return this;
    }
}
