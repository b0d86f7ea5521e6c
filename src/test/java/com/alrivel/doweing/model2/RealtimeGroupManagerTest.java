/*
 * Tests RealtimeGroupManager's handling of a created message. The test registers an
 * EventDispatcher that allows only group 3, then takes the manager's private SocialKit2 listener
 * by reflection and feeds it messages for groups 4 and 3. Each message must be stored as a Section
 * row whatever the filter says, while only the allowed group's message reaches handleEvent, as a
 * Message2. The test waits on the main looper until group 3's message arrives.
 */
package com.alrivel.doweing.model2;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.api.SocialKit2;
import app.api.model.Notification2;
import com.alrivel.doweing.events.filter.EventDispatcher;
import com.alrivel.doweing.model3.Section;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Realtime: a socket event given to the manager's own SocialKit2 listener is merged into the realm
 * and handed to the registered dispatchers whose filter lets it through.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeGroupManagerTest {

    private static String message(long id, long groupId, String content) {
        // The JSON keeps user 8, type "text" and null resource fields; only the message id, group
        // id and content change.
        return "{\"id\":" + id + ",\"user_id\":8,\"group_id\":" + groupId + ",\"is_announcement\":false,\"type\":\"text\","
                + "\"content\":\"" + content + "\",\"resource_type\":null,\"resource_id\":null,\"filename\":null,\"url\":null,"
                + "\"created_at\":\"2024-05-01 10:00:00\",\"updated_at\":\"2024-05-01 10:00:00\",\"deleted_at\":null}";
    }

    /** The in-memory store outlives a test class, so this test starts without earlier rows. */
    @Before
    public void clearStore() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();
        Realm realm = RealmObserver.getRealm();
        realm.beginTransaction();
        realm.where(Section.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @Test
    public void socketMessageIsStoredAndDispatchedByGroup() throws Exception {
        RealtimeGroupManager manager = RealtimeGroupManager.getInstance();
        final AtomicReference<Message2> received = new AtomicReference<>();
        final AtomicReference<Long> otherGroup = new AtomicReference<>();
        manager.addListener(new EventDispatcher() {
            @Override
            protected Long[] getAllowedIds() {
                // Only group id 3 is allowed, and the null from getAllowedTargets adds no further
                // limit that the test relies on.
                return new Long[] {3L};
            }

            @Override
            protected Long[] getAllowedTargets() {
                return null;
            }

            @Override
            public void onReset() {
            }

            @Override
            public void handleEvent(long id, Message2 data) {
                // Any call for an id other than 3 is recorded, so a message that wrongly passed
                // the filter would make otherGroup non-null.
                if (id == 3L) {
                    received.set(data);
                } else {
                    otherGroup.set(id);
                }
            }
        });

        // The listener is read from the private field "connectionListener", so renaming that field
        // breaks this test.
        Field field = RealtimeGroupManager.class.getDeclaredField("connectionListener");
        field.setAccessible(true);
        SocialKit2.SocialListener socket = (SocialKit2.SocialListener) field.get(manager);
        // The group 4 message is sent before group 3's, so it has been handled by the time the
        // test's wait on group 3 ends.
        socket.onMessageCreated("4", new Notification2(message(75002, 4, "elsewhere")));
        socket.onMessageCreated("3", new Notification2(message(75001, 3, "on my way")));

        idleUntil(() -> received.get() != null);
        assertNotNull(received.get());
        assertEquals(75001, received.get().getMessageId());
        assertEquals("on my way", received.get().getContent());
        assertNull(otherGroup.get());
        // The filtered-out message is still stored, which shows that storing does not depend on
        // the dispatcher's filter.
        assertNotNull(RealmObserver.getRealm().where(Section.class).equalTo("id", 75002L).findFirst());
    }
}
