/*
 * Static helpers shared by the SDK cover app identity and version and today's date. They also read
 * and write text files as UTF-8 and query process and network state from Android system services.
 */
package com.beldedor.analysis.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

public class AppUtil {

    /**
     * The package name, which names the app's database and config file.
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * Midnight of today, in milliseconds: the date of a count event.
     */
    public static long getDate() {
        Calendar calendar = Calendar.getInstance();
        // Clearing hour, minute, second and millisecond of the current local time gives today's
        // midnight, so every count event of one day gets the same date.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // 0 when the package info cannot be read.
            return 0;
        }
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String readFile(File file) {
        // Null for a null or missing file, and also for any read error.
        if (file == null || !file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return readText(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The stream's text, read to its end.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copy(in, baos);
        // The whole stream is buffered before decoding, so a multi-byte UTF-8 character split
        // across two reads stays intact.
        return baos.toString("UTF-8");
    }

    /** Writes what is left of the stream to out. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int offset;
        while ((offset = in.read(buffer)) != -1) {
            out.write(buffer, 0, offset);
        }
    }

    public static void writeFile(String text, File file) {
        // Replaces any existing content; errors are only printed, so the caller cannot tell that a
        // write failed.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Without a process list, or when this pid is not in it, the answer is false.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The main process runs under the package name itself, while the app's other processes
            // carry other names.
            if (info.pid == Process.myPid()) return context.getPackageName().equals(info.processName);
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Both a missing active network and one that is not connected give false.
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager.TYPE_WIFI, TYPE_MOBILE and so on, or -1 without a network.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null ? -1 : info.getType();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable, which both callers treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
