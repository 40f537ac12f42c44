/*
 * Launches the web shell. The Updater is initialised with a fragment that will show its messages
 * and progress, and the page at the Updater's index URL is loaded. A full-screen FrameLayout
 * holding that fragment is added over the web view. Updater.start then runs the hot update, and
 * its render callback loads whatever URL the updater passes back.
 */
package com.sollenia.bhhelper;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sollenia.bhhelper.service.MainService;
import com.sollenia.bhhelper.updater.Updater;
import com.sollenia.bhhelper.updater.UpdaterFragment;

import org.apache.cordova.CordovaActivity;

/**
 * 主界面
 */

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查壳应用文件
        UpdaterFragment updaterFragment = new UpdaterFragment();
        Updater.getInstance().initialize(this, updaterFragment);

        // 加载壳应用
        loadUrl(Updater.getInstance().getIndexUrl());

        // 更新界面覆盖在网页之上
        FrameLayout updaterLayout = new FrameLayout(this);
        // The layout is built in code, not inflated, so it gets a generated id for the fragment
        // transaction to target.
        updaterLayout.setId(View.generateViewId());
        addContentView(updaterLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getFragmentManager().beginTransaction().add(updaterLayout.getId(), updaterFragment).commit();

        // 热更新
        Updater.getInstance().start(new Updater.Callback() {
            @Override
            public void render(String url) {
                loadUrl(url);
            }
        });

        // Started here and stopped in onDestroy, so the service lives as long as this activity.
        MainService.start(this);
    }

    @Override
    public void onDestroy() {
        MainService.stop(this);
        super.onDestroy();
    }
}
