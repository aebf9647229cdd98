/*
 * Installs a codec pack that matches the JVM's architecture, launches MainActivity from the
 * launcher intent, and follows at most one started screen. The title and the text of the visible
 * views of the screen that ends up shown are collected depth first and printed.
 */
package com.garsalor.tc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host: does the host's part (a codec pack installed, as the
 * store would), starts MainActivity as the launcher does and prints what the first screen shows.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pack = new PackageInfo();
        // aarch64 hosts get the armv8 pack name, and all others get the x86 one.
        pack.packageName = System.getProperty("os.arch").contains("aarch64") ? "com.garsalor.tc.armv8" : "com.garsalor.tc.x86";
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pack.packageName;
        // The JVM's java.library.path is used as the native library folder as it stands, even if
        // it lists several folders.
        pack.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path");
        shadowOf(app.getPackageManager()).installPackage(pack);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity shown = main;
        // On a first start the licence is the started screen; it is built and printed in place of
        // MainActivity.
        if (next != null)
        {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
        }
        StringBuilder text = new StringBuilder("== " + shown.getTitle() + " ==\n");
        collect(shown.getWindow().getDecorView(), text);
        System.out.println(text);
    }

    private static void collect(View v, StringBuilder text)
    {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Buttons are TextViews too, so their labels are printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            text.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                collect(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
