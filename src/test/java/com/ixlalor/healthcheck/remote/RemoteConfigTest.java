package com.ixlalor.healthcheck.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.ixlalor.lib.preference.CheckBoxPreference;
import android.widget.ListView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.receiver.RomUpdateReceiver;
import com.ixlalor.healthcheck.util.RomUpdateUtils;
import com.ixlalor.standin.ConfigUpdateProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system's update broadcast brings a configuration that leaves categories and items out. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Both the file name the provider serves and the entry the broadcast lists, so the two must
     * match.
     */
    private static final String FILTER = "sys_healthcheck_feature_config";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerConfigRemovesACategoryAndAnItemOlderChangesNothing() throws Exception {
        // The provider answers at the authority of RomUpdateUtils's own URI, so the app's queries
        // reach it. It must be registered before anything reads a configuration.
        registerProvider();
        // The app has been used with its bundled configuration, which removes nothing.
        assertTrue(shownCategories().containsAll(Arrays.asList("cat_bluetooth", "cat_unlock")));

        // Version 0 is older than what the app has, so nothing is removed.
        broadcast(0, "cat_bluetooth", "cat_unlock");
        assertTrue(shownCategories().contains("cat_bluetooth"));
        // Both marked categories still come back with items.
        assertEquals(Arrays.asList("cat_wifi", "cat_unlock"), checkedCategories("cat_wifi", "cat_unlock"));

        // Version 2 is newer, so its removals take effect.
        broadcast(2, "cat_bluetooth", "cat_unlock");
        List<String> shown = shownCategories();
        assertFalse(shown.contains("cat_bluetooth"));
        assertTrue(shown.contains("cat_wifi"));
        // The software items of a category share its key: removing the item empties cat_unlock.
        assertEquals(Arrays.asList("cat_wifi"), checkedCategories("cat_wifi", "cat_unlock"));
    }

    @Test
    public void versionBeyondIntRangeIsRead() throws Exception {
        registerProvider();
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the version must be kept as
        // a long. Only the file is written here: readConfigHead reads the provider directly, with
        // no broadcast.
        hold(3_000_000_000L, "cat_bluetooth", "cat_unlock");
        assertEquals(3_000_000_000L, RomUpdateUtils.readConfigHead(
                RuntimeEnvironment.getApplication(), RomUpdateUtils.TYPE_RUS).version);
    }

    private void registerProvider() throws Exception {
        // The URI is a private constant, read by reflection so the test cannot drift from it.
        Uri uri = (Uri) constant(RomUpdateUtils.class, "CONTENT_URI");
        ContentProviderController.of(new ConfigUpdateProvider(folder.getRoot())).create(uri.getAuthority());
    }

    /** The update provider now holds this configuration. */
    private void hold(long version, String category, String item) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<healthcheck-feature-config>\n"
                + "    <version>" + version + "</version>\n"
                + "    <remove-category>" + category + "</remove-category>\n"
                + "    <remove-item>" + item + "</remove-item>\n</healthcheck-feature-config>\n";
        // The file goes in the folder the provider was built with, named FILTER plus ".xml". Each
        // call replaces the previous configuration.
        Files.write(new File(folder.getRoot(), FILTER + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The update provider now holds this configuration; the system tells the app so. */
    private void broadcast(long version, String category, String item) throws Exception {
        hold(version, category, item);
        Application app = RuntimeEnvironment.getApplication();
        // The action comes from the receiver's declared filter, so the broadcast matches whatever
        // the manifest declares.
        String action = shadowOf(app.getPackageManager())
                .getIntentFiltersForReceiver(new ComponentName(app, RomUpdateReceiver.class)).get(0).getAction(0);
        app.sendBroadcast(new Intent(action)
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList(FILTER))));
        // Delivers the broadcast, which starts the receiver's worker thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver reads and stores the configuration on a thread of its own.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads of RomUpdateReceiver's inner or anonymous classes have names starting with
            // its name and "$". Each join is bounded at 10 seconds, and a finished thread returns
            // at once.
            if (thread.getClass().getName().startsWith(RomUpdateReceiver.class.getName() + "$")) {
                thread.join(10_000);
            }
        }
    }

    /** The category keys the software scan's category screen shows, opened from the main screen. */
    private static List<String> shownCategories() throws Exception {
        // A fresh main screen each time, so the list reflects the configuration stored now.
        ListView list = CheckFlow.open("software").mark.findViewById(android.R.id.list);
        // The screen loads its categories in the background and shows the list when done.
        CheckFlow.runUntil(() -> list.getVisibility() == View.VISIBLE, 10_000);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only checkbox preferences are category rows; other adapter entries are skipped.
            if (list.getAdapter().getItem(i) instanceof CheckBoxPreference) {
                keys.add(((CheckBoxPreference) list.getAdapter().getItem(i)).getKey());
            }
        }
        return keys;
    }

    /** The categories, with items, that a check of the marked keys gets from the factory. */
    private static List<String> checkedCategories(String... marked) {
        List<String> keys = new ArrayList<>();
        List<CheckCategory> categories = CheckCategoryFactory
                .getSingelInstance(RuntimeEnvironment.getApplication(), "software")
                .getCategoryList(Arrays.asList(marked));
        for (CheckCategory category : categories) {
            keys.add(category.getKey());
        }
        return keys;
    }

    /**
     * Reads a static field whatever its access; the null receiver works only for static fields.
     */
    private static Object constant(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
