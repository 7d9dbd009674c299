/*
 * Checks that BrandingDataManager.applyBranding fetches a theme only when its checksum argument
 * changes. It uses two StandInServer instances: one with the default data, and one whose data file
 * is a temporary copy with mainScreenTitle changed. Each server's requests() list shows whether
 * the md5 and the zip were fetched, and getTitle shows which theme was applied.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.ItvSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrandingDataManagerTest {
    private static final String THEME = "/xtv-ws-client/api/theme/default/Android_Theme.zip";

    /**
     * The theme is fetched and applied for a new checksum; the same checksum again fetches nothing; a new checksum
     * for an unchanged file fetches only the file's md5; a changed file is fetched and applied.
     */
    @Test
    public void themeIsFetchedOnlyWhenItsChecksumChanged() throws Exception {
        BrandingDataManager branding = new BrandingDataManager(RuntimeEnvironment.getApplication(), ItvSession.getInstance().getBus());
        StandInServer server = new StandInServer(0).start();
        Path otherData = Files.createTempFile("branding", ".json");
        // Reads the default data, changes only the title, and writes it to the temp file that the
        // second server serves.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_DATA)), StandardCharsets.UTF_8));
        data.getJSONObject("branding").put("mainScreenTitle", "Other TV");
        Files.write(otherData, data.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer other = new StandInServer(0, otherData).start();
        try {
            branding.applyBranding("v1", server.getAddress() + THEME);
            // A first checksum fetches the md5 and then the zip.
            assertEquals(List.of("GET " + THEME + ".md5 -> 200", "GET " + THEME + " -> 200"), server.requests());
            assertEquals("Stand-in TV", branding.getTitle());

            branding.applyBranding("v1", server.getAddress() + THEME);
            branding.applyBranding("v2", server.getAddress() + THEME);
            // Repeating v1 adds no request; v2 adds only an md5 request, because the file behind
            // it is unchanged.
            assertEquals(List.of("GET " + THEME + ".md5 -> 200", "GET " + THEME + " -> 200", "GET " + THEME + ".md5 -> 200"),
                    server.requests());

            branding.applyBranding("v3", other.getAddress() + THEME);
            // The other server's file differs, so both its md5 and zip are fetched and its title
            // is applied.
            assertEquals(List.of("GET " + THEME + ".md5 -> 200", "GET " + THEME + " -> 200"), other.requests());
            assertEquals("Other TV", branding.getTitle());
        } finally {
            // Stops both servers and deletes the temp file even when an assertion fails.
            server.stop();
            other.stop();
            Files.delete(otherData);
        }
    }
}
