package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
 * returned by Save.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaTagsTest
{
    @Test
    public void savesTagsAndCoverImage() throws Exception
    {
        File cover = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(cover))
        {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent start = new Intent().putExtra("intFormat", 8);
        for (String tag : new String[] {"Title", "Artist", "Description", "Album", "Track", "Year", "Genre", "Copyright", "Comment"})
        {
            start.putExtra("selected" + tag, "");
        }
        MetaTags screen = Robolectric.buildActivity(MetaTags.class, start).setup().get();

        screen.findViewById(R.id.bImage).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        ((EditText) screen.findViewById(R.id.eTitle)).setText("Evening song");
        screen.findViewById(R.id.button1).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Evening song", result.getStringExtra("metaTitle"));
        assertEquals("", result.getStringExtra("metaArtist"));
        assertEquals(cover.getPath(), result.getStringExtra("metaImage"));
    }
}
