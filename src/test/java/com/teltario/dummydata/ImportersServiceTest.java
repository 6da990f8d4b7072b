/*
 * Robolectric tests that fire the dummy-data import through a service start or a broadcast and
 * then check the content providers. Each test lays out input files with layoutApd, plus layoutAdf
 * for the full service. After starting the import, each test polls with runUntil until the
 * expected rows appear, then asserts on them. The column and names helpers return rows sorted by
 * _id, so the list assertions depend on insertion order.
 */
package com.teltario.dummydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.PhoneTest;

public class ImportersServiceTest extends PhoneTest {

    private static final Uri SMS = Uri.parse("content://sms");

    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor c = phone.app.getContentResolver().query(uri, new String[] { name }, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // data1 of a StructuredName row is its display name, which VCardEntryConstructor fills
        // from FN.
        try (Cursor c = phone.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { "data1" }, "mimetype = ?",
                new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * Adds a raw contact that is not part of the imported data; the raw contact count after
     * recovery shows whether it survived.
     */
    private void customerContact() {
        ContentValues contact = new ContentValues();
        contact.put("account_name", "customer");
        phone.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact);
    }

    private void recover(String type) {
        // recoverType selects the kind of run; these tests use Recovery and LocaleChanged.
        phone.startService(new Intent("com.teltario.dummydata.ImportersService").putExtra("recoverType", type));
    }

    @Test
    public void recoveryReplacesContactsAndMessagesWithTheDummyData() throws Exception {
        phone.layoutApd(new File("src/test/resources"));
        ContentValues sent = new ContentValues();
        sent.put("address", "+100");
        sent.put("type", 2);
        sent.put("body", "customer text");
        phone.app.getContentResolver().insert(SMS, sent);
        customerContact();

        recover("Recovery");
        // Exactly two messages remain, the imported ones, so the customer's message was replaced
        // rather than kept alongside them.
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> column(SMS, "body").size() == 2));
        assertEquals("[Welcome to the demo phone!, Thanks, see you at the shop.]", column(SMS, "body").toString());
        assertEquals("[Jürgen Müller, Anna Smith, Wei Chen]", names().toString());
        assertEquals(3, column(ContactsContract.RawContacts.CONTENT_URI, "_id").size());
        List<String> notes = column(ContactsContract.Data.CONTENT_URI, "data1");
        // A CR LF can reach a value only through quoted-printable decoding (=0D=0A), because
        // unfold splits physical lines and a backslash escape yields only the escaped letter.
        assertTrue(notes.toString(), notes.contains("first line\r\nsecond line"));
    }

    @Test
    public void localeChangePicksTheLocaleFolderAndFallsBackToDefault() throws Exception {
        phone.layoutApd(new File("src/test/resources"));
        // The test sets both the JVM default locale and the resource qualifiers.
        Locale.setDefault(Locale.FRANCE);
        RuntimeEnvironment.setQualifiers("fr-rFR");
        recover("LocaleChanged");
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> names().size() == 1));
        assertEquals("[Marie Dupont]", names().toString());
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> column(SMS, "body").contains("Bienvenue !")));

        // A locale with no folder of its own should fall back to the Default data set, which holds
        // three contacts.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        recover("LocaleChanged");
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> names().size() == 3));
        // Restores the default locale for the tests that run later.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void missingDummyDataFolderImportsNothing() throws Exception {
        // Lays out the apd subfolder instead of the resources root, so the DummyData folder is
        // missing. With no rows to wait for, the clock simply runs two seconds, and the customer
        // contact must still be the only raw contact.
        phone.layoutApd(new File("src/test/resources/apd"));
        customerContact();
        recover("Recovery");
        phone.run(Duration.ofSeconds(2));
        assertEquals(1, column(ContactsContract.RawContacts.CONTENT_URI, "_id").size());
    }

    @Test
    public void regularRecoveryReimportsAndHandsTheMailDataToTheEmailApp() throws Exception {
        phone.layoutAdf(1);
        phone.layoutApd(new File("src/test/resources"));
        phone.setOnline(false);
        phone.startService(new Intent(phone.app, com.teltario.livedemoservice.service.LiveDemoService.class));
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> names().size() == 3));
        // Clearing the email records and contacts after the first import means the later
        // assertions pass only if the regular recovery imports again.
        phone.emailService.accounts.clear();
        phone.emailService.mailFolders.clear();
        phone.app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);

        phone.broadcast(new Intent("com.teltario.REGULAR_RECOVERY"));
        assertTrue(phone.runUntil(Duration.ofSeconds(10), () -> names().size() == 3));
        assertTrue(phone.runUntil(Duration.ofSeconds(5), () -> !phone.emailService.mailFolders.isEmpty()));
        // The email side receives the path of account.xml and the folder of the Default data set.
        assertEquals("[/APD/DummyData/Default/account.xml]", phone.emailService.accounts.toString());
        assertEquals("/APD/DummyData/Default/", phone.emailService.mailFolders.get(0));
    }
}
