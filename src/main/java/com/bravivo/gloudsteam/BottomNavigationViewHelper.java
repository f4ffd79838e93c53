package com.bravivo.gloudsteam;

import android.annotation.SuppressLint;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

public class BottomNavigationViewHelper {
    /**
     * Makes every item of the BottomNavigationView always show its label, so the
     * menu items no longer shift between active and inactive states.
     */
    @SuppressLint("RestrictedApi")
    public static void removeShiftMode(BottomNavigationView view) {
        // Assumes the menu view is the first child of the BottomNavigationView; a different child
        // layout makes this cast fail.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // Rebuilds the item views so the new label mode applies to items that already exist.
        menuView.buildMenuView();
    }
}
