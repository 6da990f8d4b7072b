/*
 * Checks the shop settings broadcast, whose media, wallpaper and apps bundles list files and
 * packages to keep. The receiver copies each listed file or apk into backupmedia, backwallpaper or
 * backupapp, next to the files folder. It also deletes older backups and saves the lists and
 * switches in the ignoremedias, ignoreapps and setting preferences.
 */
package com.teltario.livedemoservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import standin.PhoneTest;

public class ShopSettingReceiverTest extends PhoneTest {

    @Test
    public void shopSettingsKeepProtectedMediaAndWallpapersAndDropOldBackups() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(APD_SOURCE);
        // The service started below installs this apk from /APD/Media, which gives the test an
        // installed package to protect.
        Files.copy(GAME_APK.toPath(), new File("/APD/Media/game.apk").toPath());
        phone.setOnline(false);
        phone.startService(new Intent(phone.app, com.teltario.livedemoservice.service.LiveDemoService.class));
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> phone.isInstalled("com.example.game")));
        // The photo put on external storage is the file that both the media list and the wallpaper
        // list name.
        File photo = phone.putOnStorage(zip(tmp.newFile("shop.jpg"), "x", "photo"));
        File backups = new File(phone.app.getFilesDir().getParent(), "backupmedia");
        backups.mkdirs();
        // An earlier backup that is not in the new list; the broadcast is expected to remove it.
        Files.write(new File(backups, "old.jpg").toPath(), "old".getBytes());

        Bundle media = new Bundle();
        media.putStringArrayList("key_ignore_media", new ArrayList<>(Arrays.asList(photo.getPath())));
        media.putBoolean("media_protection", true);
        Bundle wallpaper = new Bundle();
        wallpaper.putStringArrayList("key_wallpaper_files", new ArrayList<>(Arrays.asList(photo.getPath())));
        wallpaper.putInt("wallpaper_change", 10);
        Bundle apps = new Bundle();
        apps.putStringArrayList("key_ignore_pkgs", new ArrayList<>(Arrays.asList("com.example.game")));
        apps.putBoolean("app_protection", true);
        phone.broadcast(new Intent("com.teltario.intent.action.ignore")
                .putExtra("media", media).putExtra("wallpaper", wallpaper).putExtra("apps", apps));

        // Media and wallpaper copies keep the file name; the app backup is named after the package
        // with -1.apk.
        File backup = new File(backups, "shop.jpg");
        File wallpaperBackup = new File(phone.app.getFilesDir().getParent(), "backwallpaper/shop.jpg");
        File appBackup = new File(phone.app.getFilesDir().getParent(), "backupapp/com.example.game-1.apk");
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> backup.exists() && wallpaperBackup.exists() && appBackup.exists()));
        // Half a second more, so the removal of the old backup has finished after the copies
        // appear.
        phone.run(Duration.ofMillis(500));
        assertFalse(new File(backups, "old.jpg").exists());
        // Each kept path or package is stored as both the key and the value.
        assertEquals(photo.getPath(), phone.app.getSharedPreferences("ignoremedias", Context.MODE_PRIVATE)
                .getString(photo.getPath(), null));
        assertEquals("com.example.game", phone.app.getSharedPreferences("ignoreapps", Context.MODE_PRIVATE)
                .getString("com.example.game", null));
        assertTrue(phone.app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("media_protection", false));
        assertEquals(10, phone.app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("wallpaper_change", 0));
    }
}
