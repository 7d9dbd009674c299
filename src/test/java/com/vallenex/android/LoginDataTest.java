/*
 * Builds LoginData from a typed address with fixed credentials, then checks the parsed fields and
 * a JSON round trip.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the login form's server address becomes host, port and scheme, and how a saved login comes back. */
@RunWith(RobolectricTestRunner.class)
public class LoginDataTest {

    /**
     * Only the address varies. The other arguments are fixed, so the round-trip test can check the
     * username, password and flags by value.
     */
    private static ItvSession.LoginData login(String address) {
        return new ItvSession.LoginData(address, "alice", "alice123", "phone", UsernameType.UNDEFINED, true, true, true, false);
    }

    private static void assertAddress(String typed, boolean https, String host, String port) {
        ItvSession.LoginData data = login(typed);
        // The typed address is the assertion message, so a failure names its case.
        assertEquals(typed, https, data.https);
        assertEquals(typed, host, data.address);
        assertEquals(typed, port, data.port);
    }

    @Test
    public void addressGivesSchemeHostAndPort() {
        assertAddress("http://127.0.0.1:8080", false, "127.0.0.1", "8080");
        assertAddress("https://edge.example.com:443", true, "edge.example.com", "443");
        // With no port given, http defaults to 7780 and https to 4446.
        assertAddress("http://edge.example.com", false, "edge.example.com", "7780");
        assertAddress("https://edge.example.com", true, "edge.example.com", "4446");
        // An address with no scheme is taken as https, whether or not it has a port.
        assertAddress("edge.example.com", true, "edge.example.com", "4446");
        assertAddress("edge.example.com:9000", true, "edge.example.com", "9000");
    }

    @Test
    public void savedLoginComesBackUnchanged() throws Exception {
        // One address has a scheme and port and one has neither, so both the parsed fields and the
        // defaulted fields must survive toJSON and fromJSON.
        for (String typed : new String[] {"http://127.0.0.1:8080", "edge.example.com"}) {
            ItvSession.LoginData saved = ItvSession.LoginData.fromJSON(login(typed).toJSON());
            // A fresh LoginData gives the expected values, independent of the one that was
            // serialized.
            ItvSession.LoginData original = login(typed);
            assertEquals(original.https, saved.https);
            assertEquals(original.address, saved.address);
            assertEquals(original.port, saved.port);
            assertEquals("alice", saved.username);
            assertEquals("alice123", saved.password);
            assertTrue(saved.remember);
            assertFalse(saved.isOnlyForLoginAndGettingAccounts);
        }
    }
}
