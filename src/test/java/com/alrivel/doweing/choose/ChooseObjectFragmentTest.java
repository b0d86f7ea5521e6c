/*
 * Walks the route chooser for a new post. One route, 8960, is stored in the group Riders, owned by
 * Ann. A new post is opened, and its first slide's route action and the choose-object entry lead
 * to ChooseObjectFragment. Selecting the listed route and confirming returns to
 * CreatePostFragment. The test polls the rebuilt slide list with firstSlideTitle until the route's
 * name appears as the only slide.
 */
package com.alrivel.doweing.choose;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Vehicle;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A post's "add route" lets the author choose among the group's stored routes on a map; the
 * chosen route comes back to the post as its slide.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseObjectFragmentTest {

    /**
     * Reads the first slide's title from the current view tree, or returns null when the list is
     * missing, empty or has no title view. This lets the polling below call it safely while the
     * post screen is being rebuilt.
     */
    private static String firstSlideTitle(MainActivity activity) {
        RecyclerView slides = activity.findViewById(R.id.rv_object_list);
        View title = slides == null || slides.getChildCount() == 0 ? null : slides.getChildAt(0).findViewById(R.id.tv_title);
        return title == null ? null : ((TextView) title).getText().toString();
    }

    @Test
    public void chosenRouteBecomesThePostsSlide() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Deletes every Vehicle, so route 8960 is the only one the chooser can list.
        realm.where(Vehicle.class).findAll().deleteAllFromRealm();
        Driver ann = StoreFixture.user(realm, 8951, "Ann");
        Book book = StoreFixture.group(realm, 8950, "open", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        // The route 8960 is owned by user 8951 and named "Coast road", with a four-number
        // coordinate array and both times set to 1000.
        Vehicle route = new Vehicle(8960, 8951, 0, null, "Coast road", null, 0, "#ff0000",
                new Double[]{25.0, 121.5, 25.1, 121.6}, 1000L, 1000L, null, false);
        // The origin ties the route to group 8950, the group passed to openCreate, so the chooser
        // lists it among that group's routes.
        route.setOrigin(book);
        route.setOwner(ann);
        realm.copyToRealm(route);
        realm.commitTransaction();

        CreatePostFragment.openCreate(UserItem.findById(8951), (GroupLocation) StoreFixture.load(8950));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView slides = activity.findViewById(R.id.rv_object_list);
        // The route action sits on the first slide, which is the empty slide a new post starts
        // with.
        slides.getChildAt(0).findViewById(R.id.fl_route).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ll_choose_object).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof ChooseObjectFragment);

        RecyclerView routes = activity.findViewById(R.id.rv_main);
        // The route list is filled asynchronously, so the test waits for at least one row before
        // tapping it.
        idleUntil(() -> routes.getChildCount() > 0);
        // a route not shown on the group map starts unselected
        routes.getChildAt(0).findViewById(R.id.iv_select).performClick();
        // Selecting one route sets the count text to the template with ${NUM} replaced by 1.
        assertEquals(activity.getString(R.string.title_selected_count).replace("${NUM}", "1"),
                ((TextView) activity.findViewById(R.id.tv_choose)).getText().toString());
        activity.findViewById(R.id.ll_choose).performClick();
        // the post's view is made anew when it shows again
        idleUntil(() -> "Coast road".equals(firstSlideTitle(activity)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreatePostFragment);
        // Exactly one slide remains, so the chosen route took the place of the empty slide instead
        // of being added after it.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_object_list)).getAdapter().getItemCount());
        assertEquals("Coast road", firstSlideTitle(activity));
    }
}
