package com.midero.novel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.LoginResp;
import com.midero.novel.manager.UserManager;
import com.midero.novel.stub.StubServer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;

/** One stub server for the whole test run, and the novel.server setting pointing at it. */
public class StubServerHolder {
    /**
     * Null until the first get(); after that one server serves every test in the JVM.
     */
    private static StubServer server;

    /**
     * Synchronized so that only the first caller starts a server; every later call returns that
     * same instance.
     */
    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = new StubServer(0).start();
            } catch (IOException e) {
                // A server that cannot start fails the test that asked for it, as an unchecked
                // error.
                throw new IllegalStateException(e);
            }
            // Set only after start, so the property always names the running server's url.
            System.setProperty("novel.server", server.url());
        }
        return server;
    }

    /** Runs the main looper, its clock going on as time passes (a screen's delayed steps run), until done holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The ten-second limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round moves the looper's clock 10 ms, so posted delayed steps come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real time for other threads to post their answers to the main looper before the next
            // round.
            Thread.sleep(5);
        }
    }

    /** Runs the main looper as idleUntil does for this long, so that a late answer or a delayed step has its time. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Subscribes and runs the main looper until the observable ends; its last value. */
    public static <T> T await(Observable<T> observable) {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // An array so the anonymous subscriber can set it.
        final boolean[] done = {false};
        observable.subscribe(new Subscriber<T>() {
            @Override public void onCompleted() { done[0] = true; }
            @Override public void onError(Throwable e) { error.set(e); done[0] = true; }
            @Override public void onNext(T t) { value.set(t); }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            // Unlike idleUntil, this runs only what is already due and never moves the looper's
            // clock.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        // Checked before the timeout, since an error also sets done.
        if (error.get() != null) throw new AssertionError(error.get());
        if (!done[0]) throw new AssertionError("timed out");
        // Null when the observable completed without a value.
        return value.get();
    }

    /** Logs the mobile in with the code the server issued, as LoginActivity does; the logged-in user. */
    public static LoginResp.UserInfo login(String mobile) {
        // The code must be requested first, because issuedCode only reads what the server handed
        // out.
        await(NovelApi.getInstance().getValidateCode(mobile));
        LoginResp.UserInfo user = await(NovelApi.getInstance().login(mobile, get().issuedCode(mobile))).rows;
        UserManager.INSTANCE.userLogin(user);
        return user;
    }
}
