package com.vector.minify.internettestutils;

/**
 * One ping result: the host name and its connect time in milliseconds.
 */
public class PingingModel {
    String host;
    int cnt;

    public void setHost(String host) {
        this.host = host;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }
}
