/*
 * Action-bar screen that hosts LuckyRollerFragment, with an up arrow that closes it.
 */
package com.lordavia.ringtonemaker.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;

import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.ringtonemaker.pro.R;

public class LuckyRollerAct extends BaseActivity{

    private LuckyRollerFragment rollerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.label_try_your_luck);

        setContentView(R.layout.act_lucky_roller);

        // Added only on first creation; after recreation the fragment manager restores it under
        // the same tag, and rollerFragment stays null.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            rollerFragment = LuckyRollerFragment.newInstance();
            ft.add(R.id.content, rollerFragment, "LucyRollerFgt");
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("抽奖界面");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still returns the superclass result.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
