/*
 * Binds one RecommendCard to a banner page for the ConvenientBanner Holder contract. createView
 * inflates the page layout and keeps its image and caption views in fields. UpdateUI then casts
 * the page data and calls bindBanner, which loads the image, sets the tap handler and shows or
 * hides the caption. createView must run before UpdateUI on the same holder, because bindBanner
 * uses those fields.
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
import com.fenrora.core.rec.RecDetailActivity;
import com.fenrora.core.rec.RecommendCard;
import com.fenrora.core.rec.RecommendHelper;
import com.baidu.mobstat.StatService;
import com.bigkoo.convenientbanner.holder.Holder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BannerHolder implements Holder {

    private ImageView imageView;
    private TextView textView;

    @Override
    public void UpdateUI(Context context, final int position, Object data) {
        // The data must be a RecommendCard; any other type throws ClassCastException here.
        bindBanner(context, position, (RecommendCard) data);
    }

    public void bindBanner(final Context context,final int position,final RecommendCard card) {

        // The same placeholder appears while loading, for an empty URI and on failure. The result
        // is cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_banner)             //加载中的图片
                .showImageForEmptyUri(R.drawable.img_banner)           //图片加载为空的情况
                .showImageOnFail(R.drawable.img_banner)                //图片加载失败的情况
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(card.image, imageView,options);

        // The listener is replaced on every bind, so a tap always refers to the card bound last. A
        // tap first logs a stat event. With an empty detail it hands card.action to
        // RecommendHelper, which needs an Activity context or the cast throws. Otherwise it opens
        // RecDetailActivity with the card under the "avrec" extra.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatService.onEvent(context, "3011", "banner_ads", 1);
                if(TextUtils.isEmpty(card.detail)){
                    RecommendHelper.openAction((Activity) context,  card.action);
                }else{
                    Intent intent=new Intent(context, RecDetailActivity.class);
                    intent.putExtra("avrec",card);
                    context.startActivity(intent);
                }
            }
        });
        // A null or empty caption uses GONE, so the hidden text takes no space in the layout.
        if(!TextUtils.isEmpty(card.text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(card.text);
        }
        else
            textView.setVisibility(View.GONE);
    }

    @Override
    public View createView(Context context) {
        // 通过布局文件创建banner视图
        View view = LayoutInflater.from(context).inflate(R.layout.banner_layout, null);
        // These lookups fill the fields that bindBanner writes to.
        imageView = (ImageView) view.findViewById(R.id.iv_banner_photo);
        textView=(TextView)view.findViewById(R.id.tv_banner_text);
        return view;
    }

}
