/*
 * Shows one web page in a Cordova web view, using the url, title, useActionBar and linkType extras
 * that MrModel's toOutterLink puts on the launching intent. onCreate reads the extras and sets
 * window and theme flags around the base setup; createViews builds either a layout with a title
 * bar, back and close buttons, or a bar-less layout whose content is padded above the bottom of a
 * fitting view; initView loads the url. Page start and finish messages fade a loading view and the
 * back button, and the finish broadcast from MrModel's backToNative closes the activity while it
 * is started.
 */
package com.sollenia.mrmodel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bgycc.bihehelper.R;
import com.sollenia.bhhelper.App;
import com.sollenia.bhhelper.updater.Updater;
import com.sollenia.utils.AndroidUtil;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;

public class OutLinkActivity extends SwipeActivity {

    private String mUrl;

    private String mTitle;

    private View mBackView;

    private boolean mUseActionBar = false;

    private String mCloseButtonStyle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Extras are read first so the fields are set before the base setup and createViews use
        // them.
        Bundle bundle = getIntent().getExtras();
        mUrl = bundle.getString("url", null);
        mTitle = bundle.getString("title", null);
        mUseActionBar = bundle.getBoolean("useActionBar", true);
        // The phone default applies only when the extra is absent; toOutterLink always puts
        // linkType, so an omitted value arrives as an empty string and also keeps the phone icon,
        // since createViews switches only on close.
        mCloseButtonStyle = bundle.getString("linkType", "phone");

        // Without the action bar, the NoTranslucent theme, the two AndroidUtil status bar
        // light-mode calls and, from KitKat, a translucent status bar are set before
        // super.onCreate, so the page can draw under the status bar.
        if (!mUseActionBar) {
            setTheme(R.style.NoTranslucent);

            AndroidUtil.MIUISetStatusBarLightMode(getWindow(), true);
            AndroidUtil.FlymeSetStatusBarLightMode(getWindow(), true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // From Lollipop the window draws the status bar background and makes it transparent, and
        // from Marshmallow SYSTEM_UI_FLAG_LIGHT_STATUS_BAR switches its icons to dark; both apply
        // in either layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        super.onCreate(savedInstanceState);
        // After the base setup, the bar-less mode switches to MrModelTheme for the views created
        // afterwards.
        if (!mUseActionBar) {
            setTheme(R.style.MrModelTheme);
        }
        initView();
    }

    private View mFitWindowsView;

    @SuppressLint("ResourceType")
    @Override
    protected void createViews() {
        // The web view fills whichever container it is added to below; the user agent suffix set
        // next reads, for package pkg, version 1.2 and code 7, as pkg/1.2.7 (MAIN).
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // append [package.name/version]
        preferences.set("AppendUserAgent",
                String.format(Locale.getDefault(), "%s/%s.%d (MAIN)",
                        App.getInstance().getAppPackageName(),
                        Updater.getInstance().getApkVersion(),
                        Updater.getInstance().getApkVersionCode()));

        if (mUseActionBar) {
            setContentView(R.layout.activity_out_link_with_bar);
            ViewGroup layout_content = (ViewGroup) findViewById(R.id.content);
            layout_content.addView(appView.getView());

            // The title view's id comes from the org.xwalk.core R class, not from the app's own R.
            TextView titleView = (TextView) findViewById(org.xwalk.core.R.id.title);
            titleView.setText(mTitle);

            mBackView = findViewById(R.id.back);
            // The back button starts hidden and disabled; onMessage enables and shows it after a
            // page finishes with history to go back to.
            mBackView.setEnabled(false);
            mBackView.setAlpha(0f);

            mBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back in history only when there is history and the loading view has
                    // fully faded out, which happens about 1.5 s after onPageFinished (1000 ms
                    // delay plus 500 ms fade); during a load or while fading, the click closes the
                    // activity.
                    if (appView.canGoBack() && mLoadingView.getAlpha() == 0f) {
                        appView.backHistory();
                    } else {
                        finish();
                    }
                }
            });

            View closeView = findViewById(R.id.close);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ImageView closeImgView = (ImageView) findViewById(R.id.close_img);
            // The phone icon is the default; only a linkType of exactly close, case-sensitive,
            // switches to the close icon, and either icon finishes the activity.
            closeImgView.setImageResource(R.drawable.ic_bar_phone);
            if ("close".equals(mCloseButtonStyle)) {
                closeImgView.setImageResource(R.drawable.ic_bar_close);
            }
        } else {
            // The root is kept so its bottom edge can be measured against the fit view in the
            // layout listener.
            final View rootView = getLayoutInflater().inflate(R.layout.activity_out_link, null);
            setContentView(rootView);
            final ViewGroup contentView = (ViewGroup) findViewById(R.id.content);

            contentView.addView(appView.getView());
            mFitWindowsView = findViewById(R.id.fit);

            // On each layout pass the content gets a bottom padding equal to the gap between the
            // root's bottom and the fit view's bottom in window coordinates: root bottom 1920 and
            // fit bottom 1200 give 720. Padding is set only when it changes, since setPadding
            // requests another layout that would fire this listener again.
            mFitWindowsView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        private int getBottom(View v) {
                            int[] location = new int[2];
                            v.getLocationInWindow(location);
                            return location[1] + v.getHeight();
                        }

                        @Override
                        public void onGlobalLayout() {
                            int padding = getBottom(rootView) - getBottom(mFitWindowsView);
                            if (padding != contentView.getPaddingBottom()) {
                                contentView.setPadding(0, 0, 0, padding);
                            }
                        }
                    });
        }

        // Both layouts must contain a view with this id; onMessage and the back click read its
        // alpha.
        mLoadingView = findViewById(R.id.loading);
        appView.getView().requestFocusFromTouch();
    }

    private View mLoadingView;

    private void initView() {
        loadUrl(mUrl);
    }

    /**
     * Finishes the activity when MrModel's backToNative broadcast arrives.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MrModel.FINISH_MODELACTIVITY_RECEIVER.equals(action)) {
                Log.d(CordovaActivity.TAG, "ModelActivityReceiver.onReceive()");
                finish();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // 注册 ModelActivityReceiver 广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MrModel.FINISH_MODELACTIVITY_RECEIVER);
        // Registered in onStart and removed in onStop, so only a started activity reacts; the two
        // calls must stay paired, as unregisterReceiver throws for a receiver that is not
        // registered.
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit uses slide_right_out with no enter animation for
        // the activity beneath.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Cordova reports page events by id; onPageStarted fades the loading view in over 500 ms
        // at once, and onPageFinished fades it out over 500 ms after a 1000 ms delay.
        if ("onPageStarted".equals(id)) {
            mLoadingView.animate()
                    .alpha(1f)
                    .setStartDelay(0)
                    .setDuration(500);
        } else if ("onPageFinished".equals(id)) {
            mLoadingView.animate()
                    .alpha(0f)
                    .setStartDelay(1000)
                    .setDuration(500);

            // mBackView exists only in the action-bar layout; it is enabled and faded in over 200
            // ms when the web view has history, otherwise disabled and faded out.
            if (mBackView != null) {
                mBackView.setEnabled(appView.canGoBack());
                mBackView.animate()
                        .alpha(appView.canGoBack() ? 1f : 0f)
                        .setDuration(200);
            }
        }
        // The message is still passed to the base class so its own handling keeps working.
        return super.onMessage(id, data);
    }
}
