/*
 * Checks which string resource EdgeCommError.getMessageForError picks for a failure. Server
 * answers are built from an HTTP status and body through ItvEdgeManager.makeError and wrapped in
 * EdgeCommException, as the app does. Most cases are 412 answers whose JSON body carries a
 * MinervaError code. The tests also check that an additionalMessage in that body is passed on, and
 * which purchase refusal codes keep their return code.
 */
package com.vallenex.android.throwables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Which message the login screen shows for a server's answer. */
@RunWith(RobolectricTestRunner.class)
public class EdgeCommErrorTest {

    private static EdgeCommException answer(int status, String body) {
        return new EdgeCommException(ItvEdgeManager.makeError(status, body));
    }

    /**
     * Builds a 412 answer with a MinervaError JSON body; when additional is null the
     * additionalMessage key is left out, so "0004-1118" gives
     * {"MinervaError":{"code":"0004-1118","name":"n","message":"m"}}.
     */
    private static EdgeCommException minervaError(String code, String additional) {
        return answer(412, "{\"MinervaError\":{\"code\":\"" + code + "\",\"name\":\"n\",\"message\":\"m\""
                + (additional == null ? "" : ",\"additionalMessage\":\"" + additional + "\"") + "}}");
    }

    private static int message(Throwable t) {
        return EdgeCommError.getMessageForError(t);
    }

    @Test
    public void minervaCodesGiveTheirMessages() {
        assertEquals(R.string.deprovisioned_devices_contact_provider, message(minervaError("0002-1103", null)));
        assertEquals(R.string.max_companion_devices, message(minervaError("0002-1108", null)));
        // Two different codes, 0002-1108 and 0004-1107, both map to the companion device limit
        // message.
        assertEquals(R.string.max_companion_devices, message(minervaError("0004-1107", null)));
        assertEquals(R.string.provision_problem, message(minervaError("0004-1105", null)));
        assertEquals(R.string.login_geo_blocked, message(minervaError("0004-1112", null)));
        assertEquals(R.string.inactive_device_error, message(minervaError("0003-1111", null)));
        assertEquals(R.string.inactive_device_error, message(minervaError("0003-1113", null)));
        assertEquals(R.string.app_force_update_error_message, message(minervaError("0004-1118", null)));
        // A code with no message of its own falls back to the generic server error.
        assertEquals(R.string.generic_server_error, message(minervaError("0004-1100", null)));
    }

    @Test
    public void statusesWithoutAnErrorBodyGiveTheirMessages() {
        // The 401 body is plain text rather than a MinervaError document, so only the status can
        // decide the message.
        assertEquals(R.string.login_failed, message(answer(401, "Invalid user name or password")));
        assertEquals(R.string.auth_server_unreachable, message(answer(457, "")));
        assertEquals(R.string.customer_not_recognized, message(answer(458, "")));
        assertEquals(R.string.external_account_not_subscribed_for_minerva, message(answer(459, "")));
        assertEquals(R.string.inactive_customer_error, message(answer(460, "")));
        assertEquals(R.string.critical_server_error, message(answer(503, "")));
        // Code 1109 is not built from an HTTP answer; the EdgeCommError is made directly with that
        // code.
        assertEquals(R.string.email_login_required, message(new EdgeCommException(new EdgeCommError(1109, ""))));
        // A status with no mapping of its own, such as 404, gives the generic error.
        assertEquals(R.string.generic_server_error, message(answer(404, "")));
    }

    @Test
    public void otherFailuresGiveUnreachableOrNoMessage() {
        // A failure that is not an EdgeCommException, such as a refused connection, counts as an
        // unreachable server.
        assertEquals(R.string.server_unreachable, message(new IOException("Connection refused")));
        // A missing credentials provider maps to the empty message, so the screen shows no text.
        assertEquals(R.string.empty_message, message(new MissingCredentialsProvider("none")));
    }

    @Test
    public void additionalMessageIsPassedOn() {
        // The additionalMessage text is returned as sent; an answer without that key, or a failure
        // that is not from the server, gives null.
        assertEquals("https://example.com/app", EdgeCommError.getAdditionalInfo(minervaError("0004-1118", "https://example.com/app")));
        assertNull(EdgeCommError.getAdditionalInfo(minervaError("0003-1111", null)));
        assertNull(EdgeCommError.getAdditionalInfo(new IOException()));
    }

    /** Of the purchase's refusals only the rental limit keeps its code: the others show the generic error. */
    @Test
    public void onlyTheRentalLimitIsAPurchaseCode() {
        // getReturnCode is -1 for the refusals that keep no code of their own.
        assertEquals(EdgeCommError.PURCHASE_LIMIT_EXCEEDED, minervaError("0001-1304", null).getError().getReturnCode());
        assertEquals(-1, minervaError("0001-1302", null).getError().getReturnCode());
        assertEquals(-1, minervaError("0001-1303", null).getError().getReturnCode());
    }
}
