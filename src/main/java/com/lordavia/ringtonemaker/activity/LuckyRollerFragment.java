/*
 * Runs a wheel of chance. A tap on start picks a random sector and spins the wheel to it over
 * three seconds, with the button disabled, then shows the result. A winning sector stores now plus
 * its days in KEY_NO_AD_EXPIRE, which RingtoneMakerApp.isAdFree reads from the same preferences.
 */
package com.lordavia.ringtonemaker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.ringtonemaker.SettingKeys;
import com.lordavia.ringtonemaker.pro.R;

import java.util.Random;

/**
 * The lucky roller: a tap on start spins the wheel, which lands at random on a prize. A day prize
 * starts an ad-free period, stored as its end time in KEY_NO_AD_EXPIRE.
 */
public class LuckyRollerFragment extends Fragment {
    /**
     * The wheel's sectors in order, in ad-free days; 0 is "try again".
     */
    private static final int[] PRIZE_DAYS = {1, 0, 3, 0, 7, 0};
    /**
     * The long literal keeps days times this value in long arithmetic; 7 days gives 604,800,000
     * ms.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private final Random random = new Random();
    private View wheelView;
    private View startButton;
    private TextView resultView;

    public static LuckyRollerFragment newInstance() {
        return new LuckyRollerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lucky_roller, container, false);
        wheelView = root.findViewById(R.id.iv_wheel);
        resultView = (TextView) root.findViewById(R.id.tv_result);
        startButton = root.findViewById(R.id.btn_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spin();
            }
        });
        return root;
    }

    private void spin() {
        // The pick is uniform over the sectors, so each of the six is equally likely and half of
        // them mean try again.
        final int sector = random.nextInt(PRIZE_DAYS.length);
        float sectorAngle = 360f / PRIZE_DAYS.length;
        // Five whole turns, then the chosen sector stops under the pointer at the top.
        float target = 5 * 360 + (360 - sector * sectorAngle);
        // Each spin starts from rotation 0, so the end angle alone decides the sector. For sector
        // 2 of 6 the target is 1800 + 360 - 120 = 2040 degrees.
        ObjectAnimator animator = ObjectAnimator.ofFloat(wheelView, "rotation", 0, target);
        animator.setDuration(3000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showPrize(PRIZE_DAYS[sector]);
            }
        });
        // The button stays disabled until showPrize runs, so a second spin can't start while one
        // is running.
        startButton.setEnabled(false);
        resultView.setText(null);
        animator.start();
    }

    private void showPrize(int days) {
        startButton.setEnabled(true);
        if (days == 0) {
            resultView.setText(R.string.roller_try_again);
            return;
        }
        getActivity().getSharedPreferences(SettingKeys.voiceChangerDefault, Context.MODE_PRIVATE).edit()
                .putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + days * DAY_MILLIS).apply();
        resultView.setText(getString(R.string.roller_won, days));
    }
}
