/*
 * Tests CutFile with a real 3 s wav written by host ffmpeg. The screen is opened with the temp
 * folder as libPath, every start and end extra set to 0, and an empty size. The controller field
 * keeps the activity's lifecycle so tests can recreate or stop it. press clicks a NumberPicker's
 * package-visible buttons directly. Results are read from the shadow's result code and intent
 * after bSave.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The cut screen probes a 3 s tone through the native library, shows its length, and returns the
 * start and end set with the pickers and the size typed by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class CutFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<CutFile> controller;

    private CutFile open() throws Exception
    {
        File wav = new File(tmp.getRoot(), "tone.wav");
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=3", wav.getPath())
                .redirectErrorStream(true).start();
        // Only the exit code is checked; the output is merged and never read.
        assertEquals(0, p.waitFor());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CutFile.class)
                .putExtra("selectedMedia", wav.getPath()).putExtra("libPath", tmp.getRoot().getPath())
                .putExtra("selectedStartH", 0).putExtra("selectedStartM", 0).putExtra("selectedStartS", 0)
                .putExtra("selectedEndH", 0).putExtra("selectedEndM", 0).putExtra("selectedEndS", 0)
                .putExtra("selectedSize", "");
        controller = Robolectric.buildActivity(CutFile.class, start).setup();
        return controller.get();
    }

    private static void assertCancelled(Timer timer)
    {
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so a timer that
        // is still live fails this assertion. The 60000 ms delay means an accepted task would not
        // run during the test.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask()
        {
            public void run()
            {
            }
        }, 60000));
    }

    private static void press(NumberPicker picker, boolean plus, int times)
    {
        // Each click steps the picker by one, within its 0 floor and any enabled maximum.
        for (int i = 0; i < times; i++)
        {
            (plus ? picker.bPlus : picker.bMinus).performClick();
        }
    }

    @Test
    public void showsLengthAndReturnsChosenCut() throws Exception
    {
        CutFile cut = open();
        TextView duration = cut.findViewById(R.id.tDuration);
        // The length text must equal secondToTime(3, ...) with the app's unit words, so a 3 s file
        // shows only the seconds part.
        assertEquals(Utils.secondToTime(3, cut.getString(R.string.years), cut.getString(R.string.months),
                cut.getString(R.string.weeks), cut.getString(R.string.days), cut.getString(R.string.hours),
                cut.getString(R.string.minutes), cut.getString(R.string.seconds)), duration.getText().toString());

        // Start steps from 0 to 1. The end picker starts at the file's 3 s, as the returned 2
        // shows, since a minus from 0 would do nothing.
        press((NumberPicker) cut.findViewById(R.id.nSecondsStart), true, 1);
        press((NumberPicker) cut.findViewById(R.id.nSecondsEnd), false, 1);
        ((EditText) cut.findViewById(R.id.eSize)).setText("1.5");
        cut.findViewById(R.id.bSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        Intent result = shadowOf(cut).getResultIntent();
        assertEquals(1, result.getIntExtra("selectedStartS", -1));
        assertEquals(2, result.getIntExtra("selectedEndS", -1));
        assertEquals(0, result.getIntExtra("selectedEndM", -1));
        assertEquals("1.5", result.getStringExtra("selectedSize"));
    }

    @Test
    public void startAfterEndIsRefused() throws Exception
    {
        CutFile cut = open();
        // Start 2 against end 1 puts start after end, so Save shows the toast and neither finishes
        // nor sets a result.
        press((NumberPicker) cut.findViewById(R.id.nSecondsStart), true, 2);
        press((NumberPicker) cut.findViewById(R.id.nSecondsEnd), false, 2);
        cut.findViewById(R.id.bSave).performClick();

        assertEquals(cut.getString(R.string.cut_start_greater_end), ShadowToast.getTextOfLatestToast());
        assertFalse(cut.isFinishing());
        assertNull(shadowOf(cut).getResultIntent());
    }

    @Test
    public void rotationKeepsMediaAndChosenStart() throws Exception
    {
        CutFile cut = open();
        press((NumberPicker) cut.findViewById(R.id.nSecondsStart), true, 1);
        // Both mediaDuration 3 and the start picker's value 1 must come back after recreate.
        cut = controller.recreate().get();

        assertEquals(3, cut.mediaDuration);
        assertEquals(1, ((NumberPicker) cut.findViewById(R.id.nSecondsStart)).value);
    }

    @Test
    public void restartAndLeavingAfterStopCancelTheUpdateTimer() throws Exception
    {
        CutFile cut = open();
        cut.findViewById(R.id.bPlay).performClick();
        // pUpdate holds the timer that play starts, and restart must cancel this one when it
        // replaces it.
        Timer first = cut.pUpdate;
        cut.findViewById(R.id.bRestart).performClick();
        assertCancelled(first);

        cut.findViewById(R.id.bStop).performClick();
        cut.findViewById(R.id.bExit).performClick();
        // Leaving after a stop must also cancel whatever timer pUpdate holds by then.
        controller.pause().stop().destroy();
        assertCancelled(cut.pUpdate);
    }
}
