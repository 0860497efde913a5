/*
 * Robolectric test that the receiver check will not play while a wired headset is plugged in: with
 * the headset flag set before the check opens, the test waits for an alert dialog, compares its
 * title with the headset message and expects the play button disabled.
 */
package com.ixlalor.healthcheck.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.AudioManager;
import android.view.View;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverHeadsetTest {

    @Test
    public void receiverCheckRefusesToPlayWhileAHeadsetIsPluggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the check opens, so the item sees the headset from its start.
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        CheckFlow flow = AudioTestSupport.check("cat_receiver");

        View play = AudioTestSupport.roundButton(flow);
        // A one-element array lets the lambda store the dialog it finds, since a lambda can only
        // capture effectively final locals.
        AlertDialog[] dialog = new AlertDialog[1];
        CheckFlow.runUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing(), 10_000);
        // The headset message string is shown as the dialog's title, so that is what is compared.
        assertEquals(app.getString(R.string.receiver_headset_dialog_message),
                shadowOf(dialog[0]).getTitle().toString());
        // No click is made; the button is only expected to be disabled.
        assertFalse(play.isEnabled());
    }
}
