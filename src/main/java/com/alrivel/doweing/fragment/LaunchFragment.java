/*
 * Entry screen that chooses between signing in and going on to the main tabs. Each onResume checks
 * for a Firebase user. If there is one, it loads the app's user record, then opens the main tabs
 * or, on error, starts the FirebaseUI sign-in activity. If there is none, it starts sign-in when a
 * network is available and otherwise shows a dialog. onActivityResult handles the outcome of
 * sign-in, and onCreateView sets the screen orientation from the shapes of the two logo images.
 */
package com.alrivel.doweing.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.NodeNotifier;
import com.alrivel.doweing.channel.MainTabFragment;
import com.alrivel.doweing.model2.CloudApi;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.Arrays;
import java.util.List;

public class LaunchFragment extends BaseFragment {
    private FirebaseAuth auth = FirebaseAuth.getInstance();

    private ResponsiveScaler scaler;
    private LoadingDialog progressDialog;
    private ImageView logoView;

    public static void show(boolean animate) {
        LaunchFragment fragment = new LaunchFragment();
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    /**
     * Offers email, Google and Facebook sign-in with the app's logo and theme. Request code 999 is
     * what onActivityResult matches to recognise this flow.
     */
    private void startLogin() {
        List<com.firebase.ui.auth.AuthUI.IdpConfig> providers = Arrays.asList(
                new com.firebase.ui.auth.AuthUI.IdpConfig.EmailBuilder().build(),
                new com.firebase.ui.auth.AuthUI.IdpConfig.GoogleBuilder().build(),
                new com.firebase.ui.auth.AuthUI.IdpConfig.FacebookBuilder().build());

        com.firebase.ui.auth.AuthUI.SignInIntentBuilder builder = com.firebase.ui.auth.AuthUI.getInstance().createSignInIntentBuilder();
        builder.setAvailableProviders(providers);
        builder.setLogo(R.drawable.doweing_logo_with_slogan);
        builder.setTheme(R.style.LoginTheme);
        builder.setTosAndPrivacyPolicyUrls("https://app.example/privacy", "https://app.example/privacy");
        Intent intent = builder.build();
        startActivityForResult(intent, 999);
    }

    private void showProgress() {
        Tracker.start();
        // Shows at most one loading dialog at a time. hideProgress clears the field so the next
        // call can create a new one.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(requireContext());
            progressDialog.show();
        }
    }

    private void hideProgress() {
        Tracker.start();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 999) {
            com.firebase.ui.auth.IdpResponse response = com.firebase.ui.auth.IdpResponse.fromResultIntent(data);

            if (resultCode == -1) {
                // RESULT_OK (-1) means the sign-in flow finished; this branch only logs that a token
                // was received and does not navigate, so the next onResume finds a signed-in user
                // and continues from there.
                FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult tokenResult) {
                        Log.d("onActivityResult", "ID token received");
                    }
                });
            } else if (response == null) {
                Log.e("Login", "Login canceled by User");
                requireActivity().finish();
            } else if (resultCode == 1) {
                Log.e("Login", "No Internet Connection");
                return;
            } else if (resultCode == 0) {
                Log.e("Login", "Unknown Error");
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //noinspection ConstantConditions
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Lock the drawer closed
        getDrawerLayout().setDrawerLockMode(1);
        getActionBar().hide();

        // Inflate the view
        final View view = inflater.inflate(R.layout.fragment_launch, container, false);
        scaler.scaleTree(view);

        logoView = view.findViewById(R.id.img_logo);

        // Only the bounds are decoded, so no bitmap is allocated. The same options object is
        // reused, and it still decodes bounds only for the second image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
        // A square image counts as both tall and wide. With logo 600x900 and logo_land 900x600,
        // both flags are true, so the orientation is left unspecified. If logo_land were also
        // 600x900, the screen would stay portrait.
        boolean verticalImage = (options.outHeight >= options.outWidth);
        BitmapFactory.decodeResource(getResources(), R.drawable.logo_land, options);
        boolean horizontalImage = (options.outHeight <= options.outWidth);

        if (verticalImage && !horizontalImage) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else if (!verticalImage && horizontalImage) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // The logo follows the orientation currently in effect, not the one just requested.
        logoView.setImageResource(getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ? R.drawable.logo : R.drawable.logo_land);
        logoView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, including the return from the sign-in activity, which is how
        // a finished sign-in reaches the main tabs.
        FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser != null) {
            showProgress();
            // The reload is started but not awaited; the user record is requested straight after.
            firebaseUser.reload();
            CloudApi.pullLoggedInUser(new NodeNotifier() {
                @Override
                public void onDataReady(ApiError error, UserItem data) {
                    Tracker.start();
                    // A response after detach is ignored, because the progress dialog and sign-in
                    // launch need an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    hideProgress();
                    // On success, the main tabs open with the loaded user. On any error, the
                    // sign-in flow starts again.
                    if (error == null) {
                        MainTabFragment.newInstance(true, data, true);
                    } else {
                        startLogin();
                    }
                }
            });
        } else {
            // Without a user, sign-in only starts when a network is available; otherwise a dialog
            // explains that the internet is unavailable.
            if (CommonUtils.isNetworkConnected(requireContext())) {
                startLogin();
            } else {
                AlertDialogs.showTextDialog(requireContext(), getString(R.string.confirm_sign_in),
                        getString(R.string.error_system_internet_not_available));
            }
        }
    }
}
