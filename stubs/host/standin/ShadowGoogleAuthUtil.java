/*
 * Part of the stand-in for Google's sign-in service (see ShadowGoogleSignIn): Google Play
 * services hands out OAuth tokens; this one hands out a token that names the account, which the
 * Drive replacement (DriveServer) takes as the account's key.
 */
package standin;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    public static final String TOKEN_PREFIX = "stand-in-token:";

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return TOKEN_PREFIX + accountName;
    }
}
