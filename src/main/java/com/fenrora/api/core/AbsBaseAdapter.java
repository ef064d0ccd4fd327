/*
 * Base adapter that keeps its rows in one ArrayList and serves them to a ListView, GridView or
 * Gallery. A bind method installs the adapter as the widget's data source and as its click and
 * long-click listener. A click goes straight to the subclass through handleItemClick. A long press
 * only records the position in selectedPosition. The list-changing methods do not call
 * notifyDataSetChanged, so callers must refresh the bound widget themselves.
 */
package com.fenrora.api.core;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.dravirio.log.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 数据适配器基类。
 */
public abstract class AbsBaseAdapter<T> extends BaseAdapter implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	static final String TAG = "AbsBaseAdapter";
	/**数据集合list的适配类型*/
	public static final int DEFAULT_MODE = 0;
	/**标识此Adapter绑定的布局layout*/
	protected int layoutId;
	
	/**适配器的类型*/
	protected int viewType;
	
	/**用户长按的数据集合中的某一条的位置*/
	protected int selectedPosition = 0;
	/**绑定本适配器的activity*/
	protected HandlerActivity activity;
	
	/**布局工厂，使用它可以从xml文件布局中创建控件*/
	protected LayoutInflater inflater;
	/**存储数据的集合list*/
	protected final ArrayList<T> items = new ArrayList<T>();
	
	/**
	 * Uses DEFAULT_MODE, which is 0, as the view type.
	 */
	public AbsBaseAdapter(HandlerActivity activity, int layoutId){
		this(activity, layoutId, DEFAULT_MODE);
	}
	
	/**
	 * Adapter基类
	 * @param activity：用户绑定本adapter的activity
	 * @param layoutId:与本adapter绑定的布局xml
	 * @param viewType:标志本adapter的类型
	 */
	public AbsBaseAdapter(HandlerActivity activity, int layoutId, int viewType) {
		this.layoutId = layoutId;
		this.viewType = viewType;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	
	/**
	 * 将指定的画廊gallery与适配器adapter绑定到一起
	 * @param gallery
	 */
	public void bindGallery(Gallery gallery) {
		// All three bind methods differ only in the widget type; each makes this adapter the
		// widget's data source and its click and long-click listener.
		gallery.setAdapter(this);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemLongClickListener(this);
	}
	
	/**
	 * 将指定的GrideView与适配器adapter绑定到一起
	 * @param grid
	 */
	public void bindGrid(GridView grid) {
		grid.setAdapter(this);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
	}

	/**
	 * 将指定的ListView与本适配器adapter绑定到一起
	 * @param list
	 */
	public void bindList(ListView list) {
		list.setAdapter(this);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}

	/**
	 * 处理点击的Item项，具体的内容由子类实现
	 * @param position 被点击项的位置
	 */
	public abstract void handleItemClick(int position);
	
	/** 清除list中的数据 **/
	public void clearItems() {
		if(items != null){
			items.clear();	
		}
	}
	
	/**
	 * 根据数据对应的索引号，删除集合list中的数据。
	 * @param index，索引值
	 */
	public void removeItem(int index) {
		// ArrayList.remove(int) throws IndexOutOfBoundsException for an index outside 0..size-1
		// and shifts the later rows down by one.
		items.remove(index);
	}

	
	/**
	 * 供子类重写，默认什么也不做。
	 */
	public void onDataChanged() {
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public T getItem(int pos) {
		// Returns null only when the list is empty. For a non-empty list, an out-of-range pos
		// still throws.
		return items.size() > 0 ? items.get(pos) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the row position, so a row's id changes after a remove or a sort.
		return position;
	}


	public void onClick(DialogInterface dialog, int which) {
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Only the position is forwarded; parent, view and id are dropped.
		handleItemClick(position);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true marks the long press as consumed, so the widget does not also fire a
		// click for it.
		setSelectedPosition(position);
		return true;
	}
	
	

	/**
	 * 设置用户在列表框中选择某一项的位置
	 * @param position
	 */
	protected void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * 添加指定的数据集合到adapter中
	 * @param newItems,要添加的新集合
	 */
	public void addItems(List<T> newItems){
		// Appends without clearing and keeps duplicates: [a, b] plus [b, c] gives [a, b, b, c].
		setItems(newItems, false);
	}	
	
	/**
	 * 添加数据集合到adapter中，clearPrevious为true时先清空原先的集合
	 * @param newItems
	 * @param clearPrevious
	 */
	public void setItems(List<T> newItems, boolean clearPrevious ){
		// A null list is ignored entirely, so setItems(null, true) keeps the old rows rather than
		// clearing them.
		if(newItems != null){
			if(clearPrevious ){
				items.clear();
			}
			items.addAll(newItems);
			AppLog.logWarn(TAG, "The size of holders is " + items.size());
		}
	}
	
	/**
	 * 判断adapter里边的数据集合是否不为空。
	 * @return
	 */
	public boolean hasItems() {
		return items != null && items.size() > 0;
	}

	 /**
	  * 对指定的数据集合序列items进行排序
	   * @param comparator,比较器
	  */
	public void sortItems( Comparator<T> comparator ){
		// Sorts the backing list in place. Row positions and so getItemId values change with it.
		Collections.sort(items, comparator);
	}
}
