/*
 * Robolectric tests of the microphone check: each test opens the "cat_microphone" item through
 * AudioTestSupport, presses its round button and then polls with CheckFlow.runUntil while the item
 * records to temp.amr on external storage and plays that file back through a shadow MediaPlayer.
 * Before the check opens, the test registers media info or an exception for the recording's path,
 * because the shadow player only plays data sources it was told about. The tests expect the music
 * volume at maximum during playback, the user's level back afterwards, the file deleted, and the
 * button usable again when playback fails.
 */
package com.ixlalor.healthcheck.audio;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneCheckTest {

    @Test
    public void recordingIsPlayedBackAndTheUserFailsTheMicrophone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Level 3 is the user's own volume; it is below the maximum, so the raise during playback
        // and the later restore can both be seen.
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        File recording = new File(Environment.getExternalStorageDirectory(), "temp.amr");
        // 10_000 ms duration and no preparation delay: the shadow player finishes the recording
        // after ten seconds of the looper's clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // The conditions below read this list and expect the player the item creates to appear in
        // it, so it is taken before the check opens.
        List<ShadowMediaPlayer> players = AudioTestSupport.players();
        CheckFlow flow = AudioTestSupport.check("cat_microphone");
        TextView tip = (TextView) flow.waitFor(R.id.tv_tip);

        AudioTestSupport.roundButton(flow).performClick();
        // The tip changes as soon as the button is clicked, before the recorder writes anything.
        assertEquals(app.getString(R.string.audio_check_state_recording), tip.getText().toString());
        // The file appears once the recorder has started writing to it.
        CheckFlow.runUntil(recording::exists, 5_000);
        // Five seconds of recording, then the recording is played back at full volume.
        CheckFlow.runUntil(() -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 10_000);
        // The player must play back the same path the recorder wrote.
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()),
                players.get(0).getDataSource());
        String playing = app.getString(R.string.audio_check_state_playing);
        CheckFlow.runUntil(() -> playing.equals(tip.getText().toString()), 8_000);
        // Read while the tip says playing, so the volume is still raised.
        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC));
        // Played to its end: the recording is gone and the user's volume is back.
        CheckFlow.runUntil(() -> !recording.exists()
                && audio.getStreamVolume(STREAM_MUSIC) == 3, 15_000);

        // Answering "no" for the microphone gives an ERROR result that carries the microphone
        // repair label.
        CheckResult result = AudioTestSupport.answer(flow, "cat_microphone", false);
        assertEquals(CheckResult.ERROR, result.getResultType());
        assertEquals(app.getString(R.string.result_repair_label_microphone),
                result.getRepairLabel());
    }

    @Test
    public void headsetPluggedWhileRecordingStillPlaysTheRecordingBack() throws Exception {
        File recording = new File(Environment.getExternalStorageDirectory(), "temp.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        List<ShadowMediaPlayer> players = AudioTestSupport.players();
        CheckFlow flow = AudioTestSupport.check("cat_microphone");

        AudioTestSupport.roundButton(flow).performClick();
        CheckFlow.runUntil(recording::exists, 5_000);
        // The headset is plugged only after the recording has started, so it lands mid-recording.
        AudioTestSupport.plugHeadset(true);
        // The recording still ends after its five seconds and is played back to its end.
        CheckFlow.runUntil(() -> !players.isEmpty() && !recording.exists(), 20_000);
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()),
                players.get(0).getDataSource());
    }

    @Test
    public void recordingThatCannotBePlayedGivesTheVolumeBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        File recording = new File(Environment.getExternalStorageDirectory(), "temp.amr");
        // Registering an exception instead of media info makes the shadow player throw this
        // IOException for the recording's path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getAbsolutePath()),
                new IOException("not a playable recording"));
        CheckFlow flow = AudioTestSupport.check("cat_microphone");

        // Kept in a variable so the condition below can check that the button is enabled again.
        View button = AudioTestSupport.roundButton(flow);
        button.performClick();
        CheckFlow.runUntil(recording::exists, 5_000);
        // After the five seconds of recording the playback fails: the recording is gone, the
        // user's volume is back and the button records again.
        CheckFlow.runUntil(() -> !recording.exists()
                && audio.getStreamVolume(STREAM_MUSIC) == 3 && button.isEnabled(), 15_000);
    }
}
