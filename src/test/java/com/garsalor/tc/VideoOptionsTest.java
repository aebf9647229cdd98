package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Intent start = new Intent().putExtra("intFormat", 9)
                .putExtra("selectedVideoCodec", -1).putExtra("selectedVideoBitRate", "")
                .putExtra("selectedWidth", -1).putExtra("selectedHeight", -1)
                .putExtra("selectedFPS", -1).putExtra("selectedAspect", -1);
        VideoOptions screen = Robolectric.buildActivity(VideoOptions.class, start).setup().get();

        ((EditText) screen.findViewById(R.id.eBitrate)).setText("800");
        screen.findViewById(R.id.bSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("-c:v mpeg4 -b:v 800k -s 320x240 -r 29.97 -aspect 16:9", result.getStringExtra("videoOpts"));
        assertEquals(3, result.getIntExtra("selectedVideoCodec", -1));
        assertEquals("800", result.getStringExtra("selectedVideoBitRate"));
    }
}
