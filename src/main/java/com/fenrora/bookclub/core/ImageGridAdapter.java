/*
 * Shows ImageItem thumbnails in a GridView and lets the user tick up to five images, counting
 * paths in ImageCodec.selectedPaths together with ticks made here. getView tags each thumbnail
 * with its item title and asks BitmapCache to load it. The adapter is its own scroll listener: the
 * first onScroll that reports visible items and each return to idle reload the visible range with
 * a callback that checks the tag, while any other scroll state calls shutdownNow on the shared
 * BitmapCache.executor and clears that field. Taps past the limit send message 0 to the handler
 * given at construction.
 */
package com.fenrora.bookclub.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
  Activity           activity;
  List<ImageItem>    items            = null;
  private Handler    handler;
  GridView           gridView;
  /**
   * Counts only ticks made in this adapter; ImageCodec.selectedPaths is added to it for the limit
   * check.
   */
  private int        selectedCount    = 0;

  private SelectionListener selectionListener = null;

  public interface SelectionListener
  {
    void onSelectionChanged(int selectedImageCount);
  }

  public void setSelectionListener(
      SelectionListener pSelectionListener)
  {
    selectionListener = pSelectionListener;
  }
  
  BitmapCache        imageCache;
  final String       logTag        = getClass().getSimpleName();
  /**
   * Maps each ticked title to itself, so it serves as a set of selected titles.
   */
  Map<String, String> selectedKeys = new HashMap<String, String>();

  public ImageGridAdapter(Activity activity, List<ImageItem> items,
      Handler handler, GridView pGridView)
  {
    this.activity = activity;
    this.items = items;
    imageCache = new BitmapCache();
    this.handler = handler;
    gridView = pGridView;
    // The grid must be non-null, since the adapter registers itself as its scroll listener here.
    gridView.setOnScrollListener(this);
  }

  public int getCount()
  {
    // A null item list is shown as an empty grid.
    return items != null ? items.size() : 0;
  }

  public Object getItem(int position)
  {
    return null;
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(final int position, View convertView, ViewGroup parent)
  {
    final ViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new ViewHolder();

      convertView = View.inflate(activity, R.layout.item_image_grid, null);
      viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
      viewHolder.checkMark = (ImageView) convertView
          .findViewById(R.id.isselected);
      viewHolder.titleView = (TextView) convertView
          .findViewById(R.id.item_image_grid_text);
      convertView.setTag(viewHolder);
      ThemeManager.applyImageFilter(viewHolder.thumbnail);
      ThemeManager.applyImageFilter(viewHolder.checkMark);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    final ImageItem item = items.get(position);

    // The placeholder and title tag are set before loading so a recycled view shows no stale image
    // and findViewWithTag in loadRange can find it by title.
    viewHolder.thumbnail.setImageResource(R.drawable.shuyouba_picture_loading);
    viewHolder.thumbnail.setTag(item.title);

    imageCache.load(viewHolder.thumbnail, items.get(position).localPath, items.get(position).title);

    if (item.checked) {
      viewHolder.checkMark.setImageResource(R.drawable.icon_data_select);
      viewHolder.titleView.setBackgroundResource(R.drawable.bgd_relatly_line);
    }
    else {
      viewHolder.checkMark.setImageResource(-1);
      viewHolder.titleView.setBackgroundColor(0);
    }

    viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        String key = items.get(position).title;
        // With 3 paths already selected and 1 tick here the sum is 4, so a tap may toggle; ticking
        // makes it 5, and the next tap on an unticked image falls into the branch below.
        if (ImageCodec.selectedPaths.size()+selectedCount < 5) {
          item.checked = !item.checked;
          if (item.checked) {
            viewHolder.checkMark
                .setImageResource(R.drawable.icon_data_select);
            viewHolder.titleView
                .setBackgroundResource(R.drawable.bgd_relatly_line);
            selectedCount++;
            if (selectionListener != null)
              selectionListener.onSelectionChanged(selectedCount);
            selectedKeys.put(key, key);
          }
          else if (!item.checked) {
            viewHolder.checkMark.setImageResource(-1);
            viewHolder.titleView.setBackgroundColor(0);
            selectedCount--;
            if (selectionListener != null)
              selectionListener.onSelectionChanged(selectedCount);
            selectedKeys.remove(key);
          }
        }
        else if (ImageCodec.selectedPaths.size()+selectedCount >= 5) {
          // at the limit only deselecting is allowed
          if (item.checked) {
            // Only already-ticked items reach this line, so at the limit a tap can untick but
            // never tick.
            item.checked = item.checked ? false : true;
            viewHolder.checkMark.setImageResource(-1);
            viewHolder.titleView.setBackgroundColor(0);
            selectedCount--;
            if (selectionListener != null)
              selectionListener.onSelectionChanged(selectedCount);
            selectedKeys.remove(key);
          }
          else {
            // Tells the owner the limit of five was reached, with message code 0.
            Message.obtain(handler, 0).sendToTarget();
          }
        }
      }
    });

    return convertView;
  }

  private int     firstVisible;
  private int     visibleCount;

  BitmapCache.BitmapCallback bitmapCallback = new BitmapCache.BitmapCallback() {
    @Override
    public void onLoaded(ImageView imageView, Bitmap bitmap,
        Object... params)
    {
      if (imageView != null && bitmap != null) {
        // params[0] is the title passed as the last argument of load; if the view now carries
        // another title it was reused for a different item and the bitmap is dropped.
        String key = (String) params[0];
        if (key != null && key.equals((String) imageView.getTag())) {
          imageView.setImageBitmap(bitmap);
        }
        else {
          Log.e(logTag, "callback, bmp not match");
        }
      }
      else
        Log.e(logTag, "callback, bmp null");
    }
  };
  
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount)
  {
    firstVisible = firstVisibleItem;
    visibleCount = visibleItemCount;

    // The flag makes the first onScroll with visible items load the opening screen once, without
    // waiting for a scroll state change.
    if (preloadPending && visibleItemCount > 0) {
      loadRange(firstVisible, visibleCount);
      preloadPending = false;
    }
  }

  private boolean preloadPending = true;

  private void loadRange(final int startPos, final int counts)
  {
    int visibleImages = 0;
    // The loop runs counts times starting at startPos, one grid item per pass.
    for (int i = startPos; visibleImages < counts; i++) {
      String title = items.get(i).title;
      // Returns null when no on-screen view carries this title; the callback then only logs.
      ImageView imageView = (ImageView)gridView.findViewWithTag(title);
      visibleImages++;

      imageCache.load(imageView, items.get(i).localPath, items.get(i).title, bitmapCallback);
    }
  }

  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    if (scrollState == SCROLL_STATE_IDLE) {
      loadRange(firstVisible, visibleCount);
    }
    else {
      // While the grid is moving, shutdownNow is called on the shared executor and the field is
      // cleared, so queued loads are stopped until the grid is idle again.
      if (BitmapCache.executor != null)
        if (!BitmapCache.executor.isShutdown()) {
          BitmapCache.executor.shutdownNow();
        }

      BitmapCache.executor = null;
    }
  }

  class ViewHolder
  {
    private ImageView thumbnail;
    private ImageView checkMark;
    private TextView  titleView;
  }
}
