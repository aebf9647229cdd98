package com.garsalor.tc;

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

    @Test
    public void typedCommandRunsAndShowsReport() throws Exception
    {
        File wav = new File(tmp.getRoot(), "tone.wav");
        File mp3 = new File(tmp.getRoot(), "out.mp3");
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=1", wav.getPath())
                .redirectErrorStream(true).start();
        assertTrue(p.waitFor() == 0);

        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, FFmpegCLI.class).putExtra("NATIVE_LIB_PATH", tmp.getRoot().getPath());
        FFmpegCLI cli = Robolectric.buildActivity(FFmpegCLI.class, start).setup().get();
        ((EditText) cli.findViewById(R.id.editText1)).setText("-i " + wav + " " + mp3);
        cli.findViewById(R.id.button2).performClick();

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FFsummoner.class, service).create().startCommand(0, 1);

        EditText output = cli.findViewById(R.id.editText2);
        for (int i = 0; i < 300 && !(output.getText().toString().contains("Statistics") && mp3.exists()); i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(output.getText().toString(), output.getText().toString().contains("Statistics"));
        assertTrue(mp3.length() > 0);
    }
}
