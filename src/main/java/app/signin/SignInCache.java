/*
 * Reads a saved sign-in account from a private SharedPreferences file through a single shared
 * instance. getInstance creates that instance on the first call, under a static lock. getString
 * reads one key under a per-instance lock. getSavedAccount looks up the default account id, then
 * reads the JSON stored under a prefix:id key and parses it into a GoogleSignInAccount.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.common.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class SignInCache {
    private static final Lock staticLock = new ReentrantLock();
    @GuardedBy("staticLock")
    private static SignInCache instance;
    private final Lock lock = new ReentrantLock();
    @GuardedBy("lock")
    private final SharedPreferences preferences;

    SignInCache(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's application context builds the instance, and contexts passed later are
     * ignored. The lock is released on the normal path and also when anything throws, and the
     * error is then rethrown.
     */
    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        staticLock.lock();
        try {
            if (instance == null) {
                instance = new SignInCache(context.getApplicationContext());
            }
            SignInCache signInCache = instance;
            staticLock.unlock();
            return signInCache;
        } catch (Throwable error) {
            staticLock.unlock();
            throw error;
        }
    }

    protected final String getString(String key) {
        lock.lock();
        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Joins prefix and id with a colon, with the builder sized exactly. For example, prefix
     * "googleSignInAccount" and id "abc" give "googleSignInAccount:abc" (19+1+3 = 23 chars). A
     * null id becomes the text "null".
     */
    private static final String buildKey(String prefix, String id) {
        String idText = String.valueOf(id);
        return new StringBuilder((prefix.length() + 1) + idText.length()).append(prefix).append(":").append(idText).toString();
    }

    public GoogleSignInAccount getSavedAccount() {
        String defaultGoogleSignInAccount = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount googleSignInAccount = null;
        // A null or empty default id means there is no saved account, so null is returned. Null is
        // also returned when the JSON is missing or fails to parse.
        if (!TextUtils.isEmpty(defaultGoogleSignInAccount)) {
            String accountJson = getString(buildKey("googleSignInAccount", defaultGoogleSignInAccount));
            if (accountJson != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.f0(accountJson);
                } catch (JSONException e) {
                }
            }
        }
        return googleSignInAccount;
    }
}
