/*
 * Lets the user choose a start time, an end time and a size for cutting one media file, and
 * previews that file through native playback. onCreate reads earlier choices from the intent
 * extras or the saved state and opens the file with the native initialize call. It then sets up a
 * three-thumb slider in whole seconds: thumb 0 is the start, thumb 1 the playhead and thumb 2 the
 * end. For video it sizes the SurfaceView and hands its surface to the engine; for audio it draws
 * a still background instead. The play controls all go through pauseProc, and once playback has
 * started a java.util.Timer runs MainTimerTask every second on the UI thread to move the playhead
 * and notice the end. save converts the pickers to seconds, checks them and returns them as extras
 * with RESULT_OK.
 */
package com.garsalor.tc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.apptik.widget.MultiSlider;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class CutFile extends AppCompatActivity {
	RelativeLayout mLayout;
	SurfaceView mSurfaceView;
	int cHeight, cWidth;
	boolean mScreenOrientationLocked = false;
	String mediaPath, libPath, sSize = "";
	boolean surfaceSet, hasStopped;
	/**
	 * initRes stays -2 until initialize returns; playProc and pauseProc only act when it is 0, and
	 * -1 shows the cannot-init toast. scale becomes 1 only when a large video is downscaled, and
	 * it is passed to setup.
	 */
	int scale, initRes, totalFrames, currentFrame;
	/**
	 * Starts at -1 so the first playhead release always seeks, since slider values are never
	 * negative.
	 */
	int lastSeekValue = -1;
	double duration2;
	BigDecimal dSize = new BigDecimal("0");
	double frameRate;
	/**
	 * True until pauseProc pauses playback and true again after a resume; MainTimerTask moves the
	 * playhead only while it is true.
	 */
	boolean pause = true;
	Button bSave, beXit, bSizePlus, bSizeMinus;
	EditText eSize;
	ImageView iState;
	SharedPreferences preferences;
	TextView tFrom, tTo, tSize, tKB, shh, smm, sss, fhh, fmm, fss, tProgress, tDuration;
	MultiSlider sProgress;
	NumberPicker nHoursStart, nMinutesStart, nSecondsStart, nHoursEnd, nMinutesEnd, nSecondsEnd;
	int theme = 0;
	TimeObj startObj,endObj;
	/**
	 * -1 marks a value that was never supplied; it survives only when the intent has no extras,
	 * since Bundle.getInt gives 0 for a missing key.
	 */
	int selectedStartH=-1, selectedStartM=-1, selectedStartS=-1, selectedEndH=-1, selectedEndM=-1, selectedEndS=-1;
	String selectedSize= "";
	int spinnerLayout;
	/**
	 * Set to 1 when the path carries one of the aMedias extensions; 1 draws a picture instead of
	 * passing the surface to the engine.
	 */
	int forceAudio = 0;
	/**
	 * activityFinish hides the finish toast during teardown. mediaFinished and mediaStarted tell
	 * pauseProc whether to play for the first time, restart, or toggle pause.
	 */
	boolean activityFinish = false;
	boolean mediaFinished = true;
	boolean mediaStarted = false;
	/**
	 * Full length in whole seconds once initialize succeeds, otherwise -1; save and the end-thumb
	 * checks compare against it.
	 */
	int mediaDuration = -1;
	// Extensions treated as audio-only media
	String[] aMedias = {"AC3", "AAC", "FLAC", "M4A", "MP3", "MP2", "WAV", "WMA"};
	private static final String TAG = "Seldon";
	    
	// Analytics
	private Tracker gTracker;

	int densityDpi;
	private static final int DELAY_TIME = 1000;
	Timer pUpdate;
	private Handler repeatUpdateHandler = new Handler();
	/**
	 * Delay in milliseconds between repeated size steps while a size button is held, so about 20
	 * steps of 0.1 per second.
	 */
	private final int REPEAT_DELAY = 50;
	private boolean autoincrement = false;
	private boolean autodecrement = false;
	DisplayMetrics metrics;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_file);
		
		surfaceSet = false;
		initRes=-2;
		scale=0;
		mediaStarted = false;
		hasStopped = false;
		
		if (savedInstanceState == null) {
        	Bundle extras = getIntent().getExtras();
        	if(extras == null) {
        		mediaPath= null;
        	} else {
        		mediaPath= extras.getString("selectedMedia");
        		libPath = extras.getString("libPath");
    			selectedStartH = extras.getInt("selectedStartH");
    			selectedStartM = extras.getInt("selectedStartM");
    			selectedStartS = extras.getInt("selectedStartS");
    			selectedEndH = extras.getInt("selectedEndH");
    			selectedEndM = extras.getInt("selectedEndM");
    			selectedEndS = extras.getInt("selectedEndS");
    			selectedSize = extras.getString("selectedSize");
    			
    			// An empty size leaves dSize at zero.
    			if(!selectedSize.equals("")) {
    				dSize = new BigDecimal(selectedSize);
    			}
        	}
		} else {
			// The keys onSaveInstanceState saved. eSize keeps its typed text by itself.
			mediaPath = savedInstanceState.getString("selectedMedia");
			libPath = savedInstanceState.getString("libPath");
			selectedStartH = savedInstanceState.getInt("selectedStartH");
			selectedStartM = savedInstanceState.getInt("selectedStartM");
			selectedStartS = savedInstanceState.getInt("selectedStartS");
			selectedEndH = savedInstanceState.getInt("selectedEndH");
			selectedEndM = savedInstanceState.getInt("selectedEndM");
			selectedEndS = savedInstanceState.getInt("selectedEndS");
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean keepON = preferences.getBoolean("KEEPON", false);

		if (keepON) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
			
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    gTracker = application.getDefaultTracker();
	    gTracker.setScreenName("Cut Opts Screen");
	    gTracker.send(new HitBuilders.ScreenViewBuilder().build());

	    // Only the exact strings "0" to "5" select a theme; any other value keeps theme 0.
	    String stringTheme = preferences.getString("THEME", "0");
		if (stringTheme.matches("0")) { theme = 0;}
		if (stringTheme.matches("1")) { theme = 1;}
		if (stringTheme.matches("2")) { theme = 2;}
		if (stringTheme.matches("3")) { theme = 3;}
		if (stringTheme.matches("4")) { theme = 4;}
		if (stringTheme.matches("5")) { theme = 5;}
        
        if ((theme == 1) && (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)) {
        	spinnerLayout = R.layout.spinner_white;
        } else {
        	spinnerLayout = android.R.layout.simple_spinner_item;
        }

		mLayout = (RelativeLayout) findViewById(R.id.cutLayout);
		beXit = (Button) findViewById(R.id.bExit);
		bSave = (Button) findViewById(R.id.bSave);
		tFrom = (TextView) findViewById(R.id.tStart);
		tTo = (TextView) findViewById(R.id.tEnd);
		tSize = (TextView) findViewById(R.id.tSize);
		tKB = (TextView) findViewById(R.id.tkB);
		shh = (TextView) findViewById(R.id.tHoursStart);
		smm = (TextView) findViewById(R.id.tMinutesStart);
		sss = (TextView) findViewById(R.id.tSecondsStart);
		fhh = (TextView) findViewById(R.id.tHoursEnd);
		fmm = (TextView) findViewById(R.id.tMinutesEnd);
		fss = (TextView) findViewById(R.id.tSecondsEnd);
		eSize = (EditText) findViewById(R.id.eSize);
		bSizePlus = (Button) findViewById(R.id.bSizeMore);
		bSizeMinus = (Button) findViewById(R.id.bSizeLess);
		nHoursStart = (NumberPicker) findViewById(R.id.nHoursStart);
		nMinutesStart = (NumberPicker) findViewById(R.id.nMinutesStart);
		nSecondsStart = (NumberPicker) findViewById(R.id.nSecondsStart);
		nHoursEnd = (NumberPicker) findViewById(R.id.nHoursEnd);
		nMinutesEnd = (NumberPicker) findViewById(R.id.nMinutesEnd);
		nSecondsEnd = (NumberPicker) findViewById(R.id.nSecondsEnd);
		
		metrics = getResources().getDisplayMetrics();
		densityDpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		
		// The text sizes and picker dimensions come from integer resources. If any lookup throws,
		// the remaining text-size calls are skipped and the size falls back to 40 by 55
		// density-independent units. For example, at density 2.0, densityDpi is 320, so cHeight is
		// 320*40/160 = 80 and cWidth is 110.
		try {
			cHeight = getResources().getInteger(R.integer.cut_height);
			cWidth = getResources().getInteger(R.integer.cut_width);
			
			nHoursStart.setESize(getResources().getInteger(R.integer.cut_text_size));
			nHoursStart.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
			nMinutesStart.setESize(getResources().getInteger(R.integer.cut_text_size));
			nMinutesStart.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
			nSecondsStart.setESize(getResources().getInteger(R.integer.cut_text_size));
			nSecondsStart.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
			nHoursEnd.setESize(getResources().getInteger(R.integer.cut_text_size));
			nHoursEnd.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
			nMinutesEnd.setESize(getResources().getInteger(R.integer.cut_text_size));
			nMinutesEnd.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
			nSecondsEnd.setESize(getResources().getInteger(R.integer.cut_text_size));
			nSecondsEnd.setButtonTextSize(getResources().getInteger(R.integer.cut_text_size));
		} catch (Exception e) {
			cHeight = densityDpi  * 40 / DisplayMetrics.DENSITY_DEFAULT;
			cWidth = densityDpi  * 55 / DisplayMetrics.DENSITY_DEFAULT;
		}
		
		nHoursStart.setWidth(cWidth); 
		nHoursStart.setHeight(cHeight);
		nMinutesStart.setWidth(cWidth);
		nMinutesStart.setHeight(cHeight);
		nSecondsStart.setWidth(cWidth);
		nSecondsStart.setHeight(cHeight);
		nHoursEnd.setWidth(cWidth);
		nHoursEnd.setHeight(cHeight);
		nMinutesEnd.setWidth(cWidth);
		nMinutesEnd.setHeight(cHeight);
		nSecondsEnd.setWidth(cWidth);
		nSecondsEnd.setHeight(cHeight);

		// Hours have no maximum; minutes and seconds are each given a maximum of 60.
		nHoursStart.setMaximumEnabled(false);
		nMinutesStart.setMaximumEnabled(true);
		nMinutesStart.setMaximumValue(60);
		nSecondsStart.setMaximumEnabled(true);
		nSecondsStart.setMaximumValue(60);
		nHoursEnd.setMaximumEnabled(false);
		nMinutesEnd.setMaximumEnabled(true);
		nMinutesEnd.setMaximumValue(60);
		nSecondsEnd.setMaximumEnabled(true);
		nSecondsEnd.setMaximumValue(60);
		
		tProgress = (TextView) findViewById(R.id.tCurrentTime);
		tDuration = (TextView) findViewById(R.id.tDuration);
		
		sProgress = (MultiSlider) findViewById(R.id.sProgress);
		// Thumbs 0 and 2 share the start drawable and mark the cut range; thumb 1 is the playhead
		// that onStopTrackingTouch seeks with.
		sProgress.getThumb(0).setThumb(ContextCompat.getDrawable(this, R.drawable.start));
		sProgress.getThumb(1).setThumb(ContextCompat.getDrawable(this, R.drawable.progress4));
		sProgress.getThumb(2).setThumb(ContextCompat.getDrawable(this, R.drawable.start));
		sProgress.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
			@Override
			public void onValueChanged(MultiSlider multiSlider,
					MultiSlider.Thumb thumb, int thumbIndex, int value,
					boolean fromUser) {
				// Keeps the start pickers in step with thumb 0 by splitting the seconds through
				// TimeObj. For example, 3725 gives 1 h 2 m 5 s.
				if (thumbIndex==0) {
					Log.d("multiSlider","Value: "+Integer.toString(value)+" user: "+Boolean.toString(fromUser));
					startObj = new TimeObj(value);
					nHoursStart.setValue(startObj.getHours());
					nMinutesStart.setValue(startObj.getMins());
					nSecondsStart.setValue(startObj.getSecs());
				}
				// While pause is false, moving the end thumb below the full length calls
				// pauseProc. From the paused state that resumes playback unless the playhead
				// already sits on the end thumb. The end pickers then follow through TimeObj.
				if (thumbIndex==2) {
                    if (pause == false)
                        if (value < mediaDuration)
                            pauseProc();
					endObj = new TimeObj(value);
					nHoursEnd.setValue(endObj.getHours());
					nMinutesEnd.setValue(endObj.getMins());
					nSecondsEnd.setValue(endObj.getSecs());
				}
			}
			@Override
			public void onStartTrackingTouch(MultiSlider multiSlider,
					MultiSlider.Thumb thumb, int thumbIndex, int value) {
			}
			@Override
			public void onStopTrackingTouch(MultiSlider multiSlider,
					MultiSlider.Thumb thumb, int thumbIndex, int value) {
				Log.d("mmm","Value=="+
		        		Integer.toString(multiSlider.getThumb(0).getValue())+"-"+
		        		Integer.toString(multiSlider.getThumb(1).getValue())+"-"+
		        		Integer.toString(multiSlider.getThumb(2).getValue()));
		        // Only releasing the playhead seeks, and lastSeekValue skips a repeat of the same
		        // value. A release at the maximum seeks one second earlier, so with a maximum of
		        // 120 the call is seek(119).
		        if (thumbIndex==1) {
		        	int sValue;

		        	if (value!=lastSeekValue) {
		        		sValue=value;
		        		lastSeekValue=sValue;
			        	if (sValue==sProgress.getThumb(1).getMax())
				        	sValue = sValue-1;

                        seek(sValue);
                        // A playhead dropped exactly on an end thumb that lies before the full
                        // length toggles playback through pauseProc.
                        if (value==sProgress.getThumb(2).getValue() && value < mediaDuration) {
                            pauseProc();
                        }
		        	}
		        }
			}
		});
		sProgress.setDrawThumbsApart(true);
		sProgress.getThumb(1).setValue(0);
		sProgress.getThumb(1).setInvisibleThumb(false);
		// The slider stays disabled until playProc or a resume enables it.
		sProgress.setEnabled(false);

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);
		
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			// Called when the surface is created. Render surface
		    public void surfaceCreated(SurfaceHolder holder){
		    	// Audio files get their background drawn as soon as the surface exists;
		    	// surfaceChanged draws it once more the first time.
		    	if (forceAudio == 1)
		    		tryDrawing(holder);
		    }
		    
		    // Called when the surface is destroyed
		    @Override
		    public void surfaceDestroyed(SurfaceHolder holder) {
		    }

		    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// surfaceSet makes only the first surfaceChanged hand the surface to the engine or
				// draw, so later size changes do nothing.
				if (!surfaceSet) {
			    	if (forceAudio == 0) { 
						setSurface(holder.getSurface());
			    	} else if (forceAudio == 1) {
			    		tryDrawing(holder);
			    	}
		    		surfaceSet = true;
		    	}
		      
		    }
		});
		
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
		        // Any touch on the preview toggles playback. Returning false leaves the event
		        // unconsumed.
		        pauseProc();
		        return false;
		    }
		});
		
		iState = (ImageView) findViewById(R.id.iState);
		iState.bringToFront();
		
		// The match is a substring test on the upper-case or all-lower-case extension anywhere in
		// the path. So "a.mp3.mkv" counts as audio, while "a.Mp3" does not.
		for(int k=0;k<aMedias.length;k++) {
			if (mediaPath.contains("."+aMedias[k]) || mediaPath.contains("."+aMedias[k].toLowerCase())) {
				forceAudio = 1;
			}
		}
		
		initRes = initialize(mediaPath, forceAudio);
		if (initRes == -1) {
			Toast.makeText(this, getString(R.string.cut_cannot_init), Toast.LENGTH_LONG).show();
		} else {
			frameRate = getMediaFrameRate();

            // The seconds from getMediaDuration2 are preferred; a negative result falls back to
            // getMediaDuration scaled down by 1E06. The value is then made positive and truncated,
            // so 93.8 becomes 93.
            duration2 = getMediaDuration2();

            if (duration2 < 0)
            	duration2 = getMediaDuration()/1E06;
            duration2 = Math.abs(duration2);
            int intDuration = (int) duration2;
            Log.d("duration", "ddd: "+Integer.toString(intDuration)+" ~ "+Double.toString(duration2));

			// For example, 93 seconds at a rate of 25 gives 2325 frames.
			totalFrames = (int) (intDuration * frameRate);
		
			// Set the the maximum time in Seconds
			sProgress.setMax(intDuration);
			sProgress.getThumb(0).setMax(intDuration);
			sProgress.getThumb(1).setMax(intDuration);
			sProgress.getThumb(2).setMax(intDuration);
			sProgress.getThumb(0).setValue(0);
			sProgress.getThumb(1).setValue(0);
			sProgress.getThumb(2).setValue(intDuration);
            mediaDuration = intDuration;
			tDuration.setText(Utils.secondToTime(intDuration, getString(R.string.years), getString(R.string.months),
					getString(R.string.weeks), getString(R.string.days), getString(R.string.hours),
					getString(R.string.minutes), getString(R.string.seconds)));
	
			if (forceAudio == 0) {
				int[] res = getVideoRes();
                int[] screenRes = getScreenRes();
                int width=0;
                int height=0;

				// When the engine reports no video size, the screen size is used instead.
				if (res!=null) {
					width = res[0];
					height = res[1];
					Log.d("Seldon","codec width "+res[0]+": height "+res[1]);
				} else {
                    width = screenRes[0];
                    height = screenRes[1];
				}

				// Downscale large videos to a width of 720
				if ((width > 1080) && (height > 1080)) {
					scale = 1;
					height = height * 720 / width;
					width = 720;
				}
				
				Log.d("Seldon","width " + width + ", height:" + height);
                Log.d("Seldon","Scale = "+Integer.toString(scale));
                
                // The surface buffer gets the same size that setup is given.
                mSurfaceView.getHolder().setFixedSize(width, height);
                int engineResult = setup(width, height, scale);

                Log.i("Seldon", "engine Setup " + Integer.toString(engineResult));
			}
		}
		
		// The timer is only created here; playProc schedules the first MainTimerTask on it.
		pUpdate = new Timer();
		
		// Apply skin
		switch (theme) {
			case 0:
				mLayout.setBackgroundColor(0xffe6e4e6); // Light
				break;
			case 1:
				mLayout.setBackgroundColor(0xff000000); // Dark
				bSave.setTextColor(0xffffffff);
				beXit.setTextColor(0xffffffff);
				tFrom.setTextColor(0xffffffff);
				tTo.setTextColor(0xffffffff);
				tSize.setTextColor(0xffffffff);
				nHoursStart.setColor(0xffffffff);
				nMinutesStart.setColor(0xffffffff);
				nSecondsStart.setColor(0xffffffff);
				nHoursEnd.setColor(0xffffffff);
				nMinutesEnd.setColor(0xffffffff);
				nSecondsEnd.setColor(0xffffffff);
				shh.setTextColor(0xffffffff);
				smm.setTextColor(0xffffffff);
				sss.setTextColor(0xffffffff);
				fhh.setTextColor(0xffffffff);
				fmm.setTextColor(0xffffffff);
				fss.setTextColor(0xffffffff);
				eSize.setHintTextColor(0xff888888);
				eSize.setTextColor(0xffffffff);
				tKB.setTextColor(0xffffffff);
				break;
			case 2:
				mLayout.setBackgroundColor(0xff8497ff); // Purple 
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				break;
			case 3:
				mLayout.setBackgroundColor(0xffff7f7f);
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				break;
			case 4:
				mLayout.setBackgroundColor(0xffffff99); // Yellow
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				break;
			case 5:
				mLayout.setBackgroundColor(0xff9999ff); // Blue
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				break;
		}
		
		
		
		// Set last saved values
		if (selectedStartH!=-1)
			nHoursStart.setValue(selectedStartH);
		if (selectedStartM!=-1)
			nMinutesStart.setValue(selectedStartM);
		if (selectedStartS!=-1)
			nSecondsStart.setValue(selectedStartS);
		
		// An end of all zeros is left alone, because save sends zeros for an end at or past the
		// full length. The end thumb and its pickers therefore keep the full length.
		if ((selectedEndH>0)||(selectedEndM>0)||(selectedEndS>0)) {
			if (selectedEndH!=-1)
				nHoursEnd.setValue(selectedEndH);
			if (selectedEndM!=-1)
				nMinutesEnd.setValue(selectedEndM);
			if (selectedEndS!=-1)
				nSecondsEnd.setValue(selectedEndS);
		}
				
		// The size is shown only when it parses to a positive number; text that is not a number
		// makes parseDouble throw.
		if (!selectedSize.equals("")) 
			if (Double.parseDouble(selectedSize)>0)
				eSize.setText(selectedSize);
		
		// Long press file size buttons
		bSizePlus.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View arg0) {
		        autoincrement = true;
		        repeatUpdateHandler.post( new RepetetiveUpdater() );
		    	return false;
		    }
		});
		
		bSizePlus.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event){
		    	// Returning false leaves the press to the button's normal handling.
		    	if( (event.getAction()==MotionEvent.ACTION_UP) && autoincrement ){
		    		autoincrement = false;
		        }
		    return false;
		    }
		});

		bSizeMinus.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View arg0) {
		        autodecrement = true;
		        repeatUpdateHandler.post( new RepetetiveUpdater() );
		    	return false;
		    }
		});
		
		bSizeMinus.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event){
		    	if( (event.getAction()==MotionEvent.ACTION_UP) && autodecrement ) {
		    		autodecrement = false;
		        }
		    return false;
		    }
		});
	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}	
	

	 /**
	  * lockCanvas may give null while the surface is not ready; in that case nothing is drawn and
	  * nothing is unlocked.
	  */
	 private void tryDrawing(SurfaceHolder holder) {
	        Log.i(TAG, "Trying to draw...");
	 
	        Canvas canvas = holder.lockCanvas();
	        if (canvas == null) {
	            Log.e(TAG, "Cannot draw onto the canvas as it's null");
	        } else {
	        	drawMyStuff(canvas);
	            holder.unlockCanvasAndPost(canvas);
	        }
	    }	
	
	private void drawMyStuff(final Canvas canvas) {
       Log.i(TAG, "Drawing...");
       // The bitmap is decoded from resources on every call and stretched to the full canvas; the
       // black fill only shows where the bitmap is transparent.
       Bitmap mapImg = BitmapFactory.decodeResource(getResources(), R.drawable.audio_background);
       Bitmap mapImgResized = Bitmap.createScaledBitmap(mapImg, canvas.getWidth(), canvas.getHeight(), true);
       canvas.drawColor(Color.BLACK);
       canvas.drawBitmap(mapImgResized, 0, 0, null);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added, so the menu is empty.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res;

	    switch (item.getItemId()) {
	    	// Respond to the action bar's Up/Home button
	    	case android.R.id.home:
	    		// The Up button closes the screen with RESULT_CANCELED so the caller keeps its old
	    		// choices.
	    		setResult(RESULT_CANCELED);
	        	finish();
	        	res=true;

	        	break;

	    	default:
	    		res=super.onOptionsItemSelected(item);

		    	break;
	    }

        return res;
	}
	
	public void save(View v){
		String selStart="", selEnd="", selSize="";

		// Reads the picker value fields directly. These values are not normalised, so 0 h 70 m 0 s
		// counts as 4200 seconds below.
		complexDuration startTime = new complexDuration(nHoursStart.value,nMinutesStart.value,nSecondsStart.value);
		complexDuration endTime = new complexDuration(nHoursEnd.value,nMinutesEnd.value,nSecondsEnd.value);
		BigDecimal sizeMachine = new BigDecimal("0");
		int startMachine, endMachine;
		
		// Text that BigDecimal cannot parse throws NumberFormatException here.
		if (!eSize.getText().toString().equals("")) {
			sizeMachine = new BigDecimal(eSize.getText().toString());
		}
		
		// For example, 1 h 2 m 5 s gives 5 + 120 + 3600 = 3725.
		startMachine = startTime.seconds + (startTime.minutes * 60) + (startTime.hours * 3600);
		endMachine = endTime.seconds + (endTime.minutes * 60) + (endTime.hours * 3600);
					
		// With no start, no end and no size, the screen closes without calling setResult.
		if ((startMachine == 0) && (endMachine == 0) && (sizeMachine.compareTo(new BigDecimal("0"))==0) ) {
			Toast.makeText(this, getString(R.string.cut_nothing_saved), Toast.LENGTH_LONG).show();
			finish();
		} else {
			// A zero start or end counts as unset. So start 30 with end 0 is accepted, while start
			// 90 with end 60 shows the start-after-end toast and keeps the screen open.
			if ((startMachine < endMachine) || (startMachine == 0) || (endMachine == 0)) { // Only if start<end, or if one or both have not been planned
						        	
				// Send data back to calling activity
				Intent sendCutOpts = new Intent();
				
				sendCutOpts.putExtra("selectedStartH", startTime.hours);
				sendCutOpts.putExtra("selectedStartM", startTime.minutes);
				sendCutOpts.putExtra("selectedStartS", startTime.seconds);
				// An end at or past the full length is sent as zeros, meaning no end cut. For
				// example, with a length of 93 an end of 95 is sent as 0:0:0.
				if ((endMachine >= mediaDuration) && (mediaDuration != -1)) {
					sendCutOpts.putExtra("selectedEndH", 0);
					sendCutOpts.putExtra("selectedEndM", 0);
					sendCutOpts.putExtra("selectedEndS", 0);
				} else {
					sendCutOpts.putExtra("selectedEndH", endTime.hours);
					sendCutOpts.putExtra("selectedEndM", endTime.minutes);
					sendCutOpts.putExtra("selectedEndS", endTime.seconds);
				}
				
				// Only the exact texts "", "0" and "0.0" send an empty size. Otherwise the value
				// sent is the size the field holds.
				if ((!eSize.getText().toString().equals(""))&&(!eSize.getText().toString().equals("0"))&&(!eSize.getText().toString().equals("0.0"))) {
					sendCutOpts.putExtra("selectedSize", sizeMachine.toString());
				} else {
					sendCutOpts.putExtra("selectedSize", "");
					Log.i(TAG, "size null");
				}

				// Record analytics of crop parameters
				selStart = "selStart: " + Integer.toString(startTime.hours) + "." + Integer.toString(startTime.minutes) + "." + Integer.toString(startTime.seconds);
				selEnd = "selEnd: " + Integer.toString(endTime.hours) + "." + Integer.toString(endTime.minutes) + "." + Integer.toString(endTime.seconds);
				// dSize holds the value from the intent or from the last plus or minus step, not a
				// parse of text typed into eSize.
				selSize = "selSize: "+dSize.toString();
				gTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("cut")
			    	.setAction("cut opts changed")
			    	.setLabel(selStart+"\n"+selEnd+"\n"+selSize)
			    	.setValue(0)
			    	.build());	

				// setResult must run before finish for the caller to receive the extras.
				setResult(RESULT_OK,sendCutOpts);        	
	        	finish();
	        	
	        	// The application context lets this toast show after the activity has finished.
	        	createToast(getString(R.string.cut_settings_saved),Toast.LENGTH_LONG);
	        } else {
	        	Toast.makeText(this, getString(R.string.cut_start_greater_end), Toast.LENGTH_LONG).show();
	        }
		}
	}

	public void exit(View v){
		finish();
	}
	
	
	public void plussize(View v){
		increment();
	}

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean res;
		 
		 // The back key closes the screen without calling setResult here and consumes the event.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {					// Hardware back key pressed
			 finish();
			 Log.e("back key pressed","Back key pressed");
			 res = true;
		 } else {
			 res = super.onKeyDown(keyCode, event);
		 }

	     return res;
	 }
	 
	 @Override
	 public void onResume() {
		super.onResume();
		
		// The analytics screen name comes from the action bar title.
		gTracker.setScreenName(getSupportActionBar().getTitle().toString());
	    gTracker.send(new HitBuilders.ScreenViewBuilder().build());	
	 }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selectedMedia", mediaPath);
		outState.putString("libPath", libPath);
		outState.putInt("selectedStartH", nHoursStart.value);
		outState.putInt("selectedStartM", nMinutesStart.value);
		outState.putInt("selectedStartS", nSecondsStart.value);
		outState.putInt("selectedEndH", nHoursEnd.value);
		outState.putInt("selectedEndM", nMinutesEnd.value);
		outState.putInt("selectedEndS", nSecondsEnd.value);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
		// onStop skips its cancel after mediaStop, and a recreation does not finish, so the
		// update timer is cancelled here.
		pUpdate.cancel();
		finish();
	}

	@Override
	protected void onStop() {
        super.onStop();

        // Playback is stopped only when the activity is really finishing and mediaStop has not
        // already stopped it. activityFinish silences the finish toast in a timer run that is
        // still queued. stop2 is used when playback never started.
        if (isFinishing()) {
            if (hasStopped == false) {
                activityFinish = true;

                pUpdate.cancel();
                if (mediaStarted == true)
                    stop();
                else
                    stop2();
            }
        }
	}

	// Increment function
	private void increment(){
		// An empty field becomes 0.1; otherwise 0.1 is added, so "1.25" becomes "1.35". Text that
		// is not a number is caught and left in place.
		sSize = eSize.getText().toString();
		   
		if (sSize.equals("")) {
			sSize="0.1";
			eSize.setText(sSize); 
			dSize = new BigDecimal("0.1");
		} else {
			try{
				dSize = new BigDecimal(sSize);
				dSize=dSize.add(new BigDecimal("0.1"));
				eSize.setText(dSize.toString());
			} catch (Exception ex){
				ex.printStackTrace();
			}
    	}
	}

	// Decrement function
	private void decrement() {
		// An empty field becomes 0.1. Otherwise 0.1 is subtracted only while the value is above
		// zero, so "0.3" becomes "0.2" and "0" stays "0".
		sSize = eSize.getText().toString();
		
		if (sSize.equals("")) {
			sSize="0.1";
			eSize.setText(sSize); 
			dSize = new BigDecimal("0.1");
		} else {
			try{
				dSize = new BigDecimal(sSize);
				if (dSize.compareTo(new BigDecimal("0"))==1)
					dSize=dSize.subtract(new BigDecimal("0.1"));
				eSize.setText(dSize.toString());
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	public void minussize(View v){
		decrement();
	}
	
	// used to check if value is an integer
	public static boolean isNumeric(String str) {
	  // Character.isDigit accepts any Unicode digit, and a sign or decimal point makes this return
	  // false.
	  for (char c : str.toCharArray())
	    if (!Character.isDigit(c)) return false;
	  return true;
	}
	
	public Boolean smallScreen() {
		Boolean result=false;
		Display display = getWindowManager().getDefaultDisplay();
		
		// Uses the deprecated raw pixel getters; the screen counts as small only when width is
		// below 340 and height is below 480.
		int width = display.getWidth();
		int height = display.getHeight();
	
		if ((width < 340) && (height < 480)) {
			result=true;
		}
		
		return result;
	}
	
    // This snippet locks the current orientation
    private void lockScreenOrientation() {
    	int currentOrientation = 1;

    	// Runs only once, since mScreenOrientationLocked is set after the first lock. When the
    	// portrait_only resource is true nothing is locked and the flag stays false.
    	if (!mScreenOrientationLocked) { // Do this only once
    		if (!getResources().getBoolean(R.bool.portrait_only)) {
    			currentOrientation = getResources().getConfiguration().orientation;
    			
    			switch(currentOrientation)
    			{
    			case Configuration.ORIENTATION_LANDSCAPE:
    			    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
    			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    			    } else {
    			        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
    			        // A rotation of 180 or 270 in landscape means the device is turned the
    			        // other way, so the reverse orientation is requested to keep it from
    			        // flipping.
    			        if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) { 
    	                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	                } else {
    	                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	                }
    			    }
    			    break;

    			case Configuration.ORIENTATION_PORTRAIT:
    			    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
    			        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			    } else {
    			        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
    			        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
    			        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    			        } else {
    			            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			        }
    			    }
    			    break;
    			}

    			mScreenOrientationLocked = true;
    		}
    	}
    }
    
    public void createToast(String text, int duration) {
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	@SuppressWarnings("deprecation")
	public void mediaPlay(View v) {
		// Play, pause and resume all go through pauseProc.
		pauseProc();
   	}
	
	private void playProc() {
		// Only a successful initialize allows playback. The task runs at once and then every
		// DELAY_TIME milliseconds on pUpdate, which onCreate created and nothing has cancelled
		// yet.
		if (initRes == 0) {
	   		play();
	   		iState.setVisibility(View.GONE);
	   		MainTimerTask mTask = new MainTimerTask();
	   		pUpdate.scheduleAtFixedRate(mTask, 0, DELAY_TIME);
	   		sProgress.setEnabled(true);   		
	   		mediaStarted = true;
		}
	}

    public void pauseProc() {
    	if (initRes == 0) {
    		// After the media finishes, or before first play, playback starts only while the start
    		// thumb is at 0. A first start uses playProc, and a later one uses mRestart because
    		// the timer was cancelled.
    		if (mediaFinished == true) {

				if (sProgress.getThumb(0).getValue()==0) {
					if (mediaStarted == true)
						mRestart();
					else
						playProc();

					mediaFinished = false;

					iState.setVisibility(View.GONE);

					sProgress.getThumb(1).setInvisibleThumb(false);
				}
			} else {
				// In the playing state this pauses, shows the pause icon and hides the playhead.
				if (pause == true) {
					pause();
					pause = false;
					iState.setVisibility(View.VISIBLE);

					iState.setImageResource(R.drawable.ic_pause);
					sProgress.getThumb(1).setInvisibleThumb(true);
					// The paused position, rounded as the update timer rounds it.
					sProgress.getThumb(1).setValue((int) (getMediaProgress() + 0.25));
				} else {
					// Resuming is refused while the playhead sits on the end thumb, since the
					// timer would pause again at once.
					if (sProgress.getThumb(1).getValue()!=sProgress.getThumb(2).getValue()) {
						play2();
						pause = true;
						sProgress.setEnabled(true);
						iState.setVisibility(View.GONE);
						sProgress.getThumb(1).setInvisibleThumb(false);
					}
				}
			}
		}
    }

	@SuppressWarnings("deprecation")
	public void playnstop(View v) {
		pauseProc();
	}
	
	@SuppressWarnings("deprecation")
	public void mediaRestart(View v) {
		mRestart();
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so a fresh Timer is created here, after the
	 * running one is cancelled. The finish branch, onStop and onDestroy cancel pUpdate too.
	 */
	private void mRestart() {
		restart();

		pUpdate.cancel();
		pUpdate = new Timer();
   		MainTimerTask mTask = new MainTimerTask();
   		pUpdate.scheduleAtFixedRate(mTask, 0, DELAY_TIME);
   		iState.setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	public void mediaStop(View v){
		stop();
		// hasStopped keeps onStop from stopping the engine a second time.
		hasStopped = true;
		sProgress.setEnabled(false);
	}
	
	private int[] getScreenRes() {
		int[] res = new int[2];

		Display display = getWindowManager().getDefaultDisplay();

	    // Display.getSize needs API 13 or later; older devices use the deprecated getters.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	        Point size = new Point();
	        display.getSize(size);
	        res[0]=size.x;
	        res[1]=size.y;
	    } else {
	    	res[0]=display.getWidth();
	    	res[1]=display.getHeight();
	    }
	    
	    return res;
	}
		
	/**
	 * The cast requires the SurfaceView's parent to be a RelativeLayout, otherwise it throws
	 * ClassCastException.
	 */
	private void updateSurfaceView(int pWidth, int pHeight) {
	    // Get the current layout parameters
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
	
	    // Update the width/height
	    params.width = pWidth;
	    params.height = pHeight;

	    // Apply the updated parameters
	    mSurfaceView.setLayoutParams(params);
	}
	
	/*
	 * Java mod operator
	 */
	public int mod(int x, int y) {
	    // Java's % keeps the sign of x, so mod(-7, 60) turns -7 into 53.
	    int result = x % y;
	    if (result < 0)
	        result += y;
	    return result;
	}
	
	/**
	 * A plain holder for a time in hours, minutes and seconds as read from the pickers, with no
	 * range checks.
	 */
	private class complexDuration {
		private int hours,minutes,seconds;
		
		public complexDuration(int hoursIn, int minutesIn, int secondsIn) {
			this.hours = hoursIn;
			this.minutes = minutesIn;
			this.seconds = secondsIn;
		}
	}

    private class MainTimerTask extends TimerTask {
    	/**
    	 * The timer thread only posts the work, because the views and the engine state are touched
    	 * on the UI thread.
    	 */
    	public void run() {
    		runOnUiThread(new Runnable() {public void run() {
    		    int time2;
    			double time;
    			currentFrame = getCurrentFrame();
				
    			// A frame value of -2 skips the update, as does a paused state or a progress of
    			// -2.
    			if (currentFrame!=-2) {
    				if (pause == true) {
    					time = getMediaProgress();

                        if (time != -2) {
                            // Rounds down unless the fraction is above 0.75, the same rule as
                            // pauseProc's +0.25. So 12.8 shows 13 and 12.7 shows 12.
                            time2 = (int) time;
                            if ((time - time2) > 0.75)
                                time2++;

                            tProgress.setText(Utils.secondToTime(time2, getString(R.string.years),
                                    getString(R.string.months), getString(R.string.weeks), getString(R.string.days),
                                    getString(R.string.hours), getString(R.string.minutes),
                                    getString(R.string.seconds)));

                            sProgress.getThumb(1).setValue(time2);
                            // Reaching an end thumb set before the full length pauses playback.
                            if (sProgress.getThumb(1).getValue() == sProgress.getThumb(2).getValue() && time2 < mediaDuration)
                                pauseProc();

                            // At the end the timer is cancelled and the playhead reset to 0, and
                            // mediaFinished makes the next pauseProc restart through mRestart with
                            // a new Timer.
                            if (isFinished() == 1) {
                                if (activityFinish == false)
    							    Toast.makeText(CutFile.this, "Render finished!", Toast.LENGTH_LONG).show();

                                Log.d("Seldon", "Play finished!");
                                pUpdate.cancel();

                                sProgress.getThumb(1).setValue(0);
                                sProgress.getThumb(1).setInvisibleThumb(true);

                                iState.setVisibility(View.VISIBLE);
                                iState.setImageResource(R.drawable.ic_play);
                                mediaFinished = true;

                                if (mediaFinished == false)
                                    mediaStarted = true;
                            }
                        }
					}
				}
    		}});
        }
    }

    private class RepetetiveUpdater implements Runnable {
        /**
         * Each run does one step and posts a new runner after REPEAT_DELAY; once both flags are
         * cleared the chain stops after its current run.
         */
        public void run() {
            if( autoincrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            } else if( autodecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }
    
    private class TimeObj {
    	private int secs,mins,hours;
    	
    	/**
    	 * Splits a second count into parts. For example, 3725 gives 5 seconds and 62 minutes, then
    	 * 62 minutes gives 1 hour and 2 minutes.
    	 */
    	public TimeObj(int s) {
    		this.secs = 0;
    		this.mins = 0;
    		this.hours = 0;
    		
    		this.secs = s;
    		if (this.secs>=60) {
    			this.mins = secs / 60;
    			this.secs = mod(this.secs , 60);
    		}
    		if (this.mins>=60) {
    			this.hours = mins / 60;
    			this.mins = mod(this.mins , 60);
    		}
    	}
    	
    	public int getSecs() {
    		return secs;
    	}
    	
    	public int getMins() {
    		return mins;
    	}
    	
    	public int getHours() {
    		return hours;
    	}
    }
    
    /**
     * These methods are implemented in the native library loaded below. The code treats -1 from
     * initialize as failure and 0 as success, and -2 from getCurrentFrame or getMediaProgress as
     * no data.
     */
    private native int initialize(String mediaFile, int audioMode);
    private native int isFinished();
    private native int play();
    private native int stop2();
    private native int play2();
    private native int pause();
    private native int restart();
    private native double getMediaProgress();
    private native int seek(int position);
    private native int getCurrentFrame();
    private native int stop();
    private native int countAndRender();
    private native long getMediaDuration();
    private native double getMediaDuration2();
    private native int getMediaFrameRate();
    private native int setSurface(Surface surface);
    private native int setup(int width, int height, int scaleFactor);
    private native int[] getVideoRes();

	static { 
		// Runs when the class loads, before onCreate, so the native methods are bound before first
		// use.
		System.loadLibrary("codec");
	}
}
