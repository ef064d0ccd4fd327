/*
 * Shows a set of images full screen in a swipeable pager, starting at a chosen page, with the
 * image urls and the start index taken from the launching intent's "ImagesUrl" and "position"
 * extras. onCreate reads both extras, then builds an adapter that creates one ImageView per url up
 * front and gives them to the pager. A tap on any image, or the back key, closes the screen with
 * the same zoom transition.
 */
package com.fenrora.gamecenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrora.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImageViewer extends Activity{


    private String[] imageUrls;
    private ViewPager pager;
    private PagerAdapter adapter;
    private int position;


    /**
     * One listener is shared by every page, so a tap anywhere on any image closes the viewer. The
     * transition override runs right after finish so the exit uses the zoom animations instead of
     * the default ones.
     */
    private View.OnClickListener closeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
            overridePendingTransition(R.anim.center_zoom_in, R.anim.center_zoom_out);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Gives the back key the same zoom exit as a tap on an image.
        overridePendingTransition(R.anim.center_zoom_in, R.anim.center_zoom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamecenter_image_viewer);

        // Defaults to page 0 when the extra is absent. setCurrentItem runs after setAdapter so the
        // pager already has pages to move to.
        position = getIntent().getIntExtra("position",0);
        imageUrls = getIntent().getStringArrayExtra("ImagesUrl");
        pager = (ViewPager)findViewById(R.id.vp_gamecenter_imageviewer);

        adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);



    }


    /**
     * Builds every page view in its constructor, so it must be created after imageUrls is set, and
     * getCount equals the number of urls. instantiateItem and destroyItem only attach and detach
     * those same prebuilt views, so each page is the object the pager compares in
     * isViewFromObject.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        ArrayList<ImageView> views = new ArrayList<ImageView>();

        public ImagePagerAdapter() {

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);

            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true).build();

            for (int i = 0; i < imageUrls.length ; i++) {
                ImageView imageView = new ImageView(ImageViewer.this);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The load is asynchronous, so the view starts empty and fills in later. The
                // bitmap is cached in memory and on disk, so swiping back to a page does not
                // download it again.
                ImageLoader.getInstance().displayImage(imageUrls[i], imageView,options);
                imageView.setOnClickListener(closeListener);
                views.add(imageView);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
