/*
 * Walks the app's two ways in from LaunchActivity with real touches through ViewFaults.tap, on a
 * 360 by 740 dp xxhdpi screen with native graphics. After each step, shown checks that
 * ViewFaults.faults finds nothing wrong on the screen. The social way signs in through the sign-in
 * activity, steps through the tab tour and opens a group's map. The dash-cam way opens the camera
 * home, walks its tutorial and opens the live page's screens. Each way first registers a binder
 * for the location service its map binds, and the social way needs hosts.StandIns running for the
 * group it creates at the start.
 */
package com.zenlavik.nv.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.google.android.material.tabs.TabLayout;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.map.service.LocationTrackService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ways in from the start, by touch, on a phone of 360 by 740 dp: each control tapped takes
 * the touch at its centre, and no control or text on a screen passed shows 0 px or off the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class ScreenWalkTest {

  private static Activity start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Grants every permission the manifest requests, so no permission prompt opens over the
    // screens being walked.
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the splash
    return shown(launch);
  }

  /** The activity, once no control or text on it shows 0 px or off the screen. */
  private static <T extends Activity> T shown(T activity) {
    // One second of main looper time lets posted work and animations finish before the check.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    Screens.capture(activity); // a drawn frame ends the scrolls under way
    // The fault list is compared as text with "[]", so a failing run prints every faulty view,
    // labelled with the activity's class name.
    assertEquals(activity.getLocalClassName(), "[]", ViewFaults.faults(activity.getWindow().getDecorView()).toString());
    return activity;
  }

  private static View find(Activity activity, int id) {
    return activity.getWindow().getDecorView().findViewById(id);
  }

  @Test
  public void socialWayIn() throws Exception {
    hosts.StandIns.start();
    try {
      // a group of the user's on the server; the group map binds the location service
      com.alrivel.doweing.StoreFixture.call("ann@example.org", "POST", "groups", "type", "secret", "name", "Family");
      Application app = RuntimeEnvironment.getApplication();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FNLocationTrackService.class),
          Robolectric.buildService(FNLocationTrackService.class).create().get().onBind(new Intent(app, FNLocationTrackService.class)));
      Activity launch = start();
      ViewFaults.tap(find(launch, R.id.ll_social));
      // The social button only records the start of the social MainActivity; the test builds that
      // activity itself from the recorded intent.
      Intent main = shadowOf(launch).getNextStartedActivity();
      ActivityController<com.alrivel.doweing.MainActivity> controller =
          Robolectric.buildActivity(com.alrivel.doweing.MainActivity.class, main).setup();
      Activity social = shown(controller.get());
      ViewFaults.tap(find(social, R.id.btn_teach_start));
      // the sign-in screen (FirebaseUI's, a stand-in here): an e-mail address, then its button
      ShadowActivity.IntentForResult signIn = shadowOf(social).getNextStartedActivityForResult();
      // The sign-in activity is built from the intent that the social screen started for a result.
      Activity screen = shown(Robolectric.buildActivity(com.firebase.ui.auth.SignInActivity.class, new Intent(signIn.intent)).setup().get());
      ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
      // In the form, the first child is the e-mail field and the second is its button; each is
      // tapped before it is used.
      ViewFaults.tap(form.getChildAt(0));
      ((EditText) form.getChildAt(0)).setText("ann@example.org");
      ViewFaults.tap(form.getChildAt(1));
      // Pause, deliver the result, resume: this is the order an activity goes through when an
      // activity it started returns.
      controller.pause();
      shadowOf(social).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
      controller.resume();
      // The pager appears only once the sign-in result has been handled.
      com.alrivel.doweing.StoreFixture.idleUntil(() -> find(social, R.id.pager) != null);
      // The tab bar is taken as the second child of the pager's parent.
      TabLayout tabs = (TabLayout) ((ViewGroup) find(social, R.id.pager).getParent()).getChildAt(1);
      // a first start: the tour points at each tab in turn, and a touch on it moves the tour on
      for (int tab = 0; tab < tabs.getTabCount(); tab++) ViewFaults.tap(tabs.getTabAt(tab).getCustomView());
      // Each tap must make its tab the pager's current page; the order 0, 2, 1 also moves between
      // tabs that are not next to each other.
      for (int tab : new int[] {0, 2, 1}) {
        ViewFaults.tap(tabs.getTabAt(tab).view);
        assertEquals(tab, ((ViewPager) find(social, R.id.pager)).getCurrentItem());
        shown(social);
      }
      ViewFaults.tap(find(social, R.id.btn_create_group));
      // The create-group screen is checked by shown and then left with back.
      shown(social).onBackPressed();
      // the group's row opens its map
      ViewFaults.tap(((FNListView) find(shown(social), R.id.lv_groups)).getListChildAt(1)); // below its title row
      // Uses the camera home's top helper to read the visible fragment of the social activity.
      assertTrue(CameraHomeTest.top((FragmentActivity) shown(social)) instanceof GroupMapFragment);
    } finally {
      // Stopped in finally, so a failed step does not leave the servers running into the next
      // test.
      hosts.StandIns.stop();
    }
  }

  @Test
  public void dashCamWayIn() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the live page's map binds the GPS track service; Robolectric hands over its binder
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class),
        Robolectric.setupService(LocationTrackService.class).onBind(null));
    Activity launch = start();
    // with no camera set, the dash-cam button opens the phone's Wi-Fi settings, and the camera half after
    ViewFaults.tap(find(launch, R.id.rl_cardv));
    // The Wi-Fi settings are answered with RESULT_CANCELED and no data; after that, the launch
    // screen starts the camera home.
    shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    Intent home = shadowOf(launch).getNextStartedActivity();
    FragmentActivity camera = (FragmentActivity) Robolectric.buildActivity(com.zenlavik.fnmulticam.MainActivity.class, home).setup().get();
    // Waits for the camera lookup to end before the tutorial is walked.
    CameraHomeTest.lookupsOver();
    // the tutorial's five pages, then the live page
    ViewPager pager = shown(camera).findViewById(IdRes.vp);
    // Four taps on "next", then "start" on the fifth page.
    for (int page = 0; page < 4; page++) {
      ViewFaults.tap(CameraHomeTest.currentPage(pager).findViewById(IdRes.txt_next));
      shown(camera);
    }
    ViewFaults.tap(CameraHomeTest.currentPage(pager).findViewById(IdRes.txt_start));
    assertTrue(CameraHomeTest.top(camera) instanceof LiveFragment);
    // Each tap is made on the screen the previous one opened, after shown has checked that screen.
    ViewFaults.tap(shown(camera).findViewById(IdRes.img_add));
    ViewFaults.tap(shown(camera).findViewById(IdRes.img_right1));
    ViewFaults.tap(shown(camera).findViewById(IdRes.img_mode));
    shown(camera);
  }
}
