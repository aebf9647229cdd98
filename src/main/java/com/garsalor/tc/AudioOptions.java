/*
 * An activity that lets the user choose audio settings for a conversion: codec, bitrate, sample
 * rate, volume, whether audio is dropped, and which audio tracks are enabled. onCreate takes
 * earlier choices from the intent extras or the saved state, builds a codec list for the format
 * index, and wires listeners that grey out and disable dependent widgets when the copy codec is
 * chosen or audio is disabled. save turns the widget values into a command-line style option
 * string and returns it, along with the spinner positions, in a RESULT_OK intent. The exit button
 * and the home button return RESULT_CANCELED, and the track dialog and save both work on the
 * static MainActivity.sList.
 */
package com.garsalor.tc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class AudioOptions extends AppCompatActivity {

	/**
	 * Format index supplied by the caller. It picks the codec list in onCreate; save adds a
	 * leading -vn for 6, and value 0 is the only format where AMRNB limits the frequency list.
	 */
	int format = -1;
	/**
	 * Codec position used when no earlier codec position was passed. Format 1 never sets it, so it
	 * stays 0 (AAC).
	 */
	int autoSelect = 0;
	/**
	 * Guard that lets lockScreenOrientation apply a lock only once.
	 */
	boolean mScreenOrientationLocked = false;
	Context mainContext;
	ArrayAdapter<String> aCodec = null;
	ArrayList<String> adapterBackup = null;
	RelativeLayout mLayout;
	SharedPreferences preferences;
	/**
	 * Theme index 0 to 5, parsed from the THEME preference.
	 */
	int theme = 0;

	Spinner sBitRate;
	Spinner sCodec;
	Spinner sFrequency;
	SeekBar sVolume;
	Button bSave;
	Button beXit;
	Button bSelectTracks;
	CheckBox disableAudio;
	TextView tBitRate;
	TextView tCodec;
	TextView tFrequency;
	TextView tVolume;
	TextView tKB;
	TextView tHertz;

	private Tracker gTracker;

	/**
	 * Positions of earlier choices, or -1 when none were passed. They stay -1 only if no extras
	 * bundle arrived, because Bundle.getInt returns 0 for a missing key in a bundle that exists.
	 */
	int selectedAudioBitRate = -1;
	int selectedAudioCodec = -1;
	int selectedFrequency = -1;
	int selectedVolume = -1;
	Boolean selectedDisableAudio = false;
	/**
	 * Set once the imported frequency has been used by the codec listener. Later codec changes
	 * then reset the frequency to its default instead of reapplying it.
	 */
	Boolean importedAudioFreq = false;
	/**
	 * Row layout shared by every spinner adapter, chosen from the theme.
	 */
	int spinnerLayout;
	/**
	 * Audio streams (type 1) from MainActivity.sList, as the same object references. This stays
	 * null until the track dialog is first opened, so save only syncs tracks after that.
	 */
	List<StreamInfo> aTracks;
	StreamAdapter trackAdapter;
	boolean hasAudio = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_options);

		// Extras are only read on a fresh start. On recreation restoreState reads back the
		// format and frequency; the other widgets keep their own saved state.
		if(savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				format = extras.getInt("intFormat");
				selectedAudioCodec = extras.getInt("selectedAudioCodec");
				selectedAudioBitRate = extras.getInt("selectedAudioBitRate");
				selectedFrequency = extras.getInt("selectedFrequency");
				selectedVolume = extras.getInt("selectedVolume");
				selectedDisableAudio = extras.getBoolean("selectedDisableAudio", false);
			}
		}
		// Runs after the extras are read, so on recreation the saved format and frequency replace
		// whatever the fields held.
		restoreState(savedInstanceState);

		mainContext = this;

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		gTracker = application.getDefaultTracker();
		gTracker.setScreenName("Audio Opts Screen");
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String stringTheme = preferences.getString("THEME", "0");

		// matches with a plain digit pattern needs an exact match, so any value other than "0" to
		// "5" leaves theme at 0.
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

		// White spinner text is used only for theme 1, which has a black background, and only
		// above API 10.
		if (theme == 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			spinnerLayout = R.layout.spinner_white;
		else
			spinnerLayout = R.layout.spinner_center;

		mLayout = findViewById(R.id.audioLayout);

		bSelectTracks = findViewById(R.id.bSelectTracks);

		// The track button is disabled unless a stream list exists and holds at least one type-1
		// stream.
		if (MainActivity.sList != null) {
			for (StreamInfo stream : MainActivity.sList) {
				if (stream.getType() == 1) {
					hasAudio = true;
					break;
				}
			}
			if (!hasAudio) {
				bSelectTracks.setEnabled(false);
			}
		} else {
			bSelectTracks.setEnabled(false);
		}

		bSelectTracks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (MainActivity.sList != null)
					Log.d("utils", Integer.toString(MainActivity.sList.size()));

				LayoutInflater inflater = getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.sdialog_layout, null);

				RecyclerView list = dialogView.findViewById(R.id.mList);

				// Rebuilt on every dialog open from the current sList, so tracks added since the
				// last open appear.
				aTracks = new ArrayList<>();

				if (MainActivity.sList != null) {
					for (StreamInfo stream : MainActivity.sList) {
						if (stream.getType() == 1) {
							aTracks.add(stream);
						}
					}
				}

				trackAdapter = new StreamAdapter(aTracks, true, AudioOptions.this);

				trackAdapter.SetOnItemClickListener(new StreamAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
					}

				});

				LinearLayoutManager llm = new LinearLayoutManager(AudioOptions.this);

				list.setLayoutManager(llm);
				list.setHasFixedSize(true);
				list.setAdapter(trackAdapter);

				// The OK handler only logs the chosen tracks. Their selected state stays in the adapter's
				// list, which save later reads through aTracks.
				AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(AudioOptions.this, R.style.NewDialog));

				bDialog.setView(dialogView)
						.setTitle(getString(R.string.audio_tracks))
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Collects one "bitrate codec" line per selected track. The result
								// only goes to the log.
								String selectedElements = "";

								List<StreamInfo> pList;

								pList = trackAdapter.getList();

								for (StreamInfo info : pList) {
									if (info.getSelectedState()) {
										selectedElements = selectedElements + info.getBitrate() + " " + info.getCodec() + "\n";
									}
								}

								Log.e("utils", "Selected: " + selectedElements);

							}
						}
						)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
		}
		});

		bSave = findViewById(R.id.bSave);
		beXit = findViewById(R.id.bExit);
		tBitRate = findViewById(R.id.tBitrate);
		tCodec = findViewById(R.id.tCodec);
		tFrequency = findViewById(R.id.tFrequency);
		tVolume = findViewById(R.id.tVolume);
		tKB = findViewById(R.id.tKB);
		tHertz = findViewById(R.id.tHertz);

		sVolume = findViewById(R.id.sVolume);
		// Default volume position. The imported selectedVolume replaces it further down if one was
		// passed, and save writes the progress unchanged as the -vol value.
		sVolume.setProgress(256);

		sVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		disableAudio = findViewById(R.id.cDisableAudio);

		sCodec = findViewById(R.id.sCodec);

		// Each format index gets its own codec list, and every list ends with the localized copy
		// label. For example, format 3 gives AC3, MP2, MP3, VORBIS, WMA2, copy, and autoSelect 2
		// makes MP3 the default.
		switch (format) {

			case 0: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AAC", "AMRNB", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 1: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AAC", getString(R.string.codec_copy)});
				break;

			case 2: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AC3", getString(R.string.codec_copy)});
				break;

			case 3: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AC3", "MP2", "MP3", "VORBIS", "WMA2", getString(R.string.codec_copy)});
				autoSelect = 2;
				break;

			case 4: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"FLAC", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 5:
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AAC", "ASAO", "MP3", "WAV", getString(R.string.codec_copy)});
				autoSelect = 2;
				break;

			case 6: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AAC", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 7: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"MP2", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 8: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"MP3", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 9: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AC3", "AAC", "MP3", getString(R.string.codec_copy)});
				autoSelect = 1;
				break;

			case 10: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AC3", "MP2", "MP3", getString(R.string.codec_copy)});
				autoSelect = 2;
				break;

			case 11: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AC3", "AAC", "MP2", "MP3", "VORBIS", "WMA2", getString(R.string.codec_copy)});
				autoSelect = 3;
				break;

			case 12: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AAC", "MP2", "MP3", "VORBIS", "WMA2", getString(R.string.codec_copy)});
				autoSelect = 2;
				break;

			case 13: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"FLAC", "VORBIS", getString(R.string.codec_copy)});
				autoSelect = 1;
				break;

			case 14: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"AAC", "MP2", "MP3", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 15: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"WAV", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 16: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"VORBIS", getString(R.string.codec_copy)});
				autoSelect = 0;
				break;

			case 17: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"WMA1", "WMA2", getString(R.string.codec_copy)});
				autoSelect = 1;
				break;

			case 18: 
				aCodec = new ArrayAdapter<>(this,
						spinnerLayout, new String[]{"WMA1", "WMA2", getString(R.string.codec_copy)});
				autoSelect = 1;
				break;

		}

		sCodec.setAdapter(aCodec);

		sFrequency = findViewById(R.id.sFrequency);

		// Greys the displayed frequency again on each selection while copy is chosen or audio is
		// disabled. getChildAt(0) is the view showing the current item and may be null before
		// layout, hence the null check.
		sFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (sCodec.getSelectedItem().toString().equals(getString(R.string.codec_copy)) || disableAudio.isChecked()) {

					TextView spinnerText = (TextView) sFrequency.getChildAt(0);

					if (spinnerText != null) {
						spinnerText.setTextColor(0xFFC0C0C0);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}


		});

		if (sCodec.getSelectedItem().toString().equals("AMRNB")) {

			ArrayAdapter<String> aFreq = new ArrayAdapter<>(mainContext,
					spinnerLayout, new String[]{"8000"});

			sFrequency.setAdapter(aFreq);
		}

		// Every codec change rebuilds the frequency adapter. This listener reads sBitRate, which
		// is only looked up further down, so it relies on being called after onCreate has assigned
		// it.
		sCodec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				Object item = parent.getItemAtPosition(position);

				// In format 0, AMRNB allows only 8000 Hz, so the frequency list shrinks to that
				// one entry.
				if ((format == 0) && item.toString().equals("AMRNB")) {

					ArrayAdapter<String> aFreq = new ArrayAdapter<>(mainContext,
							spinnerLayout, new String[]{"8000"});

					sFrequency.setAdapter(aFreq);

					// The imported frequency cannot apply to the one-entry list, so it is marked
					// as used and position 0 is selected instead.
					if ((selectedFrequency != -1) && !importedAudioFreq)
						importedAudioFreq = true;

					sFrequency.setSelection(0);

				} else {

					ArrayAdapter<String> aFreq = new ArrayAdapter<>(mainContext,
							spinnerLayout, new String[]{"8000", "11025", "12000", "16000", 
									"22050", "24000", "32000", "44100", "48000"});

					sFrequency.setAdapter(aFreq);

					// The imported position is applied only the first time. For example, an
					// imported 8 selects 48000; after that, codec changes select position 7, which
					// is 44100.
					if ((selectedFrequency != -1) && !importedAudioFreq) {
						sFrequency.setSelection(selectedFrequency);

						importedAudioFreq = true;
					} else

						sFrequency.setSelection(7);
				}

				// Copy keeps the source audio, so volume, bitrate, frequency and the disable
				// checkbox have no effect and are disabled and greyed.
				if (sCodec.getSelectedItem().toString().equals(getString(R.string.codec_copy))) {

					sVolume.setEnabled(false);
					disableAudio.setEnabled(false);
					sBitRate.setEnabled(false);
					sFrequency.setEnabled(false);

					tFrequency.setTextColor(0xFFC0C0C0);
					tBitRate.setTextColor(0xFFC0C0C0);
					tKB.setTextColor(0xFFC0C0C0);
					tHertz.setTextColor(0xFFC0C0C0);
					tVolume.setTextColor(0xFFC0C0C0);

					TextView spinnerText = (TextView) sBitRate.getChildAt(0);
					if (spinnerText != null)
						spinnerText.setTextColor(0xFFC0C0C0);
					spinnerText = (TextView) sFrequency.getChildAt(0);

					if (spinnerText != null)
						spinnerText.setTextColor(0xFFC0C0C0);

				} else {

					sVolume.setEnabled(true);
					disableAudio.setEnabled(true);
					sBitRate.setEnabled(true);
					sFrequency.setEnabled(true);

					tFrequency.setTextColor(0xFF000000);
					tBitRate.setTextColor(0xFF000000);
					tKB.setTextColor(0xFF000000);
					tHertz.setTextColor(0xFF000000);
					tVolume.setTextColor(0xFF000000);

					TextView spinnerText = (TextView) sBitRate.getChildAt(0);
					if (spinnerText != null)
						spinnerText.setTextColor(0xFF000000);
					spinnerText = (TextView) sFrequency.getChildAt(0);

					if (spinnerText != null)
						spinnerText.setTextColor(0xFF000000);

					// On the black theme, restores white text instead of the black set just above.
					if (theme == 1)
						drawDefaultBlackThemeTextColor();
				}

				// A checked disable box overrides the enabled state set above, so the widgets are
				// greyed again.
				if (disableAudio.isChecked()) {
					disableWidgets();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		sBitRate = findViewById(R.id.sBitrate);

		ArrayAdapter<String> aBitRate = new ArrayAdapter<>(this,
				spinnerLayout, new String[]{"32", "48", "56", "64", "96",
						"128", "192", "256", "320"});

		sBitRate.setAdapter(aBitRate);

		// Position 6 of the bitrate list is 192 (kbit/s).
		sBitRate.setSelection(6);

		// In format 0 the codec list is AAC, AMRNB, copy, so position 1 is AMRNB, which allows
		// only 8000 Hz.
		if ((format == 0) && (selectedAudioCodec == 1)) {

			ArrayAdapter<String> aFreq = new ArrayAdapter<>(this,
					spinnerLayout, new String[]{"8000"});

			sFrequency.setAdapter(aFreq);

			sFrequency.setSelection(0);

		} else {

			ArrayAdapter<String> aFreq = new ArrayAdapter<>(this,
					spinnerLayout, new String[]{"8000", "11025", "12000", "16000",
							"22050", "24000", "32000", "44100", "48000"});

			sFrequency.setAdapter(aFreq);

			// Position 7 is 44100, the default sample rate.
			sFrequency.setSelection(7);
		}

		// Sets the background and text colours per theme. Theme 1 has a black background, so its
		// labels and buttons turn white and the checkbox gets a star drawable.
		switch(theme){	
		case 0:
			mLayout.setBackgroundColor(0xffe6e4e6);
			break;
		case 1:
			mLayout.setBackgroundColor(0xff000000);
			disableAudio.setTextColor(0xffffffff);
			bSelectTracks.setTextColor(0xffffffff);
			bSave.setTextColor(0xffffffff);
			beXit.setTextColor(0xffffffff);
			tKB.setTextColor(0xffffffff); 
			tBitRate.setTextColor(0xffffffff); 
			tCodec.setTextColor(0xffffffff);
			tFrequency.setTextColor(0xffffffff); 
			tVolume.setTextColor(0xffffffff); 
			tHertz.setTextColor(0xffffffff); 
			disableAudio.setButtonDrawable(getResources().getDrawable(android.R.drawable.btn_star));
			break;
			case 2:
				mLayout.setBackgroundColor(0xff8497FF);
				bSelectTracks.setTextColor(0xff000000);
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
				break;
			case 3:
				mLayout.setBackgroundColor(0xffFF7F7F);
				bSelectTracks.setTextColor(0xff000000);
				bSave.setTextColor(0xff000000);
				beXit.setTextColor(0xff000000);
			    break;
		case 4:
			mLayout.setBackgroundColor(0xffFFFF99);
			bSelectTracks.setTextColor(0xff000000);
			bSave.setTextColor(0xff000000);
			beXit.setTextColor(0xff000000);
			break;
		case 5:
			mLayout.setBackgroundColor(0xff9999FF);
			bSelectTracks.setTextColor(0xff000000);
			bSave.setTextColor(0xff000000);
			beXit.setTextColor(0xff000000);
			break;
		}

		// With imported disabled audio, only the checkbox is restored: the codec stays at position
		// 0 and the bitrate at 192. Its listener is attached after this call, so the greying here
		// comes from the codec listener's isChecked branch.
		if (selectedDisableAudio) {
			disableAudio.setChecked(true);
		} else {
			disableAudio.setChecked(false);
			if (selectedAudioBitRate != -1)
				sBitRate.setSelection(selectedAudioBitRate);

			if (selectedAudioCodec != -1)
				sCodec.setSelection(selectedAudioCodec);

			else
				sCodec.setSelection(autoSelect);

			if (selectedFrequency != -1)
				sFrequency.setSelection(selectedFrequency);

			if (selectedVolume != -1)
				sVolume.setProgress(selectedVolume);
		}

		// Checking the box greys and disables every audio setting and the track button. Unchecking
		// restores black text, or white on theme 1, and enables them again.
		disableAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {

					tCodec.setTextColor(0xFFC0C0C0); 
					tBitRate.setTextColor(0xFFC0C0C0); 
					tFrequency.setTextColor(0xFFC0C0C0); 
					tVolume.setTextColor(0xFFC0C0C0); 
					tKB.setTextColor(0xFFC0C0C0); 
					tHertz.setTextColor(0xFFC0C0C0); 

					sCodec.setEnabled(false);
					sFrequency.setEnabled(false);
					sBitRate.setEnabled(false);

					TextView spinnerText = (TextView) sCodec.getChildAt(0);
					if (spinnerText != null) {
						spinnerText.setTextColor(0xFFC0C0C0);
					}
					spinnerText = (TextView) sFrequency.getChildAt(0);
					if (spinnerText != null) {
						spinnerText.setTextColor(0xFFC0C0C0);
					}
					spinnerText = (TextView) sBitRate.getChildAt(0);
					if (spinnerText != null) {
						spinnerText.setTextColor(0xFFC0C0C0);
					}

					sVolume.setEnabled(false);
					bSelectTracks.setEnabled(false);

				} else { 

					tCodec.setTextColor(0xFF000000); 
					tBitRate.setTextColor(0xFF000000); 
					tFrequency.setTextColor(0xFF000000); 
					tVolume.setTextColor(0xFF000000); 
					tKB.setTextColor(0xFF000000); 
					tHertz.setTextColor(0xFF000000); 

					sCodec.setEnabled(true);
					sFrequency.setEnabled(true);
					sBitRate.setEnabled(true);

					TextView spinnerText = (TextView) sCodec.getChildAt(0);
					spinnerText.setTextColor(0xFF000000);
					spinnerText = (TextView) sFrequency.getChildAt(0);
					spinnerText.setTextColor(0xFF000000);
					spinnerText = (TextView) sBitRate.getChildAt(0);
					spinnerText.setTextColor(0xFF000000);

					if (theme == 1)
						drawDefaultBlackThemeTextColor();

					sVolume.setEnabled(true);
					bSelectTracks.setEnabled(true);
				}
			}
		});
	}


	/**
	 * Applies the same greying and disabling as the checked branch of the checkbox listener. The
	 * codec listener calls it after it has re-enabled the widgets.
	 */
	private void disableWidgets() {

		tCodec.setTextColor(0xFFC0C0C0);
		tBitRate.setTextColor(0xFFC0C0C0);
		tFrequency.setTextColor(0xFFC0C0C0);
		tVolume.setTextColor(0xFFC0C0C0);
		tKB.setTextColor(0xFFC0C0C0);
		tHertz.setTextColor(0xFFC0C0C0);

		sCodec.setEnabled(false);
		sFrequency.setEnabled(false);
		sBitRate.setEnabled(false);

		TextView spinnerText = (TextView) sCodec.getChildAt(0);
		if (spinnerText != null) {
			spinnerText.setTextColor(0xFFC0C0C0);
		}
		spinnerText = (TextView) sFrequency.getChildAt(0);
		if (spinnerText != null) {
			spinnerText.setTextColor(0xFFC0C0C0);
		}
		spinnerText = (TextView) sBitRate.getChildAt(0);
		if (spinnerText != null) {
			spinnerText.setTextColor(0xFFC0C0C0);
		}

		sVolume.setEnabled(false);
		bSelectTracks.setEnabled(false);
	}

	/**
	 * Sends a second screen hit named after the action bar title. onCreate has already sent one
	 * under a fixed name, so a first start records both.
	 */
	@Override
	public void onResume() {

		super.onResume();
		gTracker.setScreenName(getSupportActionBar().getTitle().toString());
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}


	/**
	 * Adds no items and returns true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}


	/**
	 * The format and frequency are saved under the keys that restoreState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("importedFormat", format);
		outState.putInt("selectedFrequency", sFrequency.getSelectedItemPosition());
	}


	/**
	 * Reads back only the two values onSaveInstanceState stored. With a null bundle it does
	 * nothing, so the extras values read in onCreate stand.
	 */
	public void restoreState(Bundle savedState) {
		if (savedState != null) {
			format =  savedState.getInt("importedFormat");
			selectedFrequency = savedState.getInt("selectedFrequency");
		} 
	}

	/**
	 * Builds the option string from the current widgets. For example, MP3 at 192, 44100 and volume
	 * 256 gives "-c:a libmp3lame -b:a 192k -ar 44100 -vol 256". The string, the spinner positions,
	 * the volume and the checkbox state are then returned under the keys onCreate reads.
	 */
	public void save(View v) {

		String finalOutput = "";
		String codec = null;

		if (format == 6) {
			finalOutput += "-vn ";
		}

		finalOutput += "-c:a ";

		// Each check overwrites codec when its name is in the selected label, so a later match
		// wins. The copy check comes last and takes priority.
		if (sCodec.getSelectedItem().toString().contains("ASAO")) {
			codec = "nellymoser -ac 1";
		}

		if (sCodec.getSelectedItem().toString().contains("AC3")) {
			codec = "ac3";
		}

		if (sCodec.getSelectedItem().toString().contains("AAC")) {
			codec = "aac";
		}

		if (sCodec.getSelectedItem().toString().contains("AMRNB")) {
			codec = "libopencore_amrnb -ac 1";
		}

		if (sCodec.getSelectedItem().toString().contains("FLAC")) {
			codec = "flac";
		}

		if (sCodec.getSelectedItem().toString().contains("MP2")) {
			codec = "mp2";
		}

		if (sCodec.getSelectedItem().toString().contains("MP3")) {
			codec = "libmp3lame";
		}

		if (sCodec.getSelectedItem().toString().contains("VORBIS")) {
			codec = "libvorbis";
		}

		if (sCodec.getSelectedItem().toString().contains("WAV")) {
			codec = "pcm_s16le";
		}

		if (sCodec.getSelectedItem().toString().contains("WMA1")) {
			codec = "wmav1 -ac 2";
		}

		if (sCodec.getSelectedItem().toString().contains("WMA2")) {
			codec = "wmav2 -ac 2";
		}

		if (sCodec.getSelectedItem().toString().contains(getString(R.string.codec_copy))) {
			codec = "copy";
		}

		// Bitrate, sample rate and volume are always appended, even for copy, which only changes
		// the codec word.
		finalOutput += codec + " -b:a " + sBitRate.getSelectedItem().toString() + 
				"k -ar " + sFrequency.getSelectedItem().toString() + " -vol " + 
				Integer.toString(sVolume.getProgress());

		// -an goes after the full codec settings, which are still part of the string.
		if (disableAudio.isChecked()) {
			finalOutput += " -an";
		}

		// copy the enabled state of each listed audio track back to the shared stream list
		if ((MainActivity.sList != null) && (aTracks != null)) {

			for (StreamInfo aTrack : aTracks) {
				StreamInfo listStream = null;
				// Finds the shared list entry whose tag equals the dialog track's tag, and gives
				// it the track's enabled state.
				for (StreamInfo aList : MainActivity.sList) {
					listStream = aList;
					if (aTrack.getTag() == listStream.getTag()) {
						break;
					}
				}
				listStream.setEnabledState(aTrack.getEnabledState());
			}
		}

		gTracker.send(new HitBuilders.EventBuilder()
				.setCategory("audio")
				.setAction("audio options change")
				.setLabel(finalOutput)
				.setValue(0)
				.build());

		// These extra keys match the ones onCreate reads, so passing them back on the next launch
		// restores the same positions. The format is not returned.
		Intent sendAudioOpts = new Intent();
		sendAudioOpts.putExtra("audioOpts", finalOutput);
		sendAudioOpts.putExtra("selectedAudioCodec", sCodec.getSelectedItemPosition());
		sendAudioOpts.putExtra("selectedAudioBitRate", sBitRate.getSelectedItemPosition());
		sendAudioOpts.putExtra("selectedFrequency", sFrequency.getSelectedItemPosition());
		sendAudioOpts.putExtra("selectedVolume", sVolume.getProgress());
		sendAudioOpts.putExtra("selectedDisableAudio", disableAudio.isChecked());

		setResult(RESULT_OK, sendAudioOpts);
		finish();

		// Called after finish, but the toast uses the application context, so it still appears
		// after this activity closes.
		createToast(getString(R.string.audio_options_saved), Toast.LENGTH_LONG);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {

		// The action bar home button cancels just like the exit button, so no options are
		// returned.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Cancels without returning any options.
	 */
	public void exit(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * True only when both sides are small. For example, 320x480 gives false, because the height is
	 * not below 480.
	 */
	public Boolean smallScreen() {

		Boolean result = false;

		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();

		if ((width < 340 ) && (height < 480)) {
			result = true;
		}
		return result;
	}

	/**
	 * Locks the activity to its current orientation, unless the portrait_only resource is true.
	 * From FROYO on, the rotation picks the reverse variant: portrait with rotation 90 or 180
	 * becomes reverse portrait, and landscape with rotation 180 or 270 becomes reverse landscape.
	 */
	private void lockScreenOrientation() {
		if (!mScreenOrientationLocked && !getResources().getBoolean(R.bool.portrait_only)) {
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					final int rotation = this.getWindowManager().
							getDefaultDisplay().getRotation();
					if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180)) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					} else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;

			case Configuration.ORIENTATION_LANDSCAPE:


				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					final int rotation = this.getWindowManager().
							getDefaultDisplay().getRotation();
					if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			}
			mScreenOrientationLocked = true;
		}
	}

	/**
	 * Sets white text on the labels and on the displayed spinner items for the black theme.
	 * Spinner views are skipped while still null.
	 */
	private void drawDefaultBlackThemeTextColor () {

		tBitRate.setTextColor(0xffffffff); 
		tCodec.setTextColor(0xffffffff); 
		tKB.setTextColor(0xffffffff);
		tFrequency.setTextColor(0xffffffff); 
		tVolume.setTextColor(0xffffffff); 
		tHertz.setTextColor(0xffffffff); 

		TextView spinnerText = (TextView) sBitRate.getChildAt(0);
		if (spinnerText != null) {
			spinnerText.setTextColor(0xffffffff);
		}
		spinnerText = (TextView) sFrequency.getChildAt(0);
		if (spinnerText != null) {
			spinnerText.setTextColor(0xffffffff);
		}
		spinnerText = (TextView) sCodec.getChildAt(0);
		if (spinnerText != null) {
			spinnerText.setTextColor(0xffffffff);
		}
	}

	/**
	 * Uses the application context, so the toast does not depend on this activity staying alive.
	 */
	public void createToast(String text, int duration) {
		Context context = getApplicationContext();
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

}
