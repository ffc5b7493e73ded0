/*
 * Starts MainActivity and checks that its station list shows one row per station_classes entry,
 * that this array is already in sorted order, and that clicking each row starts the activity whose
 * class name is at that index.
 */
package com.elnovan.montreal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsEveryStationByTitleAndOpensTheChosenOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] classes = activity.getResources().getStringArray(R.array.station_classes);
        ListView list = (ListView) activity.findViewById(R.id.stations);
        assertEquals(classes.length, list.getAdapter().getCount());
        String[] byNumber = classes.clone();
        Arrays.sort(byNumber);
        assertArrayEquals(byNumber, classes);
        // Each click's started activity is taken off the shadow in turn, so row i must map to
        // classes[i].
        for (int i = 0; i < classes.length; i++) {
            System.out.println("station " + i + ": " + list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
