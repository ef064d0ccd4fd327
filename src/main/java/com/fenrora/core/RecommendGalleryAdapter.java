/*
 * Drives a Gallery of recommendation cards held by a HomeBanner, keeping a title TextView and a
 * row of tab indicator images in step with the shown card. refresh() shows cached cards when
 * loadCache() succeeds, then loads fresh ones on a background thread; updates come back through
 * onUpdate(), which runs showBanner() on the UI thread. showBanner() restarts a self-reposting
 * auto-scroll runnable on the activity's handler. Card images come from NetworkIconCache through a
 * per-view holder, and the view passed in as banner is hidden once an image arrives or fails.
 * bindGallery, setTitleView and setTabViews must run before refresh(), since both its paths
 * dereference tabs, and the cached path also uses gallery and titleView.
 */
package com.fenrora.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.net.BitmapTaskListener;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.rec.RecDetailActivity;
import com.fenrora.core.rec.RecommendCard;
import com.fenrora.core.rec.RecommendHelper;
import com.fenrora.core.util.NetworkIconCache;
import com.fenrora.library.HomeBanner;
import com.fenrora.res.ThemeManager;
import com.dravirio.log.AppLog;

@SuppressWarnings("deprecation")
public class RecommendGalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener,HomeBanner.BannerCallback
{
    private TextView titleView;
    private Anyview activity;
    
    /**
     * Display width in pixels, read once in the constructor; it sets both the item size in getView
     * and the target size in scaleBitmap.
     */
    int screenWidth;
    View bannerView;
    Gallery gallery;
    private String selfRecTitle;

    public HomeBanner banner;
    
    public ImageView[] tabs;
    
    RecommendGalleryAdapter(Anyview activity,View banner)
    {
        bannerView = banner;
        
        this.activity = activity;
        selfRecTitle = activity.getString(R.string.self_rec_title);
        
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;    
        // The banner gets this adapter as its BannerCallback, so its updates arrive in onUpdate().
        this.banner = new HomeBanner(this);
    }
    
    private void setTitle(RecommendCard card)
    {
        titleView.setText(card.text);
    }

    void refresh()
    {
        // With cached cards the banner shows at once; otherwise the activity's onRefresh() runs
        // and every tab is hidden until data arrives.
        if(banner.loadCache())
            showBanner();
        else
        {
            activity.onRefresh();
            updateTabs(0);
        }
        
        // Loading runs off the UI thread, so the views are touched only from onUpdate(), which
        // posts back to it.
        Thread t = new Thread() {
            public void run()
            {
                RecommendHelper.loadRecommendations(activity, RecommendGalleryAdapter.this);
            }
        };
        t.start();
    }

    void updateTabs(int num)
    {
        // Zero or one card needs no indicator, so every tab is hidden; otherwise the first num
        // tabs show, e.g. num 3 with five tabs leaves tabs 0 to 2 visible and 3 and 4 gone.
        if(num==1 || num==0)
        {
            for(int i=0;i<tabs.length;i++)
            {
                tabs[i].setVisibility(View.GONE);
            }
        }
        else
        {
            for(int i=0;i<tabs.length;i++)
            {
                if(i<num)
                    tabs[i].setVisibility(View.VISIBLE);
                else
                    tabs[i].setVisibility(View.GONE);
            }
        }
    }

    public void bindGallery(Gallery gallery)
    {
        gallery.setAdapter(this);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);

        this.gallery = gallery;
    }
    
    void setTitleView(TextView title)
    {
        this.titleView = title;
    }
    
    public void setTabViews(ImageView[] tabs)
    {
        this.tabs = tabs;
    }
    
    void showBanner()
    {
        // Night mode draws the whole gallery at 30% opacity; View.setAlpha needs API 11, so older
        // devices keep full opacity.
        if(ThemeManager.nightMode)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                gallery.setAlpha(0.3f);
        }
        else
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                gallery.setAlpha(1f);
        }
        
        updateTabs(banner.getTabCount());
        // Title, tab highlight and auto-scroll are set up only for two or more cards; getView and
        // onItemClick likewise ignore a lone card.
        if(this.getCount()>1)
        {
            setTitle(banner.getIBanner(banner.currentadindex));
            highlightTab(banner.currentadindex);
            this.notifyDataSetChanged();
      
            // Removing the old task first keeps at most one scroll loop; otherwise each
            // showBanner() would add a loop and the banner would advance several steps per
            // interval.
            stopAutoScroll();
            autoScrollTask = new AutoScrollTask();
            activity.getHandler().post(autoScrollTask);
        }
        else
        {
            activity.onRefresh();
        }
        
    }
    
    void highlightTab(int index)
    {
        // Loops to getTabCount(), so tabs must hold at least that many views. The chosen tab is
        // dimmed to 0.3 alpha and the others set to 1.
        for(int i=0;i<banner.getTabCount();i++)
        {
            if(index==i)
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                    tabs[i].setAlpha(0.3f);
            }
            else
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                    tabs[i].setAlpha(1f);
            }
        }
    }
    
    /**
     * Each run advances the banner and, while next() returns true, refreshes the gallery and
     * reposts itself after getSwitchDuration() seconds, e.g. a duration of 5 gives a 5000 ms
     * delay. Once next() returns false the loop ends until showBanner() starts a new one.
     */
    class AutoScrollTask implements Runnable
    {
        @Override
        public void run()
        {
            HomeBanner b = RecommendGalleryAdapter.this.banner;
            boolean next = b.next();
            if(next)
            {
                RecommendGalleryAdapter.this.notifyDataSetChanged();
                activity.getHandler().postDelayed(this, b.getSwitchDuration()*1000);
            }
        }
    }
    
    AutoScrollTask autoScrollTask;
    
    /**
     * Does nothing when no task is set.
     */
    void stopAutoScroll()
    {
        if(autoScrollTask!=null)
        {
            activity.getHandler().removeCallbacks(autoScrollTask);
            autoScrollTask = null;
        }
    }
    
    @Override
    public ComponentName getComponentName()
    {
        return activity.getComponentName();
    }

    @Override
    public Context getContext()
    {
        return activity.getApplicationContext();
    }

    @Override
    public int getCount()
    {
        return banner.getTabCount();
    }

    @Override
    public Object getItem(int position)
    {
        return banner.getIBanner(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RecommendImageHolder rfi;
        if(convertView == null)
        {
            rfi = new RecommendImageHolder();
            convertView = rfi.image = new ImageView(activity);
            // Items are screen width wide and 7/12 of it tall, dividing by 12 first in integers:
            // width 1080 gives 90*7 = 630, width 1000 gives 83*7 = 581.
            rfi.image.setLayoutParams(new Gallery.LayoutParams(screenWidth, (screenWidth/12 * 7)));
            rfi.image.setScaleType(ImageView.ScaleType.FIT_XY);
            convertView.setTag(rfi);            
        }
        else
        {
            rfi = (RecommendImageHolder) convertView.getTag();
        }

        RecommendCard rec = null;
     
        if(this.getCount() > 1)
            rec = banner.getIBanner(position);

        if(rec!=null)
            rfi.bindCard(rec);
        
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A card with empty detail runs its action through RecommendHelper; otherwise
        // RecDetailActivity opens with the whole card under the "avrec" extra.
        if(this.getCount() > 1)
        {
            RecommendCard card = banner.getIBanner(position);
            if(TextUtils.isEmpty(card.detail))
            {
                RecommendHelper.openAction(activity, card.action);
            }
            else
            {
                Intent i = new Intent(activity,RecDetailActivity.class);
                i.putExtra("avrec", card);
                activity.startActivity(i);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The title is rewritten only when the index moves, and currentadindex is stored so
        // showBanner() can restore the same card.
        if(this.getCount()==1)
            return;
        
        highlightTab(position);
        if(banner.currentadindex!=position)
        {
            banner.currentadindex = position;
            setTitle(banner.getIBanner(position));
        }
    }
    
    /**
     * Per-item view holder that is also the image loader's callback, so each ImageView has its own
     * listener.
     */
    class RecommendImageHolder implements BitmapTaskListener
    {
        ImageView image;
        
        public String imageUrl;

        @Override
        public Context getContext()
        {
            return activity.getApplicationContext();
        }

        @Override
        public void onBitmapLoaded(String url, final Bitmap b)
        {            
            AppLog.logVerbose("=======================图片获取成功");
            
            // The view changes are posted to the activity's handler so they run on that handler's
            // thread, not the caller's.
            activity.getHandler().post(new Runnable(){

                @Override
                public void run()
                {
                    if(bannerView.getVisibility()!=View.GONE)
                        bannerView.setVisibility(View.GONE);
                    image.setImageBitmap(scaleBitmap(b));
                }});
        }

        // Stretches bitmaps taller than half the screen width to screen width by half the screen width
        private Bitmap scaleBitmap(final Bitmap b)
        {
            // Half the screen width is the height limit: with width 1080, h is 540, and a 600x800
            // bitmap is scaled by 1.8 and 0.675 to 1080x540; a bitmap 540 tall or less is returned
            // unchanged.
            int h = screenWidth>>1;
            if(b.getHeight()>h)
            {
                Matrix matrix = new Matrix();
                int w = b.getWidth();
                int imgheight = b.getHeight();
                float scalew = screenWidth*1F/w;
                float scaleh = h*1F/imgheight;
                matrix.postScale(scalew, scaleh);
                return Bitmap.createBitmap(b, 0, 0, w, imgheight, matrix, false);
            }
            return b;
        }

        @Override
        public void onStatus(TaskStatus status)
        {
            switch(status)
            {
            // Each of these failure statuses hides the banner view just as a loaded image does;
            // any other status is ignored.
            case TIMEOUT:
            case FAILURE:
            case CODE_404:
            case CODE_503:
            case CANCELED:
            case INVALID_HTTP_URL:
            case NETWORK_UNAVAILABLE:
                AppLog.logVerbose("图片获取失败=======================");

                activity.getHandler().post(new Runnable(){

                    @Override
                    public void run()
                    {
                        if(bannerView.getVisibility()!=View.GONE)
                            bannerView.setVisibility(View.GONE);
                    }});
                break;
            default:
                break;
            }
        }

        void bindCard(RecommendCard card)
        {
            Bitmap b = null;
            // A cached bitmap is shown at once; with null the holder shows no_default_rec, which a
            // later onBitmapLoaded call replaces.
            if(card!=null)
                b = NetworkIconCache.getInstance().getBitmap(this, card.image);
            // A card with empty text calls the activity's onRefresh(); any text calls
            // onDataReady().
            if(TextUtils.isEmpty(card.text))
                activity.onRefresh();
            else
                activity.onDataReady();
            this.imageUrl = card.image;
            if(b!=null)
            {
                if(ThemeManager.nightMode)
                    image.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                image.setImageBitmap(scaleBitmap(b));      
            }
            else
            {
                if(RecommendGalleryAdapter.this.getCount() > 1)
                {
                    if(bannerView.getVisibility()!=View.VISIBLE)
                        bannerView.setVisibility(View.GONE);
                }
                
                image.setImageResource(R.drawable.no_default_rec);
            }
        }
              
    }

    public void onNothingSelected(AdapterView<?> parent)
    {
        
    }

    @Override
    public void showError(TaskStatus status)
    {
        
    }

    @Override
    public void onUpdate()
    {
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                // runOnUiThread makes showBanner() touch the views on the UI thread whichever
                // thread delivered the update.
                showBanner();
            }
        });
    }
}
