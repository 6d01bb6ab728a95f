/*
 * Shows a full-screen popup with three progress steps for saving a video, driven by three threads
 * that start each other in a chain. The reveal thread waits a random delay. Next, the cache-wait
 * thread polls the shared cache until the video is fully cached. Last, the download thread runs a
 * DownloadTask and shows its outcome. Each hand-off and every view change go through the
 * Activity's UI thread, so the context must be an Activity. Dismissing the popup interrupts all
 * three threads and clears their fields, which keeps any not-yet-started thread from being
 * started.
 */
package com.talvilin.videowallpaper.download;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.storage.StorageUtils;
import com.talvilin.videowallpaper.ui.AppUtils;

import java.util.concurrent.ExecutionException;

public class DownloadDialog implements DownloadTask.DownloadCallback {

    private LinearLayout popupContent;
    private PopupWindow popupWindow;
    private ImageView firstImage, secondImage, thirdImage;
    private ProgressBar firstProgress, secondProgress, thirdProgress;

    private Context context;
    private String videoUrl;
    private ImageView anchorView;

    /**
     * All three are created together in startThreads. Each field is read by the preceding thread
     * when it finishes, and null there means the popup was dismissed.
     */
    private Thread revealThread, cacheWaitThread, downloadThread;

    public DownloadDialog(Context context, String videoUrl, ImageView baseView) {
        this.context = context;
        this.videoUrl = videoUrl;
        this.anchorView = baseView;
        bindViews();
    }

    /**
     * Step one sleeps for AppUtils.randomInt(1000, 2000) ms, then marks the first step done. The
     * UI update sits in finally, so it also runs when a dismiss interrupts the sleep; the null
     * check on cacheWaitThread then stops the next step from starting.
     */
    private Thread createRevealThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(AppUtils.randomInt(1000, 2000));
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                } finally {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firstImage.setVisibility(View.VISIBLE);
                            firstProgress.setVisibility(View.GONE);
                            if (cacheWaitThread != null) {
                                cacheWaitThread.start();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Last step. The task does its work apart from this thread. This thread waits for the task's
     * result and shows the outcome.
     */
    private Thread createDownloadThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The task runs on its own AsyncTask thread; this thread only waits for it.
                DownloadTask downloadTask = new DownloadTask(context, DownloadDialog.this, videoUrl);
                downloadTask.execute();
                try {
                    // Gives the task a moment to begin. Interrupts come from the dismiss listener,
                    // so on one the thread ends without touching the views.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // The third step is marked done only if the video file already exists 200 ms after
                // the task starts. Otherwise its spinner stays until the popup closes.
                if (StorageUtils.hasVideo(context, videoUrl) && context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thirdImage.setVisibility(View.VISIBLE);
                            thirdProgress.setVisibility(View.GONE);
                        }
                    });
                }

                final Boolean saved;
                try {
                    // Blocks this worker thread, not the UI thread, until doInBackground returns.
                    saved = downloadTask.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    return;
                }

                // Once the task is done, success or the error toast follows its result. The popup
                // is dismissed either way.
                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (saved) {
                                onDownloadSuccess();
                            } else {
                                Toast.makeText(context, "Unknown Error, try again later", Toast.LENGTH_LONG).show();
                            }
                            if (popupWindow != null && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Step two polls CacheManager.isFullyCached every 100 ms with no time limit. An interrupt ends
     * the loop early and the step is still marked done, but after a dismiss downloadThread is
     * null, so the download does not start.
     */
    private Thread createCacheWaitThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                while (!CacheManager.isFullyCached(context, videoUrl)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                        break;
                    }
                }
                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            secondImage.setVisibility(View.VISIBLE);
                            secondProgress.setVisibility(View.GONE);
                            if (downloadThread != null) {
                                downloadThread.start();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Inflates the popup layout once per dialog and keeps the six step views for the threads' UI
     * updates.
     */
    private void bindViews() {
        popupContent = (LinearLayout) View.inflate(context, ResourceIds.DOWNLOAD_POPUP, null);
        firstImage = popupContent.findViewById(ResourceIds.FIRST_IMAGE);
        firstProgress = popupContent.findViewById(ResourceIds.FIRST_PROGRESS);
        secondImage = popupContent.findViewById(ResourceIds.SECOND_IMAGE);
        secondProgress = popupContent.findViewById(ResourceIds.SECOND_PROGRESS);
        thirdImage = popupContent.findViewById(ResourceIds.THIRD_IMAGE);
        thirdProgress = popupContent.findViewById(ResourceIds.THIRD_PROGRESS);
    }

    private void showPopup() {
        if (context != null && !((Activity) context).isFinishing()) {
            // Focusable full-screen window, placed at the bottom of anchorView's window.
            popupWindow = new PopupWindow(popupContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // show() sets all three thread fields right after showing the popup, on the
                    // same UI call, so they are present before any dismiss can arrive.
                    revealThread.interrupt();
                    revealThread = null;
                    cacheWaitThread.interrupt();
                    cacheWaitThread = null;
                    downloadThread.interrupt();
                    downloadThread = null;
                }
            });
        }
    }

    /**
     * All three threads are built before any starts, so each can find its successor; only the
     * first is started here.
     */
    private void startThreads() {
        revealThread = this.createRevealThread();
        cacheWaitThread = this.createCacheWaitThread();
        downloadThread = this.createDownloadThread();

        // each step starts the next one when it is done
        if (revealThread != null) {
            revealThread.start();
        }
    }

    /**
     * Does nothing while the Activity is finishing.
     */
    public void show() {
        if (context != null && !((Activity) context).isFinishing()) {
            showPopup();
            startThreads();
        }
    }

    /**
     * Runs on the UI thread when the task's result is true, just before the popup is dismissed.
     */
    public void onDownloadSuccess() {

    }

    /**
     * The task calls this from its background thread when the video already exists, and again from
     * onPostExecute on the UI thread on success.
     */
    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure() {

    }
}
