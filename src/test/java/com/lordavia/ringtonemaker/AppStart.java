/*
 * Runs the app's start path under Robolectric and prints what it shows instead of asserting. It
 * registers two audio entries through TestHost, builds the splash screen, and steps the main
 * looper until the splash has started its next activity. It then builds MainActivity from that
 * same intent, waits for the list to fill, and prints each row's title, artist and album.
 */
package com.lordavia.ringtonemaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.ringtonemaker.activity.MainActivity;
import com.lordavia.ringtonemaker.activity.SplashActivity;
import com.lordavia.ringtonemaker.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: the splash screen, then the main list, whose
 * rows it prints. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestHost.setUp();
        TestHost.addAudio(TestHost.wav("morning_bell.wav", 8000, 8000), "Morning bell", "Home recordings");
        TestHost.addAudio(TestHost.wav("door_chime.wav", 8000, 4000), "Door chime", "Home recordings");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls in 100 ms steps for at most 20 steps, which is 2 s of looper time; if nothing
        // starts, next stays null and the print below fails with a NullPointerException.
        for (int i = 0; i < 20 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash opened " + next.getComponent().getShortClassName());
        // Building from the splash's own intent starts the main screen just as the splash asked
        // for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        // Rows are read only once the list has children, because the list fills after setup
        // returns.
        TestHost.waitFor(() -> list.getChildCount() > 0);
        System.out.println("Main list rows:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + text(list.getChildAt(i), R.id.row_title) + " | "
                    + text(list.getChildAt(i), R.id.row_artist) + " | " + text(list.getChildAt(i), R.id.row_album));
        }
    }

    private static CharSequence text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
