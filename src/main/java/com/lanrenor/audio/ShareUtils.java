package com.lanrenor.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lanrenor.AppConfig;

import java.io.File;

/**
 * 分享、反馈、评分与启动其他应用
 */
public class ShareUtils {
    private static final String LOG_TAG = "ShareUtils";

    public static void shareApp(Context context, String url, String title, String desc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The file goes out through the app's FileProvider, so it must lie under one of its paths.
     */
    public static void shareFile(Context context, String title, String path) {
        Uri uri = FileProvider.getUriForFile(context, AppConfig.PACKAGE_NAME + ".fileprovider", new File(path));
        LogUtils.logWarn(LOG_TAG, "shareFile uri:" + uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Returns false when no app can write the mail.
     */
    public static boolean feedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Called with the application context, so the store page opens in a new task.
     */
    public static void rateApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppConfig.PACKAGE_NAME));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * appName is the package name; returns false when it is not installed.
     */
    public static boolean launchApp(Context context, String appName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
