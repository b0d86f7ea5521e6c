package signin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the plain sign-in screens that stand in for Google's and Facebook's sign-in here: one
 * line naming the service, a button that signs in as {@link #account} (the account a run or test
 * gives) and a cancel button; back also cancels.
 */
public abstract class SignInScreen extends Activity {
    /** The account the screens sign in as; a run or test sets it (default: -Dsignin.account). */
    public static String account = System.getProperty("signin.account", "driver@example.com");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(service());
        layout.addView(title);
        Button signIn = new Button(this);
        // Unlike Google's and Facebook's screens, no account is picked and no password is asked:
        // this button always signs in as the set account.
        signIn.setText("Continue as " + account);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(account);
                finish();
            }
        });
        layout.addView(signIn);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        setResult(RESULT_CANCELED, cancelled());
    }

    /** The service's name, shown at the top. */
    protected abstract String service();

    /** Sets the result of a sign-in as the given account. */
    protected abstract void signIn(String account);

    /** The result data of a cancelled sign-in, or null. */
    protected abstract android.content.Intent cancelled();
}
