/*
 * Checks CheckReceiver, which inspects the partitions and writes flag.txt on external storage as
 * the flag value followed by "ok" or "error".
 */
package com.teltario.livedemoservice.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

import standin.PhoneTest;

public class CheckReceiverTest extends PhoneTest {

    private String check() throws Exception {
        File flag = new File(Environment.getExternalStorageDirectory(), "flag.txt");
        phone.broadcast(new Intent().setClassName(phone.app, CheckReceiver.class.getName()));
        // Waits up to 20 seconds for flag.txt to become non-empty, because the check runs
        // asynchronously. This relies on the file being empty or absent before each test.
        assertTrue(phone.runUntil(Duration.ofSeconds(20), () -> flag.length() > 0));
        return new String(Files.readAllBytes(flag.toPath()));
    }

    @Test
    public void fullPartitionsWriteOk() throws Exception {
        phone.layoutAdf(0);
        phone.layoutApd(APD_SOURCE);
        assertEquals("1 ok", check());
    }

    @Test
    public void missingFlagFileWritesError() throws Exception {
        phone.layoutApd(APD_SOURCE);
        // Without layoutAdf there is no flag file, and the result is "0 error".
        assertEquals("0 error", check());
    }

    @Test
    public void fewerThanSevenEntriesInApdWriteError() throws Exception {
        phone.layoutAdf(0);
        // An APD holding only the Movies folder has fewer than seven entries, which gives "0
        // error" even though a flag is present.
        phone.layoutApd(new File("src/test/resources/apd/Movies"));
        assertEquals("0 error", check());
    }
}
