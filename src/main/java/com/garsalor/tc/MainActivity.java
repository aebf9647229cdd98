/*
 * Gathers a conversion's settings through option screens started for results, keeps them in
 * fields, and turns them into one ffmpeg argument list. The licence must be accepted before the
 * codec pack is looked for, and a found pack supplies nativeLibPath, which every run needs.
 * Choosing an input runs a probe: ffmpeg is started through the FFsummoner service, and a
 * background thread polls the report file until it can parse the streams into sList, which
 * buildCommand later uses for -map choices. Conversion polls the same report the same way. Both
 * threads post to mHandle tagged with runId, so results of an older run are dropped.
 */
package com.garsalor.tc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start screen: licence and codec pack checks, the input and format, the options screens,
 * the probe of the input's streams and the conversion through FFsummoner.
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * The input's streams, filled by the probe; null before an input is chosen.
	 */
	public static List<StreamInfo> sList;

	// Request codes
	private static final int REQUEST_EULA = 1;
	private static final int REQUEST_CHOOSER = 2;
	private static final int REQUEST_VIDEO = 3;
	private static final int REQUEST_AUDIO = 4;
	private static final int REQUEST_CUT = 5;
	private static final int REQUEST_META = 6;
	private static final int REQUEST_OUTPUT = 7;

	// Handler messages
	private static final int MSG_PROGRESS = 0;
	private static final int MSG_END = 1;
	private static final int MSG_PROBE = 2;

	/**
	 * The codec packs GetCodec links to.
	 */
	static final String[] CODEC_PACKS = {"com.garsalor.tc.armv7neon", "com.garsalor.tc.armv7",
			"com.garsalor.tc.armv6", "com.garsalor.tc.armv5", "com.garsalor.tc.x86",
			"com.garsalor.tc.mips", "com.garsalor.tc.armv8"};

	/**
	 * Group 1 is the stream index, group 2 an optional language in parentheses, group 3 the type
	 * word, and group 4 the rest. For "Stream #0:1(eng): Audio: aac (LC), 128 kb/s" these are "1",
	 * "eng", "Audio" and "aac (LC), 128 kb/s". An optional "[...]" id after the index is skipped.
	 */
	static final Pattern STREAM_LINE = Pattern.compile(
			"Stream #0:(\\d+)(?:\\[\\w+\\])?(?:\\(([^)]*)\\))?[^:]*: (\\w+): (.*)$");
	/**
	 * Finds the first "N kb/s" in a stream line's rest.
	 */
	static final Pattern BITRATE = Pattern.compile("\\d+ kb/s");

	// Widgets
	ScrollView mLayout;
	TextView tInput, tRecent, tFormat, tOutput, tProgress;
	Button bSelectFile, bVideo, bAudio, bCut, bMeta, bOutput, bConvert;
	/**
	 * Button i shows recentFiles entry i; at most three are shown.
	 */
	Button[] bRecent = new Button[3];
	Spinner sFormat;
	private Tracker gTracker;

	// Persistence
	SharedPreferences preferences;
	DatabaseHandler db;
	/**
	 * theme is 0 to 5 from the THEME setting; spinnerLayout is chosen from it in onCreate.
	 */
	int theme = 0, spinnerLayout;
	/**
	 * Null until findCodecPack finds a pack; passed to FFsummoner, CutFile and FFmpegCLI.
	 */
	String nativeLibPath = null;
	/**
	 * Null until an input is chosen; hasInput and defaultOutput test for that.
	 */
	String inputPath = null;
	List<String> recentFiles = null;
	/**
	 * Both the spinner position and the index into main_formats, the same array defaultOutput
	 * takes the extension from.
	 */
	int intFormat = 0;
	/**
	 * Bumped by every probe and conversion, so a polling thread of an older run stops.
	 */
	volatile int runId = 0;
	/**
	 * Decides whether the convert button starts a run or aborts one; it is changed only on the
	 * main thread.
	 */
	boolean isConverting = false;

	// Kept choices, "no choice yet" values until a screen returns
	String videoOpts = null, selectedVideoBitRate = "";
	/**
	 * -1 means no choice; the screens get these back so they can restore their own lists.
	 */
	int selectedVideoCodec = -1, selectedWidth = -1, selectedHeight = -1, selectedFPS = -1, selectedAspect = -1;
	boolean selectedDisableVideo = false, selectedDoNotRescale = false;
	String audioOpts = null;
	int selectedAudioCodec = -1, selectedAudioBitRate = -1, selectedFrequency = -1, selectedVolume = -1;
	boolean selectedDisableAudio = false;
	/**
	 * buildCommand turns each triple into h*3600+m*60+s; with all three at -1 the sum is -3661,
	 * which is not above 0, so no -ss or -to is added.
	 */
	int selectedStartH = -1, selectedStartM = -1, selectedStartS = -1, selectedEndH = -1, selectedEndM = -1, selectedEndS = -1;
	/**
	 * A decimal number that buildCommand multiplies by 1048576 for -fs; null or empty means no
	 * size limit.
	 */
	String selectedSize = "";
	String metaTitle = "", metaArtist = "", metaDescription = "", metaAlbum = "", metaTrack = "",
			metaYear = "", metaGenre = "", metaCopyright = "", metaComment = "";
	String metaImage = null;
	/**
	 * The path SelectOutput returned; null while the default output path applies.
	 */
	String returnString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		db = new DatabaseHandler(this);

		// The cast only works when the manifest makes AnalyticsApplication the application class.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		gTracker = application.getDefaultTracker();
		gTracker.setScreenName("Main Screen");
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Only the exact strings "0" to "5" change the theme. Any other value leaves theme 0.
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

		// Only theme 1 on releases after GINGERBREAD_MR1 uses spinner_white; every other case uses
		// spinner_center.
		if (theme == 1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			spinnerLayout = R.layout.spinner_white;
		else
			spinnerLayout = R.layout.spinner_center;

		mLayout = (ScrollView) findViewById(R.id.mainLayout);
		tInput = (TextView) findViewById(R.id.tInput);
		tRecent = (TextView) findViewById(R.id.tRecent);
		tFormat = (TextView) findViewById(R.id.tFormat);
		tOutput = (TextView) findViewById(R.id.tOutput);
		tProgress = (TextView) findViewById(R.id.tProgress);
		bSelectFile = (Button) findViewById(R.id.bSelectFile);
		bRecent[0] = (Button) findViewById(R.id.bRecent1);
		bRecent[1] = (Button) findViewById(R.id.bRecent2);
		bRecent[2] = (Button) findViewById(R.id.bRecent3);
		bVideo = (Button) findViewById(R.id.bVideo);
		bAudio = (Button) findViewById(R.id.bAudio);
		bCut = (Button) findViewById(R.id.bCut);
		bMeta = (Button) findViewById(R.id.bMeta);
		bOutput = (Button) findViewById(R.id.bOutput);
		bConvert = (Button) findViewById(R.id.bConvert);
		sFormat = (Spinner) findViewById(R.id.sFormat);

		// The entries come from main_formats, so a spinner position lines up with the extension
		// defaultOutput picks.
		sFormat.setAdapter(new ArrayAdapter<>(this, spinnerLayout, getResources().getStringArray(R.array.main_formats)));
		sFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The spinner's first report of position 0 equals intFormat's starting 0, so
				// nothing is reset then.
				checkFormat();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		switch (theme)
		{
			case 0:
				mLayout.setBackgroundColor(0xFFE6E4E6);
				break;
			case 1:
				mLayout.setBackgroundColor(0xFF000000);
				// Buttons are TextViews, so the labels and the buttons all get white text for
				// theme 1.
				TextView[] texts = {tInput, tRecent, tFormat, tOutput, tProgress, bSelectFile, bRecent[0],
						bRecent[1], bRecent[2], bVideo, bAudio, bCut, bMeta, bOutput, bConvert};
				for (TextView text : texts)
				{
					text.setTextColor(0xFFFFFFFF);
				}
				break;
			case 2:
				mLayout.setBackgroundColor(0xFF8497FF);
				break;
			case 3:
				mLayout.setBackgroundColor(0xFFFF7F7F);
				break;
			case 4:
				mLayout.setBackgroundColor(0xFFFFFF99);
				break;
			case 5:
				mLayout.setBackgroundColor(0xFF9999FF);
				break;
		}

		// Before any input, outputPath is null, so the output label starts without a path.
		showRecentFiles();
		showOutput();

		// The licence comes first; the codec pack is looked for once it is accepted.
		if (preferences.getBoolean("acceptedEULA", false))
		{
			checkCodecPack();
		}
		else
		{
			startActivityForResult(new Intent(this, AppEULA.class), REQUEST_EULA);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The screen name is the action bar title, sent again each time the screen comes back.
		gTracker.setScreenName(getSupportActionBar().getTitle().toString());
		gTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Looks for an installed codec pack: found, its name goes into libCodecPack and its native
	 * library folder is kept.
	 */
	boolean findCodecPack()
	{
		PackageManager pm = getPackageManager();
		// The first pack in CODEC_PACKS order that is installed wins, and the loop stops there.
		for (String pack : CODEC_PACKS)
		{
			try
			{
				ApplicationInfo info = pm.getApplicationInfo(pack, 0);
				// commit writes the setting before returning, so later readers see this pack's
				// name.
				preferences.edit().putString("libCodecPack", pack).commit();
				nativeLibPath = info.nativeLibraryDir;
				return true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not this one
			}
		}
		return false;
	}

	/**
	 * Opens GetCodec when no codec pack is installed.
	 */
	boolean checkCodecPack()
	{
		if (findCodecPack())
		{
			return true;
		}
		// GetCodec is started without a result; callers get false and stop their own action.
		startActivity(new Intent(this, GetCodec.class));
		return false;
	}

	public void selectFile(View v)
	{
		Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), getString(R.string.main_select_file));
		// The answer comes back in onActivityResult as REQUEST_CHOOSER.
		startActivityForResult(intent, REQUEST_CHOOSER);
	}

	public void selectRecent(View v)
	{
		for (int i = 0; i < bRecent.length; i++)
		{
			// The index test keeps a press safe when fewer than three recent files exist.
			if (v == bRecent[i] && recentFiles != null && i < recentFiles.size())
			{
				setInput(recentFiles.get(i));
			}
		}
	}

	void showRecentFiles()
	{
		// A null result hides the label; an empty list keeps it visible but hides all three
		// buttons.
		recentFiles = db.getMostRecentFiles();
		for (int i = 0; i < bRecent.length; i++)
		{
			if (recentFiles != null && i < recentFiles.size())
			{
				bRecent[i].setText(recentFiles.get(i));
				bRecent[i].setVisibility(View.VISIBLE);
			}
			else
			{
				bRecent[i].setVisibility(View.GONE);
			}
		}
		tRecent.setVisibility(recentFiles != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * A new input drops the choices made for the old one (the cut, the output path, the streams)
	 * and probes the new one.
	 */
	void setInput(String path)
	{
		inputPath = path;
		tInput.setText(path);
		// The video, audio and meta choices are kept across inputs; only these are tied to the old
		// file.
		selectedStartH = selectedStartM = selectedStartS = -1;
		selectedEndH = selectedEndM = selectedEndS = -1;
		selectedSize = "";
		returnString = null;
		sList = null;
		showOutput();
		// The probe is asynchronous, so sList stays null until its message arrives; buildCommand
		// copes with that.
		probe();
	}

	/**
	 * The spinner position is intFormat; another format drops the choices kept as list positions
	 * of the old format's lists, and the output path with the old extension.
	 */
	void checkFormat()
	{
		// Called at the start of each options screen and of convert, so the values they send match
		// the spinner's current format.
		int position = sFormat.getSelectedItemPosition();
		if (position != intFormat)
		{
			intFormat = position;
			videoOpts = null;
			selectedVideoBitRate = "";
			selectedVideoCodec = selectedWidth = selectedHeight = selectedFPS = selectedAspect = -1;
			selectedDisableVideo = selectedDoNotRescale = false;
			audioOpts = null;
			selectedAudioCodec = selectedAudioBitRate = selectedFrequency = selectedVolume = -1;
			selectedDisableAudio = false;
			returnString = null;
			showOutput();
		}
	}

	/**
	 * The input's base name with the format's extension, in the folder the settings choose.
	 */
	String defaultOutput()
	{
		if (inputPath == null)
		{
			return null;
		}
		File input = new File(inputPath);
		String name = input.getName();
		// lastIndexOf cuts only the last extension, so "clip.old.avi" becomes "clip.old"; a name
		// without a dot is kept whole.
		if (name.contains("."))
		{
			name = name.substring(0, name.lastIndexOf("."));
		}
		String folder;
		// OUTPUT_SAMEASINPUT, true by default, wins over OUTPUT_EXTERNAL_FOLDER, which wins over
		// the OUTPUT_FOLDER path.
		if (preferences.getBoolean("OUTPUT_SAMEASINPUT", true))
		{
			folder = input.getParent();
		}
		else if (preferences.getBoolean("OUTPUT_EXTERNAL_FOLDER", false))
		{
			folder = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else
		{
			folder = preferences.getString("OUTPUT_FOLDER", "/mnt/sdcard/");
		}
		if (!folder.endsWith("/"))
		{
			folder = folder + "/";
		}
		// For "/sdcard/Movies/clip.avi" in the same folder and an entry such as "MKV", this gives
		// "/sdcard/Movies/clip.mkv".
		return folder + name + "." + getResources().getStringArray(R.array.main_formats)[intFormat].toLowerCase(Locale.US);
	}

	String outputPath()
	{
		// SelectOutput's path wins; the default follows the input and format until then.
		return returnString != null ? returnString : defaultOutput();
	}

	void showOutput()
	{
		tOutput.setText(outputPath());
	}

	boolean hasInput()
	{
		if (inputPath == null)
		{
			// The toast is shown as a side effect, so callers only need to return on false.
			Toast.makeText(this, getString(R.string.main_input_first), Toast.LENGTH_LONG).show();
		}
		return inputPath != null;
	}

	public void openVideo(View v)
	{
		checkFormat();
		Intent intent = new Intent(this, VideoOptions.class);
		// The format is sent so the screen shows that format's codec lists.
		intent.putExtra("intFormat", intFormat);
		intent.putExtra("selectedVideoCodec", selectedVideoCodec);
		intent.putExtra("selectedVideoBitRate", selectedVideoBitRate);
		intent.putExtra("selectedWidth", selectedWidth);
		intent.putExtra("selectedHeight", selectedHeight);
		intent.putExtra("selectedFPS", selectedFPS);
		intent.putExtra("selectedAspect", selectedAspect);
		intent.putExtra("selectedDisableVideo", selectedDisableVideo);
		intent.putExtra("selectedDoNotRescale", selectedDoNotRescale);
		startActivityForResult(intent, REQUEST_VIDEO);
	}

	public void openAudio(View v)
	{
		checkFormat();
		Intent intent = new Intent(this, AudioOptions.class);
		intent.putExtra("intFormat", intFormat);
		intent.putExtra("selectedAudioCodec", selectedAudioCodec);
		intent.putExtra("selectedAudioBitRate", selectedAudioBitRate);
		intent.putExtra("selectedFrequency", selectedFrequency);
		intent.putExtra("selectedVolume", selectedVolume);
		intent.putExtra("selectedDisableAudio", selectedDisableAudio);
		startActivityForResult(intent, REQUEST_AUDIO);
	}

	public void openCut(View v)
	{
		// CutFile needs the input itself and the library path, so it can't open without an input.
		if (!hasInput())
		{
			return;
		}
		Intent intent = new Intent(this, CutFile.class);
		intent.putExtra("selectedMedia", inputPath);
		intent.putExtra("libPath", nativeLibPath);
		intent.putExtra("selectedStartH", selectedStartH);
		intent.putExtra("selectedStartM", selectedStartM);
		intent.putExtra("selectedStartS", selectedStartS);
		intent.putExtra("selectedEndH", selectedEndH);
		intent.putExtra("selectedEndM", selectedEndM);
		intent.putExtra("selectedEndS", selectedEndS);
		intent.putExtra("selectedSize", selectedSize);
		startActivityForResult(intent, REQUEST_CUT);
	}

	public void openMeta(View v)
	{
		// Tags can be set before an input is chosen; only the format is needed.
		checkFormat();
		Intent intent = new Intent(this, MetaTags.class);
		intent.putExtra("intFormat", intFormat);
		intent.putExtra("selectedTitle", metaTitle);
		intent.putExtra("selectedArtist", metaArtist);
		intent.putExtra("selectedDescription", metaDescription);
		intent.putExtra("selectedAlbum", metaAlbum);
		intent.putExtra("selectedTrack", metaTrack);
		intent.putExtra("selectedYear", metaYear);
		intent.putExtra("selectedGenre", metaGenre);
		intent.putExtra("selectedCopyright", metaCopyright);
		intent.putExtra("selectedComment", metaComment);
		// MetaTags' own "no image" is null.
		intent.putExtra("selectedImage", metaImage);
		startActivityForResult(intent, REQUEST_META);
	}

	public void openOutput(View v)
	{
		checkFormat();
		if (!hasInput())
		{
			return;
		}
		Intent intent = new Intent(this, SelectOutput.class);
		// The current output path, default or chosen, is sent under the key "inputPath".
		intent.putExtra("inputPath", outputPath());
		intent.putExtra("intFormat", intFormat);
		startActivityForResult(intent, REQUEST_OUTPUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the extra decides, whatever the result code; declining or backing out closes the
		// app.
		if (requestCode == REQUEST_EULA)
		{
			if (data != null && data.getBooleanExtra("acceptedEULA", false))
			{
				preferences.edit().putBoolean("acceptedEULA", true).commit();
				checkCodecPack();
			}
			else
			{
				finish();
			}
			return;
		}
		// A cancelled screen leaves every kept choice as it was.
		if (resultCode != RESULT_OK || data == null)
		{
			return;
		}
		switch (requestCode)
		{
			case REQUEST_CHOOSER:
				// A null path, when the chosen content can't be turned into a file path, is
				// ignored.
				String path = FileUtils.getPath(this, data.getData());
				if (path != null)
				{
					// The date is written so that it sorts.
					db.addFile(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
					// The list is refreshed before setInput so the new file shows up among the
					// recent buttons.
					showRecentFiles();
					setInput(path);
				}
				break;
			case REQUEST_VIDEO:
				// A missing extra gives null, which buildCommand treats as no options.
				videoOpts = data.getStringExtra("videoOpts");
				selectedVideoCodec = data.getIntExtra("selectedVideoCodec", -1);
				selectedVideoBitRate = data.getStringExtra("selectedVideoBitRate");
				selectedWidth = data.getIntExtra("selectedWidth", -1);
				selectedHeight = data.getIntExtra("selectedHeight", -1);
				selectedFPS = data.getIntExtra("selectedFPS", -1);
				selectedAspect = data.getIntExtra("selectedAspect", -1);
				selectedDisableVideo = data.getBooleanExtra("selectedDisableVideo", false);
				selectedDoNotRescale = data.getBooleanExtra("selectedDoNotRescale", false);
				break;
			case REQUEST_AUDIO:
				audioOpts = data.getStringExtra("audioOpts");
				selectedAudioCodec = data.getIntExtra("selectedAudioCodec", -1);
				selectedAudioBitRate = data.getIntExtra("selectedAudioBitRate", -1);
				selectedFrequency = data.getIntExtra("selectedFrequency", -1);
				selectedVolume = data.getIntExtra("selectedVolume", -1);
				selectedDisableAudio = data.getBooleanExtra("selectedDisableAudio", false);
				break;
			case REQUEST_CUT:
				selectedStartH = data.getIntExtra("selectedStartH", -1);
				selectedStartM = data.getIntExtra("selectedStartM", -1);
				selectedStartS = data.getIntExtra("selectedStartS", -1);
				selectedEndH = data.getIntExtra("selectedEndH", -1);
				selectedEndM = data.getIntExtra("selectedEndM", -1);
				selectedEndS = data.getIntExtra("selectedEndS", -1);
				selectedSize = data.getStringExtra("selectedSize");
				break;
			case REQUEST_META:
				metaTitle = data.getStringExtra("metaTitle");
				metaArtist = data.getStringExtra("metaArtist");
				metaDescription = data.getStringExtra("metaDescription");
				metaAlbum = data.getStringExtra("metaAlbum");
				metaTrack = data.getStringExtra("metaTrack");
				metaYear = data.getStringExtra("metaYear");
				metaGenre = data.getStringExtra("metaGenre");
				metaCopyright = data.getStringExtra("metaCopyright");
				metaComment = data.getStringExtra("metaComment");
				metaImage = data.getStringExtra("metaImage");
				break;
			case REQUEST_OUTPUT:
				// A path from here also makes buildCommand add -y.
				returnString = data.getStringExtra("returnString");
				showOutput();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_settings)
		{
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		if (item.getItemId() == R.id.action_ffmpeg_cli)
		{
			// FFmpegCLI opens only when a pack is found; otherwise checkCodecPack opens GetCodec.
			if (checkCodecPack())
			{
				Intent intent = new Intent(this, FFmpegCLI.class);
				intent.putExtra("NATIVE_LIB_PATH", nativeLibPath);
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The report FFsummoner's runs write, where FFmpegCLI reads it.
	 */
	File reportFile()
	{
		// libLogPath is used as a prefix with no separator added, so it has to end with one.
		String logPath = preferences.getString("libLogPath", null);
		if (logPath != null)
		{
			return new File(logPath + "hypkis.log");
		}
		return new File(getApplicationInfo().dataDir + "/log/" + "hypkis.log");
	}

	/**
	 * Runs "ffmpeg" "-report" and the tokens, each with "||||" appended, as FFmpegCLI does. The old
	 * report is removed first so the polling reads only this run's one.
	 */
	void runFFmpeg(List<String> tokens)
	{
		// Two extra slots hold "ffmpeg" and "-report"; tokens "-i", "a.mp4", "b.mkv" become
		// "ffmpeg", "-report", "-i||||", "a.mp4||||", "b.mkv||||".
		String[] finalCommands = new String[tokens.size() + 2];
		finalCommands[0] = "ffmpeg";
		finalCommands[1] = "-report";
		for (int i = 0; i < tokens.size(); i++)
		{
			finalCommands[i + 2] = tokens.get(i) + "||||";
		}
		// Without this, the polling could read the previous run's report and its end marker.
		reportFile().delete();
		Intent openFF = new Intent(this, FFsummoner.class);
		// Command 0 starts a run; convert sends 1 to abort one.
		openFF.putExtra("FFSUMMONER_COMMAND", 0);
		openFF.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
		openFF.putExtra("FFSUMMONER_ARGV", finalCommands);
		startService(openFF);
	}

	/**
	 * Runs "ffmpeg -i input" and fills sList from the report's stream lines once it ends.
	 */
	void probe()
	{
		// Without a pack the probe is skipped silently and sList stays null.
		if (!findCodecPack())
		{
			return;
		}
		// A later probe or conversion bumps the volatile runId, which this thread sees, so its
		// loop stops.
		final int id = ++runId;
		final File logFile = reportFile();
		List<String> tokens = new ArrayList<>();
		tokens.add("-i");
		tokens.add(inputPath);
		runFFmpeg(tokens);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Gives up after about a minute.
				for (int count = 0; count < 600 && id == runId; count++)
				{
					String report = null;
					try
					{
						// The report's lines end in LF alone, so this reads all of it.
						report = FFmpegCLI.tail2(logFile, Integer.MAX_VALUE);
					}
					catch (Exception e)
					{
						// not written yet
					}
					if (report == null)
					{
						report = "";
					}
					// ffmpeg given only an input prints its streams and then this complaint, so
					// the text marks a finished probe.
					if (report.contains("At least one output file must be specified"))
					{
						// Parsing happens on this thread; arg1 carries the run id so the handler
						// can drop the result if a newer run started.
						mHandle.sendMessage(mHandle.obtainMessage(MSG_PROBE, id, 0, parseStreams(report)));
						return;
					}
					// Any other failure ends the probe without setting sList.
					if (FFmpegCLI.failed(report))
					{
						return;
					}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * One StreamInfo per "Stream #0:N" line: type 0 video, 1 audio, 2 other; the codec, the bitrate
	 * or "", the rest of the line, tag N and the language the line names.
	 */
	static List<StreamInfo> parseStreams(String report)
	{
		List<StreamInfo> streams = new ArrayList<>();
		for (String line : report.split("\n"))
		{
			Matcher m = STREAM_LINE.matcher(line);
			if (!m.find())
			{
				continue;
			}
			// "Video" gives 0, "Audio" gives 1, and any other word gives 2.
			int type = m.group(3).equals("Video") ? 0 : (m.group(3).equals("Audio") ? 1 : 2);
			String rest = m.group(4).trim();
			// The codec is the text before the first space or comma, so "h264 (High), yuv420p"
			// gives "h264".
			String codec = rest.split("[ ,]")[0];
			String bitrate = "";
			Matcher b = BITRATE.matcher(rest);
			if (b.find())
			{
				bitrate = b.group();
			}
			// For "h264, yuv420p, 1200 kb/s" the rest after the codec is ", yuv420p, 1200 kb/s";
			// removing ", 1200 kb/s" and trimming leaves ", yuv420p", and the leading comma is
			// then cut to give "yuv420p".
			String other = rest.substring(codec.length());
			other = (bitrate.isEmpty() ? other : other.replace(", " + bitrate, "")).trim();
			if (other.startsWith(","))
			{
				other = other.substring(1).trim();
			}
			// Group 1 holds only digits, so parseInt can't fail here.
			StreamInfo stream = new StreamInfo(type, codec, bitrate, other, Integer.parseInt(m.group(1)));
			// A language of "und" is not set on the stream.
			if (m.group(2) != null && !m.group(2).equals("und"))
			{
				stream.setLang(m.group(2));
			}
			streams.add(stream);
		}
		return streams;
	}

	/**
	 * The command from the kept choices, in ffmpeg's order.
	 */
	List<String> buildCommand()
	{
		List<String> cmd = new ArrayList<>();
		cmd.add("-i");
		cmd.add(inputPath);
		// A null or empty metaImage means no cover.
		boolean cover = metaImage != null && !metaImage.equals("");
		// A second input must come before the output options.
		if (cover)
		{
			cmd.add("-i");
			cmd.add(metaImage);
		}
		// For 0:01:30 to 0:02:00 this gives start 90 and end 120, so "-ss 90 -to 120"; a zero
		// start adds no -ss.
		int start = selectedStartH * 3600 + selectedStartM * 60 + selectedStartS;
		int end = selectedEndH * 3600 + selectedEndM * 60 + selectedEndS;
		if (start > 0)
		{
			cmd.add("-ss");
			cmd.add(Integer.toString(start));
		}
		if (end > 0)
		{
			cmd.add("-to");
			cmd.add(Integer.toString(end));
		}
		if (selectedSize != null && !selectedSize.equals(""))
		{
			cmd.add("-fs");
			// "1.5" becomes 1572864 bytes; a value BigDecimal can't read makes it throw.
			cmd.add(new BigDecimal(selectedSize).multiply(new BigDecimal(1048576)).toBigInteger().toString());
		}
		// Video options go before audio options; runs of spaces would give empty tokens, and those
		// are skipped.
		for (String opts : new String[]{videoOpts, audioOpts})
		{
			if (opts != null)
			{
				for (String token : opts.split(" "))
				{
					if (!token.equals(""))
					{
						cmd.add(token);
					}
				}
			}
		}
		// Set when any audio stream has been unticked on the streams list.
		boolean unticked = false;
		if (sList != null)
		{
			for (StreamInfo stream : sList)
			{
				if (stream.getType() == 1 && !stream.getEnabledState())
				{
					unticked = true;
				}
			}
		}
		// With no unticked audio and no cover no -map is written, so ffmpeg chooses the streams
		// itself.
		if (unticked || cover)
		{
			if (sList != null)
			{
				for (StreamInfo stream : sList)
				{
					// With a cover the input's own pictures are left out.
					if ((stream.getType() == 0 && !cover) || (stream.getType() == 1 && stream.getEnabledState()))
					{
						cmd.add("-map");
						cmd.add("0:" + stream.getTag());
					}
				}
			}
			else
			{
				// unticked can be true only when sList exists, so this branch runs only for a
				// cover before the probe has finished; it maps all of the first input's audio.
				cmd.add("-map");
				cmd.add("0:a");
			}
			if (cover)
			{
				// The second input's first stream becomes the output's first video stream, since
				// the input's own video is not mapped with a cover.
				cmd.add("-map");
				cmd.add("1:0");
				cmd.add("-disposition:v:0");
				cmd.add("attached_pic");
			}
		}
		String[] keys = {"title", "artist", "description", "album", "track", "date", "genre", "copyright", "comment"};
		// values runs parallel to keys, so metaYear is written under "date".
		String[] values = {metaTitle, metaArtist, metaDescription, metaAlbum, metaTrack, metaYear, metaGenre, metaCopyright, metaComment};
		for (int i = 0; i < keys.length; i++)
		{
			if (values[i] != null && !values[i].equals(""))
			{
				cmd.add("-metadata");
				cmd.add(keys[i] + "=" + values[i]);
			}
		}
		// SelectOutput has asked before overwriting.
		if (returnString != null)
		{
			cmd.add("-y");
		}
		// The output path has to be the last argument.
		cmd.add(outputPath());
		return cmd;
	}

	/**
	 * Starts a conversion, or aborts the running one.
	 */
	public void convert(View v)
	{
		if (isConverting)
		{
			// runId is bumped first so the polling thread stops and any of its messages still
			// queued are dropped by the handler.
			runId++;
			Intent openFF = new Intent(this, FFsummoner.class);
			openFF.putExtra("FFSUMMONER_COMMAND", 1);
			openFF.putExtra("FFSUMMONER_LIB_PATH", nativeLibPath);
			startService(openFF);
			stopConverting();
			return;
		}
		checkFormat();
		if (!hasInput() || !checkCodecPack())
		{
			return;
		}
		// The id and report file are fixed before the run starts, for the polling thread to use.
		final int id = ++runId;
		final File logFile = reportFile();
		runFFmpeg(buildCommand());
		isConverting = true;
		bConvert.setText(getString(R.string.abort));
		setInputEnabled(false);
		tProgress.setText("");
		// The screen-on flag set here is cleared in stopConverting.
		if (preferences.getBoolean("KEEPON", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A one-second head start before the first read of the report.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				// Unlike the probe there is no count limit; the loop ends only on the end marker,
				// a new runId or an interrupt.
				while (id == runId)
				{
					String tail = null;
					try
					{
						// Reads the report's last two lines every 500 ms.
						tail = FFmpegCLI.tail2(logFile, 2);
					}
					catch (Exception e)
					{
						// not written yet
					}
					if (tail != null)
					{
						// The end message is posted once, and the thread then returns.
						boolean end = FFmpegCLI.endMarker(tail);
						mHandle.sendMessage(mHandle.obtainMessage(end ? MSG_END : MSG_PROGRESS, id, 0, tail));
						if (end)
						{
							return;
						}
					}
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * The input can't change while a conversion runs.
	 */
	void setInputEnabled(boolean enabled)
	{
		// Only the input buttons are locked; the options screens stay open to use.
		bSelectFile.setEnabled(enabled);
		for (Button button : bRecent)
		{
			button.setEnabled(enabled);
		}
	}

	void stopConverting()
	{
		// Reached both from an abort and from the handler's end message.
		isConverting = false;
		bConvert.setText(getString(R.string.main_convert));
		setInputEnabled(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The last two lines of a report text.
	 */
	static String lastLines(String text)
	{
		// Splitting on runs of CR and LF drops blank lines, so "a\r\nb\n\nc\n" gives "b\nc\n";
		// fewer than two lines are all kept.
		String[] lines = text.trim().split("[\r\n]+");
		int first = Math.max(0, lines.length - 2);
		StringBuilder sb = new StringBuilder();
		for (int i = first; i < lines.length; i++)
		{
			sb.append(lines[i]).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Announces the end as the VIBRATE, PLAYSOUNDS and SHOWLIGHTS settings say. From Android 8 a
	 * channel decides these, so each combination has its own channel.
	 */
	void notifyEnd(String text)
	{
		// Each enabled setting adds its flag, so the three settings give up to eight channel ids.
		int defaults = 0;
		if (preferences.getBoolean("VIBRATE", true))
			defaults |= Notification.DEFAULT_VIBRATE;
		if (preferences.getBoolean("PLAYSOUNDS", true))
			defaults |= Notification.DEFAULT_SOUND;
		if (preferences.getBoolean("SHOWLIGHTS", true))
			defaults |= Notification.DEFAULT_LIGHTS;
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "conversion_end_" + defaults;
		// Channels exist only from Android 8; before that the builder's defaults alone decide.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.main_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableVibration((defaults & Notification.DEFAULT_VIBRATE) != 0);
			channel.enableLights((defaults & Notification.DEFAULT_LIGHTS) != 0);
			if ((defaults & Notification.DEFAULT_SOUND) == 0)
				channel.setSound(null, null);
			// Each id keeps its first settings, which is why each flag combination gets its own
			// channel.
			nm.createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setDefaults(defaults)
				.setAutoCancel(true);
		// The fixed id 1 makes each end notice replace the previous one.
		nm.notify(1, builder.build());
	}

	/**
	 * Created as a field on the main thread, so it runs there and may touch the widgets.
	 */
	Handler mHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages of an older run are dropped.
			if (msg.arg1 != runId)
			{
				return;
			}
			switch (msg.what)
			{
				case MSG_PROBE:
					// The list was built by parseStreams on the probe thread.
					sList = (List<StreamInfo>) msg.obj;
					break;
				case MSG_PROGRESS:
					tProgress.setText(lastLines((String) msg.obj));
					break;
				case MSG_END:
					// The status word is chosen from the last tail's failure check and shown above
					// the last lines.
					String status = getString(FFmpegCLI.failed((String) msg.obj) ? R.string.main_failed : R.string.main_finished);
					tProgress.setText(status + "\n" + lastLines((String) msg.obj));
					stopConverting();
					notifyEnd(status);
					break;
			}
		}
	};
}
