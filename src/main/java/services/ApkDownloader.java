/*
 * Queues one download through DownloadManager and listens for the system's completion broadcast
 * while it runs. When it completes, the finished file goes to whatever activity views package
 * archives. start registers the receiver before enqueueing, and onReceive and cancel both
 * unregister it through stopListening. downloadId is -1 whenever nothing is being tracked.
 */
package services;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

/**
 * Downloads an APK with the system's DownloadManager into the public Downloads folder and, when
 * that download completes, opens it with the package installer.
 */
public class ApkDownloader extends BroadcastReceiver {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Activity activity;
    private final String url;
    private final DownloadManager downloadManager;
    /**
     * -1 marks that no download is tracked; cancel tests against it, and stopListening sets it
     * back.
     */
    private long downloadId = -1;

    public ApkDownloader(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void start() {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setMimeType(APK_TYPE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a receiver registered by a context must say whether it is exported; the
        // completion broadcast comes from the system's download provider, not from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
        // The receiver is registered before the download is queued, so a quick completion can't
        // arrive while nothing listens.
        downloadId = downloadManager.enqueue(request);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The completion broadcast is sent for every download, and those for other ids are
        // ignored.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
            return;
        }
        // The URI is read before stopListening clears the id it needs; it is null when the
        // download did not succeed.
        Uri apk = downloadManager.getUriForDownloadedFile(downloadId);
        stopListening();
        if (apk != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    /**
     * Removes a download still running and stops listening for its end.
     */
    public void cancel() {
        // After completion or an earlier cancel the id is -1, so a second cancel doesn't
        // unregister again, which would throw.
        if (downloadId != -1) {
            downloadManager.remove(downloadId);
            stopListening();
        }
    }

    private void stopListening() {
        downloadId = -1;
        activity.unregisterReceiver(this);
    }
}
