/*
 * Static helpers for the social screen tests. Servers is a JUnit rule that empties the Realm store
 * and starts hosts.StandIns before each test, then signs out and stops them afterwards. idleUntil
 * is the common wait, pumping the main looper in 10 ms steps. user, group and join write rows
 * through the caller's Realm inside its open transaction. load, signIn and serverGroup go through
 * the app's own GroupApi and MainActivity, while call sends raw HTTP to the social server. signIn
 * stores the activity it built in the static activity field, and each later call overwrites it.
 */
package com.alrivel.doweing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.api.ApiError;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Section;
import com.alrivel.doweing.model3.Trip;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test set-up shared by the social screen tests: waiting on the main looper, and a local store
 * emptied and filled with users, groups and memberships (call the writers inside a transaction),
 * and requests to the social stand-in (hosts.StandIns) as another user would send them.
 */
public final class StoreFixture {

    private StoreFixture() {
    }

    /** Each test on an empty store with the stand-in servers running; signed out and stopped after. */
    public static class Servers extends ExternalResource {
        @Override
        protected void before() throws Exception {
            // The store is cleared first so that no row from an earlier test is visible once the
            // servers are up.
            clearStore();
            hosts.StandIns.start();
        }

        @Override
        protected void after() {
            // Signing out before stopping keeps the next test from starting with this test's user
            // still signed in.
            FirebaseAuth.getInstance().signOut();
            hosts.StandIns.stop();
        }
    }

    /** Runs the main looper until done answers true; fails if it does not within 30 seconds. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time, so time spent inside done and idle counts too; a done
        // that blocks never reaches the timeout.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not met in time");
            // Each pass runs all due main-looper tasks, then sleeps 10 ms so that background
            // threads can post more work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after done answers true, so tasks posted alongside the awaited change have
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The in-memory store outlives a test class, so each test starts without earlier rows. */
    public static void clearStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Only these five tables are emptied; any other model keeps its rows between tests.
        realm.where(Section.class).findAll().deleteAllFromRealm();
        realm.where(Trip.class).findAll().deleteAllFromRealm();
        realm.where(Annotation.class).findAll().deleteAllFromRealm();
        realm.where(Driver.class).findAll().deleteAllFromRealm();
        realm.where(Book.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    public static Driver user(Realm realm, long id, String name) {
        // The lower-cased name fills the second field, e.g. Ann also gives ann.
        return realm.copyToRealm(new Driver(id, name.toLowerCase(), name, null, null, null, 0, 0, false, null, null,
                null, null));
    }

    public static Book group(Realm realm, long id, String type, String name) {
        // Only id, type and name vary; every group gets "open" in the same later slot and empty or
        // zero values elsewhere.
        return realm.copyToRealm(new Book(id, null, type, name, null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
    }

    public static void join(Realm realm, Book book, Driver user, String role) {
        // The membership key joins the group and user ids with a comma, e.g. group 8600 and user
        // 8631 give "8600,8631", so the same pair always yields the same key.
        Annotation member = new Annotation(book.getBookId() + "," + user.getLocalId(), role, false, null, null, null);
        // The links are set on the unmanaged object before copyToRealm, so the stored copy carries
        // them.
        member.setGroup(book);
        member.setUser(user);
        realm.copyToRealm(member);
    }

    /** The stored group as the screens get it, through GroupApi.queryGroup (null while it is not stored). */
    public static Group load(long groupId) throws Exception {
        final AtomicReference<Group> group = new AtomicReference<>();
        // The callback counts the latch down, and idleUntil keeps the main looper running so that
        // a callback posted there can fire.
        final java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
        GroupApi.queryGroup(groupId, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                // The ApiError is not looked at; whatever item arrives with the callback is
                // returned.
                group.set(item);
                answered.countDown();
            }
        });
        idleUntil(() -> answered.getCount() == 0);
        return group.get();
    }

    /**
     * Signs email in (the sign-in stand-in's way) and opens the social screen as the launcher does,
     * returning once the groups tab has loaded the user from the social stand-in.
     */
    public static MainActivity signIn(String email) throws Exception {
        // The email itself is passed as the custom token.
        FirebaseAuth.getInstance().signInWithCustomToken(email);
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // lv_groups appears only once the groups tab has loaded, which is the point this method
        // promises to return at.
        idleUntil(() -> activity.findViewById(R.id.lv_groups) != null);
        // Stored after the wait, so the field only ever holds a fully loaded screen.
        StoreFixture.activity = activity;
        return activity;
    }

    /** The social screen of the last {@link #signIn}. */
    public static MainActivity activity;

    /**
     * A group of type ("open", "secret", ...) named name made on the social stand-in by email, who
     * is then signed in; the group as the screens get it once the groups tab has it.
     */
    public static Group serverGroup(String email, String type, String name) throws Exception {
        // The group is made first, over HTTP as email; email then signs in so the app loads the
        // group from the server.
        long id = call(email, "POST", "groups", "type", type, "name", name).getLong("id");
        MainActivity activity = signIn(email);
        // The wait needs exactly two rows, so a user who already has other groups never reaches 2
        // and the wait times out after 30 seconds.
        idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);
        return load(id);
    }

    /** Sends form pairs to https://api.groupmap.example/v1/path as the user of token; the JSON answer. */
    public static JSONObject call(String token, String method, String path, String... form) throws Exception {
        // form holds name, value, name, value, and only the values are URL-encoded, e.g. type,
        // open, name, My Riders gives type=open&name=My+Riders. An odd count throws on the missing
        // last value.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.groupmap.example/v1/" + path)
                .openConnection();
        connection.setRequestMethod(method);
        // The token goes out as a bearer token; signIn's callers pass the email in this role.
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the error stream is read, so an error body is still parsed as
        // JSON rather than getInputStream throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read signals the end of the stream; a body that is not a JSON object makes
        // the final constructor throw.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}
