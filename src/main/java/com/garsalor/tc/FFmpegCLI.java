/*
 * Runs an ffmpeg command line typed by the user through the FFsummoner service and shows the end
 * of its report as styled text. bExecute checks that the quotes balance and splits the line with
 * smartCLIScanner. It then starts the service with an argv that begins with "ffmpeg" and
 * "-report". A background poll thread reads the last lines of the report file with tail2 every 1.3
 * s and posts them to mHandle, which turns them into HTML highlights on the main thread. When
 * endMarker finds the statistics or a failure, the controls come back; back, home and quit abort a
 * running command with service command 1 first.
 */
package com.garsalor.tc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FFmpegCLI extends AppCompatActivity {
	// Constants
	private static final int REQUEST_CHOOSER = 123;

	/**
	 * The end markers of a report other than the statistics; each tells of a failed run.
	 */
	static final String[] FAIL_MARKERS = {"does not contain any stream", "No such file or directory",
			"Could not open file", "Permission denied", "Invalid argument", "option h",
			"Use -h to get full help or, even better, run 'man ffmpeg'",
			"usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options]",
			"Conversion failed!", "Not overwriting - exiting",
			"Error splitting the argument list: Option not found"};

	// Widgets
	RelativeLayout mLayout;
	TextView tInfo;
	EditText tInput;
	EditText tOutput;
	Button bAddFile;
	Button bAddFolder;
	Button bExecute;
	Context mainContext;
	private Tracker gTracker;

	// Persistence
	Boolean mScreenOrientationLocked = false;
	Boolean keepOn = false;
	int theme = 0;
	String selectedFile = null;
	String selectedPath = "";
	SharedPreferences preferences;
	String codecPack = null;
	/**
	 * 0 while idle and 1 while a run is being polled. It is volatile because the poll thread
	 * resets it to 0 while the UI thread reads it in bExecute.
	 */
	volatile int CLIstate = 0;
	/**
	 * Set together with CLIstate when a run starts. It is cleared by mHandle on an end marker, by
	 * the abort branch of bExecute and by quit. The back key and home button read it to decide
	 * whether to ask before leaving.
	 */
	Boolean isConverting = false;
	Boolean doubleBack = false;
	private String originalValue;
	String nativeLibPath = null;
	/**
	 * The thread started by the latest run. abortConversion and the abort branch of bExecute
	 * interrupt it, which is how its loop ends on a user abort.
	 */
	Thread pollThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffmpeg_cli);

		// nativeLibPath is read from the launch extras on first creation, and from the saved state
		// after recreation.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				nativeLibPath = null;
			} else {
				nativeLibPath = extras.getString("NATIVE_LIB_PATH");
			}
		} else {
			nativeLibPath = savedInstanceState.getString("NATIVE_LIB_PATH");
		}
		Log.i("tag", "native:" + nativeLibPath);

		// Initialize Screen
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		mainContext = this;

		// Load Analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		gTracker = application.getDefaultTracker();

		// Send the name of the screen to Analytics
		gTracker.setScreenName("CLI Screen");
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());

		//Load persistence
		isConverting = false;
		doubleBack = false;
		// THEME is stored as a string, and each matches call tests the whole string exactly, so
		// any value other than 0 to 5 leaves theme at 0.
		keepOn = preferences.getBoolean("KEEPON", false);
		String stringTheme = preferences.getString("THEME", "0");
		if (stringTheme.matches("0")) {
			theme = 0;
		}
		if (stringTheme.matches("1")) {
			theme = 1;
		}
		if (stringTheme.matches("2")) {
			theme = 2;
		}
		if (stringTheme.matches("3")) {
			theme = 3;
		}
		if (stringTheme.matches("4")) {
			theme = 4;
		}
		if (stringTheme.matches("5")) {
			theme = 5;
		}

		// Intialize widgets
		mLayout = (RelativeLayout) findViewById(R.id.ffmpegCMD_Layout);
		tInfo = (TextView) findViewById(R.id.textView1);
		bExecute = (Button) findViewById(R.id.button2);
		tInput = (EditText) findViewById(R.id.editText1);
		bAddFile = (Button) findViewById(R.id.button1);
		bAddFolder = (Button) findViewById(R.id.button3);
		tOutput = (EditText) findViewById(R.id.editText2);
		// A null key listener stops typing into the output box while it stays scrollable. Its text
		// changes only through the setText calls in bExecute and mHandle.
		tOutput.setKeyListener(null);
		tOutput.addTextChangedListener(new TextWatcher() {
			String lastText = null;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Keep the output scrolled to the end
				tOutput.setSelection(tOutput.getText().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		codecPack = preferences.getString("libCodecPack", null);

		// Theme 0 sets only the layout background. Theme 1 also recolours every text widget, and
		// themes 2 to 5 swap in a matching output background drawable.
		switch (theme) {
			case 0:
				mLayout.setBackgroundColor(0xFFE6E4E6);
				break;
			case 1:
				mLayout.setBackgroundColor(0xFF000000);
				tInput.setTextColor(0xFFFFFFFF);
				tOutput.setTextColor(0xFFFFFFFF);
				tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_black));
				tInfo.setTextColor(0xFFFFFFFF);
				bAddFile.setTextColor(0xFFFFFFFF);
				bAddFolder.setTextColor(0xFFFFFFFF);
				bExecute.setTextColor(0xFFFFFFFF);
				break;
			case 2:
				mLayout.setBackgroundColor(0xFF8497FF);
				tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_blue));
				break;
			case 3:
				mLayout.setBackgroundColor(0xFFFF7F7F);
				tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_red));
				break;
			case 4:
				mLayout.setBackgroundColor(0xFFFFFF99);
				tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_yellow));
				break;
			case 5:
				mLayout.setBackgroundColor(0xFF9999FF);
				tOutput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_bg_violet));
				break;
		}

		// Keeps the soft keyboard hidden when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by the else branch in onCreate; that branch reads only the saved state, so
		// without this a recreated screen would start the service with a null library path.
		outState.putString("NATIVE_LIB_PATH", nativeLibPath);
	}

	private String styleText(String input) {
		if (input.contains("Statistics")) {
			input.replace("Statistics", "<i><small><font color=\"c5c5c5\">Statistics</i></small></font>");
		}
		return input;
	}

	/**
	 * Opens a content chooser. The picked file comes back in onActivityResult under
	 * REQUEST_CHOOSER and is appended to the command line.
	 */
	public void selectFile(View v) {
		// Create the ACTION_GET_CONTENT Intent
		Intent getContentIntent = FileUtils.createGetContentIntent();
		Intent intent = Intent.createChooser(getContentIntent,
				"Select a file");
		startActivityForResult(intent, REQUEST_CHOOSER);

	}

	public void selectFolder(View v) {
		DirectoryChooserDialog directoryChooserDialog =
				new DirectoryChooserDialog(this,
						new DirectoryChooserDialog.ChosenDirectoryListener() {
							@Override
							public void onChosenDir(String chosenDir) {
								selectedPath = chosenDir;
								if (selectedPath.contains(" ")) {
									// A path with spaces is quoted with the trailing slash inside
									// the quotes, so /a b becomes "/a b/" and smartCLIScanner
									// keeps it as one token once a file name is typed inside.
									selectedPath = "\"" + selectedPath + "/" + "\"";
								} else {
									selectedPath = selectedPath + "/";
								}
								tInput.append(selectedPath);

								// Only a quoted path moves the cursor back one place, in front of
								// the closing quote, so a file name typed next lands inside the
								// quotes.
								if (selectedPath.contains(" ")) {
									tInput.setSelection(tInput.length() - 1);
								}
								// Clearing the field means the next directory chooser, here or in
								// saveReport, opens with an empty start path.
								selectedPath = "";
							}
						});
		// Toggle new folder button enabling
		directoryChooserDialog.setNewFolderEnabled(true);
		// Load directory chooser dialog starting at selectedPath
		directoryChooserDialog.chooseDirectory(selectedPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHOOSER:
				// A path with spaces is quoted whole so it stays one token. It is appended with no
				// separating space, so the user supplies the spacing.
				if (resultCode == RESULT_OK) {

					final Uri uri = data.getData();


					// Get the File path from the Uri
					File file = FileUtils.getFile(this, uri);
					selectedFile = file.toString();
					if (selectedFile.contains(" ")) {
						selectedFile = "\"" + selectedFile + "\"";
					}
					tInput.append(selectedFile);
				}
				break;
		}
	}

	/**
	 * Returns the tail of a file, read backwards with one seek per byte, or null when the file
	 * cannot be opened or read; an IOException can still escape from close. Only CR bytes advance
	 * the line count. An LF ends the scan once the count has been reached.
	 */
	public static String tail2(File file, int lines) throws java.io.IOException {
		java.io.RandomAccessFile fileHandler = null;
		try {
			fileHandler =
					new java.io.RandomAccessFile(file, "r");
			// Index of the last byte, where the backward scan starts.
			long fileLength = file.length() - 1;
			java.lang.StringBuilder sb = new java.lang.StringBuilder();
			int line = 0;

			for (long filePointer = fileLength; filePointer != -1; filePointer--) {
				fileHandler.seek(filePointer);
				int readByte = fileHandler.readByte();

				if (readByte == 0xA) {
					if (line == lines) {
						if (filePointer == fileLength) {
							continue;
						} else {
							break;
						}
					}
				} else if (readByte == 0xD) {
					line = line + 1;
					if (line == lines) {
						if (filePointer == fileLength - 1) {
							continue;
						} else {
							break;
						}
					}
				}
				// Bytes are appended in reverse order and cast straight to char, one byte per
				// character, then reversed at the end.
				sb.append((char) readByte);
			}

			// The last char appended is the earliest byte read. In the example that is the LF
			// after A's CR, and reversing the rest gives "B\r\n". An empty file gives "".
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
			return sb.reverse().toString();
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
			return null;

		} catch (java.io.IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fileHandler != null)
				fileHandler.close();
		}
	}


	/**
	 * Command 1 tells FFsummoner to stop. The controls are not reset here, because quit, the only
	 * caller in this class, finishes the activity right after.
	 */
	public void abortConversion() {
		Intent openFF = new Intent(this, FFsummoner.class);
		openFF.putExtra("FFSUMMONER_COMMAND", 1);
		openFF.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
		startService(openFF);
		pollThread.interrupt();
	}


	/**
	 * Starts or aborts a run, chosen by CLIstate: 0 starts a run, and any other value sends
	 * command 1 to FFsummoner.
	 */
	public void bExecute(View v) {
		if (CLIstate == 0) {
			tOutput.setText("");
			String inputCLI = tInput.getText().toString();
			gTracker.send(new HitBuilders.EventBuilder()
					.setCategory("CLI")
					.setAction("CLI command inserted")
					.setLabel(inputCLI)
					.setValue(0)
					.build());
			// Only the quote count is checked before running. A line with an odd number of double
			// quotes shows a toast and starts nothing.
			if (scanInputCLI(inputCLI)) {
				CLIstate = 1;
				isConverting = true;
				bExecute.setText(getString(R.string.abort));
				bAddFile.setEnabled(false);
				bAddFolder.setEnabled(false);
				tInput.setEnabled(false);
				if (keepOn)
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				tOutput.setText("");

				// smartCLIScanner fills slots from index 0 with no gaps, so the non-null count
				// equals the number of tokens and they sit in the first CMDcount slots. A 151st
				// token would index past the array and throw.
				String[] middleCommands = new String[150];
				smartCLIScanner(inputCLI, middleCommands);
				int CMDcount = 0;
				for (int i = 0; i < middleCommands.length; i++) {
					if (middleCommands[i] != null) {
						CMDcount++;
					}
				}
				Log.v("error", Integer.toString(CMDcount));
				// Example: "-i a.mp4 b.mp3" gives three tokens and the argv {"ffmpeg", "-report",
				// "-i||||", "a.mp4||||", "b.mp3||||"}, since each token is passed with "||||"
				// appended.
				String[] finalCommands = new String[CMDcount + 2];
				finalCommands[0] = "ffmpeg";finalCommands[1] = "-report";
				for (int i = 0; i < CMDcount; i++) {
					middleCommands[i] = middleCommands[i] + "||||";
					finalCommands[i + 2] = middleCommands[i];
				}

				// Command 0 starts a run with this argv and library path; command 1, used by the
				// abort paths, carries no argv.
				Intent openFF = new Intent(this, FFsummoner.class);
				openFF.putExtra("FFSUMMONER_COMMAND", 0);
				openFF.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
				openFF.putExtra("FFSUMMONER_ARGV", finalCommands);
				startService(openFF);

				pollThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the UI thread and never touches widgets. Each tail goes to
						// mHandle as a Message under the key "My Key".
						int count = 0;
						File logFile = null;
						String tail = null;
						try {
							// Waits one second before the first read of the report.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						try {
							// If libLogPath is unset, getString returns null and the path becomes
							// the relative "nullhypkis.log". That file normally does not exist, so
							// the copy in log/ under the app's data directory is used.
							logFile = new File(preferences.getString("libLogPath", null) + "hypkis.log");
							if (!logFile.exists()) {
								logFile = new File(mainContext.getApplicationInfo().dataDir + "/log/" + "hypkis.log");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						while (true) {
							try {
								// When tail2 throws from close, tail keeps the previous read and
								// that text is sent again.
								tail = tail2(logFile, 2);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// An end marker stops polling and resets CLIstate. A report that is not
							// there yet is polled again.
							if (tail != null && endMarker(tail)) {
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("My Key", tail);
								msg.setData(b);
								// The final tail is sent before CLIstate is reset, so mHandle
								// restores the controls from this message.
								mHandle.sendMessage(msg);
								Log.v("Hypkis", "Exiting...");
								CLIstate = 0;
								break;
							} else if (tail != null) {
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("My Key", tail);
								msg.setData(b);
								mHandle.sendMessage(msg);
							}

							try {
								// Polls every 1.3 s until an end marker appears or the run is aborted.
								Thread.sleep(1300);
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt from an abort ends the loop here. If it arrives
								// while tail2 is reading, the interrupt flag stays set and this
								// sleep throws at once.
								break;
							}
							count++;
							Log.v("Hypkis", "Count=" + Integer.toString(count));
						}
					}
				});
				pollThread.start();

			} else {
				Toast.makeText(this, "Incorrect input command line. Please fix it.", Toast.LENGTH_LONG).show();
			}
		} else {
			// In the abort branch the controls are restored directly, because the interrupted poll
			// thread stops at its next sleep and may never report an end marker.
			Intent openFF = new Intent(this, FFsummoner.class);
			openFF.putExtra("FFSUMMONER_COMMAND", 1);
			openFF.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
			startService(openFF);
			pollThread.interrupt();
			CLIstate = 0;
			isConverting = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			bAddFile.setEnabled(true);
			bAddFolder.setEnabled(true);
			tInput.setEnabled(true);
			bExecute.setText(getString(R.string.execute));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. During a run it asks first, and only Yes calls quit, which
		// aborts; otherwise it quits at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isConverting) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								quit();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(this, R.style.NewDialog));
				builder.setMessage(getString(R.string.ffmpeg_exit_confirm))
						.setTitle(getString(R.string.abort))
						.setPositiveButton(getString(R.string.yes), dialogClickListener)
						.setNegativeButton(getString(R.string.no), dialogClickListener).show();
			} else {
				quit();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so the poll
	 * thread's messages are handled on the UI thread, where widgets may be changed.
	 */
	Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String receivedMessage = msg.getData().getString("My Key");
			// Line feeds become <br /> because Html.fromHtml would otherwise fold them into
			// spaces.
			if (receivedMessage.contains("\n")) {
				receivedMessage = receivedMessage.replaceAll("\n", "<br />");
			}
			// tail2 drops the earliest byte it read, which is the first letter of the kept text
			// when the line before it ends in a bare CR. For the bytes "X\r\nframe=1\rframe=2\r",
			// tail2(file, 2) stops at the CR before "frame=2", drops the f and returns "rame=2\r".
			// These three checks put back the lost letter for the line starts they know, and do
			// nothing when the full word is already present.
			if (receivedMessage.contains("ommand line") && !receivedMessage.contains("Command line")) {
				receivedMessage = receivedMessage.replace("ommand line", "Command line");
			}
			if (receivedMessage.contains("rame=") && !receivedMessage.contains("frame=")) {
				receivedMessage = receivedMessage.replace("rame=", "frame=");
			}
			if (receivedMessage.contains("ize=") && !receivedMessage.contains("size=")) {
				receivedMessage = receivedMessage.replace("ize=", "size=");
			}
			// The statistics block is wrapped in one blue span from "Statistics:" to "writeouts"
			// when that word is present, else to "seeks". The same pair of words makes endMarker
			// report a finished run.
			if (receivedMessage.contains("Statistics:") && receivedMessage.contains("seeks")) {
				receivedMessage = receivedMessage.replace("Statistics:", "<font color=\"blue\"><b>Statistics:</b>");
				if (receivedMessage.contains("writeouts")) {
					receivedMessage = receivedMessage.replace("writeouts", "writeouts</font>");
				} else {
					receivedMessage = receivedMessage.replace("seeks", "seeks</font>");
				}
			}
			if (receivedMessage.contains("Use -h to get full help or, even better, run 'man ffmpeg'")) {
				receivedMessage = receivedMessage.replace("Use -h to get full help or, even better, run 'man ffmpeg'", "<b><font color=\"yellow\">Use -h to get full help or, even better, run 'man ffmpeg'</font></b>");
			}
			if (receivedMessage.contains("usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options] outfile")) {
				receivedMessage = receivedMessage.replace("usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options] outfile}...", "<b><font color=\"#FFA000\">usage: ffmpeg [options] [[infile options] -i infile]... {[outfile options] outfile}...</font></b>");
			}
			if (receivedMessage.contains("Invalid data found when processing input")) {
				receivedMessage = receivedMessage.replace("Invalid data found when processing input", "<b><font color=\"red\">Invalid data found when processing input</font></b>");
			}
			// Codec names are highlighted only when the text has no "->" arrow; otherwise they are
			// left plain.
			if (receivedMessage.contains("libmp3lame") && !receivedMessage.contains("->")) {
				receivedMessage = receivedMessage.replace("libmp3lame", "<b><font color=\"green\">libmp3lame</font></b>");
			}
			if (receivedMessage.contains("libx264") && !receivedMessage.contains("->")) {
				receivedMessage = receivedMessage.replace("libx264", "<b><font color=\"#b2ffff\">libx264</font></b>");
			}
			if (receivedMessage.contains("moov atom not found")) {
				receivedMessage = receivedMessage.replace("moov atom not found", "<b><font color=\"yellow\">moov atom not found</font></b>");
			}
			if (receivedMessage.contains("Permission denied")) {
				receivedMessage = receivedMessage.replace("Permission denied", "<b><font color=\"red\">Permission denied</font></b>");
			}
			if (receivedMessage.contains("Could not open file")) {
				receivedMessage = receivedMessage.replace("Could not open file", "<b><font color=\"red\">Could not open file</font></b>");
			}
			if (receivedMessage.contains("No such file or directory")) {
				receivedMessage = receivedMessage.replace("No such file or directory", "<b><font color=\"red\">No such file or directory</font></b>");
			}
			if (receivedMessage.contains("does not contain any stream")) {
				receivedMessage = receivedMessage.replace("does not contain any stream", "<b><font color=\"red\">does not contain any stream</font></b>");
			}
			if (receivedMessage.contains("Error splitting the argument list: Option not found")) {
				receivedMessage = receivedMessage.replace("Error splitting the argument list: Option not found", "<b><font color=\"red\">Error splitting the argument list: Option not found</font></b>");
			}
			// $0 puts back the whole match, so "Input #0" and "Stream #0:1" keep their text inside
			// the added tags. "Invalid argument" has no regex metacharacters, so replaceAll
			// matches it literally.
			receivedMessage = receivedMessage.replaceAll("Input \\#\\d{1,}", "<b><font color=\"#9999ff\">$0</font></b>");
			receivedMessage = receivedMessage.replaceAll("Stream \\#\\d{1,}:\\d{1,}", "<b><font color=\"#4dff4d\">$0</font></b>");
			receivedMessage = receivedMessage.replaceAll("Invalid argument", "<b><font color=\"red\">Invalid argument</font></b>");
			receivedMessage = receivedMessage.replaceAll("Unable to find a suitable output format for", "<i><font color=\"red\">Unable to find a suitable output format for</font></i>");
			// The styled text replaces the output rather than adding to it, so the box only ever
			// shows the latest tail.
			tOutput.setText(Html.fromHtml(receivedMessage));
			// Styling only wraps marker phrases in tags or changes text that none of them
			// contains, so every marker still matches here as it did on the raw tail. CLIstate is
			// left to the poll thread, which resets it right after sending this message.
			if (endMarker(receivedMessage)) {
				bExecute.setText(getString(R.string.execute));
				bAddFile.setEnabled(true);
				bAddFolder.setEnabled(true);
				tInput.setEnabled(true);
				isConverting = false;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	};

	/**
	 * When a run is active, sends the abort command and interrupts polling first, then finishes
	 * the activity.
	 */
	public void quit() {
		if (isConverting) {
			abortConversion();
		}
		isConverting = false;
		finish();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void lockScreenOrientation() {
		// Acts once, since the flag blocks later calls, and does nothing when the portrait_only
		// resource is true.
		if (!mScreenOrientationLocked && !getResources().getBoolean(R.bool.portrait_only)) {
			switch (getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					// lock to portrait
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						// From Froyo on, getRotation picks normal or reversed. In portrait, 90 or
						// 180 gives reverse portrait and 0 or 270 gives portrait. In landscape, 0
						// or 90 gives landscape and 180 or 270 gives reverse landscape.
						int rotation = getWindowManager().getDefaultDisplay().getRotation();
						if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					// lock to landscape
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						int rotation = getWindowManager().getDefaultDisplay().getRotation();
						if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
					}
					break;
			}
			mScreenOrientationLocked = true;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The inflated menu is cleared at once. Only the three items added below, with ids 0, 1
		// and 2, are shown, and onOptionsItemSelected matches on those ids.
		menu.clear();
		menu.add(0, 0, 1, getString(R.string.ffmpeg_cli_info));
		menu.add(0, 1, 2, getString(R.string.ffmpeg_open_doc_link));
		menu.add(0, 2, 3, getString(R.string.ffmpeg_save_report));
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the action bar title as the screen name on every resume, in addition to the
		// fixed name sent in onCreate.
		gTracker.setScreenName(getSupportActionBar().getTitle().toString());
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each id is tested by its own if, and the method returns true for any item, so every
		// selection is reported as handled.
		if (item.getItemId() == 0) {
			AlertDialog.Builder bCLIinfo = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.NewDialog))
					.setTitle(getString(R.string.ffmpeg_cli_info))
					.setMessage(String.format(getString(R.string.ffmpeg_cli_info_long), getString(R.string.ffmpeg_add_file), getString(R.string.ffmpeg_add_folder)))
					.setPositiveButton(getString(R.string.ok), null);
			AlertDialog CLIinfo = bCLIinfo.create();
			CLIinfo.show();
		}
		if (item.getItemId() == 1) {
			openLink("http://www.ffmpeg.org/ffmpeg-all.html");
		}
		if (item.getItemId() == 2) {
			saveReport();
		}
		// The home button follows the same confirm-then-quit path as the back key.
		if (item.getItemId() == android.R.id.home) {
			if (isConverting) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								quit();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(this, R.style.NewDialog));
				builder.setMessage(getString(R.string.ffmpeg_exit_confirm))
						.setTitle(getString(R.string.abort))
						.setPositiveButton(getString(R.string.yes), dialogClickListener)
						.setNegativeButton(getString(R.string.no), dialogClickListener).show();
			} else {
				quit();
			}
		}
		return true;
	}

	private void saveReport() {
		// An output that is empty or a single space counts as nothing to save.
		if (!tOutput.getText().toString().equals("") && !tOutput.getText().toString().equals(" ")) {
			DirectoryChooserDialog directoryChooserDialog =
					new DirectoryChooserDialog(this,
							new DirectoryChooserDialog.ChosenDirectoryListener() {
								@SuppressWarnings("null")
								@Override
								public void onChosenDir(String chosenDir) {
									String path = chosenDir;
									SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy-HHmm");
									Date date = new Date();
									// The name holds day, month, four-digit year, hour and minute,
									// so saves made within the same minute target the same file.
									String outputFile = "report-" + sdf.format(date) + ".txt";
									try {

										File file = new File(path + "/" + outputFile);

										// if file doesnt exists, then create it
										if (!file.exists()) {
											file.createNewFile();
										}

										// The writer opens in append mode, so a second save in the
										// same minute adds its text after the first. getText gives
										// the rendered text without HTML tags, and it holds only
										// the latest tail.
										FileWriter fileWritter = new FileWriter(file, true);
										BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
										try {
											bufferWritter.write(tOutput.getText().toString());
										} finally {
											bufferWritter.close();
										}
										Toast.makeText(FFmpegCLI.this, getString(R.string.ffmpeg_report_saved), Toast.LENGTH_LONG).show();
									} catch (IOException e) {
										e.printStackTrace();
										Toast.makeText(FFmpegCLI.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									}
								}
							});
			// Toggle new folder button enabling
			directoryChooserDialog.setNewFolderEnabled(true);
			// Load directory chooser dialog starting at selectedPath
			directoryChooserDialog.chooseDirectory(selectedPath);
		} else {
			Toast.makeText(this, getString(R.string.ffmpeg_nothing_to_save), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts the line only when it has an even number of double quotes; -i "a b.mp4" out.mp3 has
	 * two and passes, and an empty line has none and passes. Nothing else in the command is
	 * checked.
	 */
	private Boolean scanInputCLI(String input) {
		Boolean result = false;
		int count = 0;
		char[] charArrayInput = input.toCharArray();
		for (int i = 0; i < charArrayInput.length; i++) {
			if (charArrayInput[i] == '"') {
				count++;
			}
		}
		if (mod(count, 2) == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Splits the line at runs of spaces into result, from index 0. A token that starts with a
	 * double quote runs to the next quote, and both quotes are dropped, so -i "a b.mp4" out.mp3
	 * gives -i, a b.mp4 and out.mp3.
	 */
	private void smartCLIScanner(String input, String[] result) {
		char[] tempInput = input.toCharArray();
		int rcount = 0;
		for (int i = 0; i < tempInput.length; i++) {

			while (i < tempInput.length && tempInput[i] == ' ') {
				i++;
			}
			if (i >= tempInput.length) {
				break;
			}

			if (tempInput[i] == '"') {
				int start = ++i;

				// With no closing quote the token runs to the end of the line. After a closing
				// quote, the for loop's i++ steps past it.
				while (i < tempInput.length && tempInput[i] != '"') {
					i++;
				}
				result[rcount] = input.substring(start, i);
				rcount++;
			} else if (tempInput[i] == ' ') {
				int start = ++i;

				while (i < tempInput.length && tempInput[i] != ' ') {
					i++;
				}
				result[rcount] = input.substring(start, i);
				rcount++;
			} else {
				// A quote inside an unquoted token stays a plain character, and the token ends at
				// the next space, so a"b c" gives a"b and c".
				int start = i;

				while (++i < tempInput.length && tempInput[i] != ' ') {
				}
				result[rcount] = input.substring(start, i);
				rcount++;
			}
		}

		// Logs every slot, so unfilled slots show as null.
		String output = "";
		for (int i = 0; i < result.length; i++) {
			output += "\n" + result[i];
		}

		Log.i("output", output);
	}


	/**
	 * A run is finished when "Statistics:" and "seeks" both appear, and failed when failed finds
	 * any FAIL_MARKERS phrase. The poll thread and mHandle both call this to decide that the run
	 * is over.
	 */
	static boolean endMarker(String text) {
		if (text.contains("Statistics:") && text.contains("seeks")) {
			return true;
		}
		return failed(text);
	}

	/**
	 * A case-sensitive substring search that returns on the first phrase found.
	 */
	static boolean failed(String text) {
		for (String marker : FAIL_MARKERS) {
			if (text.contains(marker)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the remainder non-negative for a positive y, so mod(-3, 2) is 1. scanInputCLI passes a
	 * count that is never negative.
	 */
	private int mod(int x, int y) {
		int result = x % y;
		return result < 0 ? result + y : result;
	}

	/**
	 * If no activity takes the view intent directly, a chooser for the same intent is tried. An
	 * exception from that second start is not caught.
	 */
	public void openLink(String link) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), null));
		}
	}
}
