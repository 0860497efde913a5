/*
 * Robolectric test of the speaker check: it sets the music volume to 3 and stubs the test sound,
 * then opens "cat_speaker" and presses the round button. It checks that the tip reads "playing" at
 * once, that the started player uses the music stream at maximum volume, that the level goes back
 * to 3 when the sound ends, and that failing the item gives ERROR with the speaker repair label.
 */
package com.ixlalor.healthcheck.audio;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.AudioManager;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerCheckTest {

    @Test
    public void testSoundPlaysAtFullVolumeAndTheUserFailsTheSpeaker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A level below the maximum, so both the raise and the restore can be seen.
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        List<ShadowMediaPlayer> players = AudioTestSupport.testSound(1_000);
        CheckFlow flow = AudioTestSupport.check("cat_speaker");

        AudioTestSupport.roundButton(flow).performClick();
        // The tip is set on the click itself, before the player has started.
        assertEquals(app.getString(R.string.audio_check_state_playing),
                ((TextView) flow.check.findViewById(R.id.tv_tip)).getText().toString());
        CheckFlow.runUntil(() -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5_000);
        // The music stream is the loudspeaker path, unlike the receiver check's voice-call stream.
        assertEquals(STREAM_MUSIC, players.get(0).getTheAudioStreamType());
        assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC));
        // The sound ends: the user's volume is back.
        CheckFlow.runUntil(() -> audio.getStreamVolume(STREAM_MUSIC) == 3, 5_000);

        // Answering "no" fails the speaker and yields its repair label.
        CheckResult result = AudioTestSupport.answer(flow, "cat_speaker", false);
        assertEquals(CheckResult.ERROR, result.getResultType());
        assertEquals(app.getString(R.string.result_repair_label_speaker), result.getRepairLabel());
    }
}
