/*
 * Drives SocialKit2's connect, retry and disconnect cycle with a null token and a proxy listener.
 * The main looper is advanced by hand. idleFor moves the clock 30 s to fire the retry that connect
 * armed. After disconnect, a further 31 s shows that no retry remains.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.model.ApiError;
import app.api.model.TokenProvider;

/**
 * Realtime over the Pusher client: a connect without a token is refused to the listener, every
 * connect arms a 30 s retry that disconnect() cancels, and nothing is sent while not connected.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialKit2Test {

    /**
     * Idles until the listener has recorded at least n refusals; the caller asserts the exact
     * count.
     */
    private void awaitCalls(List<ApiError> errors, int n) throws Exception {
        com.alrivel.doweing.StoreFixture.idleUntil(() -> errors.size() >= n);
    }

    @Test
    public void connectWithoutTokenIsRefusedAndRetriedEvery30s() throws Exception {
        SocialKit2.init();
        SocialKit2 kit = SocialKit2.getInstance();
        final List<ApiError> errors = new ArrayList<>();
        // A dynamic proxy implements every listener method. It records only the first argument of
        // onAuthorizationResult and ignores every other method.
        kit.setListener((SocialKit2.SocialListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SocialKit2.SocialListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onAuthorizationResult"))
                            errors.add((ApiError) args[0]);
                        return null;
                    }
                }));

        kit.connect(true, new TokenProvider() {
            @Override
            public String token() {
                return null;
            }
        });
        // The state is CONNECTING as soon as connect returns; the refusal for the null token
        // arrives later through the listener.
        assertEquals(ConnectionState.CONNECTING, kit.getConnectionState());
        awaitCalls(errors, 1);
        assertEquals(1, errors.size());
        assertEquals("token == null", errors.get(0).message);
        // While not connected, sendLocation returns false and getOnlineUsers returns an empty
        // array, not null.
        assertFalse(kit.sendLocation("1", "2", 25.0, 121.5, 3f));
        assertArrayEquals(new String[0], kit.getOnlineUsers("1"));

        // the retry armed by connect() tries again after 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        awaitCalls(errors, 2);
        assertEquals(2, errors.size());

        // disconnect() cancels the pending retry, and the kit no longer reports an attempt
        kit.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, kit.getConnectionState());
        // Moves the clock past where a third retry would fire. It then sleeps and idles again so
        // that any work posted from a background thread has landed before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, errors.size());
    }
}
