/*
 * Shows a user's avatar clipped to rounded corners, substituting the default_icon drawable for a
 * null bitmap, and opens PersonalInfoActivity on tap. bind stores the user and context and
 * registers the view as its own click listener, so taps do nothing until bind runs. onLayout fills
 * the clip rectangle that draw uses. Until then the rectangle is empty and nothing is drawn.
 */
package com.fenrora.v1.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenrora.R;
import com.fenrora.adisk.bean.User;
import com.fenrora.bookclub.core.PersonalInfoActivity;
import com.fenrora.synchro.SynchroApi;

public class IconImageView extends ImageView implements View.OnClickListener {
	
	private final RectF bounds = new RectF();
	private float radius = 8;
	private final Paint imagePaint = new Paint();
	private final Paint maskPaint = new Paint();
	private User user;
	private Context context;
	
	public IconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
    
    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public IconImageView(Context context) {
        super(context);
        initPaints();
    }
    
    private void initPaints() {
    	imagePaint.setAntiAlias(true);
    	imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	maskPaint.setAntiAlias(true);
    	maskPaint.setColor(Color.WHITE);
    	float density = getResources().getDisplayMetrics().density;
		// The default 8 is scaled by screen density, e.g. 8 × 2.0 = 16 pixels on a density-2
		// screen.
		radius *= density;	
    }
    
    public void bind(Bitmap icon, User user, Context context) {
    	Bitmap image = icon != null ? icon : BitmapFactory.decodeResource(
				getResources(), R.drawable.default_icon);
    	this.user = user;
    	this.context = context;
    	setOnClickListener(this);
    	super.setImageBitmap(image);
    }
    
    @Override
    public void draw(Canvas canvas) {
    	// Draw a rounded mask, then composite the image into it (SRC_IN) to get rounded corners
    	canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
    	canvas.drawRoundRect(bounds, radius, radius, maskPaint);
    	// SRC_IN on this second layer keeps image pixels only where the white rounded mask below
    	// has alpha.
    	canvas.saveLayer(bounds, imagePaint, Canvas.ALL_SAVE_FLAG);
    	super.draw(canvas);
    	// The inner layer is restored first, compositing the image into the mask layer. The outer
    	// restore then puts the result on the canvas.
    	canvas.restore();
    	canvas.restore();
    }

	@Override
	public void onClick(View v) {
		if (user != null) {
			Intent i = new Intent(context, PersonalInfoActivity.class);
			// With no signed-in user, any avatar opens the profile. Otherwise only another user's
			// avatar does.
			if (SynchroApi.currentUser == null || user.id != SynchroApi.currentUser.id) {
				i.putExtra("avrec", user);
			} else {
				return;
			}
			context.startActivity(i);
		}
		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth();
		int height = getHeight();
		
		bounds.set(0, 0, width, height);		
	}

	@Override
	public void setImageBitmap(Bitmap bm){
		
		Bitmap image = bm != null ? bm : BitmapFactory.decodeResource(
				getResources(), R.drawable.default_icon);
        super.setImageBitmap(image);
	}
	
	/**
	 * The value is used as pixels and is not scaled by density as the default is.
	 */
	public void setRectAdius(float r){
		radius = r;
		invalidate();
	}
	
}
