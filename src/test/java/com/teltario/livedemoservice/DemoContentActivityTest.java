package com.teltario.livedemoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.PhoneTest;

public class DemoContentActivityTest extends PhoneTest {

    @Test
    public void contentCheckWritesReportAndShowsToast() throws Exception {
        phone.layoutAdf(0);
        phone.layoutApd(APD_SOURCE);
        phone.startActivity(new Intent().setClassName(phone.app, DemoContentActivity.class.getName())
                .putExtra("debug", 1));

        String report = new String(Files.readAllBytes(new File("/sdcard/LiveDemoResult.txt").toPath()));
        // No DemoContent.txt and no model data in this partition: the header lists the failures.
        assertTrue(report, report.contains("FAIL,\n"));
        assertTrue(report, report.contains("APD_content = 0 ==>> /APD/DemoContent.txt : file not exist."));
        assertTrue(report, report.contains("APD_access = 1"));
        assertEquals("Demo content check finished.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", SystemProperties.get("persist.sys.enableAPD"));
    }
}
