package hosts;

/**
 * Starts and stops the stand-ins of the app's servers (one line each), for LaunchApp and the tests
 * that go through them. Cameras are not among them: they start behind the licence gate only.
 */
public final class StandIns {

    private static boolean running;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (running) {
            return;
        }
        hosts.realtime.Realtime.startHost();
        hosts.update.UpdateServer.start();
        hosts.social.SocialServer.start();
        hosts.youtube.LiveApi.start();
        hosts.facebook.Graph.start();
        running = true;
    }

    public static synchronized void stop() {
        if (!running) {
            return;
        }
        hosts.realtime.Realtime.stopHost();
        hosts.update.UpdateServer.stop();
        hosts.social.SocialServer.stop();
        hosts.youtube.LiveApi.stop();
        hosts.facebook.Graph.stop();
        running = false;
    }
}
