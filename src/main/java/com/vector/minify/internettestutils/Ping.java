/*
 * Measures the TCP connect time to port 80 for each URL's host, using ten worker threads that
 * share the URL list. Workers take URLs from getHost, record each successful connect through
 * setFastestHost, and exit when getHost returns null. The tenth worker to find the list empty
 * sorts the results by connect time and passes them to onCompleted; after stopAll, workers exit
 * without that call. The constructor calls onStart and starts the threads at once.
 */
package com.vector.minify.internettestutils;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Ping {
    /**
     * Consumed with remove(0), so the caller's list is emptied as hosts are handed out.
     */
    List<URL> urls;
    /**
     * Counts workers that found the list empty; completion fires when it reaches threadSize.
     */
    private int workCount = 0;
    private int threadSize = 10;
    private PingManagerCallBack pingManagerCallBack;
    private PingingModel fastestHost = new PingingModel();
    /**
     * Holds only successful connects, so failed hosts are left out and onCompleted can get an
     * empty list.
     */
    private List<PingingModel> sortedHost = new ArrayList<>();
    private boolean forceStop = false;

    public Ping(List<URL> urls, PingManagerCallBack pingManagerCallBack) {
        this.urls = urls;
        this.pingManagerCallBack = pingManagerCallBack;
        pingManagerCallBack.onStart();
        for (int i = 0; i < threadSize; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (; ; ) {
                        URL url = getHost();
                        if (url == null) {
                            Log.d("nettest", "brea: ");
                            break;
                        }
                        try {

                            // set timeout value
                            int timeoutMs = 1500;

                            // get current time
                            long startTime = System.currentTimeMillis();

                            Socket sock = new Socket();
                            // InetSocketAddress resolves the host name here, so the measured time
                            // includes the lookup as well as the connect.
                            SocketAddress socketAddress = new InetSocketAddress(url.getHost(), 80);

                            // connect to port 80 to measure the round-trip time
                            sock.connect(socketAddress, timeoutMs);
                            sock.close();
                            // get time when it gets response
                            long endTime = System.currentTimeMillis();

                            PingingModel pingingModel = new PingingModel();
                            pingingModel.setHost(url.getHost());
                            // Connect and close time in milliseconds; a failure or a connect
                            // longer than 1500 ms throws and is only logged.
                            pingingModel.setPingTime((int) (endTime - startTime));
                            setFastestHost(pingingModel);
                            Log.d("nettest", "host: " + url.getHost() + "  ping: " + (endTime - startTime));
                        } catch (Exception e) {
                            Log.d("nettest", "host: " + url.getHost() + e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Synchronized, so each URL goes to exactly one worker and workCount stays consistent across
     * threads.
     */
    synchronized URL getHost() {
        if (!forceStop) {
            if (urls.isEmpty()) {
                workCount++;
                if (workCount == threadSize) {
                    // Sorts ascending by pingTime, so the lowest connect time comes first.
                    Collections.sort(sortedHost, new Comparator<PingingModel>() {
                        @Override
                        public int compare(PingingModel o1, PingingModel o2) {
                            if (o1.pingTime == o2.pingTime) {
                                return 0;
                            } else {
                                if (o1.pingTime < o2.pingTime) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        }
                    });
                    Log.d("nettest", "COMPLETE????????????????????????????????????????????: ");
                    pingManagerCallBack.onCompleted(sortedHost);
                }
                return null;
            } else {
                URL url = urls.get(0);
                urls.remove(0);
                return url;
            }
        } else {
            // After stopAll, workers exit on their next request and onCompleted never fires.
            return null;
        }
    }

    synchronized void setFastestHost(PingingModel pingingModel) {
        sortedHost.add(pingingModel);
    }

    /**
     * Returns the initial empty model; setFastestHost never updates it.
     */
    synchronized PingingModel getFastestHost() {
        return fastestHost;
    }

    public void stopAll() {
        // Workers already connecting finish that host and then exit on their next getHost call.
        forceStop = true;
    }


    public interface PingManagerCallBack {
        void onCompleted(List<PingingModel> fastestHost);

        void onStart();

    }
}
