/*
 * Runs a CPU-cooler screen that either starts a new cooling run or shows the stored result of the
 * last one, depending on how long ago that run ended and on the battery temperature. onCreate
 * compares the saved run time with the clock and may register a battery receiver. A reading of 28
 * °C or more triggers startScan, which picks a random share of the user apps on a worker thread. A
 * chain of view animations, each started from the previous one's end listener, then moves through
 * the scanning, cleaning and result layouts. The last animation writes the count, shown
 * temperature and time to preferences for later visits, while interstitial and placement ads are
 * gated on the premium state.
 */
package com.melvaza.filemanager.cleaner;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.melvaza.filemanager.DocumentsApplication;
import com.melvaza.filemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import unnamed.AdsManager;
import unnamed.AppInfoItem;
import unnamed.BaseActivity;
import unnamed.FileSizeFormatter;
import unnamed.ImageLoader;
import unnamed.PremiumManager;

public class CoolerActivity extends BaseActivity {

    /**
     * Preferences file "BigData", opened in initViews; holds the last run's appsCooled, cpuTemp
     * and coolTime strings and an optional int "divider".
     */
    public SharedPreferences prefs;
    /**
     * One editor shared by every write; values reach storage only at the commit in the
     * lottieFadeOut end listener.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Registered from onCreate; the sticky ACTION_BATTERY_CHANGED broadcast reaches it at once.
     * Every path out of it unregisters it, so one reading decides the run.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // The extra is in tenths of a degree: a value of 315 becomes 31.5, and a missing extra
            // gives 0.0, which takes the no-run branch.
            temperature = intent.getIntExtra("temperature", 0) / 10.0f;

            temperatureText.setText(temperature + " \u00b0C");

            if (temperature >= 28) {
                startScan();
            } else {
                // Overwrites the measured value just shown with the stored cpuTemp.
                showPreviousResult();
            }

        }
    };

    /**
     * Set in onCreate; getInstance throws NullPointerException before any onCreate and returns
     * null once the activity is collected.
     */
    public static WeakReference<CoolerActivity> instanceRef;
    /**
     * Filled by startScan's worker thread with every user app whose package context could be
     * created.
     */
    public List<AppInfoItem> appList;
    /**
     * After a scan this is a subList view over the first cooledCount entries of the shuffled
     * appList, not a separate copy.
     */
    public List<AppInfoItem> selectedApps;
    public Animation fadeOut, fadeIn, zoomScaleIcon, slideUp, slideUpIcon, fadeOutTitle, lottieFadeOut;
    /**
     * cooledCount is the number of apps picked in startScan; hibernatingCount counts down from it
     * as each app is shown during hibernation.
     */
    public int cooledCount, hibernatingCount;
    public RelativeLayout scanningLayout, cleaningLayout, resultLayout, miniCleanLayout;
    public TextView scanningText, coolDownText, scanCompleteText, coolMessage, hibernatingText, bigSizeText, coolResultText, temperatureText, previousCooledText;
    public ImageView coolIcon, appsIcon, backButton;
    public LottieAnimationView coolAnimation;
    public TextView causeHeatText, headMsgText;
    /**
     * Created with the activity on the main thread; carries the ad polling from waitForAdReady and
     * is cleared in onStop.
     */
    public final Handler handler = new Handler();
    public float temperature;

    public static CoolerActivity getInstance() {
        return instanceRef.get();
    }

    public void setCoolDownClickListener() {
        coolDownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One run per screen: a second tap before the fade-out hides the text starts none.
                coolDownText.setOnClickListener(null);
                // The same slideUpIcon instance runs on three views; its end listener hides all
                // three.
                coolIcon.startAnimation(slideUpIcon);
                scanCompleteText.startAnimation(slideUpIcon);
                coolMessage.startAnimation(slideUpIcon);
                miniCleanLayout.setVisibility(View.VISIBLE);
                coolDownText.startAnimation(fadeOutTitle);
                startHibernating();

                // Runs alongside the hibernation display on its own thread and covers every
                // non-system installed app, not only selectedApps.
                killBackgroundApps();

            }
        });
    }

    /**
     * Shows each selected app's icon and label for half a second by posting to the main thread
     * from a worker, then fades out the Lottie view to reach the result screen. With 6 selected
     * apps the label counts 5, 4 … 0 over about 3 seconds; with none, the fade-out is posted at
     * once.
     */
    public void startHibernating() {

        hibernatingCount = cooledCount;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (final AppInfoItem app : selectedApps) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any failure loading the icon or label skips that app's update,
                                // including its decrement of hibernatingCount.
                                ImageLoader.with(CoolerActivity.this).loadDrawable(app.getApplicationInfo().loadIcon(getPackageManager())).into(appsIcon);

                                hibernatingCount--;

                                hibernatingText.setText("Hibernating ( " + hibernatingCount + " )" + '\n' + app.getApplicationInfo().loadLabel(getPackageManager()));
                            } catch (Exception ignored) {
                            }
                        }
                    });

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        appsIcon.setImageDrawable(null);

                        // lottieFadeOut's end listener switches to the result layout and saves the
                        // run.
                        coolAnimation.startAnimation(lottieFadeOut);
                    }
                });
            }
        });

        thread.start();

    }

    /**
     * Calls the superclass back handling directly, skipping the interstitial check in this class's
     * onBackPressed.
     */
    public void exitApp() {
        super.onBackPressed();
        Log.e("Exit", "Exit");
    }

    public void initViews() {

        backButton = findViewById(R.id.ivBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scanningLayout = findViewById(R.id.scanningLayout);
        scanningText = findViewById(R.id.scanning);

        cleaningLayout = findViewById(R.id.cleaningLayout);
        coolDownText = findViewById(R.id.coolDown);
        appsIcon = findViewById(R.id.apps);
        coolIcon = findViewById(R.id.coolIcon);
        scanCompleteText = findViewById(R.id.scanComp);
        coolMessage = findViewById(R.id.coolMessage);
        miniCleanLayout = findViewById(R.id.miniClean);
        coolAnimation = findViewById(R.id.coolNew);
        hibernatingText = findViewById(R.id.hibernating);

        resultLayout = findViewById(R.id.resultLayout);
        bigSizeText = findViewById(R.id.bigSize);
        coolResultText = findViewById(R.id.coolResult);
        temperatureText = findViewById(R.id.temp);

        causeHeatText = findViewById(R.id.tvCauseHeat);
        headMsgText = findViewById(R.id.tvHeadMsg);

        previousCooledText = findViewById(R.id.previousCooled);

        appList = new ArrayList<>();
        selectedApps = new ArrayList<>();

        // All animations must exist before setAnimationListeners runs, so initViews has to come
        // first in onCreate.
        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        zoomScaleIcon = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_scale_icon);
        slideUpIcon = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_icon);
        fadeOutTitle = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        lottieFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

        prefs = getSharedPreferences("BigData", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

    }

    /**
     * Asks the system to kill background processes of each installed package except system apps
     * and this app itself; the calls run off the main thread.
     */
    public void killBackgroundApps() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Flags 0: only the basic ApplicationInfo is needed to read the flags and package
                // name.
                List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);

                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                String myPackage = getApplicationContext().getPackageName();

                for (ApplicationInfo appInfo : packages) {
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) continue;
                    if (appInfo.packageName.equals(myPackage)) continue;
                    activityManager.killBackgroundProcesses(appInfo.packageName);
                }
            }
        });
        thread.start();
    }

    public void setAnimationListeners() {

        // Ends the scanning stage: swaps in the cleaning layout and starts fadeIn, whose own
        // listener continues the chain.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                scanningLayout.setVisibility(View.GONE);
                cleaningLayout.setVisibility(View.VISIBLE);
                cleaningLayout.startAnimation(fadeIn);

                ImageLoader.with(CoolerActivity.this).loadResource(R.drawable.ic_cpu_cool).into(coolIcon);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Ending this animation hides the icon, message and "scan complete" views that the
        // cool-down tap slid up.
        slideUpIcon.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                coolIcon.setVisibility(View.GONE);
                coolMessage.setVisibility(View.GONE);
                scanCompleteText.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Hides the cool-down button and header texts once the button's fade-out ends, after the
        // tap has cleared its click listener.
        fadeOutTitle.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coolDownText.setVisibility(View.GONE);
                causeHeatText.setVisibility(View.GONE);
                headMsgText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Final step of a cooling run: shows the result layout and persists the values
        // showPreviousResult later reads back.
        lottieFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                cleaningLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                resultLayout.startAnimation(slideUp);
                // Equals cooledCount, since selectedApps is the subList of that length.
                bigSizeText.setText("" + selectedApps.size());
                Random random = new Random();

                coolResultText.setText("CPU is feeling cool!");
                // Shown temperature after cooling: a random value between 22.1 and 27.9
                temperatureText.setText(random.nextInt(6) + 22 + "." + (random.nextInt(9) + 1) + " \u00b0C");

                // This pattern must match the one parsed in onCreate, or the next visit cannot
                // parse coolTime and always starts a new run.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd h:mm aa");
                String cooledTime = df.format(Calendar.getInstance().getTime());

                prefsEditor.putString("appsCooled", "" + cooledCount);
                // Stores the randomly shown temperature text, so a later visit within the window
                // repeats the same value.
                prefsEditor.putString("cpuTemp", temperatureText.getText().toString());
                prefsEditor.putString("coolTime", cooledTime);
                // commit writes synchronously, so the values are stored before any later onCreate
                // reads them.
                prefsEditor.commit();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                coolIcon.startAnimation(zoomScaleIcon);

                // Counts the message up from 0 to cooledCount over 700 ms. The listener is added
                // after start, but the first frame is delivered later on the looper, so no update
                // is missed.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, cooledCount);
                valueAnimator.setDuration(700);
                valueAnimator.start();
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        coolMessage.setText(animation.getAnimatedValue().toString() + " Apps");
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    public void showAdPlacement() {

        AdsManager.getInstance().showAd(this, "CoolerActivity");

    }

    /**
     * Must be called while batteryReceiver is registered, since its unregister here is not wrapped
     * in a try. That holds because only the receiver calls it.
     */
    public void startScan() {
        unregisterReceiver(batteryReceiver);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Walks every installed package on a worker thread, keeping non-system apps other
                // than this one together with their APK size and cache directory.
                List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                if (packages != null) {
                    for (ApplicationInfo applicationInfo : packages) {
                        if (applicationInfo.packageName.equals(getApplicationContext().getPackageName())) {
                            continue;
                        }
                        Context apkContext = null;
                        File file = null;

                        try {
                            // APK size from publicSourceDir; a failed lookup leaves the size at 0
                            // rather than skipping the app.
                            file = new File(getPackageManager().getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA).publicSourceDir);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        long length = 0;
                        if (file != null) {
                            length = file.length();
                        }

                        ApplicationInfo appInfo = null;
                        try {
                            appInfo = getPackageManager().getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Skips packages that vanished between the listing and this lookup.
                        if (appInfo == null) {
                            continue;
                        }

                        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            continue;
                        }

                        try {
                            // A context for the other package is needed only for its cache
                            // directory; apps without one are left out of appList.
                            apkContext = createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (apkContext != null) {
                            appList.add(new AppInfoItem(appInfo, FileSizeFormatter.format(length), apkContext.getCacheDir()));
                        }
                    }


                    // Shuffling makes the subList below a random pick rather than the first apps
                    // in install order.
                    Collections.shuffle(appList);

                    // Only a share of the user apps (1 / divider) is picked for hibernation
                    int divideNumber = prefs.getInt("divider", 3);
                    // Integer division: 10 apps with the default divider 3 give 3, and fewer apps
                    // than the divider give 0. A stored divider must be non-zero.
                    cooledCount = appList.size() / divideNumber;

                    selectedApps = appList.subList(0, cooledCount);

                    Handler handler = new Handler(Looper.getMainLooper());
                    // Keeps the scanning screen up for 800 ms before fadeOut starts the cleaning
                    // stage.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            scanningText.setVisibility(View.GONE);


                            scanningLayout.startAnimation(fadeOut);

                        }
                    }, 800);
                }

            }
        });
        thread.start();


    }

    /**
     * Non-premium users see an interstitial instead of leaving, but only when the remote flag is
     * on and an ad is loaded; every other case does the normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (PremiumManager.getInstance().isPremium() == false) {
            if (AdsManager.remoteConfig.getBoolean("cpucooler_back_inter")) {
                if (AdsManager.interstitialAd != null && AdsManager.interstitialAd.isReady()) {
                    AdsManager.getInstance().showInterstitial(this);
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cooler);

        // Published for getInstance before any later step runs.
        instanceRef = new WeakReference<>(this);

        initViews();
        setAnimationListeners();
        setCoolDownClickListener();

        // The stored time carries its date; the default 03:00 am does not parse, so a first
        // visit always starts a new run.
        String lastCooledTime = prefs.getString("coolTime", "03:00 am");

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm aa");
            String currentTime = simpleDateFormat.format(Calendar.getInstance().getTime());

            Date currentDate = simpleDateFormat.parse(currentTime);

            Date lastCooledDate = simpleDateFormat.parse(lastCooledTime);

            long difference = 0;

            if (currentDate != null && lastCooledDate != null) {
                // Negative only when the stored time is ahead of the clock.
                difference = currentDate.getTime() - lastCooledDate.getTime();

            }
            // Splits the millisecond gap into whole days, then hours and minutes of the remainder.
            // A gap of 9 minutes gives 0, 0, 9 and starts a new run; 5 minutes gives 0, 0, 5 and
            // shows the previous result.
            int days = (int) (difference / (1000 * 60 * 60 * 24));
            int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            int min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            // Absolute values let a stored time slightly ahead of the clock fall under the same
            // 7-minute rule.
            hours = (hours < 0 ? -hours : hours);
            min = (min < 0 ? -min : min);

            // A new cooling run starts only when the last one is more than 7 minutes away
            if (days != 0 || Math.abs(hours) > 0) {
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            } else {
                if (min > 7) {
                    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } else {
                    showPreviousResult();
                }
            }

        } catch (ParseException e) {
            // An unparsable stored time, such as the default, always leads to a new battery
            // reading.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            e.printStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        if (!DocumentsApplication.adsDisabled) {
            waitForAdReady();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any waitForAdReady polling while the screen is not visible; onResume starts it
        // again.
        handler.removeCallbacksAndMessages(null);
        try {
            // The receiver may already be unregistered by startScan or showPreviousResult; the
            // exception that raises is ignored.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Result-screen path without a run: also reached from the receiver, where the receiver is
     * still registered, hence the guarded unregister.
     */
    public void showPreviousResult() {
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {

        }

        scanningLayout.setVisibility(View.GONE);
        cleaningLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.startAnimation(slideUp);

        // The "previous" label appears only on this path, not after a fresh run.
        previousCooledText.setVisibility(View.VISIBLE);

        // Defaults show when no run has been saved, for example on a first visit with a reading
        // below 28 °C.
        bigSizeText.setText(prefs.getString("appsCooled", "0"));

        temperatureText.setText(prefs.getString("cpuTemp", "29 \u00b0C"));

        coolResultText.setText("CPU is feeling cool!");
    }

    /**
     * Polls every 5 seconds while PremiumManager is not ready, refreshing ads on each try. Once it
     * is ready, ads are refreshed one last time and the placement is shown to non-premium users.
     */
    public void waitForAdReady() {

        if (!PremiumManager.getInstance().isReady()) {
            Runnable checkAdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!PremiumManager.getInstance().isReady()) {
                        AdsManager.getInstance().refresh();
                        // Reposts the same runnable on the shared handler, so
                        // removeCallbacksAndMessages in onStop ends the loop.
                        handler.postDelayed(this, 5000);
                    } else {
                        AdsManager.getInstance().refresh();

                        if (!PremiumManager.getInstance().isPremium()) {
                            showAdPlacement();
                        }
                    }
                }
            };
            handler.post(checkAdRunnable);
        } else {
            AdsManager.getInstance().refresh();
            if (!PremiumManager.getInstance().isPremium()) {
                showAdPlacement();
            }

        }
    }
}
