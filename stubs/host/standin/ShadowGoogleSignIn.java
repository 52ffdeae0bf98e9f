/*
 * Stand-in for Google's sign-in service (Google Play services: its sign-in screen and the account
 * that it keeps), which can't be had here. Robolectric loads it for every test and the start
 * (robolectric.properties). The sign-in screen's result is the intent that signInResult (an
 * account with a name and an e-mail) or signInFailure (a status code) makes;
 * getSignedInAccountFromIntent reads it and keeps the account, which getLastSignedInAccount then
 * returns. play-services-auth stays the real package.
 */
package standin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String STATUS = "status";

    // The account that each device (the application of a test or of the start) keeps.
    private static final Map<Context, GoogleSignInAccount> signedIn = new WeakHashMap<>();

    public static Intent signInResult(String name, String email) {
        return new Intent().putExtra(NAME, name).putExtra(EMAIL, email);
    }

    public static Intent signInFailure(int statusCode) {
        return new Intent().putExtra(STATUS, statusCode);
    }

    @Implementation
    protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn.get(context.getApplicationContext());
    }

    @Implementation
    protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EMAIL)) {
            int status = data == null ? 8 : data.getIntExtra(STATUS, 8);
            return Tasks.forException(new ApiException(new Status(status)));
        }
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(
                new Account(data.getStringExtra(EMAIL), "com.google"));
        ((ShadowGoogleSignInAccount) Shadow.extract(account)).displayName = data.getStringExtra(NAME);
        signedIn.put(RuntimeEnvironment.getApplication(), account);
        return Tasks.forResult(account);
    }

    /** The signed-in account's name, which the sign-in screen gave. */
    @Implements(GoogleSignInAccount.class)
    public static class ShadowGoogleSignInAccount {
        String displayName;

        @Implementation
        protected String getDisplayName() {
            return displayName;
        }
    }
}
