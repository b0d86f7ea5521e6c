/*
 * Drives CommandQueue and HttpResponse2 directly, with no network and no Robolectric. Replies are
 * injected with deliverResult under a string tag, and request subclasses override setNetworkError
 * to act at the point the request goes out. submitWithTag blocks the calling thread until a reply
 * with its tag arrives, the timeout passes or cancelAll runs, and its result code tells which one
 * happened.
 */
package transfer.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;

/**
 * Rules of the camera command queue the transports share: how a tagged request gets its reply,
 * and the result codes for early replies, timeouts, cancels and bad URLs.
 */
public class CommandQueueTest {

    @Test
    public void taggedRequestTakesTheReplyItsHookDelivers() {
        final CommandQueue queue = new CommandQueue();
        // The reply for tag "1" is delivered on the submitting thread inside the hook, before the
        // wait begins. The queue must keep it for the wait instead of losing it.
        HttpResponse2 reply = queue.submitWithTag(new HttpResponse2("{\"msg_id\":1}") {
            @Override
            public void setNetworkError() {
                // the transport writes the request here; the camera's answer arrives tagged
                queue.deliverResult("1", new HttpResponse2(0, "rval", 0, "param", "ok"));
            }
        }, 2000, "1");
        // The reply was built with code 0 and the pairs "rval"→0 and "param"→"ok". toMap exposes
        // the code as errorCode alongside the pairs.
        HashMap<String, Object> map = reply.toMap();
        assertEquals(0, map.get("errorCode"));
        assertEquals("ok", map.get("param"));
    }

    @Test
    public void resultCodes() {
        CommandQueue queue = new CommandQueue();
        // a reply that came before its request is used at once
        queue.deliverResult("7", new HttpResponse2(-9));
        assertEquals(-9, queue.submitWithTag(new HttpResponse2("x") {
            @Override
            public void setNetworkError() {
            }
        }, 2000, "7").errorCode);
        // no reply within the timeout: -4
        assertEquals(-4, queue.submitWithTag(new HttpResponse2("x") {
            @Override
            public void setNetworkError() {
            }
        }, 50, "8").errorCode);
        // a request text that is no URL: -5
        assertEquals(-5, queue.submit(new HttpResponse2("not a url"), 50).errorCode);
    }

    @Test
    public void cancelAllEndsTheWaitingRequestWithMinus26() throws Exception {
        final CommandQueue queue = new CommandQueue();
        final HttpResponse2[] out = new HttpResponse2[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                out[0] = queue.submitWithTag(new HttpResponse2("x") {
                    @Override
                    public void setNetworkError() {
                    }
                }, 10000, "9");
            }
        });
        t.start();
        // Waits until the worker is in a timed wait inside its 10000 ms submit, so cancelAll hits
        // a pending request rather than running before it is queued. The loop also ends if the
        // thread has died.
        while (t.isAlive() && t.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        queue.cancelAll();
        // The join is bounded at 5 s, so a missed cancel fails the test instead of hanging it for
        // the full 10 s.
        t.join(5000);
        assertEquals(-26, out[0].errorCode);
    }

    @Test
    public void paramMapRules() {
        // An explicit "errorCode" pair overrides the leading code: -5 followed by "errorCode"→3
        // yields 3.
        HashMap<String, Object> map = HttpResponse2.buildParamMap(-5, "a", 1, "errorCode", 3);
        assertEquals(3, map.get("errorCode"));
        assertEquals(1, map.get("a"));
        // A text-only response puts its text under "param". A code-only response has no "param".
        assertEquals("text", new HttpResponse2("text").toMap().get("param"));
        assertNull(new HttpResponse2(-1).toMap().get("param"));
        try {
            // Keys and values must come in pairs, so a lone key is rejected, and so is a null key.
            HttpResponse2.buildParamMap(0, "a");
            fail("odd count");
        } catch (IllegalArgumentException expected) {
        }
        try {
            HttpResponse2.buildParamMap(0, null, 1);
            fail("null key");
        } catch (IllegalArgumentException expected) {
        }
    }
}
