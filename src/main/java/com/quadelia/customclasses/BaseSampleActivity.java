/*
 * Abstract base for fragment activities that holds a public pager and page indicator for
 * subclasses to set, and returns true from onCreateOptionsMenu without adding items.
 */
package com.quadelia.customclasses;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.viewpagerindicator.PageIndicator;

import java.util.Random;

public abstract class BaseSampleActivity extends FragmentActivity {
    public ViewPager mPager;
    public PageIndicator mIndicator;

    private static final Random RANDOM = new Random();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
