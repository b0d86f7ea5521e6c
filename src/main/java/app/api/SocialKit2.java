/*
 * Process-wide client for real-time group channels built on Pusher. It connects with a token,
 * keeps a sorted set of the groups the app wants, subscribes each group to a presence channel
 * named presence-group.<id>, and turns channel events into typed model objects for a single
 * SocialListener. init must run before getInstance. connect hands its work to ConnectCallback on a
 * background thread; ConnectionListener then drives resubscription and reconnection through the
 * shared fields stopped, connecting, pusher and connectionListener. Every listener callback except
 * onAuthorizationResult is delivered through runOnMainThread.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.Attachment;
import app.api.model.AudioRecord;
import app.api.model.Comment;
import app.api.model.Drawing;
import app.api.model.Notification2;
import app.api.model.Picture;
import app.api.model.Point2;
import app.api.model.Post;
import app.api.model.Route;
import app.api.model.TokenProvider;
import app.api.model.UserLocation;
import app.device.CheckResult;
import app.util.AsyncTask2;
import app.device.net.Logger;
import app.util.Scheduler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialKit2 {
  /**
   * Created lazily by init and never reset; guarded by the class lock in both init and
   * getInstance.
   */
  private static SocialKit2 instance;
  static final String TAG = "f";

  /**
   * Starts stopped with no client, so getConnectionState reports DISCONNECTED, sendLocation
   * returns false and getOnlineUsers returns an empty array until connect installs a client.
   */
  private SocialKit2() {
    pusher = null;
    subscribedGroups = new TreeSet<>();
    listener = null;
    resumeTimer = new Scheduler();
    // Bound to the main looper here so later callbacks can be posted from Pusher's threads.
    mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    stopped = true;
    connecting = false;
  }

  /**
   * Each connect schedules a repeat of the same connect call on this timer; disconnect cancels it.
   */
  private Scheduler resumeTimer;
  /**
   * The groups the app asked for, kept across reconnects and replayed on every CONNECTED event.
   * Because it is a TreeSet, duplicates collapse and the replay runs in sorted id order. Every
   * access locks on the set itself, because ConnectionListener iterates it from Pusher's thread.
   */
  final Set<String> subscribedGroups;
  private android.os.Handler mainHandler;

  /**
   * Runs the task at once when already on the main thread, which keeps callback order with the
   * caller. Otherwise it posts the task to the main looper's queue, so listener code always runs
   * on the main thread.
   */
  void runOnMainThread(final Runnable runnable) {
    if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
      runnable.run();
    } else {
      mainHandler.post(runnable);
    }
  }

  /**
   * True when no connection is wanted: initially, after disconnect(), or after a drop with
   * reconnect off. ConnectionListener checks it to decide whether a DISCONNECTED event ends the
   * session or starts another connect.
   */
  boolean stopped;
  /**
   * True from connect() until ConnectCallback installs the new connection or disconnect() stops;
   * while set, getConnectionState() reports CONNECTING whatever the old connection says.
   */
  boolean connecting;
  /**
   * The current client. It is null before the first connect and from the start of each connect
   * until ConnectCallback installs the new one; during that gap sends fail and subscriptions are
   * only tracked.
   */
  com.pusher.client.Pusher pusher;
  /**
   * Identity marker of the live listener: a ConnectionListener compares itself against it to tell
   * whether its client has been replaced.
   */
  com.pusher.client.connection.ConnectionEventListener connectionListener;
  /**
   * App callbacks; may be null, so every delivery checks it at the moment the delivery runs.
   */
  SocialListener listener;


  /**
   * Listener for one group's presence channel; remembering groupId lets events be reported per
   * group without parsing the channel name.
   */
  private class ChannelListener implements com.pusher.client.channel.PresenceChannelEventListener {
    private final String groupId;

    ChannelListener(String groupId) {
      this.groupId = groupId;
    }

    @Override
    public void onEvent(final com.pusher.client.channel.PusherEvent event) {
      // Name and data are read into final locals because the anonymous Runnable below captures
      // them; parsing itself happens on the main thread.
      final String channelName = event.getChannelName();
      final String eventName = event.getEventName();
      final String data = event.getData();
      Logger.debug(TAG, "onEvent: channelName: " + channelName + ", eventName: " + eventName + ", data: " + data);

      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          // Each case name must also appear in the event list passed to subscribePresence, or the
          // event is never bound and its case never runs; unknown names fall through to default
          // and are dropped.
          switch (eventName) {
            // The one client event, produced by sendLocation; UserLocation's constructor can throw
            // only JSONException here, hence the narrower catch.
            case "client-location":
              try {
                UserLocation location = new UserLocation(data);
                if (listener != null) {
                  listener.onLocationReceived(groupId, location);
                }
              } catch (JSONException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            // A malformed payload is logged and dropped without telling the listener, so one bad
            // event does not stop later ones.
            case "message.created":
              try {
                Notification2 message = new Notification2(data);
                if (listener != null) {
                  listener.onMessageCreated(groupId, message);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "message.updated":
              try {
                Notification2 message = new Notification2(data);
                if (listener != null) {
                  listener.onMessageUpdated(groupId, message);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "message.deleted":
              try {
                Notification2 message = new Notification2(data);
                if (listener != null) {
                  listener.onMessageDeleted(groupId, message);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            // Point, route, drawing, post, picture, audio, video and comment events all follow the
            // same pattern: build the model from the JSON data, then call the matching listener
            // method with the group id.
            case "point.created":
              try {
                Point2 point = new Point2(data);
                if (listener != null) {
                  listener.onPointCreated(groupId, point);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "point.updated":
              try {
                Point2 point = new Point2(data);
                if (listener != null) {
                  listener.onPointUpdated(groupId, point);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "point.deleted":
              try {
                Point2 point = new Point2(data);
                if (listener != null) {
                  listener.onPointDeleted(groupId, point);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "point.shared":
              try {
                Point2 point = new Point2(data);
                if (listener != null) {
                  listener.onPointShared(groupId, point);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "route.created":
              try {
                Route route = new Route(data);
                if (listener != null) {
                  listener.onRouteCreated(groupId, route);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "route.updated":
              try {
                Route route = new Route(data);
                if (listener != null) {
                  listener.onRouteUpdated(groupId, route);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "route.deleted":
              try {
                Route route = new Route(data);
                if (listener != null) {
                  listener.onRouteDeleted(groupId, route);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "route.shared":
              try {
                Route route = new Route(data);
                if (listener != null) {
                  listener.onRouteShared(groupId, route);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "drawing.created":
              try {
                Drawing drawing = new Drawing(data);
                if (listener != null) {
                  listener.onDrawingCreated(groupId, drawing);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "drawing.updated":
              try {
                Drawing drawing = new Drawing(data);
                if (listener != null) {
                  listener.onDrawingUpdated(groupId, drawing);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "drawing.deleted":
              try {
                Drawing drawing = new Drawing(data);
                if (listener != null) {
                  listener.onDrawingDeleted(groupId, drawing);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "drawing.shared":
              try {
                Drawing drawing = new Drawing(data);
                if (listener != null) {
                  listener.onDrawingShared(groupId, drawing);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "post.created":
              try {
                Post post = new Post(data);
                if (listener != null) {
                  listener.onPostCreated(groupId, post);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "post.updated":
              try {
                Post post = new Post(data);
                if (listener != null) {
                  listener.onPostUpdated(groupId, post);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "post.deleted":
              try {
                Post post = new Post(data);
                if (listener != null) {
                  listener.onPostDeleted(groupId, post);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "picture.created":
              try {
                Picture picture = new Picture(data);
                if (listener != null) {
                  listener.onPictureCreated(groupId, picture);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "picture.deleted":
              try {
                Picture picture = new Picture(data);
                if (listener != null) {
                  listener.onPictureDeleted(groupId, picture);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "audio.created":
              try {
                AudioRecord audio = new AudioRecord(data);
                if (listener != null) {
                  listener.onAudioCreated(groupId, audio);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "audio.deleted":
              try {
                AudioRecord audio = new AudioRecord(data);
                if (listener != null) {
                  listener.onAudioDeleted(groupId, audio);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            // Video events use the generic Attachment model rather than a dedicated type.
            case "video.created":
              try {
                Attachment video = new Attachment(data);
                if (listener != null) {
                  listener.onVideoCreated(groupId, video);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "video.deleted":
              try {
                Attachment video = new Attachment(data);
                if (listener != null) {
                  listener.onVideoDeleted(groupId, video);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "comment.created":
              try {
                Comment comment = new Comment(data);
                if (listener != null) {
                  listener.onCommentCreated(groupId, comment);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            case "comment.deleted":
              try {
                Comment comment = new Comment(data);
                if (listener != null) {
                  listener.onCommentDeleted(groupId, comment);
                }
              } catch (JSONException | ParseException e) {
                Logger.error(TAG, "onEvent(" + eventName + ")", e);
              }
              break;

            default:
              break;
          }
        }
      });
    }

    /**
     * Presence member joins and leaves report only the member's user id.
     */
    @Override
    public void userSubscribed(final String channelName, final com.pusher.client.channel.User user) {
      Logger.debug(TAG, "userSubscribed: channelName: " + channelName + ", user: " + user);
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onUserSubscribed(groupId, user.getId());
          }
        }
      });
    }

    @Override
    public void userUnsubscribed(final String channelName, final com.pusher.client.channel.User user) {
      Logger.debug(TAG, "userUnsubscribed: channelName: " + channelName + ", user: " + user);
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onUserUnsubscribed(groupId, user.getId());
          }
        }
      });
    }

    @Override
    public void onUsersInformationReceived(final String channelName, Set<com.pusher.client.channel.User> users) {
      Logger.debug(TAG, "onUsersInformationReceived: channelName: " + channelName + ", users: " + Arrays.toString(users.toArray(new com.pusher.client.channel.User[0])));
      final ArrayList<String> userIds = new ArrayList<>();
      for (com.pusher.client.channel.User user : users) {
        userIds.add(user.getId());
      }

      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onUsersReceived(groupId, userIds.toArray(new String[0]));
          }
        }
      });
    }

    @Override
    public void onAuthenticationFailure(final String message, final Exception error) {
      Logger.debug(TAG, "onAuthenticationFailure: groupId: " + groupId + ", message: " + message, error);
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onAuthenticationFailed(groupId, message, error);
          }
        }
      });
    }

    @Override
    public void onSubscriptionSucceeded(final String channelName) {
      Logger.debug(TAG, "onSubscriptionSucceeded: channelName: " + channelName);
      runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onSubscriptionSucceeded(groupId);
          }
        }
      });
    }
  }

  /**
   * Throws IllegalStateException until init has run; the lock pairs with the one in init so a
   * newly created instance is seen across threads.
   */
  public static SocialKit2 getInstance() {
    synchronized (SocialKit2.class) {
      if (instance == null) {
        throw new IllegalStateException("please call Authorization.initSocialKit() first.");
      }

      return instance;
    }
  }

  /**
   * Idempotent: later calls keep the first instance and its state.
   */
  protected static void init() {
    synchronized (SocialKit2.class) {
      if (instance == null) {
        instance = new SocialKit2();
      }
    }
  }

  /**
   * stopped is set before pusher.disconnect so the resulting DISCONNECTED event ends the session
   * instead of reconnecting. Clearing connecting lets getConnectionState fall through to the
   * client's own state. Clearing the tracked groups means a later connect starts with no
   * subscriptions.
   */
  public void disconnect() {
    stopped = true;
    connecting = false;
    resumeTimer.cancel();
    clearTrackedGroups();
    if (pusher == null) {
      return;
    }

    pusher.disconnect();
  }

  /**
   * Replaces the single app listener; passing null silences all callbacks.
   */
  public void setListener(SocialListener listener) {
    this.listener = listener;
  }

  /**
   * Clears stopped and sets connecting before any thread starts, so getConnectionState reports
   * CONNECTING at once. reconnect is stored in ConnectCallback and decides whether a later drop
   * starts another connect.
   */
  public void connect(final boolean reconnect, final TokenProvider tokenProvider) {
    stopped = false;
    connecting = true;
    // Schedules a repeat of this same connect, with the same arguments, on resumeTimer after a
    // 30_000 delay; in this class only disconnect cancels it.
    resumeTimer.schedule(30_000, new Scheduler.Task() {
      @Override
      public void onFire(Scheduler scheduler) {
        Logger.debug(TAG, "onPendingResume");
        connect(reconnect, tokenProvider);
      }
    });

    // The old client is handed to ConnectCallback to be disconnected and pusher is nulled. Until
    // the new client is installed, sends and queries see no connection, while subscribe still
    // records groups.
    final com.pusher.client.Pusher temp = pusher;
    pusher = null;
    // Only failures reach the listener, through onAuthorizationResult; success means setup
    // started, and later progress comes through onConnectionStateChanged.
    new AsyncTask2<>(new ConnectCallback(this, tokenProvider, reconnect, temp), new AsyncTask2.Callback<CheckResult>() {
      @Override
      public void onComplete(CheckResult result) {
        if (!result.success && listener != null) {
          listener.onAuthorizationResult(result.error);
        }
      }
    }).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
  }

  /**
   * Sends the user's position as a client event on the group's presence channel. Returns false
   * when there is no client, when this client does not know the channel, or when the trigger
   * throws, for instance while the channel is not yet subscribed. true means the trigger was
   * accepted, not that anyone received it.
   */
  public boolean sendLocation(String groupId, String userId, double latitude, double longitude, float speed) {
    if (pusher == null) {
      return false;
    }

    com.pusher.client.channel.PrivateChannel channel = pusher.getPresenceChannel("presence-group." + groupId);
    if (channel == null) {
      return false;
    }

    try {
      // JSONObject.put throws JSONException for a non-finite double such as a NaN latitude, and
      // that is caught below; speed is widened from float to double.
      JSONObject locationObj = new JSONObject();
      locationObj.put("user_id", userId);
      locationObj.put("lat", latitude);
      locationObj.put("lng", longitude);
      locationObj.put("speed", speed);

      // Pusher requires client event names to start with client-, which is why this name differs
      // in form from the server events.
      channel.trigger("client-location", locationObj.toString());
      return true;
    } catch (IllegalStateException | JSONException e) {
      Logger.error(TAG, "sendLocation() - trigger", e);
      return false;
    }
  }

  /**
   * Returns the user ids currently present on the group's channel, or an empty array when there is
   * no client or this client has not subscribed to that channel.
   */
  public String[] getOnlineUsers(String groupId) {
    if (pusher == null) {
      return new String[0];
    }

    final String channelName = "presence-group." + groupId;
    com.pusher.client.channel.PresenceChannel presenceChannel = pusher.getPresenceChannel(channelName);
    if (presenceChannel != null) {
      ArrayList<String> ids = new ArrayList<>();
      for (com.pusher.client.channel.User ki : presenceChannel.getUsers()) {
        ids.add(ki.getId());
      }

      return ids.toArray(new String[0]);
    }

    return new String[0];
  }

  public ConnectionState getConnectionState() {
    if (connecting) {
      return ConnectionState.CONNECTING;
    }

    if (pusher == null) {
      return ConnectionState.DISCONNECTED;
    }

    final com.pusher.client.connection.ConnectionState state = pusher.getConnection().getState();
    // Mapping by ordinal requires the app's ConnectionState to list its constants in the same
    // order as Pusher's; a shorter enum would throw ArrayIndexOutOfBoundsException.
    return ConnectionState.values()[state.ordinal()];
  }

  /**
   * Public entry point: records the group so it survives reconnects, then subscribes now if a
   * client exists.
   */
  public void subscribe(String groupId) {
    subscribeGroup(groupId, false);
  }

  /**
   * With resub false the group is recorded first, so a group requested before any client exists is
   * still subscribed on the next CONNECTED event.
   */
  void subscribeGroup(String groupId, boolean resub) {
    if (!resub) {
      trackGroup(groupId);
    }

    if (pusher == null) {
      return;
    }

    final String channelName = "presence-group." + groupId;
    com.pusher.client.channel.PresenceChannel p = pusher.getPresenceChannel(channelName);
    // Subscribes only when this client has no channel of that name yet, so the replay on each
    // CONNECTED event and repeated subscribe calls for one group do not subscribe twice.
    if (p == null) {
      Logger.debug(TAG, "subscribePresence: channelName: " + channelName);
      // The event names bound here are the only ones ChannelListener.onEvent receives; a new event
      // type needs an entry here and a case there.
      pusher.subscribePresence(channelName, new ChannelListener(groupId)
          , "client-location"
          , "message.created"
          , "message.updated"
          , "message.deleted"
          , "point.created"
          , "point.updated"
          , "point.deleted"
          , "point.shared"
          , "drawing.created"
          , "drawing.updated"
          , "drawing.deleted"
          , "drawing.shared"
          , "route.created"
          , "route.updated"
          , "route.deleted"
          , "route.shared"
          , "post.created"
          , "post.updated"
          , "post.deleted"
          , "picture.created"
          , "picture.deleted"
          , "audio.created"
          , "audio.deleted"
          , "video.created"
          , "video.deleted"
          , "comment.created"
          , "comment.deleted");
    }
  }

  public void unsubscribe(String groupId) {
    // The group is untracked before the client check, so it is not replayed after a reconnect even
    // when no client exists now.
    untrackGroup(groupId);
    if (pusher == null) {
      return;
    }

    final String channelName = "presence-group." + groupId;
    Logger.debug(TAG, "unsubscribe: channelName: " + channelName);
    pusher.unsubscribe(channelName);
  }

  /**
   * These helpers hold the set's own lock, so their changes never overlap the replay loop in
   * ConnectionListener.
   */
  private void trackGroup(String groupId) {
    synchronized (subscribedGroups) {
      subscribedGroups.add(groupId);
    }
  }

  private void clearTrackedGroups() {
    synchronized (subscribedGroups) {
      subscribedGroups.clear();
    }
  }

  private void untrackGroup(String groupId) {
    synchronized (subscribedGroups) {
      subscribedGroups.remove(groupId);
    }
  }

  /**
   * Every callback except onAuthorizationResult is invoked on the main thread through
   * runOnMainThread; groupId is the id passed to subscribe, not the channel name.
   */
  public interface SocialListener {
    void onAuthorizationResult(ApiError error);

    void onSubscriptionSucceeded(String groupId);

    void onLocationReceived(String groupId, UserLocation location);

    void onMessageCreated(String groupId, Notification2 notification);

    void onMessageUpdated(String groupId, Notification2 notification);

    void onMessageDeleted(String groupId, Notification2 notification);

    void onPointCreated(String groupId, Point2 point);

    void onPointUpdated(String groupId, Point2 point);

    void onPointDeleted(String groupId, Point2 point);

    void onPointShared(String groupId, Point2 point);

    void onPostCreated(String groupId, Post post);

    void onPostUpdated(String groupId, Post post);

    void onPostDeleted(String groupId, Post post);

    void onRouteCreated(String groupId, Route route);

    void onRouteUpdated(String groupId, Route route);

    void onRouteDeleted(String groupId, Route route);

    void onRouteShared(String groupId, Route route);

    void onAudioCreated(String groupId, AudioRecord audio);

    void onAudioDeleted(String groupId, AudioRecord audio);

    void onVideoCreated(String groupId, Attachment video);

    void onVideoDeleted(String groupId, Attachment video);

    void onDrawingCreated(String groupId, Drawing drawing);

    void onDrawingUpdated(String groupId, Drawing drawing);

    void onDrawingDeleted(String groupId, Drawing drawing);

    void onDrawingShared(String groupId, Drawing drawing);

    void onPictureCreated(String groupId, Picture picture);

    void onPictureDeleted(String groupId, Picture picture);

    void onCommentCreated(String groupId, Comment comment);

    void onCommentDeleted(String groupId, Comment comment);


    /**
     * Receives the full list of member ids on a group's presence channel.
     */
    void onUsersReceived(String groupId, String[] strings);

    void onUserSubscribed(String groupId, String id);

    void onUserUnsubscribed(String groupId, String id);

    void onAuthenticationFailed(String groupId, String message, Exception e);

    /**
     * Reports connection-level errors from the live client only; errors from replaced clients are
     * dropped.
     */
    void onConnectionError(String message, String code, Exception e);

    /**
     * old and current are mapped from Pusher's states by ordinal.
     */
    void onConnectionStateChanged(ConnectionState old, ConnectionState current);
  }

  /**
   * Returns a snapshot copy in sorted order, taken under the set's lock.
   */
  public String[] getSubscribedGroups() {
    synchronized (subscribedGroups) {
      return subscribedGroups.toArray(new String[0]);
    }
  }
}
