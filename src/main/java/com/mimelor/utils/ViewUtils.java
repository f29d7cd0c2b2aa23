package com.mimelor.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mimelor.eys.Constants;
import com.mimelor.eys.adapter.ImagePagerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Helpers for the image header of the listing screens and for loading images.
 */
public class ViewUtils {

    public enum ListHearderType {
        Brands, EventListing, OffersListing, RewardsListing
    }

    private static final DisplayImageOptions sDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisc(true).build();

    /**
     * Adds a pager of header images to the list. The images are the comma-separated URLs of the
     * server default *_LISTING_HEADER_IMAGE of the type, sized screen width x *_LISTING_HEADER_RATIO
     * (5/8 when unset). Returns the header, or null when there is no image.
     */
    public static LinearLayout addImageToListViewHeader(Activity activity, ListView listView, ListHearderType type) {
        Constants.Defaults image = Constants.Defaults.REWARD_LISTING_HEADER_IMAGE;
        Constants.Defaults ratio = Constants.Defaults.REWARD_LISTING_HEADER_RATIO;
        if (type == ListHearderType.Brands) {
            image = Constants.Defaults.BRAND_LISTING_HEADER_IMAGE;
            ratio = Constants.Defaults.BRAND_LISTING_HEADER_RATIO;
        } else if (type == ListHearderType.EventListing) {
            image = Constants.Defaults.EVENT_LISTING_HEADER_IMAGE;
            ratio = Constants.Defaults.EVENT_LISTING_HEADER_RATIO;
        } else if (type == ListHearderType.OffersListing) {
            image = Constants.Defaults.OFFER_LISTING_HEADER_IMAGE;
            ratio = Constants.Defaults.OFFER_LISTING_HEADER_RATIO;
        }
        String urls = image.getValue(activity);
        if (urls == null || urls.trim().length() == 0) {
            return null;
        }
        float r = ratio.getFloatValue(activity);
        if (r == 0) r = (5.0f / 8.0f);
        int width = Utils.getScreenSize(activity).x;

        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new ImagePagerAdapter(activity, urls.trim().split("\\s*,\\s*")));
        // The pager sits inside a LinearLayout so hiding it collapses the header row.
        LinearLayout header = new LinearLayout(activity);
        header.addView(pager, new LinearLayout.LayoutParams(width, (int) (width * r)));
        listView.addHeaderView(header, null, false);
        return header;
    }

    public static void showListHeader(LinearLayout header) {
        if (header != null) {
            header.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    public static void hideListHeader(LinearLayout header) {
        if (header != null) {
            header.getChildAt(0).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the image with the shared Universal Image Loader, set up as MimelorFragment does when
     * no fragment has done it yet.
     */
    public static void displayImage(Context context, String url, ImageView imageView) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheSize(41943040).discCacheSize(104857600).threadPoolSize(10).build());
        }
        imageLoader.displayImage(url, imageView, sDisplayOptions);
    }
}
