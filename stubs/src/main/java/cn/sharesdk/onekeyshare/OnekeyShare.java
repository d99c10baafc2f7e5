/*
 * Replacement for ShareSDK's one-key share panel: show() starts the system share chooser with the
 * given title, text, image and url, then reports onComplete on the main looper.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

    private static final int ACTION_SHARE = 9;

    private String title;
    private String text;
    private String imagePath;
    private String url;
    private PlatformActionListener callback;

    /** Sign-in does not apply to the system chooser. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The chooser is the only panel, so silent and not are the same. */
    public void setSilent(boolean silent) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(imagePath == null ? "text/plain" : "image/*");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
        if (imagePath != null) send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        context.startActivity(Intent.createChooser(send, title));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.onComplete(new Platform("SystemShare"), ACTION_SHARE, new HashMap<>()));
        }
    }
}
