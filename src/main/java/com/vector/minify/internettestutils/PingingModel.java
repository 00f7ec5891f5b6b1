package com.vector.minify.internettestutils;

/**
 * One ping result: the host name and its connect time in milliseconds.
 */
public class PingingModel {
    String host;
    int pingTime;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPingTime(int pingTime) {
        this.pingTime = pingTime;
    }
}
