/*
 * Checks that a failed PhoneSdkConfig.refresh leaves the stored capabilities copy in the
 * phone-auth preferences untouched, and that a second refresh starts a new attempt instead of
 * returning the failed future.
 */
package com.cyrotor.secretary.auth;

import static org.junit.Assert.*;
import android.content.SharedPreferences;
import com.cyrotor.secretary.BuildConfig;
import com.cyrotor.secretary.network.ApiClient;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneSdkConfigTest {
    static final String KEY = "capabilities:https://ai.aicat777.com";
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("phone-auth", 0);

    @Test
    public void failedRefreshKeepsStoredCopyAndNextCallRetries() {
        prefs.edit().putString(KEY, "kept").commit();
        // The client has an empty token and the build's base URL, and the test expects its request
        // to fail.
        ApiClient offline = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai");
        CompletableFuture<PhoneSdkConfig> first = PhoneSdkConfig.refresh(RuntimeEnvironment.getApplication(), offline);
        assertThrows(Exception.class, first::join);
        // A different future object shows that the failure was not cached and the next call
        // retries.
        assertNotSame(first, PhoneSdkConfig.refresh(RuntimeEnvironment.getApplication(), offline));
        assertEquals("kept", prefs.getString(KEY, ""));
    }
}
