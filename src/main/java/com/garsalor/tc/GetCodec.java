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

/**
 * Reads /proc/cpuinfo, reports the detected CPU and opens the store page of the matching codec
 * package.
 */
public class GetCodec extends AppCompatActivity
{
    /**
     * 0 NEON, 1 ARMv7, 2 ARMv6, 3 ARMv5, 4 x86, 5 MIPS, 6 ARMv8; -1 means nothing matched.
     */
    int ARMv = -1;
    String larm = null, sarm = null, playLink = null, fullLink = null;
    Button bOpenLink;
    TextView tMain;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_codec);

        bOpenLink = (Button) findViewById(R.id.button1);
        tMain = (TextView) findViewById(R.id.textView1);

        sarm = getCPUi();
        // The checks run in order and a later match overwrites an earlier one, so ARMv8 beats x86,
        // which beats ARMv5, ARMv6 and ARMv7. Matching is case-sensitive.
        if (sarm.contains("ARMv7") || sarm.contains("neon"))
        {
            ARMv = 0;
            larm = "ARMv7 " + getString(R.string.with_neon_support);
        }
        // Downgrades the result of the check above to plain ARMv7 when "neon" is absent.
        if (sarm.contains("ARMv7") && !sarm.contains("neon"))
        {
            ARMv = 1;
            larm = "ARMv7";
        }
        if (sarm.contains("ARMv6"))
        {
            ARMv = 2;
            larm = "ARMv6";
        }
        if (sarm.contains("ARMv5"))
        {
            ARMv = 3;
            larm = "ARMv5";
        }
        else
        {
            if (sarm.contains("v5l"))
            {
                ARMv = 3;
                larm = "ARMv5";
            }
        }
        // Any of Intel, intel, amd or AMD selects x86 and overrides every ARM result above.
        if (sarm.contains("Intel"))
        {
            ARMv = 4;
            larm = "x86";
        }
        else
        {
            if (sarm.contains("intel"))
            {
                ARMv = 4;
                larm = "x86";
            }
            else
            {
                if (sarm.contains("amd"))
                {
                    ARMv = 4;
                    larm = "x86";
                }
                else
                {
                    if (sarm.contains("AMD"))
                    {
                        ARMv = 4;
                        larm = "x86";
                    }
                }
            }
        }
        // Checked last, so an "asimd" or "aarch64" marker wins even if "neon" or a vendor name
        // also appears.
        if (sarm.contains("ARMv8"))
        {
            ARMv = 6;
            larm = "ARMv8";
        }
        else if (sarm.contains("AArch64"))
        {
            ARMv = 6;
            larm = "ARMv8";
        }
        else if (sarm.contains("aarch64"))
        {
            ARMv = 6;
            larm = "ARMv8";
        }
        else if (sarm.contains("armv8"))
        {
            ARMv = 6;
            larm = "ARMv8";
        }
        else if (sarm.contains("asimd"))
        {
            ARMv = 6;
            larm = "ARMv8";
        }
        else if (sarm.contains("ASIMD"))
        {
            ARMv = 6;
            larm = "ARMv8";
        }
        // larm is still null when nothing matched, and the formatted text then shows "null".
        tMain.setText(String.format(getString(R.string.get_codec_text), getString(R.string.app_name), larm));
        switch (ARMv)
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
            // Covers -1 (no match) and falls back to the NEON package.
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
        // The market: scheme needs a store app; without one, startActivity throws and the web page
        // opens instead.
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

        // RESULT_OK is returned once a page has been opened, regardless of which link was used.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public String getCPUi()
    {
        String result = "";

        try
        {
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line = null;
            String rline = null;

            // The error stream is only read once standard output is exhausted
            while ((line = in.readLine()) != null || (rline = error.readLine()) != null)
            {
                // Lines are joined with no separator. While stdout lasts, rline is null. Example:
                // stdout "a","b" and empty stderr give "a - nullb - null".
                result += line + " - " + rline;
            }
            process.destroy();
        }
        catch (IOException e)
        {
            // On failure the result may be partial or empty; an empty string matches nothing and
            // ARMv stays -1.
            e.printStackTrace();
        }

        return result;
    }
}
