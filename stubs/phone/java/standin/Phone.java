/*
 * The start command's entry (see README "Start"): plays the phone's "am" shell against the app
 * running in Robolectric from its real manifest. Reads its words from the system property
 * phone.args (one word a line), runs the steps in order, prints the app's log and what the app
 * did, and removes the /ADF, /APD, /sdcard and /data/app it made. Part of stubs/, not of the app.
 */
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.livedemoservice.service.ILiveDemoService;
import com.teltario.livedemoservice.service.LiveDemoService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final List<String> VERBS = Arrays.asList("broadcast", "startservice", "start", "wait",
            "advance", "battery", "binder", "password", "status", "cat", "query", "network", "gcm", "push");

    private PhoneSession phone;
    private MktServer server;
    private PushServer pushServer;

    @Test
    public void run() throws Exception {
        String args = System.getProperty("phone.args", "").trim();
        if (args.isEmpty()) {
            System.out.println("usage: see README (Start)");
            return;
        }
        List<String> words = new ArrayList<>(Arrays.asList(args.split("\n")));
        if (PhoneSession.ADF.exists() || PhoneSession.APD.exists()) {
            throw new IllegalStateException("/ADF or /APD exists already: remove it before a run");
        }
        phone = new PhoneSession(System.out);
        try {
            setup(words);
            while (!words.isEmpty()) {
                step(words);
            }
            System.out.println(">> FLAG: " + phone.readFlag());
            if (!phone.emailService.accounts.isEmpty()) {
                System.out.println(">> EMAIL accounts added: " + phone.emailService.accounts + ", mail folders: "
                        + phone.emailService.mailFolders);
            }
            if (server != null) {
                System.out.println(">> SERVER received: " + server.received);
                if (!server.timeRecords.isEmpty()) {
                    System.out.println(">> SERVER time records: " + server.timeRecords);
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
            if (pushServer != null) {
                System.out.println(">> PUSH SERVER received: " + pushServer.received);
                pushServer.stop();
            }
            phone.cleanup();
        }
    }

    private void setup(List<String> words) throws Exception {
        while (!words.isEmpty() && !VERBS.contains(words.get(0))) {
            String option = words.remove(0);
            switch (option) {
                case "--adf":
                    phone.layoutAdf(Integer.parseInt(words.remove(0)));
                    break;
                case "--apd":
                    phone.layoutApd(new File(words.remove(0)));
                    break;
                case "--storage":
                    phone.putOnStorage(new File(words.remove(0)));
                    break;
                case "--battery":
                    phone.setBattery(Integer.parseInt(words.remove(0)), false);
                    break;
                case "--offline":
                    phone.setOnline(false);
                    break;
                case "--prop": {
                    String[] kv = words.remove(0).split("=", 2);
                    phone.setProperty(kv[0], kv[1]);
                    break;
                }
                case "--locale": {
                    String[] parts = words.remove(0).split("_");
                    Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
                    Locale.setDefault(locale);
                    org.robolectric.RuntimeEnvironment.setQualifiers(locale.getLanguage()
                            + (parts.length > 1 ? "-r" + parts[1] : ""));
                    break;
                }
                case "--push-server":
                    pushServer = new PushServer(9000);
                    break;
                case "--server":
                    server = new MktServer(new File(words.remove(0)), 80, 8080);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + option);
            }
        }
    }

    private void step(List<String> words) throws Exception {
        String verb = words.remove(0);
        System.out.println("== " + verb);
        switch (verb) {
            case "broadcast":
                phone.broadcast(intent(words));
                break;
            case "startservice":
                phone.startService(intent(words));
                break;
            case "start":
                phone.startActivity(intent(words));
                break;
            case "wait":
                phone.run(Duration.ofSeconds(Long.parseLong(words.remove(0))));
                break;
            case "advance":
                phone.advance(Duration.ofSeconds(Long.parseLong(words.remove(0))));
                break;
            case "battery":
                phone.setBattery(Integer.parseInt(words.remove(0)), false);
                break;
            case "status":
                server.setStatus(words.remove(0));
                break;
            case "binder":
                binder(words);
                break;
            case "password":
                phone.typePassword(words.remove(0));
                break;
            case "cat": {
                String path = expand(words.remove(0));
                File file = new File(path);
                System.out.println(">> FILE " + path + ":\n" + (file.isDirectory() ? Arrays.toString(file.list())
                        : file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "(missing)"));
                break;
            }
            case "network":
                phone.changeNetwork(words.remove(0).equals("on"));
                break;
            case "gcm":
                phone.gcmMessage(words.remove(0));
                break;
            case "push":
                System.out.println(">> PUSH SERVER sent to " + pushServer.send(words.remove(0)) + " client(s)");
                phone.run(Duration.ofSeconds(1));
                break;
            case "--push-server":
                pushServer = new PushServer(9000);
                break;
            case "query": {
                String uri = words.remove(0);
                try (android.database.Cursor c = phone.app.getContentResolver().query(android.net.Uri.parse(uri),
                        null, null, null, null)) {
                    System.out.println(">> QUERY " + uri + ": " + (c == null ? "no provider" : c.getCount() + " rows"));
                    while (c != null && c.moveToNext()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            if (!c.isNull(i)) {
                                row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                            }
                        }
                        System.out.println("   " + row.toString().trim());
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** $EXT is the external storage folder, $DATA the app's data folder. */
    private String expand(String word) {
        return word.replace("$EXT", android.os.Environment.getExternalStorageDirectory().getPath())
                .replace("$DATA", phone.app.getFilesDir().getParent());
    }

    private void binder(List<String> words) throws Exception {
        ILiveDemoService service = ILiveDemoService.Stub.asInterface(
                phone.bind(new Intent(phone.app, LiveDemoService.class)));
        String method = words.remove(0);
        switch (method) {
            case "getDemoFlag":
                System.out.println(">> BINDER getDemoFlag = " + service.getDemoFlag());
                break;
            case "writeDemoFlag":
                service.writeDemoFlag(Integer.parseInt(words.remove(0)));
                break;
            case "setDisconnectWiFi":
                service.setDisconnectWiFi(Boolean.parseBoolean(words.remove(0)));
                break;
            case "offlineUpdateAPD":
                service.offlineUpdateAPD();
                break;
            case "onlineUpdateAPD":
                service.onlineUpdateAPD();
                break;
            default:
                throw new IllegalArgumentException("unknown binder call " + method);
        }
        phone.run(Duration.ZERO);
    }

    /** am-style intent words: -a ACTION, -n PKG/CLASS, --es/--ei/--ez/--esal KEY VALUE; KEY "b.k" is key k of bundle b. */
    private Intent intent(List<String> words) {
        Intent intent = new Intent();
        while (!words.isEmpty() && words.get(0).startsWith("-")) {
            String flag = words.remove(0);
            if (flag.equals("-a")) {
                intent.setAction(words.remove(0));
                continue;
            }
            if (flag.equals("-n")) {
                intent.setComponent(ComponentName.unflattenFromString(words.remove(0)));
                continue;
            }
            String key = words.remove(0);
            String value = expand(words.remove(0));
            Bundle extras = new Bundle();
            // A dotted key puts the value into a nested bundle named by the part before the dot,
            // unlike the platform's am shell, which uses the whole key, dots included, as the
            // extra's name.
            int dot = key.indexOf('.');
            String name = dot < 0 ? key : key.substring(dot + 1);
            switch (flag) {
                case "--es":
                    extras.putString(name, value);
                    break;
                case "--ei":
                    extras.putInt(name, Integer.parseInt(value));
                    break;
                case "--ez":
                    extras.putBoolean(name, Boolean.parseBoolean(value));
                    break;
                case "--esal":
                    extras.putStringArrayList(name, new ArrayList<>(Arrays.asList(value.split(","))));
                    break;
                default:
                    throw new IllegalArgumentException("unknown intent flag " + flag);
            }
            if (dot < 0) {
                intent.putExtras(extras);
            } else {
                String bundleName = key.substring(0, dot);
                Bundle bundle = intent.getBundleExtra(bundleName);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putAll(extras);
                intent.putExtra(bundleName, bundle);
            }
        }
        return intent;
    }
}
