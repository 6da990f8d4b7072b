/*
 * Checks what the boot and shutdown broadcasts do. On a unit with content, boot starts the live
 * demo service; on one without, it clears the flag. Both broadcasts are recorded in the time
 * record table. Boot also registers the push token and, with the CN versatility property, connects
 * a push client to a socket server on port 9000. The tests share the phone, the test server and
 * the push server held by PhoneTest.
 */
package com.teltario.livedemoservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.teltario.livedemoservice.database.TimeRecordContract;
import com.teltario.livedemoservice.database.TimeRecordProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.PhoneTest;
import standin.PushServer;

public class BootReceiverTest extends PhoneTest {

    /**
     * Reads the action column of each row of the time record table, in query order, through a new
     * provider instance.
     */
    private List<String> records() {
        List<String> actions = new ArrayList<>();
        try (Cursor rows = new TimeRecordProvider(phone.app).query(TimeRecordContract.FeedEntry.TABLE_NAME, null, null,
                null, null, null, null)) {
            while (rows.moveToNext()) {
                actions.add(rows.getString(TimeRecordContract.FeedEntry.COLUMN_NUMBER_ACTION));
            }
        }
        return actions;
    }

    @Test
    public void bootOfAnActiveUnitStartsTheServiceAndRecordsBootAndShutdown() throws Exception {
        // Flag 1 with APD content; the phone is offline so no network registration takes part.
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(phone.events().contains("SERVICE com.teltario.livedemoservice/.service.LiveDemoService"));
        phone.broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // One row per broadcast, in the order they were sent.
        assertEquals("[Boot Completed, ShutDown]", records().toString());
    }

    @Test
    public void bootOfAUnitWithoutContentClearsTheFlag() throws Exception {
        // Flag 2 and no APD layout: boot resets the flag to 0 and writes no row.
        phone.layoutAdf(2);
        phone.setOnline(false);
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, phone.readFlag());
        assertTrue(records().isEmpty());
    }

    @Test
    public void bootRegistersTheGcmTokenOnceAndAgainAfterAnUpdate() throws Exception {
        // A registration of an earlier (offline) test may still be waiting for the network.
        phone.run(Duration.ofSeconds(4));
        startServer(null);
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first boot registers exactly one token with the server.
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> server.tokens.size() == 1));
        String token = server.tokens.values().iterator().next();

        // A second boot with the same version sends nothing, so received still holds one request.
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run(Duration.ofSeconds(2));
        assertEquals(server.received.toString(), 1, server.received.size());

        // A new version code: the token is deleted and fetched again.
        phone.app.getPackageManager().getPackageInfo(phone.app.getPackageName(), 0).versionCode = 4;
        // The stored version code 2 differs from the package's 4 set just above, so the refresh
        // deletes the token and fetches a new one that differs from the first.
        com.teltario.gcmc.util.GCMSettings.putInt(com.teltario.gcmc.util.GCMSettings.PROPERTY_APK_VERSION_CODE, 2);
        phone.startService(service("com.teltario.gcmc.XComeInstanceIDListenerService")
                .setAction("com.google.android.gms.iid.InstanceID"));
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> server.received.size() == 2));
        assertTrue(!token.equals(server.tokens.values().iterator().next()));
    }

    @Test
    public void cnBootConnectsThePushClientWhichRegistersAndTurnsMessagesIntoBroadcasts() throws Exception {
        // Push server on port 9000; with versatility CN the push client is used instead of the
        // cloud token.
        pushServer = new PushServer(9000);
        phone.setProperty("ro.config.versatility", "CN");
        phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The network goes off and then on after boot; the push server then sees one registration,
        // and its first line starts with REGISTER.
        phone.changeNetwork(false);
        phone.changeNetwork(true);
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> pushServer.registeredCount() == 1));
        assertTrue(pushServer.received.get(0).startsWith("REGISTER:020000000000;;"));
        // The retry alarm set at boot starts the service again: the running client is kept.
        phone.advance(Duration.ofSeconds(300));
        // After 300 seconds of advanced time there is still one registration.
        phone.run(Duration.ofSeconds(2));
        assertEquals(1, pushServer.registeredCount());

        // Push messages here have no "SEND:" prefix but give the same broadcast as the cloud path.
        // Sending the message a second time adds none.
        String message = "ACTION:asus.intent.action.QUERY_STATUS;;TIME:" + System.currentTimeMillis() + ";;";
        pushServer.send(message);
        String expected = "BROADCAST asus.intent.action.QUERY_STATUS [com.teltario.cm.intent_has_parsed, push_time]";
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> phone.events().contains(expected)));
        pushServer.send(message);
        phone.run(Duration.ofSeconds(1));
        assertEquals(1, phone.events().stream().filter(expected::equals).count());
    }
}
