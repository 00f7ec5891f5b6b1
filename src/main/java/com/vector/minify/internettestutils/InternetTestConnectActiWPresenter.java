/*
 * Declares the contract between the speed-test screen and its presenter. View receives speed
 * readings and phase changes, while Presenter is attached to a View, started with ping results and
 * stopped.
 */
package com.vector.minify.internettestutils;

import java.util.List;

public class InternetTestConnectActiWPresenter {
interface View extends BaseView {

    void showDownload(Double mbps);

    void showUpload(Double mbps);

    void uploadFinished();

    void updateMeter();
}

interface Presenter{

    void attachView(View speedTestView);

    void detachView();

    void onGoClick(List<PingingModel> pingingModels);

    void stopAll();
}
}
