/*
 * Runs the native codec library's command-line entry point as a started service, keeping the CPU
 * awake while it works. A start intent with command 0 stores its argument array in the shared argv
 * field, takes a hold on a partial wake lock and launches a low-priority thread running
 * runSummoner; any other command calls the native stop. The service stops itself when the last run
 * releases its hold, and onDestroy drops any holds that are left.
 */
package com.garsalor.tc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class FFsummoner extends Service
{
    private runFFMPEG FFMPEGrun;
    Context mContext;
    PowerManager.WakeLock wl;
    static String libPath = null;

    String[] argv = null;
    Runnable runSummoner = new Runnable()
    {
        @Override
        public void run()
        {
            summonerRun(argv);
            // Each run releases the hold it took; once no run holds the lock the service stops.
            if (wl.isHeld())
            {
                wl.release();
            }
            if (!wl.isHeld())
            {
                stopSelf();
            }
        }
    };

    static
    {
        System.loadLibrary("codec");
    }

    /**
     * Static synchronized natives lock on the class, so a second run waits until the first
     * returns; stop is an instance method without that lock and can run meanwhile.
     */
    private static final synchronized native int summonerRun(String[] argv);

    private static final synchronized native int mod1run(String test);
    public native int stop();

    @Override
    public void onCreate()
    {
        mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e("oracle", "FF service started!");
        try
        {
            // With START_STICKY the system may restart the service with a null intent; the
            // exception this causes here is caught and printed, and no run starts.
            int command = intent.getIntExtra("FFSUMMONER_COMMAND", 0);
            libPath = intent.getStringExtra("FFSUMMONER_LIB_PATH");
            if(command == 0)
            {
                argv = intent.getStringArrayExtra("FFSUMMONER_ARGV");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // One counted lock serves every run: each run acquires it once and releases it when
                // it ends, and onDestroy releases what is still held.
                if (wl == null)
                {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ffmpegExecute");
                }
                wl.acquire();
                Thread summonFFmpeg = new Thread(runSummoner);
                summonFFmpeg.setPriority(Thread.MIN_PRIORITY);
                summonFFmpeg.start();
            }
            else
            {
                stop();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.e("oracle", "FF service destroyed!");
        // Each acquire adds one hold on the counted lock, so release repeats until none remain.
        while (wl != null && wl.isHeld())
        {
            wl.release();
        }
    }

    /**
     * Alternative runner that builds its own wake lock before the background call and releases it
     * afterwards.
     */
    private class runFFMPEG extends AsyncTask<Object, Integer, Object>
    {
        @Override
        protected void onPreExecute()
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ffmpegExecute");
            wl.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {

        }

        @Override
        protected Object doInBackground(Object... params)
        {
            summonerRun(argv);
            return null;
        }

        @Override
        protected void onPostExecute(Object res)
        {
            wl.release();
            stopService(null);
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
}
