/*
 * Replaces GoogleAuthUtil.getToken in Robolectric tests with a lookup in the phone's account list.
 */
package signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' token service behind GoogleAuthUtil (absent on this machine), as a
 * Robolectric shadow (robolectric.properties): a Google account on the phone gets an OAuth token,
 * its name, which the YouTube stand-in takes as the account; an unknown account gets none.
 */
@Implements(GoogleAuthUtil.class)
public class PlayServicesTokens {

    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        // Only accounts of type "com.google" in AccountManager count, so a test must add its
        // account there before sign-in asks for a token. The scope is ignored, so every scope gets
        // the same token.
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            if (account.name.equals(accountName))
                return accountName;
        // Any other name, including one held under another account type, ends with
        // GoogleAuthException, so callers take their failure path.
        throw new GoogleAuthException("No Google account " + accountName + " on this phone");
    }
}
