/*
 * Shows the Umeng exchange ad list. On creation the layout is inflated, an ExchangeDataService is
 * taken from AnyviewV2x's preloaded one or created new, and an ExchangeViewManager fills the ad
 * container and the list view. An adapter listener relabels each item's action button by its fit
 * type. Skin colouring and the options menu are left empty.
 */
package com.fenrora.ads;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.core.AnyviewV2x;
import com.umeng.common.Log;
import com.umeng.newxp.Promoter;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.view.ExchangeViewManager;

public class Umengads extends AbsActivity {
	
	public Listener listener;
	
    public static interface Listener {
         void onAdd(ExchangeDataService service, ExchangeViewManager mViewManager);
     }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadView is called here directly, so the layout and the ad views are built during
		// onCreate.
		loadView();
	}

	@Override
	protected void loadView() {
		setContentView(R.layout.activity_ads);
		setTitle(R.string.newapps);
		Log.LOG = true;
		ViewGroup myViewGroup = (ViewGroup)findViewById(R.id.ad);
        ListView view = (ListView)findViewById(R.id.list);
		
		// Reusing the service that AnyviewV2x preloaded lets the list show ads that were already
		// fetched. A new service is created only when none was preloaded.
		final ExchangeDataService service = AnyviewV2x.preloadDataService != null ? AnyviewV2x.preloadDataService : new ExchangeDataService("");
        final ExchangeViewManager mViewManager = new ExchangeViewManager(this, service);
        XpListenersCenter.AdapterListener l = new XpListenersCenter.AdapterListener() {
             @Override
             public void onFitType(View itemview, Promoter promoter,
            		 XpListenersCenter.FitType tp) {
                      Button bt = (Button)itemview.findViewById(R.id.umeng_xp_ad_action_btn);
                      // Each known fit type gets its own label. Any other type leaves the button
                      // text as the layout set it.
                      switch (tp) {
                      case BROWSE:
                               bt.setText("浏览");
                               break;
                      case OPEN:
                               bt.setText("打开");
                               break;
                      case PHONE:
                               bt.setText("拨打");
                               break;
                      case DOWNLOAD:
                               bt.setText("下载");
                               break;
                      case NEW:
                               bt.setText("New");
                               break;
                      default:
                               break;
            	     }
             }
       };
       // The manager gets both the ad container and the list, and applies the listener to every
       // item view it builds.
       mViewManager.addView(myViewGroup, view, l);
	}

	@Override
	public void setViewColor() {
		// The ad list keeps the SDK's own colours.
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
