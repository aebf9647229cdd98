/*
 * Lets the user choose where a converted file will be saved and hands the chosen path back to the
 * calling activity. onCreate reads the input path and a format index, either from the launch
 * extras or from the saved state. From the input path it derives a default folder and base name,
 * and it maps the format index to an extension. It also applies the theme colours. changeFolder
 * opens a directory chooser that rewrites the read-only folder field. save joins folder, name and
 * extension, asks before overwriting an existing file, and returns the path as the "returnString"
 * extra with RESULT_OK.
 */
package com.garsalor.tc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class SelectOutput extends AppCompatActivity {
	
	/**
	 * Defaults derived from the input path in onCreate; outputFolder keeps its trailing slash.
	 */
	String fileName, outputFolder;
	SharedPreferences preferences;
	String inputString;
	EditText eFolder, eFilename;
	TextView tFolder, tFilename, tFormat;
	Button bChangeFolder, bSave, beXit;
	String sExt;
	/**
	 * format indexes the extension table (0 to 18); theme is parsed from the THEME preference (0
	 * to 5); lastSlash is the index of the last '/' in the input path.
	 */
	int format, lastSlash, theme;
	RelativeLayout mLayout;
	
	/**
	 * Initial directory passed to the chooser; the chooser callback empties it again after each
	 * pick.
	 */
	String selectedPath;
	/**
	 * Set once lockScreenOrientation has run, so later calls keep the first lock.
	 */
	boolean mScreenOrientationLocked = false;
	
	// Spinner 
	int spinnerLayout; // keeps track of layout theme color
	
	private Tracker gTracker; // Analytics variable
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// content view
		setContentView(R.layout.activity_select_output);
		// Resets the per-screen state so values from an earlier instance are not reused.
		selectedPath = "";
		inputString = "";
		sExt = "";
		format = 0; 
		lastSlash = 0;
		theme = 0;
		
		// Analytics Setup
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		gTracker = application.getDefaultTracker();
		gTracker.setScreenName("SelectOutput Screen");
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Get info from the calling activity
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				inputString = null;
			} else {
				inputString = extras.getString("inputPath"); 
				format = extras.getInt("intFormat"); 
			}
		} else {
			// On restore the input path and format saved by onSaveInstanceState are read back.
			inputString = (String) savedInstanceState.getSerializable("STRING_I_NEED");
			format = savedInstanceState.getInt("intFormat");
		}
		
		// Figure out default filename and path from input file
		char[] inputChars = inputString.toCharArray();
		
		// Scans back from the last character to the final '/', e.g. "/sdcard/Movies/clip.mp4"
		// stops at index 14, the slash before "clip.mp4"; the scan also stops at index 0.
		lastSlash = inputString.length()-1;
		
		while(lastSlash>0 && inputChars[lastSlash] != '/') {
			lastSlash--;
		}
		
		// Everything after the last slash, e.g. "clip.mp4".
		String inputName = inputString.substring(lastSlash+1, inputString.length());
		
		// Only the last extension is stripped, so "clip.final.mp4" gives "clip.final". This is the
		// name of the text field.
		if (inputName.contains(".")) {
			fileName = inputName.substring(0, inputName.lastIndexOf(".")); // New Name
		} else {
			fileName = inputName;
		}
		
		// The folder keeps its trailing slash, e.g. "/sdcard/Movies/", because save appends the
		// file name directly.
		outputFolder = inputString.substring(0, lastSlash+1);
		
		// Get Preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		
		// The preference is stored as a string; any value other than "0" to "5" leaves theme at 0.
		String stringTheme = preferences.getString("THEME", "0");
		if (stringTheme.matches("0"))
			theme = 0;
		if (stringTheme.matches("1"))
			theme = 1;
		if (stringTheme.matches("2"))
			theme = 2;
		if (stringTheme.matches("3"))
			theme = 3;
		if (stringTheme.matches("4"))
			theme = 4;
		if (stringTheme.matches("5"))
			theme = 5;
		
		// Set spinner layout
		if (theme == 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {spinnerLayout = R.layout.spinner_white;}
		else spinnerLayout = android.R.layout.simple_spinner_item;
		
		// Initialize graphics
		mLayout = (RelativeLayout) findViewById(R.id.outputLayout);
		bChangeFolder = (Button) findViewById(R.id.button1);
		bSave = (Button) findViewById(R.id.button2);
		beXit = (Button) findViewById(R.id.button3);
		tFolder = (TextView) findViewById(R.id.textView3);
		tFilename = (TextView) findViewById(R.id.textView2);
		
		// eFolder - Don't allow editing
		eFolder = (EditText) findViewById(R.id.editText1);
		// With no key listener the folder field cannot be typed into, so changeFolder is the only
		// way to change it.
		eFolder.setKeyListener(null);
		eFolder.setGravity( Gravity.CENTER );
		
		eFilename = (EditText) findViewById(R.id.editText2);
		eFilename.setGravity( Gravity.CENTER );
		
		eFolder.setText(outputFolder); // Set current directory
		// Puts the cursor at the end so the tail of a long path stays visible.
		eFolder.setSelection(eFolder.length());  
		
		eFilename.setText(fileName);
		
		tFormat = (TextView) findViewById(R.id.textView1);
		// Extension for the selected format
		if (format == 0) sExt = "3gp";     
		if (format == 1) sExt = "aac";     
		if (format == 2) sExt = "ac3";     
		if (format == 3) sExt = "avi";     
		if (format == 4) sExt = "flac";    
		if (format == 5) sExt = "flv";     
		if (format == 6) sExt = "m4a";     
		if (format == 7) sExt = "mp2";     
		if (format == 8) sExt = "mp3";     
		if (format == 9) sExt = "mp4";     
		if (format == 10) sExt = "mpg";     
		if (format == 11) sExt = "mkv";     
		if (format == 12) sExt = "mov";     
		if (format == 13) sExt = "ogg";     
		if (format == 14) sExt = "vob";     
		if (format == 15) sExt = "wav";     
		if (format == 16) sExt = "webm";    
		if (format == 17) sExt = "wma";    
		if (format == 18) sExt = "wmv";    
		
		tFormat.setText("." + sExt);
		
		// Theme selector
		switch (theme) {
		
		case 0:
			mLayout.setBackgroundColor(0xFFE6E4E6);
			break;
		
		case 1:
			mLayout.setBackgroundColor(0xFF000000);
		
			// keep track of textviews
			bChangeFolder.setTextColor(0xFFFFFFFF);
			bSave.setTextColor(0xFFFFFFFF);
			beXit.setTextColor(0xFFFFFFFF);
			eFolder.setTextColor(0xFFFFFFFF);
			eFilename.setTextColor(0xFFFFFFFF);
			tFormat.setTextColor(0xFFFFFFFF);
			
			tFolder.setTextColor(0xFFFFFFFF);
			tFilename.setTextColor(0xFFFFFFFF);
			
			break;
		
		case 2:
			mLayout.setBackgroundColor(0xFF8497FF);
			bSave.setTextColor(0xFF000000);
			beXit.setTextColor(0xFF000000);
			break;
		
		case 3:
			mLayout.setBackgroundColor(0xFFFF7F7F);
			bSave.setTextColor(0xFF000000);
			beXit.setTextColor(0xFF000000);
			break;
		
		case 4:
			mLayout.setBackgroundColor(0xFFFFFF99);
			bSave.setTextColor(0xFF000000);
			beXit.setTextColor(0xFF000000);
			break;
		
		case 5:
			mLayout.setBackgroundColor(0xFF9999FF);
			bSave.setTextColor(0xFF000000);
			beXit.setTextColor(0xFF000000);
			break;
			
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with nothing inflated keeps an empty options menu; only the Up arrow is
		// handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		
		switch (item.getItemId()) {
	  
		case android.R.id.home:
			// The Up arrow returns no path.
			setResult(RESULT_CANCELED);
			finish();
			retVal = true;
	      break;
	  
		
		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}
	
	public void onResume() {
		super.onResume();
		
		// Analytics
		gTracker.setScreenName(getSupportActionBar().getTitle().toString());
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones onCreate reads when savedInstanceState is not null.
		outState.putSerializable("STRING_I_NEED", inputString);
		outState.putInt("intFormat", format);
	}
	
	/**
	 * Button handler that opens the directory chooser; a cancelled dialog leaves the folder field
	 * unchanged.
	 */
	public void changeFolder(View v) {
		/* Show a directory chooser dialog to select the output folder
		 * Assume that if user cancels, nothing happens
		 */
		
		// Create DirectoryChooserDialog and register a callback 
		DirectoryChooserDialog directoryChooserDialog = 
			new DirectoryChooserDialog(SelectOutput.this, 
				new DirectoryChooserDialog.ChosenDirectoryListener() 
				{
					@Override
					public void onChosenDir(String chosenDir) 
					{
						selectedPath = chosenDir;
						Toast.makeText(SelectOutput.this, 
								getString(R.string.chosen_directory)+": " + chosenDir, 
								Toast.LENGTH_LONG).show();
							
						// Adds the slash the chooser result lacks, so save can append the file
						// name directly.
						eFolder.setText(selectedPath+"/"); 
						eFolder.setSelection(eFolder.length());

						// Cleared so the next chooser again opens with an empty initial directory.
						selectedPath = ""; // Clear string
					}
			}); 
			
			directoryChooserDialog.setNewFolderEnabled(true);
			// Toggle new folder button enabling
			directoryChooserDialog.chooseDirectory(selectedPath); 
			// Load directory chooser dialog for the initial 'selectedPath' directory. 
			// The registered callback will be called upon final directory selection.
	}
	
	public void exit(View v){
		finish();
	}
	
	/**
	 * Button handler that finishes with the chosen output path or, if the file exists, first asks
	 * whether to overwrite it.
	 */
	public void save(View v){
		
		// Check if file exists
		final String finalFileString = eFolder.getText().toString()
				+ eFilename.getText().toString()
				+ "." + sExt;
		File finalFileFile = new File(finalFileString);
		// Only an existing file triggers the confirmation; otherwise the result is returned at
		// once.
		if(finalFileFile.exists()){
			// Popup dialog
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					// Yes returns the same path as a new file would, after logging the overwrite.
					case DialogInterface.BUTTON_POSITIVE:
						// overwrite
						
						// Analytics
						gTracker.send(
								new HitBuilders.EventBuilder()
								.setCategory("SelectOutput")
								.setAction("overwrite")
								.setLabel("overwrite confirmed: " + finalFileString)
								.setValue(0)
								.build());
						
						// Continue on
						Intent intent = new Intent();
						intent.putExtra("returnString", finalFileString);
						setResult(Activity.RESULT_OK, intent);
						finish();
						break;
	
					// No only closes the dialog; the activity stays open so the name or folder can
					// be changed.
					case DialogInterface.BUTTON_NEGATIVE:
						//do nothing
						break;
					}
				}
			};
			
			// Wraps the activity in the NewDialog style so the dialog takes that theme.
			AlertDialog.Builder builder = new AlertDialog.Builder(
											new ContextThemeWrapper(SelectOutput.this, R.style.NewDialog));
			
			builder.setMessage(getString(R.string.output_overwrite)).setTitle(getString(R.string.output_overwrite_title))
					.setPositiveButton(getString(R.string.yes), dialogClickListener)
			    	.setNegativeButton(getString(R.string.no), dialogClickListener).show();
		
		} else { // File doesn't exist
			
			// Output changed analytics
			gTracker.send(
					new HitBuilders.EventBuilder()
					.setCategory("SelectOutput")
					.setAction("output file changed")
					.setLabel(finalFileString)
					.setValue(0)
					.build());
			
			// The caller reads the path from the "returnString" extra.
			Intent intent = new Intent();
			intent.putExtra("returnString", finalFileString);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		
	}
	
	/**
	 * Vibrates for ms milliseconds through the system vibrator service.
	 */
	public void vibrate(int ms){
		Vibrator v;
		v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(ms);
	}
	
	/**
	 * Reports a small screen only when the width is under 340 pixels and the height is under 480
	 * pixels; both must hold.
	 */
	public Boolean smallScreen(){
		Boolean result = false;
		Display display = getWindowManager().getDefaultDisplay();
	    int width = display.getWidth();  // deprecated
	    int height = display.getHeight();  // deprecated
	    
	    if (width < 340 && height < 480){
	    	result = true;
	    }
	    return result;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void lockScreenOrientation() {
	    if (!mScreenOrientationLocked && !getResources().getBoolean(R.bool.portrait_only)) {
	        switch (getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
			        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			        } else {
			            // Find out if orientation should be portrait(1) or reverse portrait(9)
			            int rotation = getWindowManager().getDefaultDisplay().getRotation();
			            // In portrait, rotations of 90 or 180 degrees are treated as reverse
			            // portrait and any other rotation as portrait.
			            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
			                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			            }
			            else {
			                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			            }
			        }
			        break;
				case Configuration.ORIENTATION_LANDSCAPE:
			        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			        } else {
			            // Find out if orientation should be landscape(0) or reverse landscape(8)
			            int rotation = getWindowManager().getDefaultDisplay().getRotation();
			            // In landscape, rotations of 0 or 90 degrees keep normal landscape and 180
			            // or 270 give reverse landscape.
			            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
			                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			            }
			            else {
			                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			            }
			        }
			        break;
			    default:
			        break;
	        }
	        // Also set for an undefined orientation, so no later call tries again.
	        mScreenOrientationLocked = true;
	    }
	}
	
	/**
	 * Shows a toast through the application context, so it does not depend on this activity's
	 * window.
	 */
	public void createToast(String text, int duration){
        
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
	}
}
