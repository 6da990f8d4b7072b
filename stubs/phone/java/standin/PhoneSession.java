/*
 * The phone's side of a run (Robolectric stands in for the phone): holds the standing state the
 * app reads (sticky battery broadcast, network, system properties, screen, the task in front, the
 * /ADF and /APD partitions, /sdcard and /data/app), delivers broadcasts, service and activity
 * starts the way the phone's "am" would, runs every service the app starts or binds and destroys
 * the ones it stops, fires due alarms, installs what "pm install" put in /data/app, lets the main
 * looper and threads run, and prints what the app did. Used by the start command (Phone) and by
 * the tests. Part of stubs/, not of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PhoneSession {

    public static final File ADF = new File("/ADF");
    public static final File APD = new File("/APD");
    private static final File SDCARD = new File("/sdcard");
    private static final File DATA_APP = new File("/data/app");

    public final Application app = RuntimeEnvironment.getApplication();
    public final DummyEmailService emailService = new DummyEmailService();
    public TableProvider contacts;
    public TableProvider sms;
    private final PrintStream out;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final File madeSdcard = make(SDCARD);
    private final File madeDataApp = make(DATA_APP);
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Map<String, Long> installedApks = new HashMap<>();
    private int startId = 0;
    private long advancedMillis = 0;
    private int seenBroadcasts = 0;
    private int seenDialogs = 0;
    private int seenToasts = 0;
    private final java.util.Set<Notification> seenNotifications =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Notification, Boolean>());

    /** out receives the app's log and the events as they happen; null keeps them quiet. */
    public PhoneSession(PrintStream out) {
        this.out = out;
        if (out != null) {
            ShadowLog.stream = out;
        }
        freshProcess();
        foregroundTask("com.android.launcher", "com.android.launcher.Launcher");
        setBattery(80, false);
        setOnline(true);
        installOtherApps();
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next; a phone session starts
     * a new app process, so the static state the app keeps per process starts over.
     */
    private static void freshProcess() {
        reset("com.teltario.gcmc.util.GCMSettings", "mSettings", null);
        reset("com.teltario.gcmc.util.GCMSettings", "mEditor", null);
        reset("com.teltario.gcmc.util.GCMSettings", "alreadyInit", false);
        reset("com.teltario.gcmc.push.PushControlReceiver", "mConnected", false);
        reset("com.teltario.livedemoservice.tool.Utils", "toast", null);
        reset("com.teltario.livedemoservice.tool.Utils", "mApplicationManager", null);
        reset("com.teltario.livedemoservice.service.LiveDemoService", "isDemoappAlive", false);
        reset("com.teltario.livedemoservice.service.LiveDemoService", "wallPaperManager", null);
        reset("com.teltario.livedemoservice.receiver.LiveDemoReceiver", "checkRunnable", null);
    }

    private static void reset(String cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The e-mail app's dummy service, the messaging app, and the contacts and SMS providers. */
    private void installOtherApps() {
        installSystemApp(DummyEmailService.PACKAGE);
        installSystemApp("com.teltario.message");
        ComponentName email = new ComponentName(DummyEmailService.PACKAGE, DummyEmailService.PACKAGE + ".DummyEmailServer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(email);
        shadowOf(app.getPackageManager()).addIntentFilterForService(email, new IntentFilter(DummyEmailService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DummyEmailService.ACTION).setComponent(email), email, emailService);
        contacts = Robolectric.setupContentProvider(TableProvider.Contacts.class, ContactsContract.AUTHORITY);
        sms = Robolectric.setupContentProvider(TableProvider.Sms.class, "sms");
    }

    // ---------------------------------------------------------------- standing state

    public void setBattery(int level, boolean charging) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Only level, a scale of 100 and status go into the sticky intent. The phone's battery
        // broadcast also carries plugged, health, voltage and temperature, so the app reads those
        // here as missing extras and gets its defaults.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);
    }

    public void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only one Wi-Fi network is ever modelled, with subtype 0 and available set to true. A
        // phone can report mobile data or several networks at once, which this cannot show.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).clearAllNetworks();
        if (online) {
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        }
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
    }

    /** Changes the network state and sends the connectivity broadcast, as the phone does. */
    public void changeNetwork(boolean online) {
        setOnline(online);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = online ? cm.getActiveNetworkInfo() : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online), true);
    }

    /** The task in front, as the phone's activity manager reports it. */
    private void foregroundTask(String packageName, String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName(packageName, className);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Delivers a GCM message the way Google Play services does: a start of the listener service. */
    public void gcmMessage(String message) {
        startService(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(app, "com.teltario.gcmc.XComeGcmListenerService")
                .putExtra("from", "gcm-stand-in").putExtra("message", message));
    }

    public void setProperty(String key, String value) {
        SystemProperties.set(key, value);
    }

    /** Writes the 4-byte demo flag file /ADF/ADF (root root 777, as a good unit has it). */
    public void layoutAdf(int flag) throws IOException {
        ADF.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(ADF, "ADF"), "rw")) {
            file.writeInt(flag);
        }
        openUp(ADF);
    }

    /** Copies a folder to /APD (the demo content partition, every entry root root 777, as on a good unit). */
    public void layoutApd(File from) throws IOException {
        APD.mkdirs();
        copyTree(from.toPath(), APD.toPath());
        openUp(APD);
    }

    private static void openUp(File root) throws IOException {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
            }
        }
    }

    /** Copies a file or folder to the root of the phone's external storage. */
    public File putOnStorage(File from) throws IOException {
        File to = new File(android.os.Environment.getExternalStorageDirectory(), from.getName());
        copyTree(from.toPath(), to.toPath());
        return to;
    }

    public int readFlag() throws IOException {
        File flag = new File(ADF, "ADF");
        if (!flag.exists()) {
            return -1;
        }
        try (RandomAccessFile file = new RandomAccessFile(flag, "r")) {
            return file.readInt();
        }
    }

    /** Removes /ADF, /APD and the /sdcard and /data/app the run made. */
    public void cleanup() throws IOException {
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // a service that never finished its init has nothing to unregister
            }
        }
        deleteTree(ADF.toPath());
        deleteTree(APD.toPath());
        for (File made : new File[] {madeSdcard, madeDataApp}) {
            if (made != null) {
                deleteTree(made.toPath());
            }
        }
    }

    /** Makes the folder; returns the topmost folder this made, or null. */
    private static File make(File dir) {
        File top = null;
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            top = f;
        }
        dir.mkdirs();
        return top;
    }

    /** Installs an app on the phone; system apps are the ones the demo's clean-up leaves alone. */
    public void installApp(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Only the package name and the system flag are set. Version, label and components stay
        // empty, so the app learns less about an installed package than it would on the phone.
        info.applicationInfo.flags = system ? android.content.pm.ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void installSystemApp(String packageName) {
        installApp(packageName, true);
    }

    public boolean isInstalled(String packageName) {
        try {
            app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- what "am" does

    public void broadcast(Intent intent) {
        send(intent, false);
    }

    private void send(Intent intent, boolean sticky) {
        event("SEND", describe(intent));
        // On the phone the screen state changes first and the system then sends this broadcast.
        // Here, sending either action is what flips PowerManager.isInteractive(), so a run turns
        // the screen off by broadcasting.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIsInteractive(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
        }
        // Any broadcast with a packageName extra moves that package's MainActivity to the front of
        // the reported tasks. The phone's am does not do this; here it lets a run put another app
        // in front by broadcasting.
        String packageName = intent.getStringExtra("packageName");
        if (packageName != null) {
            foregroundTask(packageName, packageName + ".MainActivity");
        }
        if (sticky) {
            app.sendStickyBroadcast(intent);
        } else {
            app.sendBroadcast(intent);
        }
        seenBroadcasts = shadowOf(app).getBroadcastIntents().size();
        // The phone delivers broadcasts asynchronously, but here the looper is idled and pumped
        // before send returns. So receivers, the services they start and the events they cause
        // have already run.
        run(Duration.ZERO);
    }

    public Service startService(Intent intent) {
        Service service = deliverService(intent);
        run(Duration.ZERO);
        return service;
    }

    public Activity startActivity(Intent intent) {
        // Only explicit intents work, because the activity class is loaded from the intent's
        // component. The phone would resolve an implicit intent through the package manager.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        run(Duration.ZERO);
        return activity;
    }

    /** Binds one of the app's services and returns its binder, as a client app would get it. */
    public IBinder bind(Intent intent) {
        ServiceController<? extends Service> controller = controller(intent);
        // The service's onBind is called directly and its binder returned, and no
        // ServiceConnection is called back. onBind runs again on every bind, whereas the phone
        // keeps the first binder for an intent.
        return controller.get().onBind(intent);
    }

    /** Types the password into the shown password dialog and presses OK, as the user would. */
    public void typePassword(String password) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(com.teltario.livedemoservice.R.id.unzip_pwd_ed)).setText(password);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        run(Duration.ZERO);
    }

    /** Lets the main looper run for this much time at once (timers fire), then pumps. */
    public void advance(Duration time) {
        advancedMillis += time.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        pump();
    }

    /** Lets the app's main looper and its threads run for this long in real time. */
    public void run(Duration time) {
        long end = System.currentTimeMillis() + time.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
            if (System.currentTimeMillis() >= end) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (true);
    }

    /** Runs until the condition holds or the time is up; returns whether it held. */
    public boolean runUntil(Duration limit, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(Duration.ofMillis(200));
        }
        return true;
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    public List<String> events() {
        return events;
    }

    // ---------------------------------------------------------------- the phone's side

    private void pump() {
        // The package manager finishes uninstalls and answers on a binder thread, which has no looper.
        java.util.Set<String> deletedBefore = new java.util.HashSet<>(shadowOf(app.getPackageManager()).getDeletedPackages());
        Thread binder = new Thread(() -> shadowOf(app.getPackageManager()).doPendingUninstallCallbacks());
        binder.start();
        try {
            binder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (String deleted : shadowOf(app.getPackageManager()).getDeletedPackages()) {
            if (!deletedBefore.contains(deleted)) {
                event("UNINSTALL", deleted);
                new File(DATA_APP, deleted + "-1.apk").delete();
            }
        }
        // What "pm install" (stubs/tools) put into /data/app, the package manager now knows.
        File[] apks = DATA_APP.listFiles();
        for (File apk : apks == null ? new File[0] : apks) {
            if (!Long.valueOf(apk.lastModified()).equals(installedApks.put(apk.getName(), apk.lastModified()))) {
                // The package name comes from the file name by stripping a "-N.apk" suffix, not
                // from the APK's manifest as the phone's installer reads it. A changed
                // modification time installs the file again.
                String packageName = apk.getName().replaceFirst("-\\d+\\.apk$", "");
                installApp(packageName, false);
                event("INSTALLED", packageName);
            }
        }
        // Alarms fire when due by the phone's clock: the wall clock moved on by what advance skipped.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            // Alarms are checked only when pump runs, not at their due time, so an alarm fires at
            // the next pump after it falls due. Wall-clock alarms are compared against real time
            // plus what advance skipped.
            if (alarm.triggerAtTime <= (wall ? System.currentTimeMillis() + advancedMillis : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliverService(intent);
        }
        // A service stopped by the app, or by itself after its latest start, is destroyed.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName component = resolve(intent);
            if (component != null && services.containsKey(component.getClassName())) {
                destroy(component.getClassName());
            }
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            org.robolectric.shadows.ShadowService shadow = shadowOf(services.get(cls).get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                    || Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(cls)))) {
                destroy(cls);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            event("ACTIVITY", describe(intent));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; seenBroadcasts < sent.size(); seenBroadcasts++) {
            event("BROADCAST", describe(sent.get(seenBroadcasts)));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; seenDialogs < dialogs.size(); seenDialogs++) {
            event("DIALOG", dialogText(dialogs.get(seenDialogs)));
        }
        for (; seenToasts < ShadowToast.shownToastCount(); seenToasts++) {
            event("TOAST", String.valueOf(ShadowToast.getTextOfLatestToast()));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if (seenNotifications.add(notification)) {
                event("NOTIFICATION", title(notification));
            }
        }
    }

    private Service deliverService(Intent intent) {
        ComponentName component = resolve(intent);
        // Services outside the app's own package are logged but never created or started. The
        // e-mail service is reached only by binding, as set up in installOtherApps.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            event("SERVICE", describe(intent) + (component != null && component.getPackageName()
                    .equals(DummyEmailService.PACKAGE) ? " (bound: dummy e-mail stand-in)" : " (other app, not run here)"));
            return null;
        }
        event("SERVICE", describe(intent));
        ServiceController<? extends Service> controller = controller(intent);
        lastStartIds.put(component.getClassName(), ++startId);
        // Every start passes flags 0 and a start id from one counter shared by all services. The
        // phone counts start ids per service, so ids here differ from the phone's whenever more
        // than one service is started.
        controller.withIntent(intent).startCommand(0, startId);
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        if (foreground != null) {
            event("FOREGROUND", title(foreground));
        }
        return controller.get();
    }

    private void destroy(String cls) {
        event("DESTROYED", cls);
        services.remove(cls).destroy();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        ComponentName component = resolve(intent);
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void event(String kind, String text) {
        events.add(kind + " " + text);
        if (out != null) {
            out.println(">> " + kind + ": " + text);
        }
    }

    private static String title(Notification notification) {
        return "[" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "] "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String dialogText(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((android.app.AlertDialog) dialog);
            return "[" + shadow.getTitle() + "] " + shadow.getMessage();
        }
        TextView title = dialog.findViewById(android.R.id.title);
        return String.valueOf(title == null ? dialog : title.getText());
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append(intent.getAction() == null ? "" : intent.getAction());
        if (intent.getComponent() != null) {
            sb.append(" ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            sb.append(" ").append(new java.util.TreeSet<>(intent.getExtras().keySet()));
        }
        return sb.toString().trim();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
