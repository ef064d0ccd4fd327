package com.tormedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.bean.ChannelTypeResBeanInfo;
import com.melroro.R;
import com.iss.image.core.ImageFetcher;
import com.iss.image.core.ImageOptions;
import com.iss.image.core.ImageOptionsBuilder;

/**
 * description ：频道类型选择列表
 */
public class BookStoreAddchannelItemView extends LinearLayout {
    /**
     * 频道类型图片
     */
    public ImageView imgView_channel;

    /**
     * 频道类型按钮
     */
    public Button btn_select;

    /**
     * 频道类型标题
     */
    public TextView txt_channel;

    private LinearLayout channelLayout;
    private ImageFetcher imageLoader;
    private ImageOptions imageOptions;


    public BookStoreAddchannelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = ImageFetcher.getInstance();
    }

    public BookStoreAddchannelItemView(Context context) {
        super(context);
        imageLoader = ImageFetcher.getInstance();
        LayoutInflater.from(context).inflate(R.layout.item_addchannel, this);
        initViews();
    }

    private void initViews() {
        imageOptions = new ImageOptionsBuilder()
                .defaultImage(R.drawable.aa_default_icon).cacheInMemory().cacheOnDisk()
                .decodingOptions(getOptions())
                .scaleType(com.iss.image.core.display.ScaleType.EXACTLY).build();

        imgView_channel = (ImageView) findViewById(R.id.imageview_channel);
        txt_channel = (TextView) findViewById(R.id.textview_channel);
        btn_select = (Button) findViewById(R.id.button_select);
        channelLayout = (LinearLayout) findViewById(R.id.linearLayout_channel);

    }

    /**
     * 返回默认options
     * @return：默认options
     */

    public BitmapFactory.Options getOptions() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565; //默认是Bitmap.Config.ARGB_8888
        bmOptions.inPurgeable = true;// 同时设置才会有效
        bmOptions.inInputShareable = true;// 当系统内存不够时候图片自动被回收
        return bmOptions;
    }

    /**
     * 清空显示内容
     */
    public void initData() {
        txt_channel.setText("");
    }

    /**
     * 设置自定页面显示内容
     * @param channel bean
     * @param selectposition position
     * @param position position
     */
    public void setData(final ChannelTypeResBeanInfo.Channel channel, final int selectposition, int position) {
        initData();
        if (null != channel && !TextUtils.isEmpty(channel.getStatus())) {
            if ("0".equals(channel.getStatus())) {
                btn_select.setBackgroundResource(R.drawable.store_feature_btn_cancel_normal);
                btn_select.setText("取消");
            } else if ("1".equals(channel.getStatus())) {
                btn_select.setBackgroundResource(R.drawable.store_feature_btn_add_normal);
                btn_select.setText("添加");
            }
            //频道类型名称
            txt_channel.setText(channel.getChannelTypeName() + "");
            //频道类型图片
            imageLoader.displayImage(channel.getChannelImage(), imgView_channel, imageOptions);

        }
    }

}
