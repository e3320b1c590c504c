/*
 * Launches MainActivity under Robolectric, lays out its list, and prints the activity title
 * followed by the text of each row.
 */
package net.ixlerel.dev423122.app651274;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: runs the start screen in its host and prints what it lists. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        // The explicit measure and layout into 1080 by 1920 bounds let the RecyclerView create its
        // rows, so getChildCount below has rows to count.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to TextView, so the list's rows must be TextViews.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
