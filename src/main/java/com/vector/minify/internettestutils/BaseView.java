package com.vector.minify.internettestutils;

/**
 * Base of the screen callbacks: loading state and messages for the user.
 */
public interface BaseView {

    void showLoading();

    void hideLoading();

    void onMessage(String message);

    void onError(String error);
}
