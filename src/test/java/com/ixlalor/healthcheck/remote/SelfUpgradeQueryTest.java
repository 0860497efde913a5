/*
 * Serves one build over HTTPS for the app's own package and checks what the app's self-upgrade
 * task hands its callback. Before each test an UpdateServer on the loopback address at port 443 is
 * seeded with that build under type "1" and started, and after each test it is stopped. Each test
 * goes through query, which runs the task with the OS, device model, type and package, then idles
 * the main looper until the callback has filled a one-slot array. The app's package gets ret "0"
 * with the seeded version, URL and code, while an unknown package gets some other ret.
 */
package com.ixlalor.healthcheck.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.ixlalor.standin.UpdateServer;

import main.java.com.oneplus.healthcheck.update.CheckSelfUpgradeAppInfo;
import main.java.com.oneplus.healthcheck.update.CheckSelfUpgradeAyncTask;
import main.java.com.oneplus.healthcheck.update.SelfUpgradeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The self-upgrade query goes over HTTPS to the code's address, led to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpgradeQueryTest {
    /**
     * TYPE is both the type the build is seeded under and the third task argument, so queries
     * match the seeded build only under this type.
     */
    private static final String TYPE = "1";

    private UpdateServer server;

    /**
     * Both trust-store system properties must be set; without the password one, toCharArray fails
     * and so does every test.
     */
    @Before
    public void startServer() throws Exception {
        // The keystore that keytool made at build time holds the server's key; the test JVM
        // trusts its certificate (pom.xml's argLine).
        server = new UpdateServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443),
                System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        // Seeds package, type, version code 12, version name, download URL and a last value; the
        // first test expects the code, name and URL back through the callback.
        server.put(RuntimeEnvironment.getApplication().getPackageName(), TYPE, 12,
                "1.2.0", "https://update.example/apk/healthcheck-1.2.0.apk", "0123456789abcdef");
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping after each test frees port 443 for the next test's server.
        server.stop();
    }

    @Test
    public void callbackGetsTheNewestBuildOfTheAppsPackage() {
        Application app = RuntimeEnvironment.getApplication();
        CheckSelfUpgradeAppInfo info = query(app.getPackageName());
        assertEquals("0", info.getRet());
        assertEquals("1.2.0", info.getVersion());
        assertEquals("https://update.example/apk/healthcheck-1.2.0.apk", info.getDownloadUrl());
        assertEquals(12, info.getCode());
    }

    @Test
    public void unknownPackageIsAnsweredWithoutABuild() {
        CheckSelfUpgradeAppInfo info = query("com.example.unknown");
        assertNotEquals("0", info.getRet());
    }

    /**
     * The result is read from the callback into got[0], since a lambda can only capture
     * effectively final locals. The loop idles the main looper so work posted there runs, then
     * sleeps 10 ms, up to 2000 rounds (about 20 s), and stops as soon as the slot is set.
     */
    private static CheckSelfUpgradeAppInfo query(String packageName) {
        CheckSelfUpgradeAppInfo[] got = new CheckSelfUpgradeAppInfo[1];
        CheckSelfUpgradeAyncTask task = new CheckSelfUpgradeAyncTask();
        task.setOnePlusSecurityScanCallBack(info -> got[0] = info);
        task.execute(SelfUpgradeUtils.getOS(), Build.MODEL, TYPE, packageName);
        for (int i = 0; i < 2000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; polling goes on until the round limit or an
                // answer.
                Thread.currentThread().interrupt();
            }
        }
        // With no answer after the last round the test fails here with a message, not with a null
        // in the caller.
        assertNotNull("no answer reached the callback", got[0]);
        return got[0];
    }
}
