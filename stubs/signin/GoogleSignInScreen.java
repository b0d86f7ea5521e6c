package signin;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google's sign-in screen (the served SignInHubActivity hands it on to Play services,
 * which this machine lacks): answers the sign-in intent with the chosen account as
 * {@code GoogleSignIn} reads it. GoogleAccountCredential then looks the account up on the phone,
 * where a run or test puts it.
 */
public class GoogleSignInScreen extends SignInScreen {

    @Override
    protected String service() {
        return "Sign in with Google";
    }

    @Override
    protected void signIn(String email) {
        // The account carries only the email address, with none of the ID token, name or photo
        // that Google's real sign-in can return.
        setResult(RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    @Override
    protected Intent cancelled() {
        return new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
