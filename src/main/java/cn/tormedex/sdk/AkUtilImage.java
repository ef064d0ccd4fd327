/*
 * Builds one d_2 options object per instance and passes it with a path or URL to g_2.a().a for
 * each ImageView. The constructor picks one of two f_2 chains, depending on whether an icon
 * resource id is given, and both use the bitmap decode options below.
 */
package cn.tormedex.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.iss.b.b.d_2;
import com.iss.b.b.f_2;
import com.iss.b.b.g_2;

/**
 * sdk 图片显示类，
 */
public class AkUtilImage {

    private d_2 options = null;
    private static final int NO_ICON_RESOURCE = 0;


    /**
     * 构造函数，创建图片显示参数
     * @param imgIcoResourceId icon号
     */
    public AkUtilImage(int imgIcoResourceId) {
        // A resource id of 0 means no icon, so that chain skips the .a(imgIcoResourceId) step.
        if (imgIcoResourceId == NO_ICON_RESOURCE) {
            options = new f_2().c(true)
                    .a(createBitmapOptions())
                    .a(com.iss.b.b.a.e.EXACTLY)
                    .a();
        } else {
            options = new f_2().c(true)
                    .a(createBitmapOptions())
                    .a(com.iss.b.b.a.e.EXACTLY)
                    .a(imgIcoResourceId).a();
        }
    }

    /**
     * 设置图片可供，decode参数
     */
    private BitmapFactory.Options createBitmapOptions() {
        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, which halves bitmap
        // memory but drops alpha.
        bitmapOption.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOption.inPurgeable = true;
        bitmapOption.inInputShareable = true;
        return bitmapOption;
    }


    /**
     * 设置图片，并异步加载。
     * @param imgPath 图片路径
     * @param imageView 图片控件
     */
    public void setImg(String imgPath, ImageView imageView) {
        if (imgPath != null && imgPath.length() != 0) {
            if (imgPath != null && (imgPath.contains("http://") || imgPath.contains("https://"))) {
                g_2.a().a(imgPath, imageView, options);
            } else {
                g_2.a().a("file://" + imgPath, imageView, options);
            }
        }
    }
}
