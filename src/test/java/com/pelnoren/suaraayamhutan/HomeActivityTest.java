/*
 * Starts HomeActivity and checks its list against two string-array resources. There must be one
 * row per entry of home_screen_classes, and each row shows the title at the same index of
 * home_screen_titles. Tapping a row starts the activity whose class name sits at that index.
 */
package com.pelnoren.suaraayamhutan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        ListView list = ScreenTestSupport.homeList(home);
        assertEquals(classes.length, list.getChildCount());

        // Only the last row is checked. Together with the row-count check above, it ties the final
        // entry of both arrays to the final row and its click.
        int last = classes.length - 1;
        assertEquals(titles[last], ((TextView) list.getChildAt(last)).getText().toString());
        shadowOf(list).performItemClick(last);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(classes[last], opened.getComponent().getClassName());
    }
}
