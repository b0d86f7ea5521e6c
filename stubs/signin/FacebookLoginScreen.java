package signin;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.Date;

/**
 * Stand-in for Facebook's login screen (the served FacebookActivity's web login needs
 * facebook.com): answers LoginManager's login intent with an access token for the chosen account
 * and the permissions asked for; the token is the user's identity on the Graph stand-in.
 */
public class FacebookLoginScreen extends SignInScreen {

    @Override
    protected String service() {
        return "Log in with Facebook";
    }

    @Override
    protected void signIn(String user) {
        Bundle extras = getIntent().getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
        Date now = new Date();
        Date expires = new Date(now.getTime() + 60L * 24 * 3600 * 1000);
        // Every permission asked for is granted and none is declined, and the token always expires
        // 60 days on, with no web login as Facebook's screen does.
        AccessToken token = new AccessToken(user, request.getApplicationId(), user, request.getPermissions(), null, null,
                AccessTokenSource.WEB_VIEW, expires, now, expires);
        setResult(RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
    }

    @Override
    protected Intent cancelled() {
        return null;
    }
}
