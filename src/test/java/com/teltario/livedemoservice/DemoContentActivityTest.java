/*
 * Checks the demo content activity, which inspects the ADF and APD partitions and writes a report
 * to /sdcard/LiveDemoResult.txt. Tests build an APD folder with goodApd and place it with
 * layoutApd. They then run check and read the report: a PASS or FAIL verdict, item lines such as
 * APD_html = 0, and notes for each file. Later steps edit files under /APD directly, since the
 * folder has already been laid out there.
 */
package com.teltario.livedemoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.PhoneTest;

public class DemoContentActivityTest extends PhoneTest {

    /**
     * Starts the activity with the debug extra set to 1, then reads the report at once. No wait is
     * made, so this relies on the report being written during startActivity.
     */
    private String check() throws Exception {
        phone.startActivity(new Intent().setClassName(phone.app, DemoContentActivity.class.getName())
                .putExtra("debug", 1));
        return new String(Files.readAllBytes(new File("/sdcard/LiveDemoResult.txt").toPath()));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // Writes the file in UTF-16LE, which is used for DemoContent.txt and the pages; the xml
        // files use the default charset.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Smallest passing content: DemoContent.txt with model and version labels, config.xml, and a
     * SKU list whose single SKU points to html.xml. html.xml names an intro page, a spec page and
     * a screensaver video, and the folder holds all three.
     */
    private File goodApd() throws Exception {
        File apd = tmp.newFolder();
        write(new File(apd, "DemoContent.txt"), "ModelName: Demo1\nVersion: 1.0\n");
        Files.write(new File(apd, "config.xml").toPath(), "<config/>".getBytes());
        Files.write(new File(apd, "SKUs.xml").toPath(), "<SKUs><SKU><XML>html.xml</XML></SKU></SKUs>".getBytes());
        Files.write(new File(apd, "html.xml").toPath(), ("<HTML><TAB name=\"INTRO\"><id>intro.html</id></TAB>"
                + "<TAB name=\"SPEC\"><id>spec.html</id></TAB><TAB name=\"SCREENSAVER\"><en_US>demo.mp4</en_US></TAB></HTML>")
                .getBytes());
        write(new File(apd, "AsusDemo/S1/html/en_US/intro.html"), "intro");
        write(new File(apd, "AsusDemo/S1/html/en_US/spec.html"), "spec");
        write(new File(apd, "Movies/demo.mp4"), "video");
        return apd;
    }

    @Test
    public void goodPartitionsPassAndAMissingSpecPageFails() throws Exception {
        phone.layoutAdf(0);
        phone.layoutApd(goodApd());

        String report = check();
        // The report begins with the version and then the model, the reverse of their order in the
        // file, followed by a blank line and the verdict.
        assertTrue(report, report.startsWith("Version: 1.0\nModelName: Demo1\n\nPASS\n"));
        // layoutAdf(0) gives an ADF entry that checks as 1 and has full permissions.
        assertTrue(report, report.contains("ADF = 1 ==>> /ADF/ADF ==>> -rwxrwxrwx"));
        assertEquals("Demo content check finished.", ShadowToast.getTextOfLatestToast());

        // Deleting one page named by html.xml turns the verdict to FAIL, sets APD_html to 0 and
        // lists that path as not existing.
        new File("/APD/AsusDemo/S1/html/en_US/spec.html").delete();
        report = check();
        assertTrue(report, report.contains("FAIL,\n\tAPD_html = 0\n"));
        assertTrue(report, report.contains("/APD/AsusDemo/S1/html/en_US/spec.html ==>> file not exist."));
    }

    @Test
    public void skuRulesAndTheContentLabelsDecideTheResult() throws Exception {
        File apd = goodApd();
        // The first SKU is for another device, and its settings name a page that is missing.
        Files.write(new File(apd, "SKUs.xml").toPath(), ("<SKUs><SKU><DEVICE>other_device</DEVICE><XML>other.xml</XML>"
                + "</SKU><SKU><XML>html.xml</XML></SKU></SKUs>").getBytes());
        // other.xml names a page that does not exist, yet the check passes. The first SKU, limited
        // to another DEVICE, is therefore skipped, and the second SKU's html.xml decides.
        Files.write(new File(apd, "other.xml").toPath(),
                "<HTML><TAB name=\"SPEC\"><id>other.html</id></TAB></HTML>".getBytes());
        phone.layoutAdf(0);
        phone.layoutApd(apd);
        String report = check();
        assertTrue(report, report.contains("\nPASS\n"));

        // A SKU list without SKUs still gives a report.
        Files.write(new File("/APD/SKUs.xml").toPath(), "<SKUs/>".getBytes());
        // With no SKU entries the content item still checks as 1.
        report = check();
        assertTrue(report, report.contains("APD_content = 1"));

        // A content file without its version label fails.
        write(new File("/APD/DemoContent.txt"), "ModelName: Demo1\n");
        // Without the Version label, APD_content becomes 0.
        report = check();
        assertTrue(report, report.contains("APD_content = 0"));
    }
}
