/*
 * Collects messages about applying a skin and appends them to a log.txt in that skin's data
 * folder, but only on the first run, because the constructor disables collection when the file
 * already exists. Callers get a shared instance through getInstance, feed it with addLog while
 * processing, and call writeLog at the end to flush the gathered text. The buffer starts with a
 * fixed header listing the files a skin needs.
 */
package com.bridatra;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SkinLogger {
    private static final String TAG = "SkinLogger";
    private static SkinLogger mSkinLogger;
    private StringBuilder logBuilder;
    private File logFile;
    private String mSkinName;
    private String mAppName;
    
    private boolean takeLog = false;
    
    
    public SkinLogger(String appName, String skinName) {
        super();
        // The header is part of the buffer, so it is written together with the messages.
        logBuilder = new StringBuilder();
        logBuilder.append("This file is created once at the first apply of the skin\n")
            .append("If you want to get another log, delete the log and apply again\n\n")
            .append("This log file permits to see if the skin have no problem during the upload \n")
            .append("in the internal memory of the phone.\n" )
            .append("These files are NEEDED and have to be in the skin :\n")
            .append("* am.png\n")
            .append("* dots.png\n")
            .append("* number_0.png\n")
            .append("* number_1.png\n")
            .append("* number_2.png\n")
            .append("* number_3.png\n")
            .append("* number_4.png\n")
            .append("* number_5.png\n")
            .append("* number_6.png\n")
            .append("* number_7.png\n")
            .append("* number_8.png\n")
            .append("* number_9.png\n")
            .append("* pm.png\n")
            .append("* background.png\n")
            .append("* background_numbers.png\n")
            .append("* skinName.jpg\n")
            .append("* skinName.txt\n\n")
            .append("* Optionnal in the skin :\n")
            .append("* background21.png\n")
            .append("* background41.png\n")
            .append("* background42.png\n\n")
            .append("If a file is missing, please contact us or the designer with the skin name in the subject\n")
            .append("If there is a problem during applying the skin it should be written below\n\n");
        
        mSkinName = skinName;
        mAppName = appName;
        
        // Must run after the names are set, since needLoggin builds the log path from them.
        takeLog = needLoggin();
        
        Log.d(TAG, "Will take log ? "+takeLog);
    }
    
    /**
     * Switching to another app or skin name builds a fresh instance. Coming back to an earlier
     * skin whose log.txt now exists gives an instance that collects nothing.
     */
    public synchronized static SkinLogger getInstance(String appName, String skinName) {
        // The instance is kept in mSkinLogger and reused while the app and skin stay the same.
        if (mSkinLogger == null || !sameName(appName, mSkinLogger.mAppName) || !sameName(skinName, mSkinLogger.mSkinName))
            mSkinLogger = new SkinLogger(appName, skinName);
        return mSkinLogger;
    }

    /**
     * Null-safe equality: two nulls match, while null and a name do not.
     */
    private static boolean sameName(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Messages are dropped when logging is off, and each kept message ends with a newline.
     */
    public void addLog(String log) {
        if(takeLog)
            logBuilder.append(log).append("\n");
    }    
    
    /**
     * Appends the whole buffer to logFile and returns true; returns false when logging is off or
     * the write throws. The buffer is not cleared, so a second call writes the same text again.
     */
    public boolean writeLog() {
        boolean wrote = true;
        
        if(takeLog)
        {
            try {
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
                buf.append(logBuilder.toString());
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                Log.d(TAG, "Cannot write log file in "+mSkinName+" : "+e.getMessage());
                wrote = false;
            }
        }
        else
            wrote = false;
        
        return wrote;
    }
    
    /**
     * Sets logFile to <data path>/skins/<skin>/log.txt. Logging stays on when the file is missing,
     * even if creating it fails, and an existing file turns it off. createNewFile does not create
     * the skins or skin folders.
     */
    private boolean needLoggin()
    {
        boolean needLoggin = true;
        logFile = new File(Utils.getDataPath(mAppName)+File.separator+"skins"+File.separator+mSkinName+File.separator+"log.txt");
        if(!logFile.exists())
        {
            try {
                logFile.createNewFile();
                Log.d(TAG, "Creating the log file : "+logFile.getPath());
            } catch (IOException e) {
                Log.d(TAG, "Cannot create new log file in "+mSkinName+" : "+e.getMessage());
            }
        }    
        else
        {    
            Log.d(TAG, "Logfile already existing");
            needLoggin = false;
        }
        
        return needLoggin;
    }
}
