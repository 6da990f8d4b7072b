/*
 * Checks that an instance-ID refresh, started as a service with the instance-ID action, sends a
 * token to the test server and stores it in GCMSettings.
 */
package com.teltario.gcmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltario.gcmc.util.GCMSettings;

import java.time.Duration;

import org.junit.Test;

import standin.PhoneTest;

public class XComeInstanceIDListenerServiceTest extends PhoneTest {

    /**
     * Starts the listener by class name with the action that a token refresh arrives under.
     */
    private void refresh() {
        phone.startService(service("com.teltario.gcmc.XComeInstanceIDListenerService")
                .setAction("com.google.android.gms.iid.InstanceID"));
    }

    @Test
    public void tokenRefreshInAFreshProcessSendsAndSavesTheToken() throws Exception {
        startServer(null);
        refresh();
        // server.tokens holds the tokens the server has received; the ten-second wait covers the
        // asynchronous registration.
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> server.tokens.size() == 1));
        String token = server.tokens.values().iterator().next();
        assertTrue(phone.runUntil(Duration.ofSeconds(2), () -> GCMSettings.contains(GCMSettings.PROPERTY_GCM_TOKEN)));
        assertEquals(token, GCMSettings.getString(GCMSettings.PROPERTY_GCM_TOKEN, ""));

        // A later refresh sends the token again, though one is stored and the version is the same.
        refresh();
        // received lists every request, so a size of 2 means the second refresh reached the
        // server.
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> server.received.size() == 2));
    }
}
