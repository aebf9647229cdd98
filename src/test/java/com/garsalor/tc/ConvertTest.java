/*
 * These are end-to-end tests that run real ffmpeg and ffprobe processes on the host to make and
 * inspect media, while MainActivity and FFsummoner run under Robolectric. Before each test, setup
 * installs the codec pack and accepts the EULA through MainActivityTest helpers; afterwards the
 * static stream list is cleared. A test picks a file, which starts the probe service, then sets
 * options through the option screens. It then converts, waits on the main looper until the run
 * ends, reads the progress text and probes the output file. Robolectric does not run services the
 * activity starts, so each one is built and started by hand.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The probe of the input's streams and conversions through MainActivity, FFsummoner and Debian's
 * ffmpeg behind the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    /**
     * This is the intent that opened the last options screen, kept so that save can hand that
     * screen's result back to main.
     */
    Intent started;

    @Before
    public void startMain()
    {
        MainActivityTest.installCodecPack(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.answerEula(main, R.id.bAccept);
    }

    @After
    public void clearStreams()
    {
        MainActivity.sList = null;
    }

    /**
     * Runs a host command with stderr merged into stdout. If the exit code is not 0, the test
     * fails and shows that output.
     */
    static String run(String... cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read in full before waitFor, so a process that prints a lot cannot block
        // on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A wav of the given lavfi sources made by ffmpeg, one audio stream each. */
    File media(String name, String... sources) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        for (String source : sources)
        {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", source));
        }
        for (int i = 0; i < sources.length; i++)
        {
            // Each source is its own lavfi input. Mapping each input's audio keeps every source as
            // a separate stream, where ffmpeg's default picks only one audio stream. For example,
            // two sources give -map 0:a -map 1:a.
            cmd.addAll(Arrays.asList("-map", i + ":a"));
        }
        cmd.add(file.getPath());
        run(cmd.toArray(new String[0]));
        return file;
    }

    /** Picks the file in the chooser and runs the probe it starts. */
    void pick(File file)
    {
        main.findViewById(R.id.bSelectFile).performClick();
        // The chooser's result is delivered by hand, since no real picker runs.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runService();
        // A missing file has length 0, so the wait ends at once instead of running out its full
        // time for a list that never comes.
        waitFor(() -> MainActivity.sList != null || file.length() == 0);
    }

    void runService()
    {
        // The arguments are flags 0 and start id 1.
        Robolectric.buildService(FFsummoner.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier done)
    {
        // Polls every 100 ms up to 300 times, about 30 s. Between polls it idles the main looper
        // so results posted from the worker reach the activity. When time runs out it returns
        // without failing, and the caller's assertion reports the problem.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early.
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens an options screen from the main screen, lets it be filled and saves it. */
    <T extends Activity> T openScreen(int button, Class<T> screenClass)
    {
        main.findViewById(button).performClick();
        started = shadowOf(main).getNextStartedActivity();
        // setup runs create through resume, and the idle lets posted work fill in the screen
        // before the test edits it.
        T screen = Robolectric.buildActivity(screenClass, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    void save(Activity screen, int button)
    {
        screen.findViewById(button).performClick();
        MainActivityTest.finishScreen(main, started, screen);
    }

    String convert()
    {
        main.findViewById(R.id.bConvert).performClick();
        runService();
        TextView progress = main.findViewById(R.id.tProgress);
        // The wait ends once main clears isConverting, after which the progress text holds the
        // final status.
        waitFor(() -> !main.isConverting);
        return progress.getText().toString();
    }

    static String probe(File file, String entries) throws Exception
    {
        // With default=nw=1, ffprobe prints bare key=value lines without section wrappers, for
        // example "channels=1".
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1", file.getPath());
    }

    @Test
    public void probeListsTheStreams() throws Exception
    {
        File two = new File(tmp.getRoot(), "two.mkv");
        // Two flac streams go into one mkv, with only the second tagged eng. This gives two list
        // entries, and the first has no language.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", "-f", "lavfi", "-i", "sine=f=880:d=1",
                "-map", "0", "-map", "1", "-c:a", "flac", "-metadata:s:a:1", "language=eng", two.getPath());
        pick(two);
        assertEquals(2, MainActivity.sList.size());
        for (StreamInfo stream : MainActivity.sList)
        {
            assertEquals(1, stream.getType());
            assertEquals("flac", stream.getCodec());
        }
        assertEquals(1, MainActivity.sList.get(1).getTag());
        assertEquals("44100 Hz, mono, s16 (default)", MainActivity.sList.get(0).getOther_infos());
        assertNull(MainActivity.sList.get(0).getLang());
        assertEquals("eng", MainActivity.sList.get(1).getLang());
    }

    @Test
    public void convertsWithAudioOptionsAndTags() throws Exception
    {
        pick(media("tone.wav", "sine=d=2"));
        ((Spinner) main.findViewById(R.id.sFormat)).setSelection(8);
        AudioOptions audio = openScreen(R.id.bAudio, AudioOptions.class);
        ((Spinner) audio.findViewById(R.id.sBitrate)).setSelection(3);
        save(audio, R.id.bSave);
        MetaTags meta = openScreen(R.id.bMeta, MetaTags.class);
        ((EditText) meta.findViewById(R.id.eTitle)).setText("My Song");
        save(meta, R.id.button1);

        assertTrue(convert().contains(app.getString(R.string.main_finished)));
        String info = probe(new File(tmp.getRoot(), "tone.mp3"), "stream=bit_rate:format_tags=title");
        // Bitrate selection 3 must appear as a 64000 bit/s stream, and the typed title must appear
        // as a format tag.
        assertTrue(info, info.contains("bit_rate=64000") && info.contains("TAG:title=My Song"));
    }

    @Test
    public void cutKeepsOneSecond() throws Exception
    {
        pick(media("tone.wav", "sine=d=3"));
        ((Spinner) main.findViewById(R.id.sFormat)).setSelection(4);
        main.findViewById(R.id.bCut).performClick();
        // The cut screen's result is fed in directly: start at 1 s, end at 2 s, and an empty size.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("selectedStartH", 0).putExtra("selectedStartM", 0).putExtra("selectedStartS", 1)
                .putExtra("selectedEndH", 0).putExtra("selectedEndM", 0).putExtra("selectedEndS", 2).putExtra("selectedSize", ""));

        assertTrue(convert().contains(app.getString(R.string.main_finished)));
        String info = probe(new File(tmp.getRoot(), "tone.flac"), "format=duration");
        // Strips the "duration=" prefix. The 0.9 to 1.1 window accepts a cut of about one second.
        double duration = Double.parseDouble(info.trim().substring("duration=".length()));
        assertTrue(info, duration > 0.9 && duration < 1.1);
    }

    @Test
    public void untickedStreamIsLeftOut() throws Exception
    {
        // ffmpeg alone would take the stereo stream, the first one.
        pick(media("two.mkv", "sine=d=1,pan=stereo|c0=c0|c1=c0", "sine=f=880:d=1"));
        ((Spinner) main.findViewById(R.id.sFormat)).setSelection(8);
        AudioOptions audio = openScreen(R.id.bAudio, AudioOptions.class);
        audio.findViewById(R.id.bSelectTracks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView tracks = dialog.findViewById(R.id.mList);
        // Unticking position 0, the stereo stream, must leave only the mono stream in the mp3, so
        // it reports channels=1.
        tracks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(audio, R.id.bSave);

        assertTrue(convert().contains(app.getString(R.string.main_finished)));
        assertEquals("channels=1\n", probe(new File(tmp.getRoot(), "two.mp3"), "stream=channels"));
    }

    @Test
    public void missingInputFails()
    {
        File missing = new File(tmp.getRoot(), "missing.wav");
        pick(missing);
        // The probe of a missing input yields no stream list. Converting must still report failure
        // and post exactly one notification.
        assertNull(MainActivity.sList);
        assertTrue(convert().contains(app.getString(R.string.main_failed)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    Intent realTimeRun(String output)
    {
        // -re reads the 1 s source at real time, so the first run is still going when the second
        // start command arrives.
        String[] argv = {"ffmpeg", "-re", "-f", "lavfi", "-i", "sine=d=1", new File(tmp.getRoot(), output).getPath()};
        return new Intent(app, FFsummoner.class).putExtra("FFSUMMONER_ARGV", argv);
    }

    @Test
    public void runsReleaseTheWakeLockAndStopTheService()
    {
        // The second run is started while the first, played in real time, holds the lock.
        ServiceController<FFsummoner> service = Robolectric.buildService(FFsummoner.class, realTimeRun("a.wav")).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Start id 2 delivers a second command to the same service instance.
        service.withIntent(realTimeRun("b.wav")).startCommand(0, 2);

        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Both the first run's lock and the latest lock must be released once the service stops
        // itself.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
