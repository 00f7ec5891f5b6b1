/*
 * Runs a two-phase speed test over a ranked host list. onGoClick stores the list and starts a
 * download on a new thread. When the download completes, a message to the handler starts the
 * upload, and upload completion tells the view uploadFinished. Both phases take and remove the
 * head of the shared list, so each host is used at most once, and an error retries the same phase
 * with the next host. Every call on the view first checks that one is attached.
 */
package com.vector.minify.internettestutils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.IRepeatListener;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;
import fr.bmartel.speedtest.model.SpeedTestMode;

import java.util.List;

public class InternetTestPresenter implements InternetTestConnectActiWPresenter.Presenter {
    InternetTestConnectActiWPresenter.View mView;
    Context context;
    /**
     * Set on the worker thread when a phase starts; onError reads it to decide which phase to
     * retry.
     */
    private boolean isDownloading = false;
    Thread downloadThread;
    Thread uploadThread;
    SpeedTestSocket speedTestSocket;
    private Handler handler;
    /**
     * The same list object passed to onGoClick, not a copy, so removing hosts here also shrinks
     * the caller's list.
     */
    private List<PingingModel> fastest;

    public InternetTestPresenter(Context context) {
        this.context = context;
        speedTestSocket = new SpeedTestSocket();
        //add a listener to wait for speedtest completion and progress
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {

            @Override
            public void onCompletion(SpeedTestReport report) {
                //called when download/upload is complete
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                //called when a download/upload error occur
                if (isDownloading) {
                    // On an error, the same phase is retried with the next host, and isDownloading
                    // decides which phase that is. Once the list is empty, an attached view gets
                    // onError and uploadFinished.
                    startDownload();
                } else {
                    startUpload();
                }
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                //called to notify download/upload progress
                double temp_rate = report.getTransferRateBit().longValue();
                // The bit rate is truncated to a long and divided by 1024 * 1024. For example,
                // 5,242,880 bit/s is shown as 5.0.
                temp_rate = temp_rate / (1024 * 1024);
                // A detached view gets no more readings.
                if (mView == null) return;
                if (report.getSpeedTestMode().equals(SpeedTestMode.UPLOAD)) {
                    mView.showUpload(temp_rate);
                } else {
                    mView.showDownload(temp_rate);
                }
            }
        });
        // Runs on the constructing thread's looper and starts the upload when it gets the code
        // that download completion sends.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 111112) {
                    startUpload();
                }
            }
        };


    }

    @Override
    public void attachView(final InternetTestConnectActiWPresenter.View view) {
        this.mView = view;
    }


    /**
     * Takes the next host on a new thread. If the list is empty, the test ends with onError and
     * uploadFinished instead of a download.
     */
    private void startDownload() {
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (fastest.size() > 0) {
                    try {
                        PingingModel item = fastest.get(0);
                        fastest.remove(0);
                        isDownloading = true;
                        TestPointModel mTestPointSelected = new TestPointModel("", item.host, "");
                        Log.d("nettest", "onGoClick: " + mTestPointSelected.getTestPointDownload());
                        // Stops any transfer still running before the new one begins on the shared
                        // socket.
                        speedTestSocket.forceStopTask();
                        // Repeats the download for a 10000 ms window; progress arrives through the
                        // socket listener, and completion hands over to the upload phase through
                        // the handler.
                        speedTestSocket.startDownloadRepeat(mTestPointSelected.getTestPointDownload(), 10000, new IRepeatListener() {

                            @Override
                            public void onCompletion(SpeedTestReport totalReport) {
                                if (mView != null) mView.updateMeter();
                                final Message message = Message.obtain();
                                message.what = 111112;
                                handler.sendMessage(message);

                            }

                            @Override
                            public void onReport(SpeedTestReport report) {
                            }
                        });
                    } catch (Exception e) {
                        if (mView == null) return;
                        mView.onError("Please check your network connection");
                        mView.uploadFinished();
                    }
                } else if (mView != null) {
                    mView.onError("Please check your network connection");
                    mView.uploadFinished();
                }
            }
        });
        downloadThread.start();
    }

    @Override
    public void detachView() {
        this.mView = null;
    }


    @Override
    public void onGoClick(List<PingingModel> list) {
        fastest = list;
        startDownload();
    }

    private void startUpload() {
        // Same flow as startDownload, but completion ends the test with uploadFinished.
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (fastest.size() > 0) {
                    try {
                        PingingModel item = fastest.get(0);
                        fastest.remove(0);
                        isDownloading = false;
                        speedTestSocket.forceStopTask();
                        TestPointModel mTestPointSelected = new TestPointModel("", item.host, "");
                        // Uploads 10240 * 1024 = 10,485,760 bytes per request, repeated over a
                        // 10000 ms window.
                        speedTestSocket.startUploadRepeat(mTestPointSelected.getTestPointUpload(), 10000, 10240 * 1024, new IRepeatListener() {

                            @Override
                            public void onCompletion(SpeedTestReport totalReport) {
                                if (mView != null) mView.uploadFinished();
                            }

                            @Override
                            public void onReport(SpeedTestReport report) {
                            }
                        });
                    } catch (Exception e) {
                        if (mView == null) return;
                        mView.onError("Please check your network connection");
                        mView.uploadFinished();
                    }
                } else if (mView != null) {
                    mView.onError("Please check your network connection");
                    mView.uploadFinished();
                }
            }
        });
        uploadThread.start();
    }

    @Override
    public void stopAll() {
        // Stops only the current transfer; a queued handler message can still start the upload.
        speedTestSocket.forceStopTask();
    }
}
