/*
 * Four-page swipeable guide for the audio editor, with a dot indicator bound to the pager. In help
 * mode (the EXTRA_ISHELP extra, default true), leaving just closes the guide. Otherwise it acts as
 * a tip shown before editing, and both back and the last page's button continue into
 * AudioEditActivity with the same data URI and was_get_content_intent flag. Opening it records
 * KEY_IS_TIP_EDIT as true in the same preferences file BaseActivity reads.
 */
package com.lordavia.ringtonemaker.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.ringtonemaker.SettingKeys;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class EditHelpActivity extends BaseActivity {
    private List<View> pageViews;
    private CirclePageIndicator pageIndicator;
    private View firstPage;
    private View secondPage;
    private View thirdPage;
    private View fourthPage;

    private ViewPager helpPager;
    private boolean isHelpMode;

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("编辑帮助界面");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is acted on; repeated back events and every other key fall to
        // the final return true and are consumed without effect.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!isHelpMode) {
                // Forwards the original data URI and get-content flag so the editor opens on the
                // same audio as if no guide had been shown.
                Intent intent = new Intent(Intent.ACTION_EDIT, getIntent().getData());
                intent.putExtra("was_get_content_intent", getIntent().getBooleanExtra("was_get_content_intent", false));
                intent.setClass(this, AudioEditActivity.class);
                startActivity(intent);
            }
            finish();
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_help);

        isHelpMode = getIntent().getBooleanExtra("EXTRA_ISHELP", true);

        // Written as soon as the guide opens, so the tip counts as seen even if the user leaves
        // before the last page.
        SharedPreferences.Editor editor = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE).edit();
        editor.putBoolean("KEY_IS_TIP_EDIT", true);
        editor.apply();

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        helpPager = (ViewPager) findViewById(R.id.viewpager);

        LayoutInflater inflater = getLayoutInflater();
        // Pages are inflated once with no parent and kept for the adapter below, which attaches
        // and detaches these same views.
        firstPage = inflater.inflate(R.layout.layout_edit_help_1, null);
        secondPage = inflater.inflate(R.layout.layout_edit_help_2, null);
        thirdPage = inflater.inflate(R.layout.layout_edit_help_3, null);
        fourthPage = inflater.inflate(R.layout.layout_edit_help_4, null);

        pageViews = new ArrayList<>();
        pageViews.add(firstPage);
        pageViews.add(secondPage);
        pageViews.add(thirdPage);
        pageViews.add(fourthPage);
        TextView textView = (TextView) fourthPage.findViewById(R.id.butNoTipCompleted);
        // In help mode the last-page button reads OK and only closes the guide.
        if (isHelpMode) {
            textView.setText(R.string.ok);
        }
        fourthPage.findViewById(R.id.butNoTipCompleted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHelpMode) {
                    finish();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE).edit();
                    editor.putBoolean("KEY_IS_TIP_EDIT", true);
                    editor.apply();

                    Intent intent = new Intent(Intent.ACTION_EDIT, getIntent().getData());
                    intent.putExtra("was_get_content_intent", getIntent().getBooleanExtra("was_get_content_intent", false));
                    intent.setClass(EditHelpActivity.this, AudioEditActivity.class);
                    startActivity(intent);

                    finish();
                }
            }
        });
        // Each cached view is its own page key: instantiateItem attaches the view and returns it,
        // isViewFromObject compares by identity, and destroyItem detaches it so a later
        // instantiateItem can attach it again.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));

            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }
        };
        helpPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(helpPager);
    }

}
