/*
 * Checks that MediaFileManager copies an APD's preload media onto external storage, brings
 * protected photos back from the app's backupmedia folder, and later deletes only files that are
 * neither preloaded nor listed in the ignoremedias preferences. The single test lays out an APD
 * and a protected path, then runs copyPreLoadMediaFile and removeDirtyFiles on the same manager,
 * checking storage after each call.
 */
package com.teltario.livedemoservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.teltario.livedemoservice.tool.Const;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.PhoneTest;

public class MediaFileManagerTest extends PhoneTest {

    @Test
    public void cleanUpKeepsPreloadAndProtectedMediaAndRemovesTheRest() throws Exception {
        // The APD holds one picture under Media/DCIM and an .apk directly under Media, and the
        // test expects only the picture to reach storage.
        File apd = tmp.newFolder();
        new File(apd, "Media/DCIM").mkdirs();
        Files.write(new File(apd, "Media/DCIM/demo.jpg").toPath(), "demo".getBytes());
        Files.write(new File(apd, "Media/app.apk").toPath(), "apk".getBytes());
        phone.layoutApd(apd);
        Const.intialPath();
        File storage = Environment.getExternalStorageDirectory();
        File shopPhoto = new File(storage, "DCIM/shop.jpg");
        // A path saved in ignoremedias, as both key and value, marks that file protected; its copy
        // in backupmedia under the app's data folder holds the content expected back on storage.
        phone.app.getSharedPreferences("ignoremedias", Context.MODE_PRIVATE).edit()
                .putString(shopPhoto.getPath(), shopPhoto.getPath()).commit();
        File backups = new File(phone.app.getFilesDir().getParent(), "backupmedia");
        backups.mkdirs();
        Files.write(new File(backups, "shop.jpg").toPath(), "shop".getBytes());

        MediaFileManager manager = new MediaFileManager(phone.app);
        manager.copyPreLoadMediaFile();
        File demo = new File(storage, "DCIM/demo.jpg");
        assertEquals("demo", read(demo));
        assertEquals("shop", read(shopPhoto));
        assertFalse(new File(storage, "app.apk").exists());
        assertTrue(new File("/APD/MediaFileList.xml").exists());

        File customer = new File(storage, "Pictures/customer.jpg");
        customer.getParentFile().mkdirs();
        Files.write(customer.toPath(), "customer".getBytes());
        // This file is protected only after copyPreLoadMediaFile has run, so the test expects
        // removeDirtyFiles to honour preferences written later.
        File protectedLater = new File(storage, "Pictures/shop2.jpg");
        Files.write(protectedLater.toPath(), "shop2".getBytes());
        phone.app.getSharedPreferences("ignoremedias", Context.MODE_PRIVATE).edit()
                .putString(protectedLater.getPath(), protectedLater.getPath()).commit();
        // customer.jpg is neither preloaded nor protected, so it is the only file expected to be
        // deleted.
        manager.removeDirtyFiles();
        assertFalse(customer.exists());
        assertTrue(demo.exists());
        assertTrue(shopPhoto.exists());
        assertTrue(protectedLater.exists());
    }
}
