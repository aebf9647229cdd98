/*
 * Opens SelectOutput under Robolectric for a WAV input and MP3 format, reads the proposed folder
 * and name from its two fields, and answers its overwrite dialog through the main looper and
 * ShadowAlertDialog.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * SelectOutput proposes the input's folder and name; a typed name that already exists there is
 * returned only after the overwrite question is answered Yes. A rotation keeps the path and format.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectOutputTest
{
    @Test
    public void typedNameIsReturnedAfterOverwriteQuestion() throws Exception
    {
        // Each run gets a fresh folder named by nanoTime, so no file left from an earlier run can
        // trigger or hide the question.
        File folder = new File(System.getProperty("java.io.tmpdir"), "so-" + System.nanoTime());
        folder.mkdirs();
        // clip.mp3 exists, so typing clip below must lead to the overwrite question.
        new File(folder, "clip.mp3").createNewFile();

        Intent start = new Intent().putExtra("inputPath", folder + "/song.wav").putExtra("intFormat", 8);
        SelectOutput screen = Robolectric.buildActivity(SelectOutput.class, start).setup().get();
        // The folder keeps its trailing slash, and the name drops the .wav extension.
        assertEquals(folder + "/", ((EditText) screen.findViewById(R.id.editText1)).getText().toString());
        assertEquals("song", ((EditText) screen.findViewById(R.id.editText2)).getText().toString());

        ((EditText) screen.findViewById(R.id.editText2)).setText("clip");
        screen.findViewById(R.id.button2).performClick();
        // Lets the posted dialog show before it is looked up; the result stays unset until Yes is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getResultIntent());

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(folder + "/clip.mp3", shadowOf(screen).getResultIntent().getStringExtra("returnString"));
    }

    @Test
    public void rotationKeepsPathAndFormat()
    {
        // This folder is never created, so song.mp3 does not exist and Save returns at once
        // without a question.
        File folder = new File(System.getProperty("java.io.tmpdir"), "so-" + System.nanoTime());
        Intent start = new Intent().putExtra("inputPath", folder + "/song.wav").putExtra("intFormat", 8);
        SelectOutput screen = Robolectric.buildActivity(SelectOutput.class, start).setup().recreate().get();
        screen.findViewById(R.id.button2).performClick();
        assertEquals(folder + "/song.mp3", shadowOf(screen).getResultIntent().getStringExtra("returnString"));
    }
}
