/*
 * Identifies the device's processor family from the text of /proc/cpuinfo and sends the user to
 * the store page of the matching codec build. onCreate reads the CPU text through getCPUi, runs a
 * series of substring tests that each overwrite cpuType and cpuName, shows the name in a formatted
 * message, and maps cpuType to a market: URI and an https fallback. openLink opens one of them and
 * finishes with RESULT_OK, while the Up button finishes with RESULT_CANCELED.
 */
package com.garsalor.tc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GetCodec extends AppCompatActivity
{
    /**
     * Stays -1 when no test matches, and the switch below sends that to the default build.
     */
    int cpuType = -1;
    String cpuName = null, cpuInfo = null, playLink = null, fullLink = null;
    Button bOpenLink;
    TextView tMain;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_codec);

        bOpenLink = (Button) findViewById(R.id.button1);
        tMain = (TextView) findViewById(R.id.textView1);

        cpuInfo = getCPUi();
        // Later tests overwrite earlier ones, so their order decides ties: text with ARMv7 and
        // neon ends as type 0, ARMv7 alone is set to 0 here and then to 1 by the next test, and a
        // neon flag alone still gives 0.
        if (cpuInfo.contains("ARMv7") || cpuInfo.contains("neon"))
        {
            cpuType = 0;
            cpuName = "ARMv7 " + getString(R.string.with_neon_support);
        }
        if (cpuInfo.contains("ARMv7") && !cpuInfo.contains("neon"))
        {
            cpuType = 1;
            cpuName = "ARMv7";
        }
        if (cpuInfo.contains("ARMv6"))
        {
            cpuType = 2;
            cpuName = "ARMv6";
        }
        if (cpuInfo.contains("ARMv5"))
        {
            cpuType = 3;
            cpuName = "ARMv5";
        }
        else
        {
            if (cpuInfo.contains("v5l"))
            {
                cpuType = 3;
                cpuName = "ARMv5";
            }
        }
        // The vendor tests are case-sensitive, so each spelling is checked separately; any match
        // gives type 4.
        if (cpuInfo.contains("Intel"))
        {
            cpuType = 4;
            cpuName = "x86";
        }
        else
        {
            if (cpuInfo.contains("intel"))
            {
                cpuType = 4;
                cpuName = "x86";
            }
            else
            {
                if (cpuInfo.contains("amd"))
                {
                    cpuType = 4;
                    cpuName = "x86";
                }
                else
                {
                    if (cpuInfo.contains("AMD"))
                    {
                        cpuType = 4;
                        cpuName = "x86";
                    }
                }
            }
        }
        // These run last, so a 64-bit match wins over every earlier result; text containing both
        // Intel and aarch64 ends as type 6.
        if (cpuInfo.contains("ARMv8"))
        {
            cpuType = 6;
            cpuName = "ARMv8";
        }
        else if (cpuInfo.contains("AArch64"))
        {
            cpuType = 6;
            cpuName = "ARMv8";
        }
        else if (cpuInfo.contains("aarch64"))
        {
            cpuType = 6;
            cpuName = "ARMv8";
        }
        else if (cpuInfo.contains("armv8"))
        {
            cpuType = 6;
            cpuName = "ARMv8";
        }
        else if (cpuInfo.contains("asimd"))
        {
            cpuType = 6;
            cpuName = "ARMv8";
        }
        else if (cpuInfo.contains("ASIMD"))
        {
            cpuType = 6;
            cpuName = "ARMv8";
        }
        // cpuName is still null when nothing matched, and the formatted text then shows "null".
        tMain.setText(String.format(getString(R.string.get_codec_text), getString(R.string.app_name), cpuName));
        // Each case pairs a market: URI for an installed store app with the same page on the web.
        switch (cpuType)
        {
            case 0: // Neon
                playLink = "market://details?id=com.garsalor.tc.armv7neon";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.armv7neon";
                break;
            case 1: // armv7
                playLink = "market://details?id=com.garsalor.tc.armv7";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.armv7";
                break;
            case 2: // armv6
                playLink = "market://details?id=com.garsalor.tc.armv6";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.armv6";
                break;
            case 3: // armv5
                playLink = "market://details?id=com.garsalor.tc.armv5";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.armv5";
                break;
            case 4: // x86
                playLink = "market://details?id=com.garsalor.tc.x86";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.x86";
                break;
            case 5: // MIPS
                playLink = "market://details?id=com.garsalor.tc.mips";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.mips";
                break;
            case 6: // 64bit
                playLink = "market://details?id=com.garsalor.tc.armv8";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.armv8";
                break;
            default:
                playLink = "market://details?id=com.garsalor.tc.armv7neon";
                fullLink = "https://play.google.com/store/apps/details?id=com.garsalor.tc.armv7neon";
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean b = false;
        switch (item.getItemId())
        {
            // Up in the action bar returns RESULT_CANCELED, telling the caller that no store page
            // was opened.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    public void openLink(View v)
    {
        // The market: scheme needs an app that handles it; without one, startActivity throws
        // ActivityNotFoundException and the https address is opened instead.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playLink));
        try
        {
            startActivity(browserIntent);
        }
        catch (ActivityNotFoundException anfe)
        {
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullLink));
            startActivity(browserIntent);
        }

        // The result is RESULT_OK once a page has been launched, whichever of the two addresses
        // was used.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public String getCPUi()
    {
        String result = "";

        try
        {
            // Runs cat as a separate process and collects its output and error text into one
            // string.
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line = null;
            String rline = null;

            // The error stream is only read once standard output is exhausted
            while ((line = in.readLine()) != null || (rline = error.readLine()) != null)
            {
                // Each pass appends both readers' latest values separated by " - ", and the
                // substring tests in onCreate only look for words inside this combined text.
                result += line + " - " + rline;
            }
            // The process is destroyed once both streams end; its exit status is not checked.
            process.destroy();
        }
        catch (IOException e)
        {
            // On failure the result may be partial or empty; an empty string matches nothing and
            // cpuType stays -1.
            e.printStackTrace();
        }

        return result;
    }
}
