package com.calrarix.platform.omni;

import android.app.Activity;
import android.util.Log;

import com.calrarix.platform.analytics.telemetry.CommonTelemetry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps telemetry records on disk until they are sent. Records are appended to one file in the
 * app's private files, each length-delimited, so they read back in order with
 * ApprovedCommonTelemetryProto.parseDelimitedFrom.
 */
public class TelemetryManager {
    private static final String TAG = TelemetryManager.class.getSimpleName();

    static final String TELEMETRY_DIRECTORY = "telemetry";
    static final String TELEMETRY_FILE = "common_telemetry.pb";

    private static File telemetryFile;

    public static synchronized boolean getConfigInitialized() {
        return telemetryFile != null;
    }

    /**
     * Points telemetry at a file under the activity's private files directory.
     */
    public static synchronized void initializeConfig(Activity activity) {
        File directory = new File(activity.getFilesDir(), TELEMETRY_DIRECTORY);
        telemetryFile = new File(directory, TELEMETRY_FILE);
        Log.d(TAG, "Telemetry goes to " + telemetryFile);
    }

    /**
     * Appends one record to the telemetry file.
     *
     * @return False when the config is not initialized or the write fails
     */
    public static synchronized boolean writeTelemetryToDisk(
            CommonTelemetry.ApprovedCommonTelemetryProto telemetry) {
        if (telemetryFile == null) {
            Log.e(TAG, "writeTelemetryToDisk before initializeConfig");
            return false;
        }
        File directory = telemetryFile.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(TAG, "Cannot create " + directory);
            return false;
        }
        try (OutputStream stream = new FileOutputStream(telemetryFile, true)) {
            telemetry.writeDelimitedTo(stream);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write telemetry", e);
            return false;
        }
    }
}
