/*
 * Estimates how much space the cache folders of installed apps take up, then plays a scripted
 * scan, clean and result sequence over that figure. On start, onCreate compares the saved time of
 * the last clean with now. If it is recent, the stored result is shown straight away. Otherwise
 * scanJunkFiles walks the non-system apps on a background thread, sums their cache folders into
 * the "totalFreeableStorage" preference and starts zoomOutAnimation. From there, listeners
 * attached in setupAnimationListeners move the screen through the scanning, cleaning and result
 * layouts, so those listeners must be in place before any animation runs. The result stage writes
 * display strings and the time into the "BigData" preferences, which showPreviousResult reads back
 * on a later visit.
 */
package com.melvaza.filemanager.cleaner;

import android.animation.ValueAnimator;
import android.content.Context;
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
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.melvaza.filemanager.DocumentsApplication;
import com.melvaza.filemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import unnamed.BaseActivity;
import unnamed.FileSizeFormatter;
import unnamed.AppInfoItem;
import unnamed.ImageLoader;
import unnamed.AdsManager;
import unnamed.PremiumManager;

public class JunkActivity extends BaseActivity {
    /**
     * Only the ad retry loop in showAdWhenReady posts to this handler, so onStop clears only that
     * loop. Runnables posted through other Handler instances in this class are not cancelled
     * there.
     */
    public final Handler handler = new Handler();
    /**
     * Each field holds its own Animation instance, because setAnimationListener keeps one listener
     * per object. zoomOutAnimation and zoomOutCleanAnimation load the same resource, as do
     * slideUpAnimation and slideUpResultAnimation, yet each pair triggers different follow-up
     * steps.
     */
    public Animation slideUpAnimation, zoomOutAnimation, slideUpIconAnimation, zoomInAnimation, zoomScaleAnimation, zoomOutCleanAnimation, slideUpResultAnimation, zoomScaleIconAnimation, fadeOutAnimation;
    public RelativeLayout scanningLayout, cleaningLayout, resultLayout, miniCleanLayout;
    public TextView scanningText, junkMessageText, scanCompleteText, previousCleanedText, junkHintText, cleanNowButton, cleanText, cleanSuffixText, appNameText, bigSizeText, junkResultText, junkPercentText;
    public List<AppInfoItem> junkItems;
    public ImageView junkIcon;
    public LottieAnimationView cleanAnimation;
    public ImageView backButton;
    /**
     * This value is set from preferences when zoomOutAnimation ends, not passed in by the scan
     * thread. Both counters and the result screen then read it through FileSizeFormatter.
     */
    public long freeableStorage;
    /**
     * Comes from the launching intent and is raised by freeableStorage once the result is shown,
     * so the used figure shrinks by the freeable amount.
     */
    public long freeStorage;
    public long totalStorage;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Set in onCreate. getInstance returns the referent, which becomes null once the activity has
     * been garbage collected.
     */
    public static WeakReference<JunkActivity> instance;


    public static JunkActivity getInstance() {
        return instance.get();
    }

    /**
     * A click fades out the button, slides away the scan-complete views and zooms in the Lottie
     * view. The end of that zoom-in starts the countdown, while animateAppNames flashes cache
     * paths at the same time.
     */
    public void setupCleanButton() {
        cleanNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanNowButton.startAnimation(fadeOutAnimation);
                junkMessageText.startAnimation(slideUpIconAnimation);
                junkHintText.startAnimation(slideUpIconAnimation);
                scanCompleteText.startAnimation(slideUpIconAnimation);
                junkIcon.startAnimation(slideUpIconAnimation);
                cleanAnimation.startAnimation(zoomInAnimation);
                miniCleanLayout.setVisibility(View.VISIBLE);
                cleanAnimation.playAnimation();
                animateAppNames();
            }
        });
    }

    /**
     * Calls the superclass directly, so the interstitial check in the overridden onBackPressed is
     * skipped.
     */
    public void exitApp() {
        super.onBackPressed();
        Log.e("Exit", "Exit");
    }

    /**
     * Must run after setContentView and before setupAnimationListeners, because the listeners are
     * attached to the Animation objects loaded here.
     */
    public void initViews() {
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        scanningLayout = findViewById(R.id.scanningLayout);
        scanningText = findViewById(R.id.scanning);
        cleaningLayout = findViewById(R.id.cleaningLayout);
        junkIcon = findViewById(R.id.junkIcon);
        junkMessageText = findViewById(R.id.junkMessage);
        cleanNowButton = findViewById(R.id.cleanNow);
        scanCompleteText = findViewById(R.id.scanComp);
        junkHintText = findViewById(R.id.junkHint);
        cleanAnimation = findViewById(R.id.cleanAnim);
        miniCleanLayout = findViewById(R.id.miniClean);
        cleanText = findViewById(R.id.cleanText);
        cleanSuffixText = findViewById(R.id.cleanSuffix);
        appNameText = findViewById(R.id.appText);
        resultLayout = findViewById(R.id.resultLayout);
        bigSizeText = findViewById(R.id.bigSize);
        junkResultText = findViewById(R.id.junkResult);
        junkPercentText = findViewById(R.id.junkPercent);
        previousCleanedText = findViewById(R.id.previousCleaned);
        junkItems = new ArrayList<>();
        zoomOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        zoomScaleIconAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_scale_icon);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        slideUpIconAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_icon);
        zoomInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        zoomScaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_scale);
        zoomOutCleanAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
        slideUpResultAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        Bundle extras = getIntent().getExtras();
        // Both sizes are expected as long extras named "total" and "free", and they feed the
        // percentage worked out on the result screen.
        totalStorage = extras.getLong("total", 88);
        freeStorage = extras.getLong("free", 88);
        prefs = getSharedPreferences("BigData", MODE_PRIVATE);
        // A single editor is created once and shared by the scan thread and the result listener.
        prefsEditor = prefs.edit();
    }

    public void setupAnimationListeners() {
        // Fires after the scan thread has committed its total, because the scan posts this
        // animation only after commit returns. If the key is absent, freeableStorage gets the
        // default written here.
        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanningLayout.setVisibility(View.GONE);
                cleaningLayout.setVisibility(View.VISIBLE);
                cleaningLayout.startAnimation(slideUpAnimation);
                ImageLoader.with(JunkActivity.this).loadResource(R.drawable.ic_junk_clean).into(junkIcon);
                freeableStorage = prefs.getLong("totalFreeableStorage", 50000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Once the cleaning layout has slid in, the junk message counts up from 0 to the number
        // part of freeableStorage over one second. The unit is fixed and appended to every frame.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                junkIcon.startAnimation(zoomScaleIconAnimation);
                final float initValue = FileSizeFormatter.split(freeableStorage).value;
                final String unit = FileSizeFormatter.split(freeableStorage).unit;
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, initValue);
                valueAnimator.setDuration(1000);
                valueAnimator.start();
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The "##.##" pattern keeps at most two decimals, so an animated value of
                        // 3.14159 shows as "3.14" and 7.0 shows as "7".
                        DecimalFormat df = new DecimalFormat("##.##");
                        // getAnimatedValue returns a Float for ofFloat. It is turned to text and
                        // back to float before formatting.
                        junkMessageText.setText(df.format(Float.parseFloat(valueAnimator.getAnimatedValue().toString())) + " " + unit);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // View animations don't change visibility. Without this the button would be drawn again
        // after fading and could still be clicked.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cleanNowButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // All four scan-complete views run this same animation object, so one end callback hides
        // all of them together.
        slideUpIconAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                junkIcon.setVisibility(View.GONE);
                junkMessageText.setVisibility(View.GONE);
                scanCompleteText.setVisibility(View.GONE);
                junkHintText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // After the zoom-in, the clean figure counts down from the number part to 0 over three
        // seconds. The unit goes into cleanSuffixText once, so only the digits change per frame.
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cleanAnimation.startAnimation(zoomScaleAnimation);
                final String cleanUnit = FileSizeFormatter.split(freeableStorage).unit;
                cleanSuffixText.setText(" " + cleanUnit);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(FileSizeFormatter.split(freeableStorage).value, 0);
                valueAnimator.setDuration(3000);
                valueAnimator.start();
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        DecimalFormat df = new DecimalFormat("##.##");
                        cleanText.setText(df.format(Float.parseFloat(valueAnimator.getAnimatedValue().toString())));
                    }
                });

                // The result transition starts at 2.5 s, half a second before the 3 s countdown
                // would reach 0.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cleanAnimation.startAnimation(zoomOutCleanAnimation);
                    }
                }, 2500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        zoomOutCleanAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Swaps the cleaning layout for the result layout and works out the new used share of
            // storage. The shown figures are then saved so a later visit can show them without
            // rescanning.
            @Override
            public void onAnimationEnd(Animation animation) {
                cleaningLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                resultLayout.startAnimation(slideUpResultAnimation);
                bigSizeText.setText(FileSizeFormatter.format(freeableStorage));
                freeStorage = freeStorage + freeableStorage;
                // The used share is truncated to a whole percent. For example, total 64 GB, free
                // 10 GB and freeable 2 GB give free 12 GB and used 52 GB, so 52/64 = 0.8125 shows
                // as "81%".
                int percent = (int) (((double) (totalStorage - freeStorage) / (double) totalStorage) * 100);
                junkPercentText.setText(percent + "%");
                junkResultText.setText(FileSizeFormatter.format(totalStorage - freeStorage) + "/" + FileSizeFormatter.format(totalStorage));

                // shared pref

                String currentTime = new SimpleDateFormat("yyyy-MM-dd h:mm aa").format(Calendar.getInstance().getTime());
                // These keys are the ones showPreviousResult reads. cleanTime uses the same
                // pattern that onCreate parses, so the two must stay in step.
                prefsEditor.putString("loadPrevious", "yes");
                prefsEditor.putString("storageCleaned", FileSizeFormatter.format(freeableStorage));
                prefsEditor.putString("currentStorage", FileSizeFormatter.format(totalStorage - freeStorage));
                prefsEditor.putString("totalStorage", FileSizeFormatter.format(totalStorage));
                prefsEditor.putString("cleanPercentage", String.valueOf(percent));
                prefsEditor.putString("cleanTime", currentTime);
                // commit writes synchronously, so the values are on disk before the activity can
                // be left.
                prefsEditor.commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    public void showAd() {
      // Passes a fixed placement tag along with this activity to the shared ads manager.
      AdsManager.getInstance().showAd(this, "JunkActivity");
    }


    /**
     * Runs on a new thread because it queries the package manager and walks file trees. junkItems
     * is filled here, off the UI thread, and the UI is touched only through the main-looper post
     * at the end.
     */
    public void scanJunkFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                if (packages != null) {
                    for (ApplicationInfo applicationInfo : packages) {
                        // The app's own package is skipped, so its cache is never counted.
                        if (!applicationInfo.packageName.equals(getApplicationContext().getPackageName())) {
                            File file = null;
                            try {
                                // publicSourceDir points at the app's installed package file. Its
                                // length becomes the formatted size stored on the item, separate
                                // from the cache total computed below.
                                file = new File(getPackageManager().getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA).publicSourceDir);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            long size = 0;
                            if (file != null) {
                                size = file.length();
                            }
                            ApplicationInfo appInfo = null;
                            try {
                                appInfo = getPackageManager().getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if (appInfo != null) {
                                // Only apps without FLAG_SYSTEM are listed.
                                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                    Context ctx = null;
                                    try {
                                        // A package context for the other app is created only to
                                        // get the path of its cache directory from getCacheDir.
                                        ctx = createPackageContext(appInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    if (ctx != null) {
                                        junkItems.add(new AppInfoItem(appInfo, FileSizeFormatter.format(size), ctx.getCacheDir()));
                                    }
                                }
                            }
                        }
                    }

                    // Shuffle the junkItems ArrayList
                    Collections.shuffle(junkItems);

                    // The freeable amount is what the listed apps hold under their cache folders.
                    long freeable = 0;
                    for (AppInfoItem item : junkItems) {
                        freeable += folderSize(item.getPath());
                    }
                    // commit is synchronous, so the total is stored before the delayed post below
                    // lets zoomOutAnimation read it back.
                    prefsEditor.putLong("totalFreeableStorage", freeable).commit();

                    // View changes have to happen on the main thread. The 800 ms delay holds the
                    // scanning screen briefly before it zooms out.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanningText.setVisibility(View.GONE);
                            scanningLayout.startAnimation(zoomOutAnimation);
                        }
                    }, 800);
                }

            }
        }).start();
    }

    /**
     * Adds up file sizes recursively. listFiles returns null for a non-directory or an unreadable
     * path, and that path then counts as its own length. An empty directory counts as 0. For
     * example, a folder holding a 100-byte file and a subfolder with a 50-byte file totals 150.
     */
    public static long folderSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += folderSize(child);
        }
        return size;
    }

    /**
     * Each cache path is posted to the UI 30 ms apart from a worker thread, so 100 items take
     * about three seconds. Any exception from setText is swallowed so one bad item cannot stop the
     * loop.
     */
    public void animateAppNames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final AppInfoItem item : junkItems) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Every "cache" in the path is replaced, so ".../com.x/cache"
                                // shows as ".../com.x/files/".
                                appNameText.setText(item.getPath().toString().replace("cache", "files/"));
                            } catch (Exception error) {
                            }
                        }
                    });
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Posts to the main looper run in order, so hiding the text is queued after every
                // path update.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        appNameText.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Jumps straight to the result layout using the strings saved at the end of the last clean.
     * When a key is missing, the defaults given here are shown. Only this path makes the
     * previous-cleaned label visible.
     */
    public void showPreviousResult() {
        scanningLayout.setVisibility(View.GONE);
        cleaningLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.startAnimation(slideUpResultAnimation);
        previousCleanedText.setVisibility(View.VISIBLE);
        bigSizeText.setText(prefs.getString("storageCleaned", "0"));
        junkPercentText.setText(prefs.getString("cleanPercentage", "50") + "%");
        junkResultText.setText(prefs.getString("currentStorage", "0") + "/" + prefs.getString("totalStorage", "0"));
    }

    /**
     * A non-premium user gets an interstitial instead of leaving, but only when the remote flag
     * "junkclean_back_inter" is on and an ad is loaded and ready. In that branch
     * super.onBackPressed is not called here. Every other case goes back normally.
     */
    @Override
    public void onBackPressed() {
        if (!PremiumManager.getInstance().isPremium()) {
            if (AdsManager.remoteConfig.getBoolean("junkclean_back_inter")) {
                MaxInterstitialAd ad = AdsManager.interstitialAd;
                if (ad != null && ad.isReady()) {
                    AdsManager.getInstance().showInterstitial(this);
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * requestWindowFeature has to come before setContentView, and views must exist before
     * initViews looks them up. Listeners and the button are wired up before either the scan or the
     * previous result can run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_junk);
        instance = new WeakReference<>(this);
        initViews();
        setupAnimationListeners();
        setupCleanButton();
        // The date and time of the last clean are stored and parsed. If nothing has been saved
        // yet, the default 03:00 am does not parse and a scan runs.
        String timeSaved = prefs.getString("cleanTime", "03:00 am");
        Date currentDate, savedDate;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd h:mm aa");
            // Formatting now and parsing it back drops the seconds, so both dates have the same
            // one-minute precision as the saved string.
            String currentTime = sdf.format(Calendar.getInstance().getTime());
            currentDate = sdf.parse(currentTime);
            savedDate = sdf.parse(timeSaved);
            long difference = 0;
            // Parsing never gives a null date without throwing. The check still makes the
            // difference fall back to 0, which would show the previous result.
            if (currentDate != null && savedDate != null) {
                difference = currentDate.getTime() - savedDate.getTime();
            }
            // A rescan happens when the times differ by an hour or more, or by more than ten
            // minutes. Otherwise the saved result is shown. For example, saved 3:00 pm and now
            // 3:08 pm the same day gives hours 0 and min 8, so the previous result is shown; a day
            // later gives hours 24, so a scan runs. A saved time up to ten minutes ahead of now
            // also shows the previous result, because min is taken as an absolute value.
            int hours = (int) (difference / (1000 * 60 * 60));
            int min = Math.abs((int) (difference / (1000 * 60)) % 60);
            if (Math.abs(hours) > 0) {
                scanJunkFiles();
            } else if (min > 10) {
                scanJunkFiles();
            } else {
                showPreviousResult();
                return;
            }

        } catch (ParseException e) {
            scanJunkFiles();
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!DocumentsApplication.adsDisabled) {
            showAdWhenReady();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null removes every pending callback on this handler, which stops the five-second
        // retry loop in showAdWhenReady while the activity is not visible.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Until PremiumManager is ready, this retries every 5 seconds and calls refresh on each
     * attempt. The ad is shown only to non-premium users once ready.
     */
    public void showAdWhenReady() {
        if (!PremiumManager.getInstance().isReady()) {
            Runnable checkAdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!PremiumManager.getInstance().isReady()) {
                        AdsManager.getInstance().refresh();
                        // Inside the runnable, this is the runnable itself, so it reposts itself
                        // until PremiumManager reports ready.
                        handler.postDelayed(this, 5000);
                    } else {
                        AdsManager.getInstance().refresh();
                        if (!PremiumManager.getInstance().isPremium()) {
                            showAd();
                        }
                    }
                }
            };
            // The first check is posted right away rather than run inline, so it runs on the
            // handler's thread on a later pass of its message loop.
            handler.post(checkAdRunnable);
        } else {
            AdsManager.getInstance().refresh();
            if (!PremiumManager.getInstance().isPremium()) {
                showAd();
            }
        }
    }

}
