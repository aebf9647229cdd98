/*
 * Settings screen that hosts a preference fragment for the app's shared preferences and, on Back,
 * offers a restart if anything changed. The activity records the preference values at creation.
 * When Back is pressed it reads them again and compares each pair. If any value differs, a dialog
 * either relaunches the app's launch activity or closes with toasts; otherwise it just finishes.
 * The fragment writes the chosen output folder itself and keeps the two output-location checkboxes
 * and the folder button from being enabled together.
 */
package com.garsalor.tc;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;

public class Settings extends AppCompatActivity {
	
	/**
	 * The fragment's folder toast reads its strings through this field.
	 */
	Context appContext;
	SharedPreferences sp;
	String fTheme;
	/**
	 * Fields starting with i hold values read in onCreate; fields starting with f hold values read
	 * again when Back is pressed.
	 */
	Boolean fVibrate, iVibrate;
	Boolean fPlaySounds, iPlaySounds;
	Boolean fLights, iLights;
	Boolean fDefaultOutput, fExternalOutput, iDefaultOutput, iExternalOutput;
	Boolean fKeepOn, iKeepOn;
	Boolean fShowBigFile, iShowBigFile;
	Boolean fShowTips, iShowTips;
	String fCustomOutput, iCustomOutput;
	String initialTheme;
	/**
	 * Only ever set to true; decides whether Back shows the restart dialog.
	 */
	Boolean hasModifiedSettings = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Obtained before super.onCreate, so the activity's copy is ready before anything else
	    // runs.
	    sp = PreferenceManager.getDefaultSharedPreferences(this); 
	    super.onCreate(savedInstanceState);
	    FragmentManager mFragmentManager = getFragmentManager();
	    FragmentTransaction mFragmentTransaction = mFragmentManager
	                                    .beginTransaction();
	    // The preference fragment takes over the whole content area; the activity has no layout of
	    // its own.
	    PrefsFragment mPrefsFragment = new PrefsFragment();
	    mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
	    mFragmentTransaction.commit();
	    appContext = getApplicationContext();
	    
	    // check for initial preferences states
	    initialTheme = sp.getString("THEME", "0");
	    iVibrate = sp.getBoolean("VIBRATE", true);
	    iPlaySounds = sp.getBoolean("PLAYSOUNDS", true);
	    iLights = sp.getBoolean("SHOWLIGHTS", true);
	    
	    iDefaultOutput = sp.getBoolean("OUTPUT_SAMEASINPUT", true);
	    iExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
	    iCustomOutput = sp.getString("OUTPUT_FOLDER", "/mnt/sdcard/");
	    
	    iKeepOn = sp.getBoolean("KEEPON", false);
	    iShowBigFile =  sp.getBoolean("SHOW_BIGFILEPROC", true);
	    iShowTips = sp.getBoolean("ENABLETIPS", true);
	}
	
    protected void onDestroy(){
    	super.onDestroy();
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal;
    	
    	switch (item.getItemId()) {
      
    		// The Up arrow finishes without comparing values or offering a restart.
    		case android.R.id.home:
    			setResult(RESULT_CANCELED);
    			finish();
    			retVal = true;
    			break;

    		default:
    			retVal = super.onOptionsItemSelected(item);
    	}

    	return retVal;
    }
  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retVal;
    	
    	// Back is handled here instead of by the default finish, so the comparison and dialog can
    	// run first.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		fTheme = sp.getString("THEME", "0");
    	    fVibrate = sp.getBoolean("VIBRATE", true);
    	    fPlaySounds = sp.getBoolean("PLAYSOUNDS", true);
    	    fLights = sp.getBoolean("SHOWLIGHTS", true);
    	    fDefaultOutput = sp.getBoolean("OUTPUT_SAMEASINPUT", true);
    	    fExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
    	    fCustomOutput = sp.getString("OUTPUT_FOLDER", "/mnt/sdcard/");
    	    fKeepOn = sp.getBoolean("KEEPON", false);
    	    fShowBigFile =  sp.getBoolean("SHOW_BIGFILEPROC", true);
    	    fShowTips = sp.getBoolean("ENABLETIPS", true);
    	    
    	    // check to see if we've modified anything
    	    if (!fTheme.equals(initialTheme)) hasModifiedSettings = true;
    	    // getBoolean returns a primitive, and boxing a boolean always yields one of two shared
    	    // Boolean objects, so != here compares values.
    	    if (fVibrate != iVibrate) hasModifiedSettings = true;
    	    if (fPlaySounds != iPlaySounds) hasModifiedSettings = true;
    	    if (fLights != iLights) hasModifiedSettings = true;
    	    
    	    if (fDefaultOutput != iDefaultOutput) hasModifiedSettings = true;
    	    if (fExternalOutput != iExternalOutput) hasModifiedSettings = true;
    	    if (!fCustomOutput.equals(iCustomOutput)) hasModifiedSettings = true;
    	    
    	    if (fKeepOn != iKeepOn) hasModifiedSettings = true;
    	    if (fShowBigFile != iShowBigFile) hasModifiedSettings = true;
    	    if (fShowTips != iShowTips) hasModifiedSettings = true;
    		
    		// Dialog
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// restart the app
						finish();
						// Finishes this screen, then starts the app's launch intent; CLEAR_TOP
						// clears activities above an existing copy of the launch activity.
						Intent i = getBaseContext().getPackageManager()
			                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// close without performing a restart
						finish();
						
						if (hasModifiedSettings){
							// toast that settings have changed
					    	Toast.makeText(appContext, getString(R.string.settings_saved), 
					    		Toast.LENGTH_SHORT).show();
					    	Toast.makeText(appContext, getString(R.string.settings_restart), 
						    		Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			};
			
			// Actually check if we've modified settings
			if (hasModifiedSettings){
				AlertDialog.Builder builder = new AlertDialog.Builder( 
												new ContextThemeWrapper(Settings.this, R.style.NewDialog));
			
				builder.setTitle(getString(R.string.settings))
					.setMessage(getString(R.string.settings_perform_restart))
					.setPositiveButton(getString(R.string.yes), dialogClickListener)
				    .setNegativeButton(getString(R.string.no), dialogClickListener).show();
			} else {
				finish();
			}
		    
		    // Returning true consumes the Back press, so the framework does not also finish the
		    // activity.
		    retVal = true;
    	}
    	
    	else retVal = super.onKeyDown(keyCode, event);
        
    	return retVal;
    }
    
    
    /**
     * Shows the preferences from the XML resource and manages the output-folder controls.
     */
    public static class PrefsFragment extends PreferenceFragment {

    	ListPreference pTheme;
		CheckBoxPreference cVibrate, cPlaySounds, cEnableLights, cKeepScreenOn, cShowTips;
		CheckBoxPreference sameAsInputCheckBox, externalOutputCheckBox;
		Preference cFolderButton;
		SharedPreferences sp;
	    String selectedPath = "";
    		
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		// The activity gives the same default preferences file the activity reads. Its
    		// appContext is still null when a restored fragment is created.
    		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		// Creates the preference entries whose keys are looked up below.
    		addPreferencesFromResource(R.xml.preferences);
    		
            cFolderButton = findPreference("OUTPUT_FOLDER");
            // Clicking the folder entry opens a directory chooser instead of an editor; the
            // preference value is written by the callback.
            cFolderButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {                
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                	// Create DirectoryChooserDialog and register a callback 
            		DirectoryChooserDialog directoryChooserDialog = 
            			new DirectoryChooserDialog(getActivity(), 
            				new DirectoryChooserDialog.ChosenDirectoryListener() 
            				{
            					@Override
            					public void onChosenDir(String chosenDir) 
            					{
            						selectedPath = chosenDir;
            						Toast.makeText(getActivity(), 
            								((Settings) getActivity()).appContext.getString(R.string.chosen_directory)+": " + chosenDir+"/", 
            								Toast.LENGTH_LONG).show();
            							
            						// write to preferences
            						SharedPreferences.Editor editPref = sp.edit();
            						// Saves the folder with a trailing slash; commit writes to
            						// storage before returning.
            						editPref.putString("OUTPUT_FOLDER", selectedPath+"/");
            						editPref.commit();
            						
            						selectedPath = ""; // Clear string
            					}
            			}); 
            			
            			directoryChooserDialog.setNewFolderEnabled(true);
            			directoryChooserDialog.chooseDirectory(selectedPath); 
                    // Returning true marks the click as handled.
                    return true; 
                }
            });
    		
            pTheme = (ListPreference) findPreference("THEME");
            cVibrate = (CheckBoxPreference) findPreference("VIBRATE");
            cPlaySounds = (CheckBoxPreference) findPreference("PLAYSOUNDS");
            cEnableLights = (CheckBoxPreference) findPreference("SHOWLIGHTS");
            cKeepScreenOn = (CheckBoxPreference) findPreference("KEEPON");
            cShowTips = (CheckBoxPreference) findPreference("ENABLETIPS");
            
            sameAsInputCheckBox = (CheckBoxPreference) findPreference("OUTPUT_SAMEASINPUT");
            externalOutputCheckBox = (CheckBoxPreference) findPreference("OUTPUT_EXTERNAL_FOLDER");
            
            // Sets the starting enable state from the stored values; the next block then narrows
            // it.
            if (sp.getBoolean("OUTPUT_SAMEASINPUT", true)){
            	cFolderButton.setEnabled(false); // disable select folder button
            	externalOutputCheckBox.setEnabled(false);
            } else {
            	cFolderButton.setEnabled(true); // enable select folder button
            	externalOutputCheckBox.setEnabled(true);
            }
            
            // Runs after the block above. The folder button stays enabled only when neither option
            // is checked.
            if (sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", true)){
            	cFolderButton.setEnabled(false); // disable select folder button
            	sameAsInputCheckBox.setEnabled(false);
            } else {
            	cFolderButton.setEnabled(!sp.getBoolean("OUTPUT_SAMEASINPUT", true)); // unless same as input
            	sameAsInputCheckBox.setEnabled(true);
            }
            
            // Runs when the same-as-input box is toggled: checked disables the folder button and
            // the external box, unchecked enables both.
            OnPreferenceChangeListener sameAsInputListener = new OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// The checkbox passes a Boolean, so its string form is "true" or "false".
					if (newValue.toString().equals("true")){
						cFolderButton.setEnabled(false); // disable buttons
						externalOutputCheckBox.setEnabled(false);
					} else {
						cFolderButton.setEnabled(true);
						externalOutputCheckBox.setEnabled(true);
					}
					// Returning true lets the new value be saved.
					return true;
				}
             };
             
             // Mirror of the listener above for the external-folder box, which disables or enables
             // the folder button and the same-as-input box.
             OnPreferenceChangeListener externalOutputListener = new OnPreferenceChangeListener() {

 				@Override
 				public boolean onPreferenceChange(
 						Preference preference, Object newValue) {
 					if (newValue.toString().equals("true")){
 						cFolderButton.setEnabled(false); // disable buttons
 						sameAsInputCheckBox.setEnabled(false);
 					} else {
 						cFolderButton.setEnabled(true);
 						sameAsInputCheckBox.setEnabled(true);
 					}
 					return true;
 				}
 			};
             
            // The listeners handle later toggles; the starting state comes from the blocks above.
            sameAsInputCheckBox.setOnPreferenceChangeListener(sameAsInputListener);
            externalOutputCheckBox.setOnPreferenceChangeListener(externalOutputListener);
    
    	}
    }
    
    
}
