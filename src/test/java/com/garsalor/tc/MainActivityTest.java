/*
 * Drives MainActivity under Robolectric as a user and the system would. Each started screen is
 * popped from the shadow's queue of started intents, built from that intent, clicked, and its
 * result handed back with receiveResult. The tests keep one order: install the codec pack before
 * building MainActivity, answer the licence first because it is the first intent started, and only
 * then read later intents such as GetCodec or an options screen.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The main screen: the licence on first start, the missing codec pack, and a round trip through
 * an options screen and the output screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    Application app = RuntimeEnvironment.getApplication();

    /** Answers the licence screen MainActivity opened, as a user taps one of its buttons. */
    static void answerEula(MainActivity main, int button)
    {
        // Pops the oldest started intent, so this must come before any other
        // getNextStartedActivity call on the same MainActivity.
        Intent eula = shadowOf(main).getNextStartedActivity();
        assertEquals(AppEULA.class.getName(), eula.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AppEULA.class, eula).setup().get();
        screen.findViewById(button).performClick();
        shadowOf(main).receiveResult(eula, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * With this package in the shadow package manager, accepting the licence starts no GetCodec
     * screen; without it, GetCodec follows.
     */
    static void installCodecPack(Application app)
    {
        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.garsalor.tc.x86";
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pack.packageName;
        pack.applicationInfo.nativeLibraryDir = "/codec/lib";
        shadowOf(app.getPackageManager()).installPackage(pack);
    }

    /** Feeds the result of the screen an intent started back to MainActivity. */
    static void finishScreen(MainActivity main, Intent started, Activity screen)
    {
        // Must run after the screen's closing click, since the shadow reports only the result set
        // so far.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void firstStartAsksForTheLicence()
    {
        // Installed first so that the third activity below starts neither the licence nor
        // GetCodec, and the null check holds.
        installCodecPack(app);
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(declined, R.id.bDecline);
        assertTrue(declined.isFinishing());

        MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(accepted, R.id.bAccept);
        assertFalse(accepted.isFinishing());
        assertTrue(accepted.findViewById(R.id.bConvert).isShown());
        // Accepted once, the licence is not asked again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second instance stored the acceptance, so nothing is started.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void missingCodecPackOpensGetCodec()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(main, R.id.bAccept);
        // answerEula already took the licence intent, so this is the next one.
        Intent getCodec = shadowOf(main).getNextStartedActivity();
        assertEquals(GetCodec.class.getName(), getCodec.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(GetCodec.class, getCodec).setup().get();
        screen.findViewById(R.id.button1).performClick();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
    }

    @Test
    public void optionsRoundTrip()
    {
        installCodecPack(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(main, R.id.bAccept);

        main.findViewById(R.id.bSelectFile).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/media/in/tone.wav"))));
        assertTrue(main.findViewById(R.id.bRecent1).isShown());

        ((Spinner) main.findViewById(R.id.sFormat)).setSelection(8);
        // Format position 8, set on the spinner above, yields MP3 in the assertions below; -1 is
        // the bit rate for no earlier choice.
        main.findViewById(R.id.bAudio).performClick();
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals(8, audio.getIntExtra("intFormat", 0));
        assertEquals(-1, audio.getIntExtra("selectedAudioBitRate", 0));
        AudioOptions screen = Robolectric.buildActivity(AudioOptions.class, audio).setup().get();
        ((Spinner) screen.findViewById(R.id.sBitrate)).setSelection(5);
        // Saves with bit rate position 5, which finishScreen turns into audioOpts of libmp3lame at
        // 128k.
        screen.findViewById(R.id.bSave).performClick();
        finishScreen(main, audio, screen);
        assertTrue(main.audioOpts, main.audioOpts.contains("-c:a libmp3lame -b:a 128k"));

        main.findViewById(R.id.bAudio).performClick();
        // Reopening passes back the saved position 5 instead of -1.
        assertEquals(5, shadowOf(main).getNextStartedActivity().getIntExtra("selectedAudioBitRate", 0));

        // commit() writes synchronously, so the output click below reads the new folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("OUTPUT_SAMEASINPUT", false)
                .putString("OUTPUT_FOLDER", "/media/out/").commit();
        main.findViewById(R.id.bOutput).performClick();
        Intent output = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectOutput.class.getName(), output.getComponent().getClassName());
        // The path joins the folder from the preferences, the input's base name and the format's
        // extension: /media/out/ + tone + .mp3.
        assertEquals("/media/out/tone.mp3", output.getStringExtra("inputPath"));
    }

    @Test
    public void reopenedFileLeadsTheRecentFiles()
    {
        installCodecPack(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerEula(main, R.id.bAccept);
        // a.wav is added first and last, to check that a reopened file moves up instead of taking
        // two buttons.
        String[] paths = {"/m/a.wav", "/m/b.wav", "/m/c.wav", "/m/d.wav", "/m/a.wav"};
        for (int i = 0; i < paths.length; i++)
        {
            main.db.addFile(paths[i], "2026-01-0" + (i + 1) + " 10:00:00");
        }
        main.showRecentFiles();
        // Newest first: a.wav by its second opening, then d and c; b drops off because there are
        // only three buttons, and a.wav is listed once.
        assertEquals("/m/a.wav", ((Button) main.findViewById(R.id.bRecent1)).getText().toString());
        assertEquals("/m/d.wav", ((Button) main.findViewById(R.id.bRecent2)).getText().toString());
        assertEquals("/m/c.wav", ((Button) main.findViewById(R.id.bRecent3)).getText().toString());
    }
}
