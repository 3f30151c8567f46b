/*
 * Drives the walkthrough screen under Robolectric. open builds it with the isFromSplash extra,
 * click presses a view and then drains the main looper, and markedDot reads which indicator dot is
 * selected. One test walks the ten pages with next, previous and a dot. On the way it checks the
 * title, the dots, the hidden previous arrow and the hidden skip, and the done icon on the last
 * page before the walkthrough leaves for the main screen. The other test checks that skip opens
 * the main screen when coming from the splash, while back from the main screen only finishes.
 */
package com.kl.drawonanyscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.kl.viewpagerdotsindicator.SpringDotsIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The walkthrough's pages, dots and navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    static InstructionActivity open(boolean fromSplash) {
        // The boolean decides where skip and back lead, as
        // skipAndBackOpenTheMainScreenOnlyFromTheSplash checks.
        Intent intent = new Intent().putExtra("isFromSplash", fromSplash);
        return Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
    }

    static void click(InstructionActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, such as the pager's page
        // change, so the following assertions see the new page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int markedDot(SpringDotsIndicator dots) {
        int marked = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (dots.getChildAt(i).isSelected()) {
                // Fails as soon as a second dot is also selected, so the result is the single
                // marked index, or -1 when no dot is selected.
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    @Test
    public void pagesDotsAndButtonsFollowThePage() {
        InstructionActivity activity = open(true);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        SpringDotsIndicator dots = activity.findViewById(R.id.dotsIndicator);
        TextView title = activity.findViewById(R.id.txt1);
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(10, dots.getChildCount());
        assertEquals(0, markedDot(dots));
        assertEquals("How to Start Drawing?", title.getText().toString());
        // On the first page the previous arrow is hidden, not just disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.ivPrev).getVisibility());

        click(activity, R.id.ivNext);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, markedDot(dots));
        assertEquals("Hide/Show Draw View", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPrev).getVisibility());

        click(activity, R.id.ivPrev);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.ivPrev).getVisibility());

        // Dot 9 is the last of the ten pages; a dot click jumps straight there without stepping
        // through pages 1 to 8.
        dots.getChildAt(9).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, pager.getCurrentItem());
        assertEquals(9, markedDot(dots));
        assertEquals("Add More Floating Button\nFrom Setting", title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.flSkip).getVisibility());
        ImageView next = activity.findViewById(R.id.ivNext);
        assertEquals(R.drawable.ic_done_ins, shadowOf(next.getDrawable()).getCreatedFromResId());

        // On the last page the next button carries the done icon and finishes the walkthrough into
        // the main screen.
        click(activity, R.id.ivNext);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipAndBackOpenTheMainScreenOnlyFromTheSplash() {
        InstructionActivity fromSplash = open(true);
        click(fromSplash, R.id.ivSkip);
        assertEquals(MainActivity.class.getName(),
                shadowOf(fromSplash).getNextStartedActivity().getComponent().getClassName());

        InstructionActivity fromMain = open(false);
        // Opened with isFromSplash false, back only finishes and starts no other screen.
        fromMain.onBackPressed();
        assertNull(shadowOf(fromMain).getNextStartedActivity());
        assertTrue(fromMain.isFinishing());
    }
}
