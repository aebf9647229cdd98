/*
 * Shows the end-user license agreement as read-only HTML with clickable links and returns the
 * user's choice to the caller. The two button handlers each put a boolean acceptedEULA extra in
 * the result, with RESULT_OK for accepting and RESULT_CANCELED for refusing, then finish; Back is
 * swallowed, so those buttons are the only way out.
 */
package com.garsalor.tc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class AppEULA extends AppCompatActivity
{
    EditText tEULA;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_eul);

        tEULA = (EditText) findViewById(R.id.tEULAText);
        // Removing the key listener stops typing into the field, while it still shows and scrolls
        // the text.
        tEULA.setKeyListener(null);
        tEULA.setText(Html.fromHtml(getString(R.string.eula_text)));
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps.
        tEULA.setMovementMethod(LinkMovementMethod.getInstance());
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming Back keeps the activity from closing with a result that lacks the acceptedEULA
        // extra.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void acceptedEULA(View v)
    {
        Intent outputIntent = new Intent();
        outputIntent.putExtra("acceptedEULA", true);
        setResult(RESULT_OK, outputIntent);
        finish();
    }

    public void donotacceptedEULA(View v)
    {
        Intent outputIntent = new Intent();
        outputIntent.putExtra("acceptedEULA", false);
        setResult(RESULT_CANCELED, outputIntent);
        finish();
    }
}
