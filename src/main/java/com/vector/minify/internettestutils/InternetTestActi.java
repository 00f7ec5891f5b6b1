/*
 * Runs a speed-test screen. onCreate builds the layout and calls its setup steps in a fixed order,
 * and onGoClick pings the hosts that AssertManager reads from ServerList.json. When pinging ends
 * with results, a gauge sweep runs, and a delayed timer then passes those results to
 * InternetTestPresenter. The display callbacks showDownload, updateMeter, showUpload and
 * uploadFinished share the downloadFinished flag, the gauge, the needle and the speed labels, and
 * each switches to the UI thread before touching views. onDestroy stops both the current Ping and
 * the presenter.
 */
package com.vector.minify.internettestutils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;

import dev.usavpn.bestvpn.unblockwebsite.R;

import java.util.List;

public class InternetTestActi extends AppCompatActivity implements InternetTestConnectActiWPresenter.View {
    private Toolbar toolbar;
    private ImageView imageViewNeedle;
    GaugeView dlGaugeView;
    ImageView ivDownloadspeed, ivUploadspeed;
    TextView tvDownloadspeed,tvUploadspeed;
    LottieAnimationView ivGo, ivPre;
    /**
     * Null until the first Go click. Each click replaces it with a new Ping, and onDestroy stops
     * whichever one is current.
     */
    private Ping pingmanager;
    LinearLayout llAds;
    RelativeLayout rlMeter, rlNumber;
    /**
     * Created and attached in initPresenter during onCreate, so it is non-null by the time
     * onGoClick's timer or onDestroy uses it.
     */
    InternetTestPresenter mPresenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internettest_actionbar);
        View contentView = getLayoutInflater().inflate(R.layout.internettest, null);
        // The outer layout provides a FrameLayout with this library id, and the test content is
        // inflated separately and added into it.
        FrameLayout frameLayout = findViewById(com.jaeger.library.R.id.container);
        frameLayout.addView(contentView);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These layout flags let content draw under the status bar, and on Lollipop and later the
        // bar itself is made transparent.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The order matters. setSupportActionBar must run before initUI reads getSupportActionBar,
        // and initUI must run before animation, because animation plays ivGo, which initUI looks
        // up.
        initPresenter();
        initUI();
        animation();
        initEvent();
        initData();

    }

    /**
     * Looks up the gauge, needle and speed icons, and starts the Go button's idle animation.
     */
    private void animation() {
        dlGaugeView = findViewById(R.id.dlGauge);
        imageViewNeedle = findViewById(R.id.imageViewNeedle);

        ivDownloadspeed = findViewById(R.id.iv_down);
        ivUploadspeed = findViewById(R.id.iv_up);
        ivGo.playAnimation();
    }

    private void initUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The title is hidden, and a separately inflated layout is shown as the action bar's
        // custom view instead.
        View v= getLayoutInflater().inflate(R.layout.internettest_toolaction,null);
        getSupportActionBar().setCustomView(v);
        ivGo = findViewById(R.id.iv_go);
        ivPre = findViewById(R.id.iv_prepare);
        tvDownloadspeed= findViewById(R.id.main_tvDownload);
        tvUploadspeed= findViewById(R.id.main_tvUpload);
        rlMeter = findViewById(R.id.rl_meter);
        rlNumber=findViewById(R.id.rl_number);
        // Posted so the sizes are read later rather than during onCreate, where rlNumber still
        // reports zero width and height and every label would land at the origin.
        rlNumber.post(new Runnable() {
            @Override
            public void run() {
                TextView tv0 = new TextView(InternetTestActi.this);
                TextView tv15 = new TextView(InternetTestActi.this);
                TextView tv30 = new TextView(InternetTestActi.this);
                TextView tv45 = new TextView(InternetTestActi.this);
                TextView tv60 = new TextView(InternetTestActi.this);
                TextView tv75 = new TextView(InternetTestActi.this);
                TextView tv90 = new TextView(InternetTestActi.this);
                TextView tv105 = new TextView(InternetTestActi.this);
                TextView tv120 = new TextView(InternetTestActi.this);

                // Labels 0 to 120 in steps of 15 sit on a circle centred in rlNumber, with a
                // radius of half its width. The angles start at 135° and grow by 33.75° per label,
                // which spreads 270° over 8 steps. They wrap past 360, so 105 and 120 use 11.25°
                // and 45°.
                PointF center = new PointF(rlNumber.getWidth()/2.0f,rlNumber.getHeight()/2.0f);
                tv0.setText("0");
                tv0.setTextColor(Color.WHITE);
                tv15.setText("15");
                tv15.setTextColor(Color.WHITE);
                tv30.setText("30");
                tv30.setTextColor(Color.WHITE);
                tv45.setText("45");
                tv45.setTextColor(Color.WHITE);
                tv60.setText("60");
                tv60.setTextColor(Color.WHITE);
                tv75.setText("75");
                tv75.setTextColor(Color.WHITE);
                tv90.setText("90");
                tv90.setTextColor(Color.WHITE);
                tv105.setText("105");
                tv105.setTextColor(Color.WHITE);
                tv120.setText("120");
                tv120.setTextColor(Color.WHITE);

                RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params0.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params0.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // Example with a 400 by 400 container: the centre is (200,200) and the radius is
                // 200. At 135° this gives x ≈ 58.6 and y ≈ 341.4, so "0" sits at the bottom left,
                // because screen y grows downward.
                PointF point0=getPosition(center,rlNumber.getWidth()/2.0f,135);
                params0.leftMargin= (int) point0.x;
                params0.topMargin= (int) point0.y;
                rlNumber.addView(tv0,params0);

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point15=getPosition(center,rlNumber.getWidth()/2.0f,168.75f);
                params1.leftMargin= (int) point15.x;
                params1.topMargin= (int) point15.y;
                rlNumber.addView(tv15,params1);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point30=getPosition(center,rlNumber.getWidth()/2.0f,202.5f);
                params2.leftMargin= (int) point30.x;
                params2.topMargin= (int) point30.y;
                rlNumber.addView(tv30,params2);

                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params3.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point45=getPosition(center,rlNumber.getWidth()/2.0f,236.25f);
                params3.leftMargin= (int) point45.x;
                params3.topMargin= (int) point45.y;
                rlNumber.addView(tv45,params3);

                RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // At 270° the point is (centre.x, 0), the top centre, so this label hangs from the
                // top edge, and its leftMargin is taken from x as for the left-side labels.
                params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params4.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point60=getPosition(center,rlNumber.getWidth()/2.0f,270);
                params4.leftMargin= (int) point60.x;
                params4.topMargin= (int) point60.y;
                rlNumber.addView(tv60,params4);

                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Labels on the right half are anchored to the right edge, so their margin is
                // measured back from the width. At 303.75° in the 400-wide example, x ≈ 311.1, so
                // rightMargin = (int)(400 − 311.1) = 88.
                params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params5.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point75=getPosition(center,rlNumber.getWidth()/2.0f,303.75f);
                params5.rightMargin= (int) (rlNumber.getWidth()-point75.x);
                params5.topMargin= (int) point75.y;
                rlNumber.addView(tv75,params5);

                RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params6.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point90=getPosition(center,rlNumber.getWidth()/2.0f,337.5f);
                params6.rightMargin= (int) (rlNumber.getWidth()-point90.x);
                params6.topMargin= (int) point90.y;
                rlNumber.addView(tv90,params6);

                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params7.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point105=getPosition(center,rlNumber.getWidth()/2.0f,11.25f);
                params7.rightMargin= (int) (rlNumber.getWidth()-point105.x);
                params7.topMargin= (int) point105.y;
                rlNumber.addView(tv105,params7);

                RelativeLayout.LayoutParams params8= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params8.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                PointF point120=getPosition(center,rlNumber.getWidth()/2.0f,45f);
                params8.rightMargin= (int) (rlNumber.getWidth()-point120.x);
                params8.topMargin= (int) point120.y;
                rlNumber.addView(tv120,params8);

            }
        });
    }
    /**
     * Converts an angle and radius around center to screen coordinates. With y pointing down,
     * angles grow clockwise, so 90° is straight below the centre.
     */
    private PointF getPosition(PointF center, float radius, float angle){
        return new PointF((float) (center.x + radius * Math.cos(Math.toRadians(angle))),
                (float) (center.y + radius * Math.sin(Math.toRadians(angle))));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies this screen's exit transition. The toolbar home button also goes through
        // onBackPressed, so it gets the same transition.
        overridePendingTransition(R.anim.stay, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void initPresenter() {
        // The activity is passed both to the presenter's constructor and to attachView.
        mPresenter = new InternetTestPresenter(this);
        mPresenter.attachView(this);
    }


    private void initData() {

    }

    private void initEvent() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pingmanager is only set in onGoClick, so it is null if Go was never pressed.
        if(pingmanager != null) {
            pingmanager.stopAll();
        }
        mPresenter.stopAll();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("testlog", "onStop: ");
    }

    public void onGoClick(View v) {
        // A new Ping is built on each click with the URLs from ServerList.json. An unreadable or
        // malformed file gives a shorter or empty list instead of an exception, because
        // AssertManager catches its own errors.
        pingmanager = new Ping(AssertManager.getURLList(this, "ServerList.json"), new Ping.PingManagerCallBack() {
            @Override
            public void onStart() {
                // Swaps the idle Go animation for the preparing one and resets both speed labels
                // to 0 Mbps.
                ivGo.setVisibility(View.INVISIBLE);
                ivGo.cancelAnimation();
                ivPre.setVisibility(View.VISIBLE);
                ivPre.playAnimation();
                tvDownloadspeed.setText("0 Mbps");
                tvUploadspeed.setText("0 Mbps");
            }

            @Override
            public void onCompleted(List<PingingModel> pingingModels) {
                // Result handling goes through runOnUiThread because every step in it changes
                // views.
                InternetTestActi.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // With results, the meter is shown, the preparing animation stops, the
                        // needle is hidden and the gauge sweeps from 0 to 121 over 1200 ms. The
                        // delayed timer below then resets the gauge and hands the results to the
                        // presenter.
                        if (pingingModels.size() > 0) {

                            rlMeter.setVisibility(View.VISIBLE);
                            ivPre.setVisibility(View.INVISIBLE);
                            ivPre.cancelAnimation();
                            imageViewNeedle.setVisibility(View.INVISIBLE);
                            ValueAnimator sweepAnimator = ValueAnimator.ofInt(0, 121);
                            sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    int value = (int) valueAnimator.getAnimatedValue();

                                    dlGaugeView.setValue(value);

                                }
                            });
                            sweepAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                }
                            });
                            sweepAnimator.setRepeatCount(0);
                            sweepAnimator.setDuration(1200);
                            sweepAnimator.start();
                            // Used as a timer. It waits 1500 ms, which outlasts the 1200 ms sweep,
                            // then runs 800 ms. Only its last frame yields 9, so the reset and the
                            // presenter's test start exactly once, and not once the screen is
                            // destroyed.
                            ValueAnimator warmUpTimer = ValueAnimator.ofInt(0, 9);
                            warmUpTimer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    int value = (int) valueAnimator.getAnimatedValue();
                                    if (value == 9 && !isDestroyed()) {
                                        imageViewNeedle.setVisibility(View.VISIBLE);
                                        imageViewNeedle.setRotation(0);
                                        dlGaugeView.setValue(0);
                                        mPresenter.onGoClick(pingingModels);
                                    }

                                }
                            });
                            warmUpTimer.setRepeatCount(0);
                            warmUpTimer.setDuration(800);
                            warmUpTimer.setStartDelay(1500);
                            warmUpTimer.start();

                        } else {
                            // An empty result list is treated as a failure. The Go animation
                            // returns so the user can retry, and onError is called, which is empty
                            // in this class.
                            ivPre.setVisibility(View.INVISIBLE);
                            ivPre.cancelAnimation();
                            ivGo.setVisibility(View.VISIBLE);
                            ivGo.playAnimation();
                            onError("Please check your network connection");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onError(String error) {

    }

    /**
     * Set by updateMeter and cleared by uploadFinished. While it is true, showDownload ignores new
     * readings, so only showUpload moves the gauge until the run ends.
     */
    private boolean downloadFinished=false;
    @Override
    public void showDownload(final Double mbps) {

        InternetTestActi.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: 37.8 Mbps shows as "37.80 Mbps", truncates to 37 and turns the needle
                // to 37 × 2.19166667 ≈ 81.1°. Readings of 120 or more are capped at 120, so the
                // needle stops at about 263°.
                int temp = mbps.intValue();
                if(!downloadFinished) {
                    tvDownloadspeed.setText(String.format("%.2f", mbps) + " Mbps");
                    if (temp >= 120) {
                        temp = 120;
                    }
                    dlGaugeView.setValue(temp);
                    imageViewNeedle.setRotation((float) (temp * 2.19166667));
                }
            }
        });
    }

    private int mbpsToGauge(double mbps) {

        // Maps a speed onto 0..1000 along a curve that rises quickly and then flattens. For 16
        // Mbps, sqrt gives 4, 1.3^4 = 2.8561 and 1 − 1/2.8561 ≈ 0.650, so the result is 649 after
        // truncation. 0 Mbps gives 0, and no finite input reaches 1000.
        int gauge = (int) ((1d - 1d / Math.pow(1.3d, Math.sqrt(mbps))) * 1000d);
        return gauge;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("testlog", "restart: ");

    }

    @Override
    public void showUpload(final Double mbps) {
        // Uses the same display steps as showDownload, but writes the upload label and has no
        // downloadFinished check.
        InternetTestActi.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int temp = mbps.intValue();

                tvUploadspeed.setText(String.format("%.2f", mbps) + " Mbps");
                if (temp >= 120) {
                    temp = 120;
                }
                dlGaugeView.setValue(temp);

                imageViewNeedle.setRotation((float) (temp * 2.19166667));
            }
        });
    }

    @Override
    public void uploadFinished() {
        InternetTestActi.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ends a run. Clearing downloadFinished lets the next run's download readings
                // show. The Go button returns, the meter is hidden, and the needle, gauge value
                // and fill colour are reset.
                downloadFinished=false;
                ivGo.setVisibility(View.VISIBLE);
                ivGo.playAnimation();
                rlMeter.setVisibility(View.INVISIBLE);
                imageViewNeedle.setRotation(0);
                dlGaugeView.setValue(0);
                dlGaugeView.setFillColor(Color.parseColor("#FFF4D300"));
            }
        });
    }

    @Override
    public void updateMeter() {
        InternetTestActi.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After this runs, showDownload stops updating the display. The needle and gauge
                // are zeroed and the fill colour changes before the next readings arrive.
                downloadFinished=true;
                imageViewNeedle.setRotation(0);
                dlGaugeView.setValue(0);
                dlGaugeView.setFillColor(Color.parseColor("#FF4846CE"));
            }
        });
    }
}
