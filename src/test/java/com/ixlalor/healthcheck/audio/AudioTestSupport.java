package com.ixlalor.healthcheck.audio;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The hardware check of one audio category, and the headset jack, for the audio tests. */
final class AudioTestSupport {
    private AudioTestSupport() {
    }

    /**
     * Starts the app, marks only the category on the hardware check's screen, starts it and
     * lets its item begin.
     */
    static CheckFlow check(String category) throws Exception {
        CheckFlow flow = CheckFlow.open("hardware").choose(category).start();
        CheckFlow.idleCheckThread();
        return flow;
    }

    /**
     * Answers the category's (only) item with the panel's button and returns the item's result
     * (the item is taken first: the finished check lets go of its categories).
     */
    static CheckResult answer(CheckFlow flow, String category, boolean positive) {
        CheckItem item = CheckCategoryManager.getSingelInstance(RuntimeEnvironment.getApplication())
                .getCheckCategory(category).getCheckItemList().get(0);
        flow.answer(positive);
        // The result may not be set when the tap returns, so it is polled for up to 10 s of clock
        // time.
        CheckFlow.runUntil(() -> item.getCheckResult() != null, 10_000);
        return item.getCheckResult();
    }

    /** The custom view's round button (its clickable image) once the check screen shows it. */
    static View roundButton(CheckFlow flow) {
        // Looked up inside iv_button, so no other progress_button on the screen is matched.
        return flow.waitFor(R.id.iv_button).findViewById(R.id.progress_button);
    }

    /**
     * The app's test sound (raw/audio_test, fixed at 2131689472) as the media player finds it,
     * lasting the given time; returns the players the app makes from now on.
     */
    static List<ShadowMediaPlayer> testSound(int durationMillis) {
        // The key must equal the URI the app gives the player as its data source, or the shadow
        // player has no media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.audio_test),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        return players();
    }

    /** The media players the app makes from now on. */
    static List<ShadowMediaPlayer> players() {
        // Copy-on-write, since players may be made on another thread while the test reads the
        // list.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The listener is static and replaces any earlier one, so only the latest returned list
        // gets new players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** A headset going into (or out of) the jack: the audio service's state and its broadcast. */
    static void plugHeadset(boolean plugged) {
        Application app = RuntimeEnvironment.getApplication();
        // The framework's (deprecated) setter, which Robolectric's audio service keeps.
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(plugged);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0));
        TestSupport.settle();
    }
}
