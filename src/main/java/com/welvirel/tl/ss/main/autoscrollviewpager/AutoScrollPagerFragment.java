/*
 * Shows a banner carousel: an auto-scrolling pager of remote images with a page indicator and a
 * caption, where tapping a banner opens the market listing for a matching package. The three
 * public arrays are parallel by index: IMAGE_URLS sets the page count, TITLES sets the indicator
 * count and the captions, and PACKAGE_NAMES gives the click target, so they must stay the same
 * length. onCreateView inflates the layout, then onViewCreated finds the views in it and wires the
 * listener, adapter, auto-scroll and click handler.
 */
package com.welvirel.tl.ss.main.autoscrollviewpager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.PageIndicatorView;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

public class AutoScrollPagerFragment extends Fragment {

    public static String[] IMAGE_URLS = {"https://images.example/banner-01.png",
            "https://images.example/banner-02.png",
            "https://images.example/banner-03.png",
            "https://images.example/banner-04.png"};

    public static String[] TITLES = {
            "Edge Lighting Wallpaper",
            "S9 Navigation bar",
            "Floating Bar V35",
            "X Home Bar PRO"
    };

    public static String[] PACKAGE_NAMES = {
            "live.wallpaper.edgelighting",
            "com.sampledev.s9navigation",
            "com.tools.lgv30.floatingbar",
            "com.sampledev.tools.xnotch_xoutof10"
    };

    public static String SPOTLIGHT_URL = "https://images.example/banner-03.png";
    public static String SHORTCUT_IMAGE_URL = "https://images.example/shortcut-01.jpg";

    private int scrollIntervalMs = 4500;

    private void openPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_auto_scroll_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AutoScrollViewPager viewPager = (AutoScrollViewPager) getView().findViewById(R.id.pager);
        TextView textView = (TextView) getView().findViewById(R.id.title);
        final PageIndicatorView indicator = getView().findViewById(R.id.indicator);
        // The dot count comes from TITLES while the page count comes from IMAGE_URLS, so both
        // arrays must be the same length for the dots to match the pages.
        indicator.setCount(TITLES.length);
        indicator.setSelection(0);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setSelection(position);
                // The title follows each page selection; the pager selects the first page when
                // its adapter is set.
                textView.setText(TITLES[position]);
            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a new ImageView that also serves as the page key, which is why
                // isViewFromObject compares by identity.
                ImageView view = new ImageView(container.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Picasso shows the placeholder drawable until the remote image has loaded into
                // the view.
                Picasso.get().load(IMAGE_URLS[position])
                        .placeholder(R.drawable.love)
                        .into(view);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return IMAGE_URLS.length;
            }
        });
        viewPager.setScrollFactor(5.0);
        // Keeps up to four pages on each side alive, so with four banners no page is destroyed and
        // reloaded while scrolling.
        viewPager.setOffscreenPageLimit(4);

        viewPager.startAutoScroll(scrollIntervalMs);

        viewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
            @Override
            public void onPageClick(AutoScrollViewPager viewPager, int position) {
                // The click position indexes PACKAGE_NAMES, so that array needs an entry for every
                // page.
                openPlayStore(getContext(), PACKAGE_NAMES[position]);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
