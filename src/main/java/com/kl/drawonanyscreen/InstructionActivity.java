/*
 * Shows a ten-page picture walkthrough in a ViewPager, pairing each page index with a drawable
 * from imageIds and a caption from titles. The inner PagerAdapter builds the page views, and the
 * dots indicator follows the pager. A page-change listener keeps the caption, the back arrow, the
 * skip control and the next/done icon in step with the selected page. Prev, next and skip clicks
 * share one listener, and leaving always goes through onBackPressed, which either opens
 * MainActivity or closes normally depending on a launch extra.
 */
package com.kl.drawonanyscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.kl.viewpagerdotsindicator.SpringDotsIndicator;

public class InstructionActivity extends AppCompatActivity {

    ViewPager viewPager;
    SpringDotsIndicator dotsIndicator;
    ImageView prevButton, nextButton, skipButton;
    FrameLayout skipFrame;
    TextView titleText;

    /**
     * Drawable for each page; its length sets the adapter's page count and defines the last index
     * checked by the next button and the page listener.
     */
    private Integer[] imageIds = {
            R.drawable.ins_0,
            R.drawable.ins_1,
            R.drawable.ins_2,
            R.drawable.ins_3,
            R.drawable.ins_4,
            R.drawable.ins_5,
            R.drawable.ins_6,
            R.drawable.ins_7,
            R.drawable.ins_8,
            R.drawable.ins_9
    };


    /**
     * Caption for each page, indexed in parallel with imageIds, so both arrays must keep the same
     * length and order or titles[i] will mismatch or run past the end.
     */
    private String [] titles = {
            "How to Start Drawing?",
            "Hide/Show Draw View",
            "Enable/Disable Paint or Eraser",
            "Adjust Paint/Eraser Brush Size",
            "Select Color",
            "Undo, Redo or Reset Drawing",
            "Save Screen And Share",
            "Add Text Sticker",
            "Select Shape",
            "Add More Floating Button\nFrom Setting"
    };

    /**
     * Returns a fresh listener on each call; it tells the three buttons apart by comparing the
     * clicked view with the fields, so those fields must be assigned before any click arrives.
     */
    private View.OnClickListener createNavigationListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == prevButton) {

                    // On the first page a toast is shown; the following setCurrentItem(-1) is
                    // clamped by ViewPager, so the pager stays on page 0.
                    if (viewPager.getCurrentItem() == 0) {
                        Toast.makeText(InstructionActivity.this, "No more previous", Toast.LENGTH_SHORT).show();
                    }
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);

                } else if (v == nextButton) {
                   // On the last page (index 9 with ten images) next acts as finish and leaves
                   // through onBackPressed; the +1 step after it is clamped by ViewPager.
                   if (viewPager.getCurrentItem() == imageIds.length-1) {
                       onBackPressed();
                   }
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else if (v == skipButton) {
                    onBackPressed();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {

        // When the screen was opened with the "isFromSplash" extra set to true, back leads forward
        // into MainActivity and this activity finishes; otherwise the normal back behaviour
        // applies.
        if (getIntent().getBooleanExtra("isFromSplash", false)) {
            startActivity(new Intent(InstructionActivity.this, MainActivity.class));
            finish();
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        viewPager = findViewById(R.id.viewPager);
        dotsIndicator = findViewById(R.id.dotsIndicator);
        prevButton = findViewById(R.id.ivPrev);
        nextButton = findViewById(R.id.ivNext);
        skipFrame = findViewById(R.id.flSkip);
        skipButton = findViewById(R.id.ivSkip);
        titleText = findViewById(R.id.txt1);

        prevButton.setOnClickListener(createNavigationListener());
        nextButton.setOnClickListener(createNavigationListener());
        skipButton.setOnClickListener(createNavigationListener());

        viewPager.setAdapter(new ImagePagerAdapter(this));
        // Screens 720 pixels wide or narrower get a smaller caption, 18 sp.
        if (getResources().getDisplayMetrics().widthPixels <= 720) {
            titleText.setTextSize(18);
        }
        // The first page's state is set up by hand here, since no selection callback arrives for
        // the page the pager starts on.
        prevButton.setVisibility(View.GONE);
        titleText.setText(titles[0]);
        dotsIndicator.setViewPager(viewPager);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            // Updates the title and the navigation buttons for the shown page
            @Override
            public void onPageSelected(int i) {
                titleText.setText(titles[i]);
                prevButton.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                // Worked example with ten images: at i = 9, i + 1 equals 10, so skip is hidden and
                // next shows the done icon; at any lower index skip is visible and next shows the
                // arrow.
                skipFrame.setVisibility(imageIds.length == i+1 ? View.GONE : View.VISIBLE);
                nextButton.setImageResource(imageIds.length == i+1 ? R.drawable.ic_done_ins :R.drawable.ic_next);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };

        viewPager.addOnPageChangeListener(pageListener);

    }

    /*
    Adapter for Images
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates one page without a parent, sets its image and adds it to the container; the
         * returned view itself serves as the page key, which is why isViewFromObject can compare
         * by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The inflater is fetched again for every page, so the field only ever holds the
            // latest one.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View imageLayout = inflater.inflate(R.layout.item_instruction, null);

            final ImageView imageView = imageLayout.findViewById(R.id.imageView);

            imageView.setImageResource(imageIds[position]);

            container.addView(imageLayout, 0);

            return imageLayout;
        }

        // Removes the page view from the pager
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
