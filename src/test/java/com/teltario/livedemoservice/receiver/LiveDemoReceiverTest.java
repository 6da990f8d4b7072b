/*
 * Checks the live demo receiver. It covers activation, rejection of invalid units, the FOTA flag
 * command, the hourly status poll and its operation table, and the demo-app-alive signal. In these
 * tests the flag from readFlag is 0 before activation or after a reset, 1 after offline activation
 * and 2 after online activation. Most tests set the flag with layoutAdf, the content with
 * layoutApd, and the server answers with startServer.
 */
package com.teltario.livedemoservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.teltario.livedemoservice.service.LiveDemoService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.PhoneTest;

public class LiveDemoReceiverTest extends PhoneTest {

    private void send(String action) {
        phone.broadcast(new Intent(action));
    }

    @Test
    public void onlineActivationWritesFlagTwoAndStartsTheOnlineService() throws Exception {
        phone.layoutAdf(0);
        phone.layoutApd(APD_SOURCE);
        // The server offers content version 1.0 with a config.xml, which activation downloads into
        // /APD.
        startServer(contentFolder("1.0", "<config/>"));

        send("asus.intent.action.ACTIVED");
        // Online activation ends by starting the demo web view with enable_apd, so the test waits
        // for that event before checking the rest.
        assertTrue(phone.runUntil(Duration.ofSeconds(20), () -> phone.events().contains(
                "ACTIVITY com.teltario.livedemo/.MainWebViewActivity [enable_apd]")));

        assertEquals(2, phone.readFlag());
        assertTrue(phone.events().contains("DIALOG [Attention] The demo unit is activated in online mode."));
        assertTrue(phone.events().contains(
                "ACTIVITY android.intent.action.MAIN com.android.settings/.Settings$AsusLockScreenSettingsActivity"));
        // The running service's foreground notification is titled "online".
        Notification foreground = Shadows.shadowOf(phone.service(LiveDemoService.class)).getLastForegroundNotification();
        assertEquals("online", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(new File("/APD/config.xml").exists());
    }

    @Test
    public void activationOfAnInvalidUnitKeepsTheFlagAndShowsTheAlert() throws Exception {
        phone.layoutAdf(0);
        // With no APD laid out the unit is invalid: the flag stays 0, an alert is shown and the
        // service never starts.
        send("asus.intent.action.ACTIVED");
        assertEquals(0, phone.readFlag());
        assertTrue(phone.events().toString(), phone.events().contains("DIALOG [Attention] "
                + "This unit is not a valid demo unit: the demo partitions are missing or not accessible."));
        assertNull(phone.service(LiveDemoService.class));
    }

    @Test
    public void installDemoApkActivatesOfflineOnceThenAsksForTheOfflineContent() throws Exception {
        phone.layoutAdf(0);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        send("asus.intent.action.INSTALL_DEMOAPK");
        // The first offline INSTALL_DEMOAPK writes flag 1 and shows the offline dialog.
        assertEquals(1, phone.readFlag());
        assertTrue(phone.events().contains("DIALOG [Attention] The demo unit is activated in offline mode."));

        // A second one, with the flag already 1, starts the service with the fromCauc extra
        // instead.
        send("asus.intent.action.INSTALL_DEMOAPK");
        assertEquals(1, phone.readFlag());
        assertTrue(phone.events().toString(), phone.events().contains(
                "SERVICE com.teltario.livedemoservice/.service.LiveDemoService [fromCauc]"));
    }

    @Test
    public void fotaCommandWithoutTheRightPasswordChangesNothing() throws Exception {
        phone.layoutAdf(2);
        phone.layoutApd(APD_SOURCE);
        startServer(null);
        // One command has a wrong pwd and the other has none. Neither changes flag 2, contacts the
        // server or sends MASTER_CLEAR.
        phone.broadcast(new Intent("asus.intent.action.FOTA_FLAG").putExtra("pwd", "guess").putExtra("fota_flag", "R"));
        phone.broadcast(new Intent("asus.intent.action.FOTA_FLAG").putExtra("fota_flag", "R"));
        phone.run(Duration.ofSeconds(1));
        assertEquals(2, phone.readFlag());
        assertTrue(server.received.isEmpty());
        assertFalse(phone.events().contains("BROADCAST android.intent.action.MASTER_CLEAR"));
    }

    /**
     * Shared poll setup: an online unit with flag 2 and a server that answers the status query
     * with status. QUERY_STATUS sends nothing at once; only after an hour of advanced time does
     * the query reach the server. reports tells whether an UpdateStatus request must follow; when
     * false, runUntil waits just two seconds and must return false.
     */
    private void poll(String status, boolean reports) throws Exception {
        phone.layoutAdf(2);
        phone.layoutApd(APD_SOURCE);
        startServer(contentFolder("1.0", "<config/>")).setStatus(status);
        send("asus.intent.action.QUERY_STATUS");
        assertTrue(server.received.isEmpty());
        phone.advance(Duration.ofHours(1));
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> !server.received.isEmpty()));
        assertEquals(reports, phone.runUntil(Duration.ofSeconds(reports ? 10 : 2),
                () -> server.received.toString().contains("UpdateStatus")));
        // One more second lets the actions that follow the status finish before the caller's
        // assertions.
        phone.run(Duration.ofSeconds(1));
    }

    @Test
    public void statusPollResetReportsDeletionAndClearsThePhone() throws Exception {
        // Status R on an online unit: the flag becomes 0, D is reported and MASTER_CLEAR is
        // broadcast.
        poll("R", true);
        assertEquals(0, phone.readFlag());
        assertTrue(server.received.toString(), server.received.contains("UpdateStatus 020000000000 D"));
        assertTrue(phone.events().contains("BROADCAST android.intent.action.MASTER_CLEAR"));
    }

    @Test
    public void statusPollNormalKeepsOnlineModeAndReportsActive() throws Exception {
        // Status N keeps flag 2, reports A and starts the service again.
        poll("N", true);
        assertEquals(2, phone.readFlag());
        assertTrue(server.received.toString(), server.received.contains("UpdateStatus 020000000000 A"));
        assertTrue(phone.events().contains("SERVICE com.teltario.livedemoservice/.service.LiveDemoService"));
        assertFalse(phone.events().contains("BROADCAST android.intent.action.MASTER_CLEAR"));
    }

    @Test
    public void statusPollActiveChangesNothing() throws Exception {
        // Status A sends nothing after the QueryStatus request.
        poll("A", false);
        assertEquals(2, phone.readFlag());
        assertEquals("[QueryStatus 020000000000]", server.received.toString());
    }

    @Test
    public void operationTableMapsStatusAndFlag() throws Exception {
        // getOperation returns "action,flag,report" for a status, and the result depends on the
        // current flag. R gives n,0,CD at flag 0 but u,0,CD at flag 2. An unknown status such as X
        // gives null.
        LiveDemoReceiver receiver = new LiveDemoReceiver();
        phone.layoutAdf(0);
        assertEquals("i,2,CA", receiver.getOperation("N"));
        assertEquals("n,0,CD", receiver.getOperation("R"));
        assertNull(receiver.getOperation("X"));
        phone.layoutAdf(2);
        assertEquals("u,0,CD", receiver.getOperation("R"));
        assertEquals("n,-1,NULL", receiver.getOperation("A"));
    }

    @Test
    public void demoAppAliveWakesTheScreenAndStartsTheDemoUi() throws Exception {
        // On a unit with flag 1 and the screen off, DEMOAPP_ALIVE sets the static isDemoappAlive
        // and opens the demo web view.
        phone.layoutAdf(1);
        phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        send("asus.intent.action.DEMOAPP_ALIVE");
        assertTrue(LiveDemoService.isDemoappAlive);
        assertTrue(phone.events().contains("ACTIVITY com.teltario.livedemo/.MainWebViewActivity [enable_apd]"));
    }
}
