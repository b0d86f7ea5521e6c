package hosts;

/**
 * Hands a stand-in server's write to the realtime stand-in, as the app's server would publish it
 * on a channel; nothing happens while no realtime stand-in listens.
 */
public final class Events {

    /** Who publishes the events. */
    public interface Sink {
        void trigger(String channel, String event, String data);
    }

    public static volatile Sink sink;

    private Events() {
    }

    public static void trigger(String channel, String event, String data) {
        Sink current = sink;
        if (current != null) {
            current.trigger(channel, event, data);
        }
    }
}
