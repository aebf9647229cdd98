/*
 * Drives the AudioOptions screen under Robolectric and checks the audio argument string it returns
 * on Save. MainActivity.sList is static and shared with the screen. Each test builds the screen
 * from an intent whose -1 extras leave the choices at their defaults. It idles the main looper so
 * posted work runs before clicking. The @After step clears the list so one test's streams cannot
 * reach the next.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * AudioOptions opened for MP3: a track unticked in the audio-track dialog is disabled in the
 * main screen's stream list, and Save returns the audio arguments of the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioOptionsTest
{
    @After
    public void clearStreams()
    {
        MainActivity.sList = null;
    }

    @Test
    public void untickedTrackAndSavedArguments()
    {
        // Only the two type-1 streams are audio, so the track dialog lists two entries. Their
        // sList indexes are 1 and 2, but their adapter positions are 0 and 1, because the video
        // stream comes first.
        MainActivity.sList = new ArrayList<>(Arrays.asList(
                new StreamInfo(0, "h264", "500 kb/s", "320x240", 0),
                new StreamInfo(1, "aac", "128 kb/s", "44100 Hz", 1),
                new StreamInfo(1, "mp3", "192 kb/s", "48000 Hz", 2)));
        Intent start = new Intent().putExtra("intFormat", 8).putExtra("selectedAudioCodec", -1)
                .putExtra("selectedAudioBitRate", -1).putExtra("selectedFrequency", -1).putExtra("selectedVolume", -1);
        AudioOptions screen = Robolectric.buildActivity(AudioOptions.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.bSelectTracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView tracks = dialog.findViewById(R.id.mList);
        assertEquals(2, tracks.getAdapter().getItemCount());
        // Unticking adapter position 1, the mp3 stream, must disable sList entry 2 and leave entry
        // 1 enabled once OK is pressed.
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.bSave).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        // The codec, 192k, 44100 and volume 256 are what the -1 extras produce for format 8.
        assertEquals("-c:a libmp3lame -b:a 192k -ar 44100 -vol 256", result.getStringExtra("audioOpts"));
        assertTrue(MainActivity.sList.get(1).getEnabledState());
        assertFalse(MainActivity.sList.get(2).getEnabledState());
    }

    @Test
    public void rotationKeepsFormatAndFrequency()
    {
        // Frequency index 4 must come back as -ar 22050 even after the activity is recreated.
        Intent start = new Intent().putExtra("intFormat", 8).putExtra("selectedAudioCodec", -1)
                .putExtra("selectedAudioBitRate", -1).putExtra("selectedFrequency", 4).putExtra("selectedVolume", -1);
        ActivityController<AudioOptions> controller = Robolectric.buildActivity(AudioOptions.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate runs the save and restore cycle of a rotation, so both the format and the
        // frequency must survive it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        controller.get().findViewById(R.id.bSave).performClick();
        assertEquals("-c:a libmp3lame -b:a 192k -ar 22050 -vol 256",
                shadowOf(controller.get()).getResultIntent().getStringExtra("audioOpts"));
    }
}
