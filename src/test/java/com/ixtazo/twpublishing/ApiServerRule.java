package com.ixtazo.twpublishing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubs.server.TWApiServer;

/**
 * Starts the API stand-in (stubs/server/TWApiServer.java) with its data on 127.0.0.1:8765, the
 * api_url of config.xml, before each test and stops it after, so every test starts from the data
 * files. Use it as a @Rule in a Robolectric test; idleUntil waits for answers that arrive on the
 * main looper.
 */
public class ApiServerRule extends ExternalResource {

    public static final int PORT = 8765;
    public static final File DATA = new File("stubs/server/data");

    private TWApiServer server;
    private static CountDownLatch held = new CountDownLatch(0);

    @Override
    protected void before() throws Throwable {
        server = TWApiServer.start(PORT, DATA);
    }

    @Override
    protected void after() {
        held.countDown();
        server.stop();
    }

    /**
     * Keeps the app's requests to the server (AsyncTasks, which run one at a time) from going out
     * until releaseRequests, as on a slow network.
     */
    public static void holdRequests() {
        final CountDownLatch hold = new CountDownLatch(1);
        held = hold;
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Lets the held requests go and waits until their answers have reached the screens. */
    public static void releaseRequests() throws Exception {
        held.countDown();
        final CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.execute(answered::countDown);
        idleUntil(() -> answered.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public TWApiServer getServer() {
        return server;
    }

    /** http://127.0.0.1:8765/ */
    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    /**
     * Runs the main looper (and so the callbacks posted to it) until the condition holds; fails
     * after 10 seconds, also when the looper never idles.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (System.currentTimeMillis() > end) {
                    fail("the main looper never idles");
                }
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting on the main looper");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Signs in through TWLoginHelper with a user of stubs/server/data/users.json (e.g.
     * "anna@example.org", "anna-pass": a subscriber) and waits for the answer.
     *
     * @return null when signed in, else the exception the listener got
     */
    public static TWApiException signIn(Context context, String email, String password) throws Exception {
        final List<Object> result = new ArrayList<>();
        TWLoginHelper helper = new TWLoginHelper(context);
        helper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                result.add("signed in");
            }

            @Override
            public void onApiException(TWApiException e) {
                result.add(e);
            }
        });
        helper.authenticate(email, password, TWLoginHelper.getPrimaryAuthenticationProvider(context), true);
        idleUntil(() -> !result.isEmpty());
        return result.get(0) instanceof TWApiException ? (TWApiException) result.get(0) : null;
    }
}
