/*
 * Creates folders under Robolectric's external storage, then opens SelectOutput with an input path
 * and format 8. The test drives the folder chooser dialog through its ListView. An item click
 * enters a folder, the looper idle lets the list refill, and OK hands that folder back to the
 * screen. The screen's returned path joins the folder with the input's base name and the new
 * extension.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * SelectOutput's folder button opens the folder chooser; going into a folder and pressing OK puts
 * that folder into the output path the screen returns.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserDialogTest
{
    @Test
    public void chosenFolderGoesIntoOutputPath() throws Exception
    {
        File storage = Environment.getExternalStorageDirectory();
        File music = new File(storage, "Music");
        // Inner gives Music a child, so the refilled list can be checked. Other gives the root a
        // second entry.
        new File(music, "Inner").mkdirs();
        new File(storage, "Other").mkdirs();

        Intent start = new Intent().putExtra("inputPath", "/nowhere/in/song.wav").putExtra("intFormat", 8);
        SelectOutput screen = Robolectric.buildActivity(SelectOutput.class, start).setup().get();
        screen.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // The Music entry is found by name rather than by an assumed position.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if ("Music".equals(list.getAdapter().getItem(i)))
            {
                position = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 1 being Inner shows that the list now holds Music's contents.
        assertEquals("Inner", list.getAdapter().getItem(1));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.button2).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // song.wav with format 8 becomes song.mp3 in the chosen folder; the input's own folder is
        // dropped.
        assertEquals(music.getAbsolutePath() + "/song.mp3", result.getStringExtra("returnString"));
    }
}
