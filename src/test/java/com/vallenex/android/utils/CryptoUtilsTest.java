/*
 * Checks that values stored through CryptoUtils under a secret are encrypted at rest and can only
 * be read back with that same secret.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved login and DVR credentials are kept through CryptoUtils' encrypted preferences. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("crypto", Context.MODE_PRIVATE);

    @Test
    public void storedValueIsEncryptedAndReadBackOnlyWithItsSecret() {
        // commit writes synchronously, so the reads below already see the value.
        CryptoUtils.putString("secret", prefs.edit(), "PASSWORD", "pa55word").commit();

        // The raw preference holds something other than the plaintext.
        assertNotEquals("pa55word", prefs.getString("PASSWORD", null));
        assertEquals("pa55word", CryptoUtils.getString("secret", prefs, "PASSWORD", ""));
        // Reading with a different secret does not give back the plaintext.
        assertNotEquals("pa55word", CryptoUtils.getString("other", prefs, "PASSWORD", ""));
        // A key that was never stored gives the default value passed in.
        assertEquals("fallback", CryptoUtils.getString("secret", prefs, "USERNAME", "fallback"));
    }
}
