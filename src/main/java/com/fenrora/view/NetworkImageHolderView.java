/*
 * Renders one RecommendCard as a page of a ConvenientBanner carousel. createView inflates the
 * banner layout and keeps its image and text views in fields, so UpdateUI must run on the same
 * holder after createView. UpdateUI loads the card image through Universal Image Loader and binds
 * a click handler that logs an analytics event and then either runs the card's action or opens a
 * detail screen. It shows the caption only when the card has text.
 */
package com.fenrora.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.core.rec.RecActionUtils;
import com.fenrora.core.rec.RecDetailActivity;
import com.fenrora.core.rec.RecommendCard;
import com.baidu.mobstat.StatService;
import com.bigkoo.convenientbanner.CBPageAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NetworkImageHolderView implements CBPageAdapter.Holder<RecommendCard> {
    private ImageView mImageView;
    private TextView mTextView;

    @Override
    public View createView(Context context) {

        View bannerView = LayoutInflater.from(context).inflate(R.layout.banner_layout, null);
        mImageView = (ImageView) bannerView.findViewById(R.id.iv_banner_photo);
        mTextView = (TextView) bannerView.findViewById(R.id.tv_banner_text);

        return bannerView;
    }

    @Override
    public void UpdateUI(final Context context, int position, final RecommendCard rec) {
        // Loading, empty-URI and failed loads all show the same bundled banner image; results are
        // cached in memory and on disk, and EXIF orientation is applied.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_banner)
                .showImageForEmptyUri(R.drawable.img_banner)
                .showImageOnFail(R.drawable.img_banner)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(rec.image, mImageView, options);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatService.onEvent(context, "3011", "banner_ads", 1);

                // A card without detail text runs its action directly, which needs the context to
                // be an Activity because of the cast; otherwise the whole card goes to
                // RecDetailActivity under the "avrec" key.
                if(TextUtils.isEmpty(rec.detail))
                    RecActionUtils.dealAction((Activity)context, rec.action);
                else{
                    Intent intent=new Intent(context, RecDetailActivity.class);
                    intent.putExtra("avrec", rec);
                    context.startActivity(intent);
                }
            }
        });
        // GONE rather than INVISIBLE lets the layout reclaim the caption's space when the card has
        // no text.
        if(!TextUtils.isEmpty(rec.text)) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(rec.text);
        }else
            mTextView.setVisibility(View.GONE);
    }
}
