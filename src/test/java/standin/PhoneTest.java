/*
 * Base class that runs each test under Robolectric with a fresh PhoneSession and, when a subclass
 * starts them, a content server and a push server, all of which the teardown stops. It also gives
 * helpers to write zips, read files as UTF-8 and build a content folder whose Live-Demo.xml lists
 * xml.zip at a chosen version and html.zip at 1.0.
 */
package standin;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that run a job through the app the way the phone does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    /**
     * Relative paths, resolved against the working directory the tests run in.
     */
    public static final File APD_SOURCE = new File("src/test/resources/apd");
    /** An app made with aapt package, package com.example.game. */
    public static final File GAME_APK = new File("src/test/resources/game.apk");

    /**
     * JUnit creates and deletes this folder around each test, so folders made with it do not
     * outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected PhoneSession phone;
    protected MktServer server;
    protected PushServer pushServer;

    @Before
    public void setUpPhone() {
        // Passes null where Phone's run passes System.out.
        phone = new PhoneSession(null);
        phone.setProperty("persist.sys.enableStaging", "1");
    }

    @After
    public void tearDownPhone() throws Exception {
        // Servers are stopped only if the test started them, as the fields stay null otherwise.
        phone.cleanup();
        if (server != null) {
            server.stop();
        }
        if (pushServer != null) {
            pushServer.stop();
        }
    }

    protected MktServer startServer(File content) throws IOException {
        // Kept in the field so that tearDownPhone stops it even when the test fails.
        server = new MktServer(content, 80, 8080);
        return server;
    }

    protected Intent service(String cls) {
        // Sets only the component, with no action, naming the class inside the app's own package.
        return new Intent().setClassName(phone.app, cls);
    }

    /** Writes a zip of name/text pairs. */
    public static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate name and text; with an odd count the last name gets an entry and
            // then entries[i + 1] throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    public static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapping keeps read usable inside assertions without a throws clause; a missing file
            // still fails the test.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A content list serving xml.zip at the given version (and html.zip at 1.0). */
    protected File contentFolder(String xmlVersion, String configText) throws IOException {
        File dir = tmp.newFolder();
        // The download links name a staging host on port 8080, one of the two ports startServer
        // listens on, and only the xml entry's update value varies.
        zip(new File(dir, "xml.zip"), "config.xml", configText);
        zip(new File(dir, "html.zip"), "en_US/intro.html", "<html>intro</html>");
        Files.write(new File(dir, "Live-Demo.xml").toPath(), ("<LiveDemo>"
                + "<demoxml><download>http://staging.partner.example:8080/x/xml.zip</download><update>" + xmlVersion
                + "</update></demoxml>"
                + "<demohtml><download>http://staging.partner.example:8080/x/html.zip</download><update>1.0</update></demohtml>"
                + "</LiveDemo>").getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
