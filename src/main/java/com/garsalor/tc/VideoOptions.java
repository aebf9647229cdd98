/*
 * Shows a settings screen where the user picks video encoding options for one output format, and
 * returns them as an ffmpeg-style command-line fragment. The format index and any earlier choices
 * arrive as launch extras, or from the saved bundle after recreation; onCreate builds the codec,
 * size, frame-rate and aspect spinners for that format, then applies those choices and attaches
 * listeners. The listeners keep the widgets consistent with each other. Choosing H.263 swaps in
 * its own paired size lists, and a copy codec or the Disable video box greys out the settings.
 * save checks the bit rate, assembles the option string and returns it together with every
 * position and flag, under the keys onCreate reads, so the caller can reopen the screen as it was
 * left.
 */
package com.garsalor.tc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Started for a result: it finishes with RESULT_OK and data from save, or with RESULT_CANCELED
 * from exit or the home button.
 */
public class VideoOptions extends AppCompatActivity {

    boolean mScreenOrientationLocked = false;    //To know if the screen orientation is locked
    RelativeLayout mLayout;
    CheckBox cDisableVideo, cDoNotRescale;
    Button bSave, beXit;
    TextView tCodec, tBitRate, tWidth, tHeight, tX, tFPS, tAspect, tkB;
    EditText bitRate;
    Spinner sCodec, wFrame, hFrame, framePers, aspect;
    /**
     * format is the caller's format index, -1 until set, and the switch in onCreate handles 0 to
     * 18. autoSelect is the codec position preselected for that format. video is 1 when the format
     * lists video codecs and 0 when it is audio-only; 0 makes save discard the option string.
     * spinnerLayout is the item layout every adapter uses.
     */
    int format = -1, autoSelect = 0, video = 1, spinnerLayout;
    /**
     * Bit rate in kbit/s, since save appends "k". It is used whenever H.263 is the shown codec;
     * every other codec starts at "1000".
     */
    String default3gpBitrate = "500";
    /**
     * Codec adapter for the current format; replaced by a single "No video" entry when video is 0.
     */
    ArrayAdapter<String> aCodec = null;
    ArrayList<String> adapterBackup = null;
    /**
     * Theme index 0 to 5 from the THEME preference. It picks the background colour, and 1 (black)
     * also switches text to white, both at start and after every colour reset.
     */
    int theme = 0;
    /**
     * The activity itself, kept so the anonymous listeners can build adapters, where this would
     * name the listener.
     */
    Context mainContext;
    SharedPreferences preferences;
    /**
     * Spinner positions taken from the launch extras or the saved bundle; -1 means none was given,
     * so onCreate keeps its own defaults.
     */
    int selectedVideoCodec = -1, selectedWidth = -1, selectedHeight = -1, selectedFPS = -1,
            selectedAspect = -1;
    /**
     * Bit-rate text to restore; empty means keep the default chosen from the codec.
     */
    String selectedVideoBitRate = "";
    Boolean selectedDisableVideo = false, selectedDoNotRescale = false;
    /**
     * Which size lists the codec listener last settled on: -1 before its first call, 1 after
     * H.263, 0 after any other codec. Only a change between 0 and 1 rebuilds the lists, so the
     * listener's first call keeps the positions onCreate applied.
     */
    int prevH263 = -1;

    /**
     * Order matters here. Fields are filled from the extras or the bundle before any widget is
     * touched, adapters are filled before stored positions are applied, the cDoNotRescale listener
     * is attached before its box is restored, and the cDisableVideo listener after its box is
     * restored.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_options);

        // Extras are read only on a fresh start. After recreation, restoreState restores the
        // saved fields instead. Missing extras fall back to width 2, height 3, fps 2 ("15") and
        // aspect 6 ("16:9").
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getInt without a default gives 0 for a missing key, so a missing intFormat
                // selects format 0 and a missing codec position selects position 0.
                format = extras.getInt("intFormat");
                selectedVideoCodec = extras.getInt("selectedVideoCodec");
                selectedVideoBitRate = extras.getString("selectedVideoBitRate");
                selectedWidth = extras.getInt("selectedWidth", 2);
                selectedHeight = extras.getInt("selectedHeight", 3);
                selectedFPS = extras.getInt("selectedFPS", 2);
                selectedAspect = extras.getInt("selectedAspect", 6);
                selectedDisableVideo = extras.getBoolean("selectedDisableVideo", false);
                selectedDoNotRescale = extras.getBoolean("selectedDoNotRescale", false);
            }
        }

        mainContext = this;

        //Check theme
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String stringTheme = preferences.getString("THEME", "0");
        // matches tests the whole string, so only the exact texts "0" to "5" change the theme; any
        // other value leaves it at 0.
        if (stringTheme.matches("0")) theme = 0;
        if (stringTheme.matches("1")) theme = 1;
        if (stringTheme.matches("2")) theme = 2;
        if (stringTheme.matches("3")) theme = 3;
        if (stringTheme.matches("4")) theme = 4;
        if (stringTheme.matches("5")) theme = 5;

        //Support for Android > 2.3.3 spinner black theme
        if ((theme == 1) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
            spinnerLayout = R.layout.spinner_white;
        } else {
            spinnerLayout = R.layout.spinner_center;
        }

        // Find the root view
        mLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        // The widgets restore no state of their own, as their listeners would then run before the
        // spinners are laid out; onCreate sets them from the fields restoreState reads back.
        mLayout.setSaveFromParentEnabled(false);

        //Find layout elements
        cDisableVideo = (CheckBox) findViewById(R.id.cDisableVideo);
        cDoNotRescale = (CheckBox) findViewById(R.id.cDoNotRescale);
        bSave = (Button) findViewById(R.id.bSave);
        beXit = (Button) findViewById(R.id.bExit);
        tCodec = (TextView) findViewById(R.id.tCodec);
        tBitRate = (TextView) findViewById(R.id.tBitrate);
        tWidth = (TextView) findViewById(R.id.tWidth);
        tHeight = (TextView) findViewById(R.id.tHeight);
        tX = (TextView) findViewById(R.id.textView1);
        tFPS = (TextView) findViewById(R.id.tFps);
        tAspect = (TextView) findViewById(R.id.tAspect);
        tkB = (TextView) findViewById(R.id.tKB);
        sCodec = (Spinner) findViewById(R.id.sCodec);

        // Runs after the extras are read, so on recreation the saved values replace them,
        // including format. It must come before the format switch, which depends on format.
        restoreState(savedInstanceState);

        //Populate spinner based on selected format
        switch (format) {
        case 0:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "H.263", "MPEG-4", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 0;
            break;
        case 1:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "AAC", getString(R.string.codec_copy)
                });
            video = 0;
            break;
        case 2:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "AC3", getString(R.string.codec_copy)
                });
            video = 0;
            break;
        case 3:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "H.264", "MPEG-1", "MPEG-2", "MPEG-4", "Motion JPEG", "MS MPEG4v2", "THEORA",
                    "xVid", "VP8", "VP9", "WMV7", "WMV8", getString(R.string.codec_copy)
                });
            video = 1;
            // Position 3 in this list is MPEG-4, so this format opens on MPEG-4.
            autoSelect = 3;
            break;
        case 4:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "FLAC", getString(R.string.codec_copy)
                });
            video = 0;
            autoSelect = 0;
            break;
        case 5:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "H.263", "FLV", "SCREEN-VIDEO2", getString(R.string.codec_copy)
                });
            video = 1;
            // Preselects FLV rather than H.263, so the size checks below choose the general lists
            // for this format unless a restored codec position says otherwise.
            autoSelect = 1;
            break;
        case 6:
            aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                "AAC", getString(R.string.codec_copy)
            });
            video = 0;
            autoSelect = 0;
            break;
        case 7:
            aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                "MP2", getString(R.string.codec_copy)
            });
            video = 0;
            autoSelect = 0;
            break;
        case 8:
            aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                "MP3", getString(R.string.codec_copy)
            });
            video = 0;
            autoSelect = 0;
            break;
        case 9:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "H.264", "MPEG-1", "MPEG-2", "MPEG-4", "Motion JPEG", "MS MPEG4v2", "xVid",
                    getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 3;
            break;
        case 10:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "MPEG-1", "MPEG-2", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 1;
            break;
        case 11:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "H.264", "MPEG-1", "MPEG-2", "MPEG-4", "Motion JPEG", "MS MPEG4v2", "xVid",
                    "VP8", "VP9", "WMV7", "WMV8", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 3;
            break;
        case 12:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "H.264", "MPEG-1", "MPEG-2", "MPEG-4", "Motion JPEG", "MS MPEG4v2", "VP8", "VP9",
                    "xVid", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 3;
            break;
        case 13:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "THEORA", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 0;
            break;
        case 14:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "MPEG-1", "MPEG-2", "MPEG-4", "xVid", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 2;
            break;
        case 15:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "WAV", getString(R.string.codec_copy)
                });
            video = 0;
            autoSelect = 0;
            break;
        case 16:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "VP8", "VP9", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 0;
            break;
        case 17:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "WMA1", "WMA2", getString(R.string.codec_copy)
                });
            video = 0;
            autoSelect = 1;
            break;
        case 18:
            aCodec =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "VP8", "WMV7", "WMV8", getString(R.string.codec_copy)
                });
            video = 1;
            autoSelect = 2;
            break;
        }

        //Populate video spinner
        if (video == 1) {
            sCodec.setAdapter(aCodec);
            sCodec.setSelection(autoSelect);
        } else {
            aCodec = new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                "No video"
            });
            // Nothing is preselected; the single entry sits at position 0.
            sCodec.setAdapter(aCodec);
        }

        bitRate = (EditText) findViewById(R.id.eBitrate);
        bitRate.setGravity(Gravity.CENTER);
        wFrame = (Spinner) findViewById(R.id.sWidth);
        hFrame = (Spinner) findViewById(R.id.sHeight);

        //Adjust bitrate for formats other than default 3g
        if ((format == 0) || (format == 5)) {
            // matches reads "H.263" as a regular expression in which the dot stands for any
            // character; among the names in these lists it still fits only H.263.
            if (sCodec.getSelectedItem().toString().matches("H.263")) {
                bitRate.setText(default3gpBitrate);
            } else {
                bitRate.setText("1000");
            }
        } else {
            bitRate.setText("1000");
        }

        //Fill the wFrame spinner for other than H.263
        if (((format == 0) || (format == 5)) &&
            (sCodec.getSelectedItem().toString().matches("H.263"))) {
            ArrayAdapter<String> awFrame =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "128", "176", "352", "704", "1408"
                });
            wFrame.setAdapter(awFrame);
            wFrame.setSelection(2);
        } else {
            // General lists: width position 2 is 320 and height position 3 (below) is 240, so the
            // default size is 320x240.
            ArrayAdapter<String> awFrame =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "160", "176", "320", "352", "416", "480", "640", "720", "800", "852", "1024",
                    "1080", "1280", "1366", "1408", "1600", "1920", "2048", "2560", "3200", "3840",
                    "5120", "6400", "7680"
                });
            wFrame.setAdapter(awFrame);
            wFrame.setSelection(2);
        }

        //Fill the hFrame spinner for other than H.263
        if (((format == 0) || (format == 5)) &&
            (sCodec.getSelectedItem().toString().matches("H.263"))) {
            ArrayAdapter<String> ahFrame =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "96", "144", "288", "576", "1152"
                });
            hFrame.setAdapter(ahFrame);
            hFrame.setSelection(2);
        } else {
            ArrayAdapter<String> ahFrame =
                new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                    "120", "144", "200", "240", "288", "360", "480", "576", "600", "720", "768",
                    "1024", "1080", "1152", "1200", "1536", "1600", "1920", "2048", "2400", "4096",
                    "4800"
                });
            hFrame.setAdapter(ahFrame);
            hFrame.setSelection(3);
        }

        framePers = (Spinner) findViewById(R.id.sFps);
        ArrayAdapter<String> aFramePers =
            new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                "10", "12.5", "15", "23.976", "25", "29.97", "30"
            });

        framePers.setAdapter(aFramePers);
        // Position 5 is "29.97"; aspect position 6 below is "16:9".
        framePers.setSelection(5);

        aspect = (Spinner) findViewById(R.id.sAspect);
        ArrayAdapter<String> aAspect =
            new ArrayAdapter<String>(this, spinnerLayout, new String[] {
                "1:1", "3:2", "4:3", "5:4", "11:9", "12:5", "16:9"
            });
        aspect.setAdapter(aAspect);
        aspect.setSelection(6);

        // Only theme 1 recolours labels and swaps the check-box drawables; themes 2 to 5 set a
        // background and black button text, and theme 0 sets only a background.
        switch (theme) {
        case 0:
            mLayout.setBackgroundColor(0xffe6e4e6);
            break;
        case 1:
            mLayout.setBackgroundColor(0xFF000000);
            bitRate.setTextColor(0xFFFFFFFF);
            cDisableVideo.setTextColor(0xFFFFFFFF);
            // btn_star replaces the check box mark in the black theme.
            cDisableVideo
                .setButtonDrawable(getResources().getDrawable(android.R.drawable.btn_star));
            cDoNotRescale.setTextColor(0xFFFFFFFF);
            cDoNotRescale
                .setButtonDrawable(getResources().getDrawable(android.R.drawable.btn_star));
            bSave.setTextColor(0xFFFFFFFF);
            beXit.setTextColor(0xFFFFFFFF);
            tCodec.setTextColor(0xFFFFFFFF);
            tBitRate.setTextColor(0xFFFFFFFF);
            tWidth.setTextColor(0xFFFFFFFF);
            tHeight.setTextColor(0xFFFFFFFF);
            tFPS.setTextColor(0xFFFFFFFF);
            tAspect.setTextColor(0xFFFFFFFF);
            break;
        case 2:
            mLayout.setBackgroundColor(0xff8497ff);
            bSave.setTextColor(0xFF000000);
            beXit.setTextColor(0xFF000000);
            break;
        case 3:
            mLayout.setBackgroundColor(0xffff7f7f);
            bSave.setTextColor(0xFF000000);
            beXit.setTextColor(0xFF000000);
            break;
        case 4:
            mLayout.setBackgroundColor(0xffffff99);
            bSave.setTextColor(0xFF000000);
            beXit.setTextColor(0xFF000000);
            break;
        case 5:
            mLayout.setBackgroundColor(0xff9999ff);
            bSave.setTextColor(0xFF000000);
            beXit.setTextColor(0xFF000000);
            break;
        }

        // A stored codec position replaces the preselection. For formats 0 and 5, position 0 is
        // H.263, so the size lists are rebuilt to match the stored codec rather than the
        // preselected one. Heights get no selection here; the stored height position applied
        // further down sets it.
        if (selectedVideoCodec != -1) {
            sCodec.setSelection(selectedVideoCodec);
            if (format == 0) {
                if (selectedVideoCodec == 0) {
                    ArrayAdapter<String> awFrame =
                        new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                            "128", "176", "352", "704", "1408"
                        });
                    wFrame.setAdapter(awFrame);
                    wFrame.setSelection(2);
                    ArrayAdapter<String> ahFrame =
                        new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                            "96", "144", "288", "576", "1152"
                        });
                    hFrame.setAdapter(ahFrame);
                } else {
                    ArrayAdapter<String> awFrame =
                        new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                            "160", "176", "320", "352", "416", "480", "640", "720", "800", "852",
                            "1024", "1080", "1280", "1366", "1408", "1600", "1920", "2048", "2560",
                            "3200", "3840", "5120", "6400", "7680"
                        });
                    wFrame.setAdapter(awFrame);
                    wFrame.setSelection(2);
                    ArrayAdapter<String> ahFrame =
                        new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                            "120", "144", "200", "240", "288", "360", "480", "576", "600", "720",
                            "768", "1024", "1080", "1152", "1200", "1536", "1600", "1920", "2048",
                            "2400", "4096", "4800"
                        });
                    hFrame.setAdapter(ahFrame);
                }
            } else {
                // Format 5 mirrors format 0, because position 0 is H.263 in both lists; other
                // formats keep the general size lists built above.
                if (format == 5) {
                    if (selectedVideoCodec == 0) {
                        ArrayAdapter<String> awFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "128", "176", "352", "704", "1408"
                            });
                        wFrame.setAdapter(awFrame);
                        wFrame.setSelection(2);
                        ArrayAdapter<String> ahFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "96", "144", "288", "576", "1152"
                            });
                        hFrame.setAdapter(ahFrame);
                    } else {
                        ArrayAdapter<String> awFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "160", "176", "320", "352", "416", "480", "640", "720", "800",
                                "852", "1024", "1080", "1280", "1366", "1408", "1600", "1920",
                                "2048", "2560", "3200", "3840", "5120", "6400", "7680"
                            });
                        wFrame.setAdapter(awFrame);
                        wFrame.setSelection(2);
                        ArrayAdapter<String> ahFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "120", "144", "200", "240", "288", "360", "480", "576", "600",
                                "720", "768", "1024", "1080", "1152", "1200", "1536", "1600", "1920",
                                "2048", "2400", "4096", "4800"
                            });
                        hFrame.setAdapter(ahFrame);
                    }
                }
            }
        } else {
            sCodec.setSelection(autoSelect);
        }

        cDoNotRescale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wFrame.setEnabled(false);
                    hFrame.setEnabled(false);
                } else {
                    wFrame.setEnabled(true);
                    hFrame.setEnabled(true);
                }
            }
        });

        // Stored positions are indexes, not values, and they land in whichever lists are now in
        // place. For example, width position 2 means 352 in the H.263 list but 320 in the general
        // one.
        if (!selectedVideoBitRate.matches("")) bitRate.setText(selectedVideoBitRate);
        if (selectedWidth != -1) wFrame.setSelection(selectedWidth);
        if (selectedHeight != -1) hFrame.setSelection(selectedHeight);
        if (selectedFPS != -1) framePers.setSelection(selectedFPS);
        if (selectedAspect != -1) aspect.setSelection(selectedAspect);
        // Setting this box runs the cDoNotRescale listener attached just above, so a stored
        // checked state disables both size spinners.
        if (selectedDoNotRescale) cDoNotRescale.setChecked(true);
        else cDoNotRescale.setChecked(false);
        if (selectedDisableVideo) cDisableVideo.setChecked(true);
        else cDisableVideo.setChecked(false);

        // Runs on every codec change, and once when the spinner first reports its selection. A
        // copy codec greys and disables the encoding settings and both check boxes. Any other
        // codec re-enables them, but keeps the sizes off while Do not rescale is checked.
        sCodec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares with equals against the localised copy string, the same text every
                // codec list ends with.
                if (sCodec.getSelectedItem().toString().equals(getString(R.string.codec_copy))) {
                    wFrame.setEnabled(false);
                    hFrame.setEnabled(false);
                    framePers.setEnabled(false);
                    aspect.setEnabled(false);
                    bitRate.setEnabled(false);
                    cDisableVideo.setEnabled(false);
                    cDoNotRescale.setEnabled(false);
                    tBitRate.setTextColor(0xffc0c0c0);
                    tWidth.setTextColor(0xffc0c0c0);
                    tHeight.setTextColor(0xffc0c0c0);
                    tFPS.setTextColor(0xffc0c0c0);
                    tAspect.setTextColor(0xffc0c0c0);
                    tkB.setTextColor(0xffc0c0c0);
                    bitRate.setTextColor(0xffc0c0c0);

                    // getChildAt(0) is the view showing the spinner's current item, so its text is
                    // recoloured directly. That view exists only once the spinner has been laid
                    // out.
                    TextView spinnerText = (TextView) wFrame.getChildAt(0);
                    spinnerText.setTextColor(0xffc0c0c0);
                    TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
                    spinnerText1.setTextColor(0xffc0c0c0);
                    TextView spinnerText3 = (TextView) framePers.getChildAt(0);
                    spinnerText3.setTextColor(0xffc0c0c0);
                    TextView spinnerText4 = (TextView) aspect.getChildAt(0);
                    spinnerText4.setTextColor(0xffc0c0c0);
                } else {
                    wFrame.setEnabled(!cDoNotRescale.isChecked());
                    hFrame.setEnabled(!cDoNotRescale.isChecked());
                    framePers.setEnabled(true);
                    aspect.setEnabled(true);
                    bitRate.setEnabled(true);
                    cDisableVideo.setEnabled(true);
                    cDoNotRescale.setEnabled(true);
                    // Re-enabling paints text black for every theme; for the black theme the text
                    // is repainted white just below, since black would not show on its background.
                    tBitRate.setTextColor(0xFF000000);
                    tWidth.setTextColor(0xFF000000);
                    tHeight.setTextColor(0xFF000000);
                    tFPS.setTextColor(0xFF000000);
                    tAspect.setTextColor(0xFF000000);
                    tkB.setTextColor(0xFF000000);
                    bitRate.setTextColor(0xFF000000);

                    TextView spinnerText = (TextView) wFrame.getChildAt(0);
                    spinnerText.setTextColor(0xFF000000);
                    TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
                    spinnerText1.setTextColor(0xFF000000);
                    TextView spinnerText3 = (TextView) framePers.getChildAt(0);
                    spinnerText3.setTextColor(0xFF000000);
                    TextView spinnerText4 = (TextView) aspect.getChildAt(0);
                    spinnerText4.setTextColor(0xFF000000);

                    if (theme == 1) drawDefaultBlackThemeTextColor();
                }

                // Switching into or out of H.263 swaps the size lists and resets size and bit
                // rate: switching into H.263 gives 352x288 at 500, and switching out gives 320x240
                // at 1000. Moving between codecs of the same family leaves the user's sizes and
                // bit rate alone.
                if (sCodec.getSelectedItem().toString().matches("H.263")) {
                    if (prevH263 == 0) {
                        ArrayAdapter<String> awFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "128", "176", "352", "704", "1408"
                            });
                        wFrame.setAdapter(awFrame);
                        wFrame.setSelection(2);
                        ArrayAdapter<String> ahFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "96", "144", "288", "576", "1152"
                            });
                        hFrame.setAdapter(ahFrame);
                        hFrame.setSelection(2);
                        bitRate.setText(default3gpBitrate);
                    }
                    // Recorded after the check, so the next call compares against this codec.
                    prevH263 = 1;
                } else {
                    if (prevH263 == 1) {
                        ArrayAdapter<String> awFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "160", "176", "320", "352", "416", "480", "640", "720", "800", "852",
                                "1024", "1080", "1280", "1366", "1408", "1600", "1920", "2048",
                                "2560", "3200", "3840", "5120", "6400", "7680"
                            });
                        wFrame.setAdapter(awFrame);
                        wFrame.setSelection(2);
                        ArrayAdapter<String> ahFrame =
                            new ArrayAdapter<String>(mainContext, spinnerLayout, new String[] {
                                "120", "144", "200", "240", "288", "360", "480", "576", "600", "720",
                                "768", "1024", "1080", "1152", "1200", "1536", "1600", "1920", "2048",
                                "2400", "4096", "4800"
                            });
                        hFrame.setAdapter(ahFrame);
                        hFrame.setSelection(3);
                        bitRate.setText("1000");
                    }
                    prevH263 = 0;
                }

                // Re-applied after each codec change, so the re-enabling above does not override a
                // checked Disable video box.
                if (cDisableVideo.isChecked()) disableWidgets();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With H.263 the height follows the width's position; for example, width 704 at position 3
        // selects height 576. That selection runs hFrame's listener, which sets the same width
        // position again, so the pair settles without looping.
        wFrame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((sCodec.getSelectedItem() != null) &&
                    (sCodec.getSelectedItem().toString().matches("H.263"))) {
                    hFrame.setSelection(wFrame.getSelectedItemPosition());
                }
                // Under a copy codec this keeps the size text grey when the spinners redraw their
                // shown items.
                if (sCodec.getSelectedItem().toString().equals(getString(R.string.codec_copy))) {
                    TextView spinnerText = (TextView) wFrame.getChildAt(0);
                    spinnerText.setTextColor(0xffc0c0c0);
                    TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
                    spinnerText1.setTextColor(0xffc0c0c0);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Mirror of the width listener: with H.263 the width follows the height's position.
        hFrame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((sCodec.getSelectedItem() != null) &&
                    (sCodec.getSelectedItem().toString().matches("H.263"))) {
                    wFrame.setSelection(hFrame.getSelectedItemPosition());
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This listener is attached after cDisableVideo.setChecked has run, so restoring a checked
        // state does not fire it. The codec listener covers that case by calling disableWidgets
        // while the box is checked.
        cDisableVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checking the box greys and disables every setting, codec included, but leaves the
            // box itself usable. Unchecking restores them, while keeping the sizes off if Do not
            // rescale is checked.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sCodec.setEnabled(false);
                    wFrame.setEnabled(false);
                    hFrame.setEnabled(false);
                    framePers.setEnabled(false);
                    aspect.setEnabled(false);
                    bitRate.setEnabled(false);
                    cDoNotRescale.setEnabled(false);
                    tCodec.setTextColor(0xffc0c0c0);
                    tBitRate.setTextColor(0xffc0c0c0);
                    tWidth.setTextColor(0xffc0c0c0);
                    tHeight.setTextColor(0xffc0c0c0);
                    tFPS.setTextColor(0xffc0c0c0);
                    tAspect.setTextColor(0xffc0c0c0);
                    tkB.setTextColor(0xffc0c0c0);
                    bitRate.setTextColor(0xffc0c0c0);

                    TextView spinnerText = (TextView) wFrame.getChildAt(0);
                    spinnerText.setTextColor(0xffc0c0c0);
                    TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
                    spinnerText1.setTextColor(0xffc0c0c0);
                    TextView spinnerText2 = (TextView) sCodec.getChildAt(0);
                    spinnerText2.setTextColor(0xffc0c0c0);
                    TextView spinnerText3 = (TextView) framePers.getChildAt(0);
                    spinnerText3.setTextColor(0xffc0c0c0);
                    TextView spinnerText4 = (TextView) aspect.getChildAt(0);
                    spinnerText4.setTextColor(0xffc0c0c0);
                } else {
                    sCodec.setEnabled(true);
                    wFrame.setEnabled(!cDoNotRescale.isChecked());
                    hFrame.setEnabled(!cDoNotRescale.isChecked());
                    framePers.setEnabled(true);
                    aspect.setEnabled(true);
                    bitRate.setEnabled(true);
                    cDoNotRescale.setEnabled(true);
                    tCodec.setTextColor(0xFF000000);
                    tBitRate.setTextColor(0xFF000000);
                    tWidth.setTextColor(0xFF000000);
                    tHeight.setTextColor(0xFF000000);
                    tFPS.setTextColor(0xFF000000);
                    tAspect.setTextColor(0xFF000000);
                    tkB.setTextColor(0xFF000000);
                    bitRate.setTextColor(0xFF000000);

                    TextView spinnerText = (TextView) wFrame.getChildAt(0);
                    spinnerText.setTextColor(0xFF000000);
                    TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
                    spinnerText1.setTextColor(0xFF000000);
                    TextView spinnerText2 = (TextView) sCodec.getChildAt(0);
                    spinnerText2.setTextColor(0xFF000000);
                    TextView spinnerText3 = (TextView) framePers.getChildAt(0);
                    spinnerText3.setTextColor(0xFF000000);
                    TextView spinnerText4 = (TextView) aspect.getChildAt(0);
                    spinnerText4.setTextColor(0xFF000000);
                    if (theme == 1) drawDefaultBlackThemeTextColor();
                }
            }
        });
        // Stops the keyboard from opening on its own for the bit-rate field when the screen
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Applies the same greying as checking Disable video, without going through the checkbox. It
     * leaves cDisableVideo enabled so the user can still uncheck it, which runs the listener's
     * restore branch.
     */
    private void disableWidgets() {
        sCodec.setEnabled(false);
        wFrame.setEnabled(false);
        hFrame.setEnabled(false);
        framePers.setEnabled(false);
        aspect.setEnabled(false);
        bitRate.setEnabled(false);
        cDoNotRescale.setEnabled(false);
        tCodec.setTextColor(0xffc0c0c0);
        tBitRate.setTextColor(0xffc0c0c0);
        tWidth.setTextColor(0xffc0c0c0);
        tHeight.setTextColor(0xffc0c0c0);
        tFPS.setTextColor(0xffc0c0c0);
        tAspect.setTextColor(0xffc0c0c0);
        tkB.setTextColor(0xffc0c0c0);
        bitRate.setTextColor(0xffc0c0c0);

        TextView spinnerText = (TextView) wFrame.getChildAt(0);
        spinnerText.setTextColor(0xffc0c0c0);
        TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
        spinnerText1.setTextColor(0xffc0c0c0);
        TextView spinnerText2 = (TextView) sCodec.getChildAt(0);
        spinnerText2.setTextColor(0xffc0c0c0);
        TextView spinnerText3 = (TextView) framePers.getChildAt(0);
        spinnerText3.setTextColor(0xffc0c0c0);
        TextView spinnerText4 = (TextView) aspect.getChildAt(0);
        spinnerText4.setTextColor(0xffc0c0c0);
    }

    /**
     * Returns true without adding any items.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The action-bar home button cancels like Exit, with no result data.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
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
     * Saves under "imported" keys the choices on screen, in the fields the launching extras fill;
     * restoreState reads them back.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("importedFormat", format);
        outState.putInt("importedVideoCodec", sCodec.getSelectedItemPosition());
        outState.putString("importedVideoBitRate", bitRate.getText().toString());
        outState.putInt("importedWidth", wFrame.getSelectedItemPosition());
        outState.putInt("importedHeight", hFrame.getSelectedItemPosition());
        outState.putInt("importedFPS", framePers.getSelectedItemPosition());
        outState.putInt("importedAspect", aspect.getSelectedItemPosition());
        outState.putBoolean("importedDisableVideo", cDisableVideo.isChecked());
        outState.putBoolean("importedDoNotRescale", cDoNotRescale.isChecked());
    }

    /**
     * On recreation, overwrites the fields from the extras with the values onSaveInstanceState
     * stored; with a null bundle it changes nothing. Plain getInt and getBoolean give 0 or false
     * for a missing key, not -1.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            format = savedState.getInt("importedFormat");
            selectedVideoCodec = savedState.getInt("importedVideoCodec");
            selectedVideoBitRate = savedState.getString("importedVideoBitRate");
            selectedWidth = savedState.getInt("importedWidth");
            selectedHeight = savedState.getInt("importedHeight");
            selectedFPS = savedState.getInt("importedFPS");
            selectedAspect = savedState.getInt("importedAspect");
            selectedDisableVideo = savedState.getBoolean("importedDisableVideo");
            selectedDoNotRescale = savedState.getBoolean("importedDoNotRescale");
        }
    }

    /**
     * Button handler. It validates the bit rate, builds the option string from the widgets and
     * returns it. Each failed check shows a toast and returns, leaving the screen open.
     */
    public void save(View v) {
        String codec = null;

        // Any character that is not a digit, such as a sign, space or decimal point, stops here.
        if ((isNumeric(bitRate.getText().toString())) == false) {
            Toast.makeText(this, getString(R.string.numeric_required), Toast.LENGTH_LONG).show();
            return;
        }

        // Catches the empty field, which isNumeric lets through because it has no characters to
        // reject.
        if ((bitRate.getText().toString().equals("")) ||
            (bitRate.getText().toString().equals(" "))) {
            Toast.makeText(this, getString(R.string.numeric_required_string), Toast.LENGTH_LONG)
                .show();
            return;
        }

        int tempBitRate;
        try {
            tempBitRate = Integer.parseInt(bitRate.getText().toString());
        } catch (NumberFormatException e) {
            // Only digits get here, so the value is too large for an int
            Toast.makeText(this, getString(R.string.less_required), Toast.LENGTH_LONG).show();
            return;
        }

        // Each range toast covers one case, and the combined check below then returns for any
        // value outside 1 to 50000.
        if (tempBitRate == 0) {
            Toast.makeText(this, getString(R.string.positive_required), Toast.LENGTH_LONG).show();
        }

        if (tempBitRate < 0) {
            Toast.makeText(this, getString(R.string.positive_required_negative), Toast.LENGTH_LONG)
                .show();
        }

        if (tempBitRate > 50000) {
            Toast.makeText(this, getString(R.string.less_required), Toast.LENGTH_LONG).show();
        }
        // Accepted range is 1 to 50000; for example, 50001 shows the less_required toast and
        // returns here.
        if (tempBitRate <= 0 || tempBitRate > 50000) {
            return;
        }

        // Display names map to encoder names by substring, in this order, and a later match
        // overwrites an earlier one. The names in these lists do not overlap ("MS MPEG4v2" lacks
        // the hyphen of "MPEG-4"), and the copy entry is tested last, so it wins. xVid and VP9
        // carry extra flags inside the codec text.
        String finalOutput = "-c:v ";
        if (sCodec.getSelectedItem().toString().contains("FLV")) codec = "flv";
        if (sCodec.getSelectedItem().toString().contains("MPEG-4")) codec = "mpeg4";
        if (sCodec.getSelectedItem().toString().contains("H.263")) codec = "h263";
        if (sCodec.getSelectedItem().toString().contains("H.264")) codec = "libopenh264";
        if (sCodec.getSelectedItem().toString().contains("MPEG-1")) codec = "mpeg1video";
        if (sCodec.getSelectedItem().toString().contains("MPEG-2")) codec = "mpeg2video";
        if (sCodec.getSelectedItem().toString().contains("Motion JPEG")) codec = "mjpeg";
        if (sCodec.getSelectedItem().toString().contains("MS MPEG4v2")) codec = "msmpeg4v2";
        if (sCodec.getSelectedItem().toString().contains("SCREEN-VIDEO2")) codec = "flashsv2";
        if (sCodec.getSelectedItem().toString().contains("xVid")) codec = "mpeg4 -vtag xvid";
        if (sCodec.getSelectedItem().toString().contains("THEORA")) codec = "libtheora";
        if (sCodec.getSelectedItem().toString().contains("VP8")) codec = "libvpx";
        if (sCodec.getSelectedItem().toString().contains("VP9"))
            codec = "libvpx-vp9 -strict -2";
        if (sCodec.getSelectedItem().toString().contains("WMV7")) codec = "wmv1";
        if (sCodec.getSelectedItem().toString().contains("WMV8")) codec = "wmv2";
        if (sCodec.getSelectedItem().toString().contains(getString(R.string.codec_copy)))
            codec = "copy";
        // With the defaults for format 3 (MPEG-4, 1000, 320x240, 29.97, 16:9), this gives "-c:v
        // mpeg4 -b:v 1000k -s 320x240 -r 29.97 -aspect 16:9". With Do not rescale checked, the "-s
        // 320x240" part is left out.
        if (!cDoNotRescale.isChecked()) {
            finalOutput +=
                codec + " -b:v " + bitRate.getText() + "k -s " +
                wFrame.getSelectedItem().toString() + "x" + hFrame.getSelectedItem().toString() +
                " -r " + framePers.getSelectedItem().toString() + " -aspect " +
                aspect.getSelectedItem().toString();
        } else {
            finalOutput +=
                codec + " -b:v " + bitRate.getText() + "k" + " -r " +
                framePers.getSelectedItem().toString() + " -aspect " +
                aspect.getSelectedItem().toString();
        }
        // Audio-only formats list only "No video", which names no codec, so no video option is sent.
        if (video == 0) finalOutput = "";

        // -vn is appended after any other options, which are left in place.
        if (cDisableVideo.isChecked()) finalOutput += " -vn";

        // The result carries the option string and every position and flag under the keys onCreate
        // reads from its extras, all except the format. The caller can pass them back to reopen
        // the screen as it was left.
        Intent sendVideoOpts = new Intent();
        sendVideoOpts.putExtra("videoOpts", finalOutput);
        sendVideoOpts.putExtra("selectedVideoCodec", sCodec.getSelectedItemPosition());
        sendVideoOpts.putExtra("selectedVideoBitRate", bitRate.getText().toString());
        sendVideoOpts.putExtra("selectedWidth", wFrame.getSelectedItemPosition());
        sendVideoOpts.putExtra("selectedHeight", hFrame.getSelectedItemPosition());
        sendVideoOpts.putExtra("selectedFPS", framePers.getSelectedItemPosition());
        sendVideoOpts.putExtra("selectedAspect", aspect.getSelectedItemPosition());
        sendVideoOpts.putExtra("selectedDisableVideo", cDisableVideo.isChecked());
        sendVideoOpts.putExtra("selectedDoNotRescale", cDoNotRescale.isChecked());

        // Code after finish still runs, so the toast below shows as the screen closes.
        setResult(RESULT_OK, sendVideoOpts);
        finish();

        createToast(getString(R.string.video_options_saved), Toast.LENGTH_LONG);
    }

    /**
     * Exit button: cancels with no data, so none of the user's changes are returned.
     */
    public void exit(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Character.isDigit accepts digits from any Unicode script, not only 0 to 9. An empty string
     * returns true because the loop never runs.
     */
    public static boolean isNumeric(String str) {
        for ( char c : str.toCharArray() ) {
            if ( !Character.isDigit(c) ) return false;
        }
        return true;
    }

    /**
     * True only when both sides are under the limits: 320x400 gives true, while 320x480 gives
     * false because 480 is not under 480.
     */
    public Boolean smallScreen() {
        Boolean result = false;
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if ((width < 340) && (height < 480)) result = true;
        return result;
    }

    /**
     * Pins the current orientation once, using the display rotation to choose between normal and
     * reverse. When R.bool.portrait_only is true it does nothing and leaves the flag unset.
     */
    private void lockScreenOrientation() {
        if (!mScreenOrientationLocked) {
            if (!getResources().getBoolean(R.bool.portrait_only)) {
                switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        final int rotation =
                            getWindowManager().getDefaultDisplay().getRotation();
                        // In portrait, rotation 90 or 180 gives reverse portrait, and rotation 0
                        // or 270 gives normal portrait.
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        final int rotation =
                            getWindowManager().getDefaultDisplay().getRotation();
                        // In landscape, rotation 0 or 90 gives normal landscape, and 180 or 270
                        // gives reverse landscape.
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
    }

    /**
     * Restores the black theme's white text after a colour change.
     */
    private void drawDefaultBlackThemeTextColor() {
        tCodec.setTextColor(0xFFFFFFFF);
        tBitRate.setTextColor(0xFFFFFFFF);
        tWidth.setTextColor(0xFFFFFFFF);
        tHeight.setTextColor(0xFFFFFFFF);
        tFPS.setTextColor(0xFFFFFFFF);
        tAspect.setTextColor(0xFFFFFFFF);
        tkB.setTextColor(0xFFFFFFFF);
        bitRate.setTextColor(0xFFFFFFFF);

        // The shown item of each spinner, codec included, is recoloured through its first child
        // view, as elsewhere.
        TextView spinnerText = (TextView) wFrame.getChildAt(0);
        spinnerText.setTextColor(0xFFFFFFFF);
        TextView spinnerText1 = (TextView) hFrame.getChildAt(0);
        spinnerText1.setTextColor(0xFFFFFFFF);
        TextView spinnerText2 = (TextView) sCodec.getChildAt(0);
        spinnerText2.setTextColor(0xFFFFFFFF);
        TextView spinnerText3 = (TextView) framePers.getChildAt(0);
        spinnerText3.setTextColor(0xFFFFFFFF);
        TextView spinnerText4 = (TextView) aspect.getChildAt(0);
        spinnerText4.setTextColor(0xFFFFFFFF);
    }

    /**
     * Uses the application context rather than the activity, which save has already finished by
     * the time it calls this.
     */
    public void createToast(String text, int duration) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
