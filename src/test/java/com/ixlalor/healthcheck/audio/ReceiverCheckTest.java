/*
 * Robolectric test of the receiver (earpiece) check: it turns the speakerphone on and stubs the
 * test sound, then opens "cat_receiver" and presses the round button. Once the player has started,
 * the test checks that the sound uses the voice-call stream with the speakerphone off and that
 * stream at full volume, waits for the speakerphone to come back on, and answers the item as
 * passed.
 */
package com.ixlalor.healthcheck.audio;

import static android.media.AudioManager.STREAM_VOICE_CALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.media.AudioManager;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverCheckTest {

    @Test
    public void testSoundPlaysOnTheEarpieceAndTheUserPassesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting with the speakerphone on lets the test see the item turn it off for the
        // earpiece and then restore it.
        audio.setSpeakerphoneOn(true);
        // The item asks for the sound by its fixed id, which must still be raw/audio_test.
        List<ShadowMediaPlayer> players = AudioTestSupport.testSound(1_000);
        CheckFlow flow = AudioTestSupport.check("cat_receiver");

        AudioTestSupport.roundButton(flow).performClick();
        CheckFlow.runUntil(() -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5_000);
        // The voice-call stream is the one that plays through the earpiece rather than the
        // loudspeaker.
        assertEquals(STREAM_VOICE_CALL, players.get(0).getTheAudioStreamType());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(audio.getStreamMaxVolume(STREAM_VOICE_CALL),
                audio.getStreamVolume(STREAM_VOICE_CALL));
        // The sound ends: the speakerphone is as the user had it.
        CheckFlow.runUntil(audio::isSpeakerphoneOn, 5_000);

        // Answering "yes" for the receiver gives a NORMAL result.
        assertEquals(CheckResult.NORMAL,
                AudioTestSupport.answer(flow, "cat_receiver", true).getResultType());
    }
}
