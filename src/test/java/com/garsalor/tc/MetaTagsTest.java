/*
 * Opens MetaTags under Robolectric with the start intent a caller would send: format 8, an empty
 * earlier value for each tag and, for the rotation test, an earlier image path. Results are read
 * from the shadow activity after the button1 click that saves.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * MetaTags opened for MP3: a typed title and a cover image picked through the chooser are
 * returned by Save, and a rotation keeps the cover-art controls and the image.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaTagsTest
{
    /**
     * Writes a real 4x4 PNG so the picked cover can be opened as an image; the stream is closed
     * before the path is used.
     */
    private static File cover() throws Exception
    {
        File cover = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(cover))
        {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return cover;
    }

    private static Intent start()
    {
        Intent start = new Intent().putExtra("intFormat", 8);
        for (String tag : new String[] {"Title", "Artist", "Description", "Album", "Track", "Year", "Genre", "Copyright", "Comment"})
        {
            // An empty string means no earlier value for that tag.
            start.putExtra("selected" + tag, "");
        }
        return start;
    }

    @Test
    public void savesTagsAndCoverImage() throws Exception
    {
        File cover = cover();
        MetaTags screen = Robolectric.buildActivity(MetaTags.class, start()).setup().get();

        screen.findViewById(R.id.bImage).performClick();
        // The image button starts its chooser for a result; the faked result is matched to that
        // same intent.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        ((EditText) screen.findViewById(R.id.eTitle)).setText("Evening song");
        screen.findViewById(R.id.button1).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Evening song", result.getStringExtra("metaTitle"));
        // An untouched field comes back as an empty string, not null.
        assertEquals("", result.getStringExtra("metaArtist"));
        assertEquals(cover.getPath(), result.getStringExtra("metaImage"));
    }

    @Test
    public void rotationKeepsCoverArtAndImage() throws Exception
    {
        String cover = cover().getPath();
        // recreate() destroys and rebuilds the screen as a rotation does, after the image came in
        // through selectedImage.
        MetaTags screen = Robolectric.buildActivity(MetaTags.class, start().putExtra("selectedImage", cover)).setup().recreate().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lImage).getVisibility());
        screen.findViewById(R.id.button1).performClick();
        assertEquals(cover, shadowOf(screen).getResultIntent().getStringExtra("metaImage"));
    }
}
