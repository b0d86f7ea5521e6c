package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Stand-in for FirebaseUI's sign-in screen (a sign-in service): answers {@link AuthUI#ACTION_SIGN_IN}
 * with an e-mail field and a sign-in button. A well-formed address signs its user in through the
 * {@link FirebaseAuth} stand-in (the address is the uid and the ID token) and returns RESULT_OK with
 * the provider that {@link IdpResponse#fromResultIntent} reads; anything else shows a message and
 * stays. Back returns RESULT_CANCELED with no response, as a cancelled sign-in does.
 */
public class SignInActivity extends Activity {

    private EditText email;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(48, 96, 48, 48);
        email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        message = new TextView(this);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn(email.getText().toString().trim()));
        layout.addView(email, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(signIn);
        layout.addView(message);
        setContentView(layout);
    }

    private void signIn(String address) {
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            message.setText("Enter a valid e-mail address");
            return;
        }
        // No password is asked for and nothing is checked remotely, unlike FirebaseUI's e-mail
        // flow; any well-formed address signs in, being passed as the custom token.
        FirebaseAuth.getInstance().signInWithCustomToken(address);
        setResult(RESULT_OK, new Intent().putExtra("provider", "password"));
        finish();
    }
}
