/*
 * Drives the guru library through BoosterGuruLoader.initGuru under Robolectric against the local
 * server from StandInServer: device registration, update checks and APK install, cloud-file
 * updates of the ad config, statistics upload, install referrers and file downloads, followed by
 * single rules of the helper classes. setUp resets the static singletons and mounts a fresh
 * external storage volume, so every test starts like a first launch. tearDown drains the HTTP task
 * executor and quits the operator's work looper, which keeps work from one test out of the next.
 * Progress is seen through the events and notices lists, which the register callback and update
 * listener fill and await polls with count conditions. catalogue() writes an edited copy of the
 * catalogue file and names it in the guru.catalogue system property, and tearDown clears that
 * property.
 */
package com.telnevel.sdk.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvabex.common.utils.ApkRegisterUtils;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.core.GuruLibOperator;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GuruService;
import standin.StandInServer;
import unnamed.AdConfigManager;
import unnamed.AdPushManager;
import unnamed.DefaultDownloadFileTask;
import unnamed.DownloadFileManager;
import unnamed.DownloadInfo;
import unnamed.DownloadListener;
import unnamed.GuluUtils;
import unnamed.PrefsUtil;
import unnamed.TypedDataInput;
import unnamed.UpdateInfo;
import unnamed.UpdateListener;
import unnamed.UpgradeFileHandler;
import unnamed.UpgradeHelper;
import unnamed.UpgradeInfo;

/** The guru library's jobs through BoosterGuruLoader.initGuru, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GuruLibraryTest {
    /**
     * Read by catalogue() relative to the working directory; it holds the keys that tests edit,
     * such as apk.versionCode, apk.package and the checksum lines.
     */
    private static final String CATALOGUE = "stubs/standin/guru-catalogue.properties";
    /**
     * Base URL of the files the server offers for download.
     */
    private static final String FILES = "http://127.0.0.1:18080/guru/files/";

    private Application app;
    /**
     * Copy-on-write lists, because callbacks add entries from worker threads while await iterates
     * over them from the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final List<UpgradeInfo> notices = new CopyOnWriteArrayList<UpgradeInfo>();

    /**
     * Records each registration outcome as "registered" or "failed"; abort is ignored.
     */
    private final BoosterRegisterCallBack callback = new BoosterRegisterCallBack() {
        @Override
        public void onSuccess(BoosterRegisterResult result) {
            events.add("registered");
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onFailure(Throwable t, int errorCode, String msg) {
            events.add("failed");
        }
    };

    private final UpdateListener updateListener = new UpdateListener() {
        @Override
        public void onNewVersion(UpgradeInfo info, boolean manual) {
            notices.add(info);
            // The event text is new:version:type:manual so that count() can match it by prefix,
            // for example new:1.1:DIALOG:true for a manual check.
            events.add("new:" + info.targetVersion + ":" + info.type + ":" + manual);
        }

        @Override
        public void onNoNeedUpdate(UpgradeInfo info) {
            events.add("none");
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The loader, the upgrade helper, the ad config, statistics, settings and the local
        // broadcast manager all keep static state, and clearing it makes each test start fresh.
        ReflectionHelpers.setStaticField(GuruLibLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(BoosterGuruLoader.class, "initialized", false);
        ReflectionHelpers.setStaticField(UpgradeHelper.class, "lastCheckTime", 0L);
        ReflectionHelpers.setStaticField(AdConfigManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AbstractGuruStatistics.class, "mGuruStat", null);
        ReflectionHelpers.setStaticField(com.telnevel.sdk.util.SdkSettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A new temp directory registered as a mounted external volume, so external storage paths
        // differ from test to test.
        File volume = Files.createTempDirectory("sdcard").toFile();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("ext", volume, "ext", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
    }

    @After
    public void tearDown() throws Exception {
        // Drops any catalogue override, so the next test is served the unedited file.
        System.clearProperty("guru.catalogue");
        // let this test's server requests finish before the next test starts
        ((java.util.concurrent.ExecutorService) ReflectionHelpers.getStaticField(unnamed.HttpTransferTask.class, "executor"))
                .submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
        // If initGuru created an operator, its work looper is quit safely, which lets queued
        // messages finish before the thread ends.
        GuruLibOperator op = ReflectionHelpers.getStaticField(GuruLibLoader.class, "instance") == null
                ? null : GuruLibLoader.getInstance().mGuruLibOperator;
        if (op != null) {
            op.mWorkHandler.getLooper().quitSafely();
        }
    }

    private GuruLibOperator init(boolean checkUpdate) throws Exception {
        // Storing now as the last check time makes initGuru skip its automatic update check; with
        // checkUpdate true the value is left alone and the check runs.
        if (!checkUpdate) {
            PrefsUtil.putLong(app, "l_c_up_t", System.currentTimeMillis());
        }
        BoosterGuruLoader.initGuru(app, app.getPackageName(), new HashMap(), callback);
        // Returns the operator, so tests can trigger manual registration or update checks on it.
        GuruLibOperator op = GuruLibLoader.getInstance().mGuruLibOperator;
        op.addUpdateListener(updateListener);
        return op;
    }

    /**
     * Up to 1000 rounds of idling the main looper and sleeping 20 ms, about 20 seconds, then one
     * final check that fails with "timed out".
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Counts events that start with the given text, so count("new", 1) matches a new-version event
     * of any version or type.
     */
    private Callable<Boolean> count(final String event, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int c = 0;
                for (String e : events) {
                    c += e.startsWith(event) ? 1 : 0;
                }
                return c >= n;
            }
        };
    }

    private String clientId() {
        return ApkRegisterUtils.getClientId(app, null);
    }

    /**
     * Arguments are pairs of search and replacement text applied in order; for example
     * ("apk.versionCode=2", "apk.versionCode=1") lowers the served version, so no update is
     * offered.
     */
    private static void catalogue(String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // The edits go to a temp file, so the catalogue file in the project is never changed.
        File f = File.createTempFile("catalogue", ".properties");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.setProperty("guru.catalogue", f.getPath());
    }

    /**
     * Registers a receiver for the action and returns the list it fills; setUp resets the
     * LocalBroadcastManager singleton, so the receiver does not reach later tests.
     */
    private List<Intent> localBroadcasts(String action) {
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    // ---- jobs ----

    @Test
    public void registerGivesEachDeviceAClientIdAndKeepsIt() throws Exception {
        // init(false) skips the update check, so only registration runs.
        GuruLibOperator op = init(false);
        await(count("registered", 1));
        String id = clientId();
        // The id is 32 lowercase hex digits, and the server holds a device under it.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertNotNull(GuruService.device(id));

        // Registering again with the same preferences must keep the id.
        op.manualDoRegisterApp(true);
        await(count("registered", 2));
        assertEquals(id, clientId());

        // Clearing the obvabex preferences drops the stored id, so the next registration must
        // return a different one.
        app.getSharedPreferences("obvabex", 0).edit().clear().commit(); // another device
        op.manualDoRegisterApp(true);
        await(count("registered", 3));
        assertNotNull(clientId());
        assertNotEquals(id, clientId());
    }

    @Test
    public void checkUpdateNotifiesNewVersionOrNone() throws Exception {
        GuruLibOperator op = init(false);
        await(count("registered", 1));
        // The manual check reports version 1.1 as a DIALOG update with manual set to true.
        op.manualCheckUpdate();
        await(count("new:1.1:DIALOG:true", 1));

        // Once the served version code is lowered, a forced check still returns a result but the
        // listener hears "none".
        catalogue("apk.versionCode=2", "apk.versionCode=1");
        assertNotNull(UpgradeHelper.checkUpdate(app, op.getUpgradeUrl(), 0, true));
        await(count("none", 1));
    }

    @Test
    public void upgradeInstallsTheDownloadedApk() throws Exception {
        // init(true) lets the automatic check run; the notice's apkPath is filled in later, so the
        // test waits for it before showing the dialog.
        init(true);
        await(count("new:1.1", 1));
        final UpgradeInfo info = notices.get(0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.apkPath.length() > 0;
            }
        });
        // Showing the dialog must lead to an ACTION_VIEW of that APK with the package-archive
        // type, and the archive's versionCode of 2 is checked.
        UpgradeHelper.showUpgradeDialog(app, info);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i = shadowOf(app).peekNextStartedActivity();
                return i != null && "application/vnd.android.package-archive".equals(i.getType());
            }
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(info.apkPath, install.getData().getPath());
        assertEquals(2, app.getPackageManager().getPackageArchiveInfo(info.apkPath, 0).versionCode);
    }

    @Test
    public void cloudFileUpdateReloadsAdConfig() throws Exception {
        init(true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until AdConfigManager exists and has loaded at least one config, reading
                // both through private fields.
                Object m = ReflectionHelpers.getStaticField(AdConfigManager.class, "instance");
                return m != null && !((Map) ReflectionHelpers.getField(m, "configs")).isEmpty();
            }
        });
        Map configs = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AdConfigManager.class, "instance"), "configs");
        // Position 7 must carry a show gap of 30000, and the .sig file beside the config must hold
        // 2.
        assertEquals(30000L, ((org.ralvitix.ad.GuruAdConfigItem) configs.get(7)).getShowTimeGap());
        assertEquals("2", new String(Files.readAllBytes(new File(app.getFilesDir(), "guru_adconfig.db.sig").toPath())).trim());
    }

    @Test
    public void statisticsAreUploadedAndReset() throws Exception {
        // initGuru leaves SUPPORT_STAT off; the SDK's own config and operator with it switched on
        PrefsUtil.putLong(app, "l_c_up_t", System.currentTimeMillis());
        GuruConfigBuilder config = new GuruConfigBuilder(app, app.getPackageName(), "1.0", (short) 240, true, "/guru");
        config.setSupportStat(true);
        GuruLibLoader.loadGuruLib(config.create());
        // The operator is wired by hand, as initGuru would do, with the test callback, so
        // registration can still be awaited.
        BoosterGuruLibOperator op = new BoosterGuruLibOperator(app, new BoosterCloudUpdateFile(), new BoosterUpgradeClientInfoBuilder(app));
        op.setCallback(callback);
        GuruLibLoader.getInstance().initGuruLibOperator(op);
        await(count("registered", 1));

        // Two logs of 1001 must add up to 2 in stat_pref, and logString stores ver.
        AbstractGuruStatistics.log(1001);
        AbstractGuruStatistics.log(1001);
        AbstractGuruStatistics.logString("ver", "v 1.2");
        final android.content.SharedPreferences stats = app.getSharedPreferences("stat_pref", 0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stats.getInt("1001", 0) == 2 && stats.contains("ver");
            }
        });
        // A forced update check carries the stored statistics: afterwards stat_pref is empty and
        // the server holds the count 2 and "v 1.2" as v_1_2.
        UpgradeHelper.checkUpdate(app, op.getUpgradeUrl(), 0, true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stats.getAll().isEmpty();
            }
        });
        Map<String, String> uploaded = GuruService.device(clientId()).stats;
        assertEquals("2", uploaded.get("1001"));
        assertEquals("v_1_2", uploaded.get("ver"));
    }

    @Test
    public void playReferrerSavesChannelAndRegistersAgain() throws Exception {
        init(false);
        await(count("registered", 1));
        String id = clientId();
        // The install-referrer broadcast with id=ch42 must store ch42 as the channel and register
        // again under the same client id; the server keeps the whole referrer string as entry 11
        // of the registration.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "id=ch42&subid=s1"));
        await(count("registered", 2));
        assertEquals("ch42", ApkRegisterUtils.getChannelId(app));
        assertEquals(id, clientId());
        assertEquals("ch42", GuruService.device(id).channel);
        assertEquals("id=ch42&subid=s1", GuruService.device(id).registration[11]);
    }

    @Test
    public void downloadFileQueuesThenServesFromCache() throws Exception {
        init(false);
        final List<DownloadInfo> done = new CopyOnWriteArrayList<DownloadInfo>();
        DownloadListener listener = new DownloadListener() {
            @Override
            public boolean onStartFileDownload(DownloadInfo info) {
                return true;
            }

            @Override
            public void onFileDownloaded(DownloadInfo info) {
                done.add(info);
            }

            @Override
            public void onFinished() {
            }
        };
        String url = FILES + "guru_adconfig.db";
        // The first call returns null and queues a download; once the listener reports it done,
        // the same call returns the cached file.
        assertNull(DownloadFileManager.downloadFile(app, url, "dl", 0, listener, 7));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !done.isEmpty();
            }
        });
        assertTrue(done.get(0).isDownloaded());
        File cached = DownloadFileManager.downloadFile(app, url, "dl", 0, listener, 7);
        assertTrue(new String(Files.readAllBytes(cached.toPath())).contains("\"adPosId\":7"));
    }

    // ---- rules ----

    @Test
    public void updateChecksAreGatedTenMinutesAndOneHourUnlessForced() throws Exception {
        // Two gates apply: l_c_up_t holds back non-forced checks for an hour, and lastCheckTime
        // holds them back for ten minutes after a call, while forced checks pass both; init(false)
        // set l_c_up_t to now, and moving lastCheckTime 11 minutes back opens the last call.
        GuruLibOperator op = init(false);
        String url = op.getUpgradeUrl();
        assertNull(UpgradeHelper.checkUpdate(app, url, 0, false)); // checked within the hour
        PrefsUtil.putLong(app, "l_c_up_t", System.currentTimeMillis() - 2 * 3600 * 1000L);
        assertNull(UpgradeHelper.checkUpdate(app, url, 0, false)); // within ten minutes of the last call
        assertNotNull(UpgradeHelper.checkUpdate(app, url, 0, true));
        ReflectionHelpers.setStaticField(UpgradeHelper.class, "lastCheckTime", System.currentTimeMillis() - 11 * 60 * 1000L);
        assertNotNull(UpgradeHelper.checkUpdate(app, url, 0, false));
    }

    @Test
    public void apkOfAnotherPackageIsNotInstalled() throws Exception {
        // The served APK names another package than this app's.
        catalogue("apk.package=com.lanlalix.lom.apus", "apk.package=com.example.other");
        init(true);
        await(count("new:1.1", 1));
        final UpgradeInfo info = notices.get(0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.apkPath.length() > 0;
            }
        });
        final File apk = new File(info.apkPath);
        final File fetched = new File(apk.getParentFile(), "lanvavik/flashtorch/cache/" + apk.getName());
        UpgradeHelper.showUpgradeDialog(app, info); // refused, deleted, fetched again by ApkDownloadManager
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !apk.exists();
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waits until DownloadFileManager has no task in flight, so the check for a
                // started activity happens after the refetch.
                return fetched.exists() && ((java.util.Set) ReflectionHelpers.getStaticField(DownloadFileManager.class, "downloadingTasks")).isEmpty();
            }
        });
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void componentFailingMd5IsRefused() throws Exception {
        // The expected checksum for guru_adconfig.db is replaced with a different value, so the
        // downloaded file cannot match it.
        catalogue("guru_adconfig.db.md5=fba5a4eed99e52e98209658a94b06cab", "guru_adconfig.db.md5=00000000000000000000000000000000");
        List<Intent> finished = localBroadcasts("com.apus.launcher.action.FUF");
        init(true);
        await(count("new", 1));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String[] left = app.getFilesDir().list();
                // Done once the FUF broadcast has arrived and no file named guru_adconfig is left;
                // neither the db nor its .sig may remain.
                return !finished.isEmpty() && left != null && !String.join(",", left).contains("guru_adconfig");
            }
        });
        assertFalse(new File(app.getFilesDir(), "guru_adconfig.db").exists());
        assertFalse(new File(app.getFilesDir(), "guru_adconfig.db.sig").exists());
    }

    @Test
    public void truncatedReplyRegistersNothing() throws Exception {
        // A proxy on a free port forwards the request body to the real API and answers with only
        // the first half of the reply, so an 83-byte reply becomes 41 bytes.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/cut", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/guru/api").openConnection();
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(exchange.getRequestBody().readAllBytes());
                os.close();
                InputStream in = c.getInputStream();
                byte[] reply = in.readAllBytes();
                byte[] half = java.util.Arrays.copyOf(reply, reply.length / 2);
                exchange.sendResponseHeaders(200, half.length);
                exchange.getResponseBody().write(half);
                exchange.close();
            }
        });
        cut.start();
        try {
            // upgrade_url in telnevel_settings sends the library to the proxy; the SVRF broadcast
            // must then carry err_code -1, no client id may be stored and no registration
            // reported.
            app.getSharedPreferences("telnevel_settings", 0).edit()
                    .putString("upgrade_url", "http://127.0.0.1:" + cut.getAddress().getPort() + "/cut").commit();
            List<Intent> results = localBroadcasts("com.apus.launcher.action.SVRF");
            init(false);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !results.isEmpty();
                }
            });
            assertEquals(-1, results.get(0).getIntExtra("err_code", 0));
            assertNull(clientId());
            assertFalse(events.contains("registered"));
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void adSourcesWhosePercentsMakeOneHundredAlwaysGiveAnOrder() throws Exception {
        // The percents 30, 30 and 40 sum to 100, so every call must order all three sources; 2000
        // calls repeat the random draw many times.
        org.ralvitix.ad.GuruAdConfigItem item = new org.ralvitix.ad.GuruAdConfigItem();
        item.parseJsonADConfig(new org.json.JSONObject("{\"adPosId\":7,\"adSrcPer\":[{\"name\":\"fb\",\"percent\":30},"
                + "{\"name\":\"admob\",\"percent\":30},{\"name\":\"union\",\"percent\":40}]}"));
        // every one of the 101 draws must pick a source
        for (int i = 0; i < 2000; i++) {
            assertEquals(3, item.getAdSourceIdSortList().size());
        }
    }

    @Test
    public void statisticsWithoutTheGuruLoggerGoToTheProjectLog() {
        // before any instance: nothing to log through, and nothing thrown
        AbstractGuruStatistics.logSync(601);
        AbstractGuruStatistics.log(601);
        AbstractGuruStatistics.logOnlyGuru(app, 601, null);
        AbstractGuruStatistics.logString(601, "v");
        AbstractGuruStatistics.logString("ver", "v");
        AbstractGuruStatistics.logAddition(601, 2);
        AbstractGuruStatistics.logNoAddition(601, 2);
        // an instance without SUPPORT_STAT hands each code to projectLog
        final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
        // Installing an instance with projectLog overridden captures the codes that would go to
        // the project log.
        ReflectionHelpers.setStaticField(AbstractGuruStatistics.class, "mGuruStat", new BoosterGuruStatistics() {
            @Override
            protected void projectLog(Context context, int event) {
                codes.add(event);
            }
        });
        AbstractGuruStatistics.logSync(601);
        AbstractGuruStatistics.log(602);
        AbstractGuruStatistics.logString(603, "v");
        AbstractGuruStatistics.logAddition(604, 2);
        AbstractGuruStatistics.logNoAddition(605, 2);
        // One code per call in call order; logString("ver", ...) is not called in this part, so
        // exactly five arrive.
        assertEquals(java.util.Arrays.asList(601, 602, 603, 604, 605), codes);
    }

    @Test
    public void downloadRefusedByTheNetworkLeavesNoPendingEntry() throws Exception {
        // A skip-list set like the manager's pending set; the task must remove its entry even when
        // it downloads nothing.
        java.util.Set<DownloadInfo> pending = new java.util.concurrent.ConcurrentSkipListSet<DownloadInfo>();
        DownloadInfo info = new DownloadInfo(FILES + "guru_adconfig.db", new File(app.getCacheDir(), "dl").getPath(), 0, 0);
        pending.add(info);
        new DefaultDownloadFileTask(app, null, info, pending).call(); // checkNet 0 allows no network
        assertTrue(pending.isEmpty());
    }

    @Test
    public void noticeHelpersUseTheGivenIdAndReferrer() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification());
        // cancelNotification must remove the notification with the given id, leaving none.
        GuluUtils.cancelNotification(app, 7);
        assertEquals(0, shadowOf(nm).size());

        // launchMarket puts the channel into a URL-encoded referrer on the market link for the
        // package.
        assertTrue(GuluUtils.launchMarket(app, "com.example.game", false, "ch42"));
        assertEquals("market://details?id=com.example.game&referrer=id%3Dch42",
                shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void valuesCutShortEndTheReadInsteadOfHanging() throws Exception {
        final List<String> ended = new CopyOnWriteArrayList<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new TypedDataInput(new ByteArrayInputStream(new byte[] {5, 0, 10, 'a', 'b'})).readString();
                } catch (java.io.IOException e) {
                    ended.add("string");
                }
                try {
                    new TypedDataInput(new ByteArrayInputStream(new byte[] {6, 0, 10, 1, 2})).readBytes();
                } catch (java.io.IOException e) {
                    ended.add("bytes");
                }
            }
        });
        // A daemon thread with a 5-second join keeps a read that never returns from holding up the
        // run; both reads must end with an IOException.
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertEquals("[string, bytes]", ended.toString());
    }

    @Test
    public void componentThatCannotBeMovedInKeepsTheOldFile() throws Exception {
        File local = new File(app.getFilesDir(), "guru_adpush.db");
        Files.write(local.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        UpdateInfo info = new UpdateInfo(app, "guru_adpush.db", (byte) 1, FILES + "guru_adpush.db");
        // The downloaded file guru_adpush.db_1 was never created, so nothing can be moved in and
        // the old contents must stay.
        new UpgradeFileHandler(app, new File(app.getFilesDir(), "guru_adpush.db_1").getPath(), info).run(); // download gone
        assertEquals("old", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void adPushSettingsFallBackToTheGivenDefault() throws Exception {
        // reset clears the stored settings, so an unknown key returns the given default of 5.
        AdPushManager.reset(app);
        assertEquals(5, AdPushManager.getInstance(app).getInt("no_such_key", 5));
    }
}
