/*
 * Drives FFmpegCLI with real ffmpeg. The screen is opened with the temp folder as NATIVE_LIB_PATH.
 * A command is typed, the Execute/Abort button is pressed, and the service intent it queued is run
 * by hand through FFsummoner. The output box is then polled, idling the main looper, until a given
 * report text appears. press must come before runService, because the service intent is taken from
 * the shadow application's queue of started services.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * A command typed into the command line screen runs through FFsummoner and the native library:
 * the output file appears and the output box shows the end of ffmpeg's report.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegCLITest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();

    File tone() throws Exception
    {
        File wav = new File(tmp.getRoot(), "tone.wav");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", wav.getPath())
                .redirectErrorStream(true).start();
        assertTrue(p.waitFor() == 0);
        return wav;
    }

    ActivityController<FFmpegCLI> open()
    {
        Intent start = new Intent(app, FFmpegCLI.class).putExtra("NATIVE_LIB_PATH", tmp.getRoot().getPath());
        return Robolectric.buildActivity(FFmpegCLI.class, start).setup();
    }

    /** Types the command and presses Execute (or Abort); returns the service intent it started. */
    Intent press(FFmpegCLI cli, String command)
    {
        ((EditText) cli.findViewById(R.id.editText1)).setText(command);
        // The same button sends a run or a stop, depending on whether a run is going.
        cli.findViewById(R.id.button2).performClick();
        return shadowOf(app).getNextStartedService();
    }

    static void runService(Intent service)
    {
        Robolectric.buildService(FFsummoner.class, service).create().startCommand(0, 1);
    }

    static String waitForOutput(FFmpegCLI cli, String text) throws Exception
    {
        EditText output = cli.findViewById(R.id.editText2);
        // Polls up to 300 times every 100 ms, about 30 s. It returns the text either way, so
        // callers assert on it.
        for (int i = 0; i < 300 && !output.getText().toString().contains(text); i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return output.getText().toString();
    }

    @Test
    public void typedCommandRunsAndShowsReport() throws Exception
    {
        File wav = tone();
        File mp3 = new File(tmp.getRoot(), "out.mp3");
        FFmpegCLI cli = open().get();
        runService(press(cli, "-i " + wav + " " + mp3));

        String output = waitForOutput(cli, "Statistics");
        assertTrue(output, output.contains("Statistics"));
        assertTrue(mp3.length() > 0);
    }

    @Test
    public void reportMissingOrEmptyAtFirstPollIsReadLater() throws Exception
    {
        File wav = tone();
        // This is the log file the test controls: first absent, then present but empty, before the
        // run is started.
        File log = new File(app.getApplicationInfo().dataDir, "log/hypkis.log");
        for (boolean empty : new boolean[] {false, true})
        {
            log.getParentFile().mkdirs();
            // On the first pass the file must not exist; on the second it is created empty.
            assertTrue(empty ? log.createNewFile() : !log.exists());
            FFmpegCLI cli = open().get();
            Intent service = press(cli, "-i " + wav + " " + new File(tmp.getRoot(), empty + ".mp3"));
            // The 1.5 s pause before starting the service means the screen first finds the log
            // missing or empty. The report must still show up later.
            Thread.sleep(1500);
            runService(service);
            String output = waitForOutput(cli, "Statistics");
            assertTrue(output, output.contains("Statistics"));
            // Deleted so that the next pass starts from the state it asserts.
            log.delete();
        }
    }

    @Test
    public void unknownOptionEndsTheRun() throws Exception
    {
        FFmpegCLI cli = open().get();
        runService(press(cli, "-foo bar"));
        waitForOutput(cli, "Option not found");
        Thread.sleep(100);

        // Once the failed run has ended, the button acts as Execute again and sends command 0.
        assertEquals(0, press(cli, "-foo bar").getIntExtra("FFSUMMONER_COMMAND", -1));
    }

    @Test
    public void abortAfterRotationStopsTheRunAndThePolling() throws Exception
    {
        // Recreated before use, so the lib path must survive the configuration change for both the
        // run intent and the stop intent.
        FFmpegCLI cli = open().recreate().get();
        // -re makes the 30 s source take real time, so the run is still going when Abort is
        // pressed.
        Intent run = press(cli, "-re -f lavfi -i sine=d=30 -f null -");
        assertEquals(tmp.getRoot().getPath(), run.getStringExtra("FFSUMMONER_LIB_PATH"));
        runService(run);
        waitForOutput(cli, "Output #0");

        // Pressed during a run, the button sends command 1; the typed text does not matter.
        Intent stop = press(cli, "");
        assertEquals(1, stop.getIntExtra("FFSUMMONER_COMMAND", -1));
        assertEquals(tmp.getRoot().getPath(), stop.getStringExtra("FFSUMMONER_LIB_PATH"));
        runService(stop);
        // The polling thread must end within 3 s of the stop.
        cli.pollThread.join(3000);
        assertFalse(cli.pollThread.isAlive());
    }
}
