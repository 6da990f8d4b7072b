/*
 * Checks LiveDemoService. Offline updates come from a zip on storage, plain or password-protected,
 * started by broadcast or through the binder. Other tests cover screen-off handling, the
 * low-battery pause, the hourly clean-up of customer apps, the binder calls, online updates that
 * compare item versions, preload installs and the upload of time records. Each test sets the flag
 * and content, starts the service and moves time with advance and run.
 */
package com.teltario.livedemoservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;

import com.teltario.livedemoservice.database.TimeRecordContract;
import com.teltario.livedemoservice.database.TimeRecordProvider;
import com.teltario.livedemoservice.tool.Const;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;

import android.database.Cursor;

import standin.PhoneTest;

public class LiveDemoServiceTest extends PhoneTest {

    /**
     * Returns the service instance that startService gives back.
     */
    private LiveDemoService start() {
        return (LiveDemoService) phone.startService(new Intent(phone.app, LiveDemoService.class));
    }

    /**
     * Builds APD_offline_demo.zip holding Movies/offline.mp4 and puts it on external storage. When
     * a password is given, the zip uses standard zip encryption.
     */
    private File offlineZip(String password) throws Exception {
        File src = tmp.newFolder();
        Files.createDirectories(new File(src, "Movies").toPath());
        Files.write(new File(src, "Movies/offline.mp4").toPath(), "offline video".getBytes());
        File zip = new File(tmp.newFolder(), "APD_offline_demo.zip");
        ZipParameters params = new ZipParameters();
        // Entry names start with Movies/ rather than with the name of the temporary source folder.
        params.setIncludeRootFolder(false);
        if (password != null) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            params.setPassword(password);
        }
        new ZipFile(zip).addFolder(src, params);
        return phone.putOnStorage(zip);
    }

    @Test
    public void offlineZipIsCopiedIntoThePartition() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        offlineZip(null);
        // Offline unit with flag 1: INSTALL_DEMOAPK copies the zip's content into /APD and then
        // posts a "Demo content updated." notification.
        phone.broadcast(new Intent("asus.intent.action.INSTALL_DEMOAPK"));
        File copied = new File("/APD/Movies/offline.mp4");
        assertTrue(phone.runUntil(Duration.ofSeconds(10), copied::exists));
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> phone.events().contains(
                "NOTIFICATION [Demo content updated.] null")));
    }

    @Test
    public void offlineUpdateThroughTheBinderBeforeInitUpdatesThePartitionAndStartsTheDemoUi() throws Exception {
        phone.layoutAdf(0);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        offlineZip(null);
        // With flag 0 and no start() call, the update through the binder still copies the content
        // and then opens the demo web view.
        ILiveDemoService binder = ILiveDemoService.Stub.asInterface(phone.bind(new Intent(phone.app, LiveDemoService.class)));
        binder.offlineUpdateAPD();
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> new File("/APD/Movies/offline.mp4").exists()));
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> phone.events().contains(
                "ACTIVITY com.teltario.livedemo/.MainWebViewActivity [enable_apd]")));
    }

    @Test
    public void encryptedOfflineZipAsksForThePasswordUntilItIsRight() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        offlineZip("secret");
        phone.broadcast(new Intent("asus.intent.action.INSTALL_DEMOAPK"));
        String asked = "DIALOG [Enter the password of the demo content file]";
        // The password dialog appears as soon as the encrypted zip is found.
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> phone.events().stream().anyMatch(e -> e.startsWith(asked))));

        phone.typePassword("wrong");
        // A wrong password brings the dialog back, so two matching events exist and nothing is
        // copied.
        assertTrue(phone.runUntil(Duration.ofSeconds(5),
                () -> phone.events().stream().filter(e -> e.startsWith(asked)).count() == 2));
        File copied = new File("/APD/Movies/offline.mp4");
        assertFalse(copied.exists());

        phone.typePassword("secret");
        // The right password extracts the file with its original content.
        assertTrue(phone.runUntil(Duration.ofSeconds(10), copied::exists));
        assertEquals("offline video", read(copied));
    }

    @Test
    public void screenOffRecordsTimeAndStartsTheDemoVideo() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        start();
        // One second for start-up before the screen-off broadcast.
        phone.run(Duration.ofSeconds(1));
        phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(phone.events().contains("ACTIVITY com.teltario.livedemo/.VideoPlayerActivity [enable_apd]"));
        try (Cursor rows = new TimeRecordProvider(phone.app).query(TimeRecordContract.FeedEntry.TABLE_NAME, null,
                null, null, null, null, null)) {
            // Screen off adds a "Screen off" row as the newest record and opens the video player.
            assertTrue(rows.moveToLast());
            assertEquals("Screen off", rows.getString(TimeRecordContract.FeedEntry.COLUMN_NUMBER_ACTION));
        }
    }

    @Test
    public void lowBatteryStopsTheScreensaverAndShowsItInTheNotification() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        // Battery at 30 percent and not charging: six seconds after start the service broadcasts
        // STOP_SCREENSAVER and shows the pause in its notification.
        phone.setBattery(30, false);
        start();
        phone.advance(Duration.ofSeconds(6));
        assertTrue(phone.events().contains("BROADCAST com.teltario.intent.action.STOP_SCREENSAVER"));
        assertTrue(phone.events().contains("NOTIFICATION [offline] Low battery: the demo is paused."));

        phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // While paused, screen off no longer opens the video player.
        assertFalse(phone.events().contains("ACTIVITY com.teltario.livedemo/.VideoPlayerActivity [enable_apd]"));
    }

    @Test
    public void hourlyCleanUpUninstallsCustomerAppsButKeepsProtectedOnes() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        phone.installApp("com.customer.game", false);
        phone.installApp("com.customer.chat", false);
        phone.installApp("com.shop.app", false);
        // com.shop.app is protected through ignoreapps, while the two customer apps are not.
        phone.app.getSharedPreferences("ignoreapps", 0).edit().putString("com.shop.app", "com.shop.app").commit();
        // lastestRecory set two hours back makes the clean-up due when the service checks six
        // seconds after start.
        phone.app.getSharedPreferences("setting", 0).edit()
                .putLong("lastestRecory", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        start();
        phone.run(Duration.ofSeconds(1));
        phone.advance(Duration.ofSeconds(6));
        assertTrue(phone.runUntil(Duration.ofSeconds(5),
                () -> !phone.isInstalled("com.customer.game") && !phone.isInstalled("com.customer.chat")));
        assertTrue(phone.isInstalled("com.shop.app"));
        assertTrue(phone.isInstalled("com.teltario.message"));
        // Each uninstall is shown, though the package manager answers both on one thread.
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> phone.events().stream()
                .filter(e -> e.startsWith("TOAST Uninstall [")).count() == phone.events().stream()
                .filter(e -> e.startsWith("UNINSTALL ")).count()));
        // The restored media are announced to the media scanner by their file URI.
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())
                        && Uri.fromFile(Environment.getExternalStorageDirectory()).equals(i.getData()))));
    }

    @Test
    public void binderReadsAndWritesTheFlagAndRunsTheUpdates() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        phone.setOnline(false);
        offlineZip(null);
        start();
        ILiveDemoService binder = ILiveDemoService.Stub.asInterface(phone.bind(new Intent(phone.app, LiveDemoService.class)));
        // The binder reads flag 1 from layoutAdf(1), writeDemoFlag writes through to the
        // partition, and setDisconnectWiFi(true) sets the property to "1".
        assertEquals(1, binder.getDemoFlag());
        binder.writeDemoFlag(2);
        assertEquals(2, phone.readFlag());
        binder.setDisconnectWiFi(true);
        assertEquals("1", SystemProperties.get("persist.sys.disconnectWiFi"));

        binder.offlineUpdateAPD();
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> new File("/APD/Movies/offline.mp4").exists()));

        // Back online with a server, onlineUpdateAPD downloads config.xml into /APD.
        phone.setOnline(true);
        startServer(contentFolder("1.0", "<config/>"));
        binder.onlineUpdateAPD();
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> new File("/APD/config.xml").exists()));
    }

    @Test
    public void onlineUpdateDownloadsOnlyItemsNewerThanTheLocalVersion() throws Exception {
        // With flag 2, start runs an online update that downloads every item, html.zip among them.
        phone.layoutAdf(2);
        phone.layoutApd(APD_SOURCE);
        startServer(contentFolder("1.0.2", "<config>first</config>"));
        start();
        File config = new File("/APD/config.xml");
        assertTrue(phone.runUntil(Duration.ofSeconds(15), config::exists));
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> server.received.contains("GET /x/html.zip")));
        assertEquals("<config>first</config>", read(config));

        // Same versions again: nothing is downloaded.
        server.received.clear();
        // With the same versions, the update fetches only the version list.
        ILiveDemoService binder = ILiveDemoService.Stub.asInterface(phone.bind(new Intent(phone.app, LiveDemoService.class)));
        binder.onlineUpdateAPD();
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> server.received.contains("GET /LiveDemoUpdate/Live-Demo.xml")));
        phone.run(Duration.ofSeconds(1));
        assertEquals("[GET /LiveDemoUpdate/Live-Demo.xml]", server.received.toString());

        // A newer xml item on the server: that item alone is downloaded and unzipped.
        server.stop();
        server.received.clear();
        startServer(contentFolder("1.0.10", "<config>second</config>"));
        binder.onlineUpdateAPD();
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> read(config).contains("second")));
        // Only the xml item, whose version changed, is downloaded.
        assertEquals("[GET /LiveDemoUpdate/Live-Demo.xml, GET /x/xml.zip]", server.received.toString());
    }

    @Test
    public void preloadAppsInTheMediaFolderAreInstalled() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        Files.copy(GAME_APK.toPath(), new File("/APD/Media/game.apk").toPath());
        // Update folders left by an update that did not finish are removed at start.
        File leftOver = new File(Const.UPDATE_TEMP_PATH_OFFLINE, "Movies/offline.mp4");
        leftOver.getParentFile().mkdirs();
        Files.write(leftOver.toPath(), "part".getBytes());
        phone.setOnline(false);
        start();
        // start() removes the leftover temporary update folder before returning.
        assertFalse(new File(Const.UPDATE_TEMP_PATH_OFFLINE).exists());
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> phone.isInstalled("com.example.game")));
        // The installed apk is kept under /data/app as the package name plus -1.apk.
        assertTrue(new File("/data/app/com.example.game-1.apk").exists());
    }

    @Test
    public void timeRecordsReachTheServerAndAreClearedAfterwards() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        startServer(null);
        start();
        // Three events follow: screen off, screen on, and an app becoming idle, which is recorded
        // as TASK_REORDER.
        phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.broadcast(new Intent("ACTION_APP_ACTIVITY_IDLE").putExtra("packageName", "com.example.game"));
        phone.advance(Duration.ofSeconds(6));
        // Six seconds of advanced time trigger the upload, and the server gets the records in
        // event order.
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> server.timeRecords.size() == 3));
        assertTrue(server.timeRecords.get(0).startsWith("Screen off,"));
        assertTrue(server.timeRecords.get(1).startsWith("Screen on,"));
        assertTrue(server.timeRecords.get(2).startsWith("asus.intent.action.TASK_REORDER,"));
        // The table is emptied once the upload succeeds.
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> rowCount() == 0));
    }

    /**
     * Counts the rows currently in the time record table.
     */
    private int rowCount() {
        try (Cursor rows = new TimeRecordProvider(phone.app).query(TimeRecordContract.FeedEntry.TABLE_NAME, null,
                null, null, null, null, null)) {
            return rows.getCount();
        }
    }
}
