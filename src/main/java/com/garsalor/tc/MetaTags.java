/*
 * Presents an editing screen for audio tag fields and an optional cover image, and hands the
 * edited values back to the calling activity as a result. onCreate reads starting values and a
 * format code from the launch extras, picks a colour scheme from the THEME preference, and hides
 * the cover-art section unless the format code is in audioF. The image path is kept in
 * selectedImage, which is read or written by onCreate, onActivityResult, resetImage, save and
 * onSaveInstanceState. save returns RESULT_OK with every field as a "meta..." extra, while exit
 * and the Up button return RESULT_CANCELED. Screen views and a save event are reported through the
 * shared analytics tracker.
 */
package com.garsalor.tc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class MetaTags extends AppCompatActivity {
	LinearLayout mLayout;
	ImageView image;
	Button bImage, bReset, bSave, beXit;
	TextView tCoverArt, tTitle, tArtist, tDescription, tAlbum, tTrack, tYear, tGenre, tCopyright, tComment, tTip;
	EditText eTitle, eArtist, eDescription, eAlbum, eTrack, eYear, eGenre, eCopyright, eComment;
	LinearLayout lImage;
	SharedPreferences preferences;
	/**
	 * Set to true by lockScreenOrientation so that a second call returns without requesting a new
	 * orientation.
	 */
	boolean mScreenOrientationLocked = false;
	/**
	 * Absolute path of the chosen cover image, or null when there is none; it is returned to the
	 * caller as metaImage and saved across recreation.
	 */
	String selectedImage = null;
	/**
	 * sformat is compared against these codes, and only a match shows the cover-art row and the
	 * image view.
	 */
	int[] audioF = {1,6,8,17};          //array for audio formats
	/**
	 * sformat comes from the "intFormat" extra or saved state; theme is 0 to 5 from the THEME
	 * preference, and spinnerLayout is chosen from it in onCreate.
	 */
	int sformat, theme = 0, spinnerLayout;

	/**
	 * Starting values for the edit fields; an empty string leaves the field with its layout
	 * default.
	 */
	String selectedTitle = "", selectedArtist = "", selectedDescription = "", selectedAlbum = "", 
		   selectedTrack = "", selectedYear = "", selectedGenre = "", selectedCopyright = "", selectedComment = "";

    /**
     * Shared analytics tracker taken from the application in onCreate and used again in onResume
     * and save.
     */
    private Tracker gTracker;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meta_tags);
        // Extras are read only on first creation; when the activity is recreated from saved state,
        // the format and image path saved by onSaveInstanceState are read back and the text fields
        // restore their own text.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // With no extras, sformat stays 0, which is not in audioF, so cover art is hidden and
            // every field keeps its layout default.
            if(extras == null) {
            	
            	
            } else {
            	sformat = extras.getInt("intFormat");
            	selectedTitle = extras.getString("selectedTitle");
            	selectedArtist = extras.getString("selectedArtist");
            	selectedDescription = extras.getString("selectedDescription");
            	selectedAlbum = extras.getString("selectedAlbum");
            	selectedTrack = extras.getString("selectedTrack");
            	selectedYear = extras.getString("selectedYear");
            	selectedGenre = extras.getString("selectedGenre");
            	selectedCopyright = extras.getString("selectedCopyright");
            	selectedComment = extras.getString("selectedComment");
            	selectedImage = extras.getString("selectedImage");            	
            	
            }
        } else {
        	sformat = savedInstanceState.getInt("intFormat");
        	selectedImage = savedInstanceState.getString("selectedImage");
        }
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // [START shared_tracker]
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication)  getApplication();
        gTracker = application.getDefaultTracker();
        // [END shared_tracker]
        
	    gTracker.setScreenName("Meta Opts Screen");
	    gTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
	     
    	// String.matches must match the whole string, so only the exact texts "0" to "5" choose a
    	// theme; any other value, for example "7", leaves theme at 0.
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
    	
        // The white spinner layout is picked only for theme 1, the black background, and only
        // above API level 10.
        if (theme == 1  && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			spinnerLayout = R.layout.spinner_white;
		else
			spinnerLayout = android.R.layout.simple_spinner_item;

		
		mLayout = (LinearLayout)findViewById(R.id.metaLayout);
		tTip = (TextView)findViewById(R.id.metaTip);
		lImage = (LinearLayout)findViewById(R.id.lImage);
		image = (ImageView)findViewById(R.id.mImage);
		bImage = (Button)findViewById(R.id.bImage);
		bReset = (Button)findViewById(R.id.bReset);
		bSave = (Button)findViewById(R.id.button1);
		beXit = (Button)findViewById(R.id.button2);
		
		tCoverArt = (TextView)findViewById(R.id.tCoverArt);		
		eTitle = (EditText)findViewById(R.id.eTitle);
		eTitle.setGravity(Gravity.CENTER);
		tTitle = (TextView)findViewById(R.id.tTitle);
		eArtist = (EditText)findViewById(R.id.eArtist);
		eArtist.setGravity(Gravity.CENTER);
		tArtist = (TextView)findViewById(R.id.tArtist);
		eDescription = (EditText)findViewById(R.id.eDescription);
		eDescription.setGravity(Gravity.CENTER);
		tDescription = (TextView)findViewById(R.id.tDescription);
		eAlbum = (EditText)findViewById(R.id.eAlbum);
		eAlbum.setGravity(Gravity.CENTER);
		tAlbum = (TextView)findViewById(R.id.tAlbum);
		eTrack = (EditText)findViewById(R.id.eTrack);
		eTrack.setGravity(Gravity.CENTER);
		tTrack = (TextView)findViewById(R.id.tTrack);
		eYear = (EditText)findViewById(R.id.eYear);
		eYear.setGravity(Gravity.CENTER);
		tYear = (TextView)findViewById(R.id.tYear);
		eGenre = (EditText)findViewById(R.id.eGenre);
		eGenre.setGravity(Gravity.CENTER);
		tGenre = (TextView)findViewById(R.id.tGenre);
		eCopyright = (EditText)findViewById(R.id.eCopyright);
		eCopyright.setGravity(Gravity.CENTER);
		tCopyright = (TextView)findViewById(R.id.tCopyright);
		eComment = (EditText)findViewById(R.id.eComment);
		eComment.setGravity(Gravity.CENTER);
		tComment = (TextView)findViewById(R.id.tComment);
		// Linear search of audioF: for example, sformat 6 matches the second entry and keeps the
		// cover-art section, while sformat 2 matches nothing and hides it.
		boolean isGoodFormat = false;
		for (int i = 0; i < audioF.length; i++) {
			if (sformat == audioF[i])
				isGoodFormat = true;
		}
		if (!isGoodFormat) {
			lImage.setVisibility(View.GONE);
			tCoverArt.setVisibility(View.GONE);
		}
		else {
	    	//full path to an image
	    	Log.e("utils", "MetaImage: " + selectedImage);
	    	// A null path leaves the image view with its layout default.
	    	if (selectedImage != null) {
	    		File imgFile = new  File(selectedImage);
	    		try {
	    			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    			image.setImageBitmap(myBitmap);
	    		}
	    		catch(Exception e) {
    				//clear image
    				selectedImage = null;
	    			Toast.makeText(this, getString(R.string.cannot_set_image), Toast.LENGTH_LONG).show();
	    		}
	    	}
			
		}

		//determine app theme
		switch (theme) {
			case 0: {
				mLayout.setBackgroundColor(0xffe6e4e6);  //light grey
			} break;
			case 1: {
				mLayout.setBackgroundColor(0xff000000);     //black
				bSave.setTextColor(0xffffffff);
				beXit.setTextColor(0xffffffff);
				bImage.setTextColor(0xffffffff);
				bReset.setTextColor(0xffffffff);
				eArtist.setTextColor(0xffffffff);
				eTitle.setTextColor(0xffffffff);
				eDescription.setTextColor(0xffffffff);
				eComment.setTextColor(0xffffffff);
				tCoverArt.setTextColor(0xffffffff);
				tTitle.setTextColor(0xffffffff);
				tDescription.setTextColor(0xffffffff);
				tArtist.setTextColor(0xffffffff);
				tDescription.setTextColor(0xffffffff);
				tAlbum.setTextColor(0xffffffff);
				tTrack.setTextColor(0xffffffff);
				tYear.setTextColor(0xffffffff);
				tGenre.setTextColor(0xffffffff);
				tCopyright.setTextColor(0xffffffff);
				tComment.setTextColor(0xffffffff);
				tTip.setTextColor(0xffffffff);
				eArtist.setTextColor(0xffffffff);
				eDescription.setTextColor(0xffffffff);
				eAlbum.setTextColor(0xffffffff);
				eTrack.setTextColor(0xffffffff);
				eYear.setTextColor(0xffffffff);
				eGenre.setTextColor(0xffffffff);
				eCopyright.setTextColor(0xffffffff);

				eTitle.setHintTextColor(0xff888888);
				eArtist.setHintTextColor(0xff888888);
				eDescription.setHintTextColor(0xff888888);
				eAlbum.setHintTextColor(0xff888888);
				eTrack.setHintTextColor(0xff888888);
				eYear.setHintTextColor(0xff888888);
				eGenre.setHintTextColor(0xff888888);
				eCopyright.setHintTextColor(0xff888888);
				eComment.setHintTextColor(0xff888888);
			} break;
			case 2: {
				mLayout.setBackgroundColor(0xff8497ff);      // blue
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				bImage.setTextColor(0xff000000);
				bReset.setTextColor(0xff000000);
			} break;
			case 3: {
				mLayout.setBackgroundColor(0xffff7f7f);    //light red
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				bImage.setTextColor(0xff000000);
				bReset.setTextColor(0xff000000);
			} break;
			case 4: {
				mLayout.setBackgroundColor(0xffFFFF99);    //light yellow
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				bImage.setTextColor(0xff000000);
				bReset.setTextColor(0xff000000);
			} break;
			case 5: {
				mLayout.setBackgroundColor(0xff9999ff);    // blue
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				bImage.setTextColor(0xff000000);
				bReset.setTextColor(0xff000000);
			} break;
		}
		// matches("") is true only for the empty string, so a field is filled only when a
		// non-empty value arrived; after recreation these strings stay empty and the fields keep
		// the text the framework restored.
		if (!selectedTitle.matches(""))
			eTitle.setText(selectedTitle);
		if (!selectedArtist.matches(""))
			eArtist.setText(selectedArtist);
		if (!selectedAlbum.matches(""))
			eAlbum.setText(selectedAlbum);
		if (!selectedTrack.matches(""))
			eTrack.setText(selectedTrack);
		if (!selectedYear.matches(""))
			eYear.setText(selectedYear);
		if (!selectedGenre.matches(""))
			eGenre.setText(selectedGenre);
		if (!selectedCopyright.matches(""))
			eCopyright.setText(selectedCopyright);
		if (!selectedDescription.matches(""))
			eDescription.setText(selectedDescription);
		if (!selectedComment.matches(""))
			eComment.setText(selectedComment);
		
		
		// Keeps the soft keyboard hidden when the screen opens, even though the first field is
		// editable.
		getWindow().setSoftInputMode(
		      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	        final Intent data) {

	    // Only the chooser request started by setImage is handled, and a cancelled pick changes
	    // nothing.
	    switch (requestCode) {
	        case REQUEST_CHOOSER:
	            if (resultCode == RESULT_OK) {

	                // Get the URI of the selected file
	                final Uri uri = data.getData();
	                // FileUtils resolves the content URI to a file path; a null result falls
	                // through to the not-an-image toast.
	                String path = FileUtils.getPath(this, uri);

	                // The suffix check ignores case, so "PNG" or "JPG" paths are accepted too.
	                if (path != null && (path.toLowerCase().endsWith("png") || path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("jpeg"))) { 
                        // Paths that are not local are skipped without a toast, and selectedImage
                        // keeps its previous value.
                        if (path != null && FileUtils.isLocal(path)) {
                        	File imgFile = new  File(path);
                    		try {
                    			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    			image.setImageBitmap(myBitmap);
                    			// The decoder returns null for a file it cannot read; that counts
                    			// as a failed load.
                    			if (myBitmap == null) throw new Exception(path);
                    			// selectedImage changes only after a successful decode; because
                    			// the view is updated before the null check, a failed decode
                    			// leaves the view blank and the catch clears the path.
                    			selectedImage = path;
                    		}
                    		catch(Exception e) {
                				//clear image
                				selectedImage = null;
                    			Toast.makeText(this, getString(R.string.cannot_set_image), Toast.LENGTH_LONG).show();
                    		}
    	                  }
	                    
	                }
	                else
	        			Toast.makeText(this, getString(R.string.meta_file_not_image), Toast.LENGTH_LONG).show();


	            }
	            break;
	    }
	    
	}	

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; Home/Up cancels and closes the screen.
    	boolean b = false;
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:

           // Up/Home behaves like exit: the caller gets RESULT_CANCELED and no extras.
           setResult(RESULT_CANCELED);
           finish();
           b = true;
           break;
        default:
          b = super.onOptionsItemSelected(item);
        }
        return b;
    }
    
	
    @Override
    public void onResume() {
      super.onResume();
      // Uses the action bar title as the screen name; because onCreate already sent a fixed name,
      // a fresh launch reports two screen views.
      gTracker.setScreenName(getSupportActionBar().getTitle().toString());
      
      gTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The keys match the ones read in onCreate's restore branch.
      outState.putInt("intFormat", sformat);
      outState.putString("selectedImage", selectedImage);
    }
	
	
	/**
	 * Request code that ties the chooser started in setImage to its result in onActivityResult.
	 */
	private static final int REQUEST_CHOOSER = 12345;
	
	public void setImage(View v) {
		// Builds a get-content intent through the file-chooser library and wraps it in a system
		// chooser; the pick comes back through onActivityResult.
		Intent target = FileUtils.createGetContentIntent();
		// Create the chooser Intent
	    Intent intent = Intent.createChooser(
	            target, "Select a file");
	    startActivityForResult(intent, REQUEST_CHOOSER);
		
	}
	
	public void resetImage(View v) {

			// With nothing selected there is nothing to reset, so only a toast is shown.
			if (selectedImage == null)
				Toast.makeText(this, getString(R.string.meta_file_no_image_reset), Toast.LENGTH_LONG).show();
			else {
				selectedImage = null;
				// Restores the default audio artwork so the view matches the cleared path.
				image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.audio_background, null));
			}
	}
	
	public void save(View v) {
		// Each field is read at save time, so the result holds whatever is currently shown,
		// including any text the user typed.
		String metaTitle = eTitle.getText().toString();
		String metaArtist = eArtist.getText().toString();
		String metaDescription = eDescription.getText().toString();
		String metaComment = eComment.getText().toString();
		String metaAlbum = eAlbum.getText().toString();
		String metaTrack = eTrack.getText().toString();
		String metaYear = eYear.getText().toString();
		String metaGenre = eGenre.getText().toString();
		String metaCopyright = eCopyright.getText().toString();
		
		Intent sendMetaOpts = new Intent();
		sendMetaOpts.putExtra("metaTitle", metaTitle);
		sendMetaOpts.putExtra("metaArtist", metaArtist);
		sendMetaOpts.putExtra("metaDescription", metaDescription);
		sendMetaOpts.putExtra("metaAlbum", metaAlbum);
		sendMetaOpts.putExtra("metaTrack", metaTrack);
		sendMetaOpts.putExtra("metaYear", metaYear);
		sendMetaOpts.putExtra("metaGenre", metaGenre);
		sendMetaOpts.putExtra("metaCopyright", metaCopyright);
		sendMetaOpts.putExtra("metaComment", metaComment);
		// A null value tells the caller that no cover image is chosen.
		sendMetaOpts.putExtra("metaImage", selectedImage);

		gTracker.send(new HitBuilders.EventBuilder()
	    .setCategory("Meta Opts")
	    .setAction("meta opts changed")
	    .setLabel("meta options changed from activity")
	    .setValue(0)
	    .build());
		
		
		// The result has to be set before finish so the caller receives these extras.
		setResult(RESULT_OK, sendMetaOpts);
		// The toasts below run after finish; they use the application context, so they can still
		// show after this screen closes.
		finish();

		
		// The toasts appear only when at least one text field is non-empty; a cover image alone
		// does not trigger them.
		if (!metaTitle.matches("") || !metaArtist.matches("") || !metaDescription.matches("") || !metaAlbum.matches("") || !metaTrack.matches("") || !metaYear.matches("") || !metaGenre.matches("") || !metaCopyright.matches("") || !metaComment.matches("")) {
			createToast(getString(R.string.meta_settings_saved), Toast.LENGTH_SHORT);
			createToast(getString(R.string.meta_settings_saved2), Toast.LENGTH_LONG);
		}

	}
	public void exit(View v) {
		// Cancelling returns no extras, so the caller keeps its earlier tag values.
		setResult(RESULT_CANCELED);
		finish();
	}
	//determine is screen size is small or not
	public Boolean smallScreen() {
		boolean result = false;
		//get screen parameters for setting layout
		Display display = getWindowManager().getDefaultDisplay(); 
	    @SuppressWarnings("deprecation")
		int width = display.getWidth();
	    @SuppressWarnings("deprecation")
		int height = display.getHeight();
	    // Returns true only when both dimensions are under the limits: 320x480 is not small
	    // because the height reaches 480, while 320x470 is small.
	    if (width >= 340 || height >= 480)
			result = false;
	    else
	    	result = true;
		
		return result;
		
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void lockScreenOrientation() {
	    // Returns early when the orientation is already locked or when the portrait_only resource
	    // is set.
	    if (mScreenOrientationLocked || getResources().getBoolean(R.bool.portrait_only)) {
	        return;
	    }
	    // Locks the current orientation; on API levels before FROYO only the plain portrait or
	    // landscape constant is requested.
	    switch (this.getResources().getConfiguration().orientation) {
	        case Configuration.ORIENTATION_PORTRAIT:
	            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            } else {
	                int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
	                // In portrait, a rotation of 90 or 180 degrees maps to reverse portrait, and
	                // any other rotation maps to normal portrait.
	                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
	                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	                } else {
	                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                }
	            }
	            break;
	        case Configuration.ORIENTATION_LANDSCAPE:
	            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            } else {
	                int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
	                // In landscape, a rotation of 0 or 90 degrees maps to normal landscape, and
	                // 180 or 270 maps to reverse landscape.
	                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
	                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                } else {
	                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	                }
	            }
	    }
	    // The flag is set even when the orientation matched neither case and nothing was
	    // requested.
	    mScreenOrientationLocked = true;
	}	
    public void createToast(String text, int duration) {
		// The application context lets the toast outlive this activity, for example after save has
		// called finish.
		Context context = getApplicationContext();
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
		
	}	
}
