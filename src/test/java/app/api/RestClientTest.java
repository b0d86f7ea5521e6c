/*
 * Exercises the REST client in three layers under Robolectric. A UserApi search with a null token
 * must end in exactly one failing callback. ApiError.fromJson must map each error-body shape to a
 * code and message. AsyncTask2.execute must hand back what its body emits. Only the first test
 * pumps the main looper, since its result arrives as a callback.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.model.ApiError;
import app.api.model.PagedList;
import app.api.model.TokenProvider;
import app.api.model.User;
import app.device.ApiResult;
import app.query.FilterQuery;
import app.util.AsyncTask2;

/**
 * The REST client: a facade call runs in the background and hands success, data and error to its
 * callback on the main thread; the rules it rests on are the error parsing of ApiError, the
 * synchronous AsyncTask2 that ServerApi uses.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Test
    public void facadeReportsTheErrorToItsCallbackWithoutAToken() throws Exception {
        // Each callback is stored as [succeeded, page, error] so the test can assert both how many
        // arrived and what each held.
        final List<Object[]> results = new ArrayList<>();
        UserApi.searchUsers(new FilterQuery.Builder().build(), new UserApi.UserSearchCallback() {
            @Override
            public void onResult(boolean succeeded, PagedList<User> page, ApiError error) {
                results.add(new Object[]{succeeded, page, error});
            }
        }, new TokenProvider() {
            @Override
            public String token() {
                // A null token is the case under test; the search must fail before any request is
                // made.
                return null;
            }
        });
        // Each round idles the main looper and sleeps 20 ms, for up to 400 rounds, giving the
        // background work about 8 s to deliver its callback. The loop ends as soon as one result
        // is in.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, results.size());
        assertEquals(false, results.get(0)[0]);
        assertNull(results.get(0)[1]);
        ApiError error = (ApiError) results.get(0)[2];
        // This is the same code 10000 that ofMessage gives, so a missing token is reported like a
        // locally built message error rather than a parsed server reply.
        assertEquals(10000, error.code);
        assertEquals("token == null", error.message);
    }

    @Test
    public void errorBodiesParse() {
        // A body with no error field parses to null rather than to an error.
        assertNull(ApiError.fromJson("{\"id\":1}"));
        ApiError nested = ApiError.fromJson("{\"error\":{\"code\":404,\"message\":\"not found\"}}");
        assertEquals(404, nested.code);
        assertEquals("not found", nested.message);
        ApiError oauth = ApiError.fromJson("{\"error\":\"invalid_grant\",\"error_description\":\"expired\"}");
        // When error is a string, invalid_grant maps to 103 and any other value maps to 100; the
        // message comes from error_description.
        assertEquals(103, oauth.code);
        assertEquals("expired", oauth.message);
        assertEquals(100, ApiError.fromJson("{\"error\":\"other\",\"error_description\":\"x\"}").code);
        // Text that is not JSON, including an empty body, gets code 10001.
        assertEquals(10001, ApiError.fromJson("<html>").code);
        assertEquals(10001, ApiError.fromJson("").code);
        assertEquals(10000, ApiError.ofMessage("network error.").code);
    }

    @Test
    public void syncTaskReturnsWhatItsBodyEmitsFromAnotherThread() {
        // The emit happens on a new thread after run returns, so execute can only return this
        // result by waiting for that emit.
        ApiResult<String> r = new AsyncTask2<ApiResult<String>, Void>(new AsyncTask2.TaskBody<ApiResult<String>, Void>() {
            @Override
            public void run(final AsyncTask2.Emitter<ApiResult<String>> emitter, Void... params) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        emitter.emit(new ApiResult<String>(true, "body", null));
                    }
                }).start();
            }
        }, null).execute();
        assertEquals("body", r.data);
    }
}
