/*
 * Holds no assertions: it opens the app as the other tests do and prints the bottom bar's labels
 * and the class and URL of each visible section, as a quick look at the started screen.
 */
package com.bravivo.gloudsteam;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (see the README): opens it and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        SplashActivity activity = Launcher.start();
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.main_nav)).getMenu();
        StringBuilder labels = new StringBuilder();
        // Labels are joined with " | ", with nothing before the first one.
        for (int i = 0; i < menu.size(); i++) {
            labels.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Bottom bar: " + labels);
        for (Fragment section : activity.getSupportFragmentManager().getFragments()) {
            if (section.isVisible()) {
                System.out.println("Showing: " + section.getClass().getSimpleName()
                        + " at " + Launcher.webView(section).getUrl());
            }
        }
    }
}
