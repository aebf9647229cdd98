/*
 * Opens VideoOptions under Robolectric with start intents that carry -1 or an empty string for
 * every earlier choice. Controls are set through their fields or by view id, and the test reads
 * back the videoOpts string that Save returns. save() idles the main looper first, so spinner
 * callbacks have updated the screen before Save reads it.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * VideoOptions opened for MP4 with no earlier choice: a typed bit rate and Save return the video
 * arguments built from the screen's defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoOptionsTest
{
    @Test
    public void saveReturnsVideoArguments()
    {
        // -1 and the empty string mean no earlier choice, so every control starts at the screen's
        // defaults for format 9.
        Intent start = new Intent().putExtra("intFormat", 9)
                .putExtra("selectedVideoCodec", -1).putExtra("selectedVideoBitRate", "")
                .putExtra("selectedWidth", -1).putExtra("selectedHeight", -1)
                .putExtra("selectedFPS", -1).putExtra("selectedAspect", -1);
        VideoOptions screen = Robolectric.buildActivity(VideoOptions.class, start).setup().get();

        ((EditText) screen.findViewById(R.id.eBitrate)).setText("800");
        screen.findViewById(R.id.bSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Only the bit rate was typed; codec mpeg4, 320x240, 29.97 and 16:9 come from the
        // defaults.
        assertEquals("-c:v mpeg4 -b:v 800k -s 320x240 -r 29.97 -aspect 16:9", result.getStringExtra("videoOpts"));
        // Position 3 is the codec the defaults chose.
        assertEquals(3, result.getIntExtra("selectedVideoCodec", -1));
        assertEquals("800", result.getStringExtra("selectedVideoBitRate"));
    }

    private static Intent start(int format)
    {
        return new Intent().putExtra("intFormat", format).putExtra("selectedVideoCodec", -1)
                .putExtra("selectedVideoBitRate", "").putExtra("selectedWidth", -1).putExtra("selectedHeight", -1)
                .putExtra("selectedFPS", -1).putExtra("selectedAspect", -1);
    }

    private static Intent save(VideoOptions screen)
    {
        // Spinner selections report through the main looper; without idling, Save would read the
        // controls before those callbacks ran.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.bSave).performClick();
        return shadowOf(screen).getResultIntent();
    }

    /** Opened with video disabled; the box is unticked and another codec picked. */
    @Test
    public void codecAfterEnablingVideoKeepsControlsEnabled()
    {
        VideoOptions screen = Robolectric.buildActivity(VideoOptions.class,
                start(0).putExtra("selectedDisableVideo", true)).setup().get();
        // Unticking the box and then picking codec position 1 must leave the size controls
        // enabled.
        screen.cDisableVideo.setChecked(false);
        screen.sCodec.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.wFrame.isEnabled());
    }

    /** FLV's size saved as positions comes back as the same size; MP3 names no video codec. */
    @Test
    public void savedChoicesComeBack()
    {
        VideoOptions screen = Robolectric.buildActivity(VideoOptions.class, start(5)).setup().get();
        // Width position 12 and height position 18 give 1280 and 2048 for FLV, as the expected
        // string shows.
        screen.wFrame.setSelection(12);
        screen.hFrame.setSelection(18);
        Intent first = save(screen);
        assertEquals("-c:v flv -b:v 1000k -s 1280x2048 -r 29.97 -aspect 16:9", first.getStringExtra("videoOpts"));
        // The result intent carries the selected* extras, so copying it as the start intent
        // reopens the screen with the saved positions.
        VideoOptions again = Robolectric.buildActivity(VideoOptions.class, new Intent(first).putExtra("intFormat", 5)).setup().get();
        assertEquals(first.getStringExtra("videoOpts"), save(again).getStringExtra("videoOpts"));

        // Format 8, MP3, has no video, so the string is empty.
        assertEquals("", save(Robolectric.buildActivity(VideoOptions.class, start(8)).setup().get()).getStringExtra("videoOpts"));
    }

    /** A rotation after picking H.263 for FLV keeps the codec and its size list. */
    @Test
    public void rotationKeepsTheChoices()
    {
        ActivityController<VideoOptions> controller = Robolectric.buildActivity(VideoOptions.class, start(5)).setup();
        controller.get().sCodec.setSelection(0);
        // Lets the codec change rebuild the size list before recreate(), so the rotation has that
        // list to keep.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        // 500k and 352x288 follow from the H.263 choice.
        assertEquals("-c:v h263 -b:v 500k -s 352x288 -r 29.97 -aspect 16:9", save(controller.get()).getStringExtra("videoOpts"));
    }
}
