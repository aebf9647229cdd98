/*
 * Works the Settings screen through its PreferenceFragment's list view as a user would, then
 * presses Back and answers the dialog. The main looper is idled after each step so that fragment
 * work and dialogs run.
 */
package com.garsalor.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A setting ticked off on the Settings screen is stored, and leaving the screen offers a restart
 * that relaunches the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    @Test
    public void changedSettingIsStoredAndOffersRestart()
    {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment fills the activity's content view, so that is where it is found.
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = prefs.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Rows are matched to VIBRATE by identity with the preference object and then clicked,
            // which toggles it.
            if (list.getAdapter().getItem(i) == prefs.findPreference("VIBRATE"))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        // The lookup defaults to true, so false proves the stored value was turned off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("VIBRATE", true));

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The question is a support-library AlertDialog, so it is fetched as the latest plain
        // dialog and cast.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        // Yes finishes Settings and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rotationKeepsThePreferences()
    {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        // recreate() rebuilds the activity as a rotation would; the preference must still be found
        // in the new fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment prefs = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(prefs.findPreference("VIBRATE"));
    }
}
