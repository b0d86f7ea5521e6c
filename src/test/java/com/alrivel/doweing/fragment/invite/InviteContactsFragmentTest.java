package com.alrivel.doweing.fragment.invite;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.invite.contact.ListItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.nv.camera.R;

import hosts.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contacts page of the invite screen, on the social server (its stand-in): of the phone's
 * contacts Carol and Dan, Carol has an account and is listed among the registered users, Dan only
 * among the contacts to invite.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsFragmentTest {

    /** The phone's contacts: each person's phone row and e-mail row, as the contacts provider gives them. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry is name, phone, e-mail; indexes 1 and 2 are the ones query picks for the
         * phone and e-mail data.
         */
        private static final String[][] PEOPLE = {
                {"Carol", "+1 555 0101", "carol@example.com"}, {"Dan", "+1 555 0202", "dan@example.com"}};

        /** Each person's name, phone and e-mail address. */
        protected String[][] people() {
            // Subclasses override this to serve other people through the same query.
            return PEOPLE;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The Phone URI gets the phone (index 1) and any other URI the e-mail (index 2); e.g.
            // DISPLAY_NAME and DATA1 on Phone.CONTENT_URI yield ("Carol", "+1 555 0101") and
            // ("Dan", "+1 555 0202").
            int data = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? 1 : 2;
            // The cursor's columns are exactly the projection, whose length also sizes each row,
            // so the projection must not be null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] person : people()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only DISPLAY_NAME and DATA1 are filled, other columns null; selection, args
                    // and order are ignored, so every person is returned in array order.
                    row[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? person[0]
                            : projection[i].equals(ContactsContract.Data.DATA1) ? person[data] : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider takes no writes: insert returns null, and delete and update report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** One contact, Erin, whose e-mail address carries a tag after a plus. */
    public static class TaggedContacts extends Contacts {
        @Override
        protected String[][] people() {
            // Replaces the whole list with one person, so Erin is the only contact.
            return new String[][]{{"Erin", "+1 555 0303", "erin+rides@example.com"}};
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Signing out after stopping the server leaves the next test starting signed out.
        StandIns.stop();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void registeredContactIsListedAboveTheOthers() throws Exception {
        // A request made in Carol's name makes her account known to the server before Ann signs
        // in.
        StoreFixture.call("carol@example.com", "GET", "users/me");
        // Ann creates a private group, and its id is kept for loading it locally later.
        long group = StoreFixture.call("ann@example.org", "POST", "groups", "type", "private", "name", "Hikers").getLong("id");
        // Clearing the store means the group can reach it only through the sign-in that follows,
        // which idleUntil waits for.
        StoreFixture.clearStore();
        // The provider is registered and the permission granted before sign-in, so the contacts
        // page can read contacts when opened.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = StoreFixture.signIn("ann@example.org");
        idleUntil(() -> StoreFixture.load(group) != null);

        InviteHomeFragment.open(false, (GroupLocation) StoreFixture.load(group));
        // The button appears only once the invite screen's view is attached, hence the wait before
        // clicking it.
        StoreFixture.idleUntil(() -> activity.findViewById(R.id.ll_invite_member) != null);
        activity.findViewById(R.id.ll_invite_member).performClick();
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(InviteContactsFragment.class) != null);
        RecyclerView list = FragmentNavigator.getInstance().findFragment(InviteContactsFragment.class).getView()
                .findViewById(R.id.rv_info);
        // The unchecked cast lets rows be created and bound directly with the adapter's own holder
        // type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // More than one row means there is more than a lone heading.
        idleUntil(() -> adapter.getItemCount() > 1);

        // each row as shown: its title and, for a person, its subtitle
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Person rows are those of type TYPE_MEMBER and show title / subtitle, e.g. "Dan / +1
            // 555 0202"; heading rows show the title only.
            boolean person = adapter.getItemViewType(i) == ListItem.ItemType.TYPE_MEMBER.ordinal();
            rows.add(((TextView) holder.itemView.findViewById(R.id.txt_contact_title)).getText() + (person
                    ? " / " + ((TextView) holder.itemView.findViewById(R.id.txt_contact_subtitle)).getText() : ""));
        }
        // The my-contacts heading splits the registered section above it from the contacts to
        // invite below it.
        int contacts = rows.indexOf(activity.getString(R.string.title_my_contacts));
        // The registered section must be exactly its heading and one row reading "carol" as both
        // title and subtitle, lower case unlike the contact name.
        assertEquals(rows.toString(), Arrays.asList(activity.getString(R.string.title_already_registered_contacts),
                "carol / carol"), rows.subList(0, contacts));
        List<String> others = rows.subList(contacts + 1, rows.size());
        // Dan appears twice among the contacts to invite, once by phone and once by e-mail, in any
        // order.
        assertTrue(rows.toString(), others.contains("Dan / +1 555 0202") && others.contains("Dan / dan@example.com"));

        // on a phone without a messaging app, inviting Dan by his number says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The adapter position is the heading's index plus one plus Dan's index among the others;
        // e.g. a heading at 2 with Dan's phone row first gives 3.
        int dan = contacts + 1 + others.indexOf("Dan / +1 555 0202");
        RecyclerView.ViewHolder danRow = adapter.createViewHolder(list, adapter.getItemViewType(dan));
        adapter.bindViewHolder(danRow, dan);
        // The toast is checked straight after the click, with no looper idling in between.
        danRow.itemView.findViewById(R.id.img_invite).performClick();
        assertEquals("There is no messaging app installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredContactWithAPlusInHerAddressIsFound() throws Exception {
        // the server is asked for the address as it is, so its plus does not arrive as a space
        StoreFixture.call("erin+rides@example.com", "GET", "users/me");
        // A fresh private group for Ann, as in the first test.
        long group = StoreFixture.call("ann@example.org", "POST", "groups", "type", "private", "name", "Riders").getLong("id");
        StoreFixture.clearStore();
        // TaggedContacts makes Erin the only contact.
        Robolectric.setupContentProvider(TaggedContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = StoreFixture.signIn("ann@example.org");
        idleUntil(() -> StoreFixture.load(group) != null);

        InviteHomeFragment.open(false, (GroupLocation) StoreFixture.load(group));
        StoreFixture.idleUntil(() -> activity.findViewById(R.id.ll_invite_member) != null);
        activity.findViewById(R.id.ll_invite_member).performClick();
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(InviteContactsFragment.class) != null);
        RecyclerView list = FragmentNavigator.getInstance().findFragment(InviteContactsFragment.class).getView()
                .findViewById(R.id.rv_info);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        idleUntil(() -> adapter.getItemCount() > 1);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Only titles are gathered here, since the registered row's title alone shows the
            // address was matched.
            titles.add(((TextView) holder.itemView.findViewById(R.id.txt_contact_title)).getText().toString());
        }
        int contacts = titles.indexOf(activity.getString(R.string.title_my_contacts));
        // The registered row's title keeps the plus, reading "erin+rides".
        assertEquals(titles.toString(), Arrays.asList(activity.getString(R.string.title_already_registered_contacts),
                "erin+rides"), titles.subList(0, contacts));
    }

    @Test
    public void registeredContactIsNotOfferedAgainByHerAddress() throws Exception {
        // Carol again has a server account, and the contacts are the same Carol and Dan.
        StoreFixture.call("carol@example.com", "GET", "users/me");
        long group = StoreFixture.call("ann@example.org", "POST", "groups", "type", "private", "name", "Walkers").getLong("id");
        StoreFixture.clearStore();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = StoreFixture.signIn("ann@example.org");
        idleUntil(() -> StoreFixture.load(group) != null);

        InviteHomeFragment.open(false, (GroupLocation) StoreFixture.load(group));
        StoreFixture.idleUntil(() -> activity.findViewById(R.id.ll_invite_member) != null);
        activity.findViewById(R.id.ll_invite_member).performClick();
        idleUntil(() -> FragmentNavigator.getInstance().findFragment(InviteContactsFragment.class) != null);
        RecyclerView list = FragmentNavigator.getInstance().findFragment(InviteContactsFragment.class).getView()
                .findViewById(R.id.rv_info);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        idleUntil(() -> adapter.getItemCount() > 1);

        // the contacts to invite: Carol's address is hers on the server, so only her number is left
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            boolean person = adapter.getItemViewType(i) == ListItem.ItemType.TYPE_MEMBER.ordinal();
            rows.add(((TextView) holder.itemView.findViewById(R.id.txt_contact_title)).getText() + (person
                    ? " / " + ((TextView) holder.itemView.findViewById(R.id.txt_contact_subtitle)).getText() : ""));
        }
        // Everything after the my-contacts heading is a contact to invite.
        List<String> others = rows.subList(rows.indexOf(activity.getString(R.string.title_my_contacts)) + 1, rows.size());
        // The exact list shows Carol's e-mail row dropped while her phone row and both of Dan's
        // rows stay, in that order.
        assertEquals(rows.toString(), Arrays.asList("Carol / +1 555 0101", "Dan / +1 555 0202", "Dan / dan@example.com"),
                others);
    }
}
