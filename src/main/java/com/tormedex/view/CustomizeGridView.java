/*
 * Lays out category entries as a grid of text cells built from nested LinearLayouts: one
 * horizontal layout per row, with separator lines between cells and between rows. setDate stores
 * the list and grid size and calls populateGrid, which rebuilds every child from scratch. A tap on
 * a cell goes to handleItemClick, which opens a page chosen by the entry's superType and type. For
 * monthly entries it runs a request instead, and the result reaches ObserverAction. When there are
 * more entries than cells, the last cell can become a "更多" cell.
 */
package com.tormedex.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedex.activity.BookstoreCategoryDirecActivity;
import com.tormedex.activity.ClassifyMoreActivity1;
import com.tormedex.activity.MonthlyPayCategoryActivity;
import com.tormedex.activity.SpecialTopicActivity;
import com.tormedex.bean.ClassificationTypeResBeanInfoNew;
import com.tormedex.dialog.LoadingDialog;
import com.tormedex.pay.Observer;
import com.tormedex.pay.mapping.UtilDalreren;
import com.tormedex.skin.DzSeperateLine;
import com.tormedex.skin.DzTextView;
import com.tormedex.util.ReaderUtils;
import com.tormedex.pay.bean.Action;
import com.melroro.R;
import com.iss.util.DensityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义grid view
 *
 */
public class CustomizeGridView extends LinearLayout {

    /**
     * Used when setDate gets a non-positive count; a valid count replaces it for all later calls.
     */
    private int columnCount = 3; // 默认3列
    private int rowCount = 3; // 默认3行
    /**
     * Raw list whose elements are all cast to ClassificationTypeResBeanNew, so any other element
     * type throws ClassCastException when it is read.
     */
    private List dataList;
    Context context;

    public CustomizeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomizeGridView(Context context) {
        super(context);
        this.context = context;
    }

    private void populateGrid() {
        // A null or empty list clears cells from an earlier call and returns.
        if (dataList == null || dataList.size() <= 0) {
            removeAllViews();
            return;
        }
        removeAllViews();
        int count = dataList.size();
        int childCount = 0;
        // The number of rows is the entry count divided by columnCount, rounded up and capped at
        // rowCount. With 3 columns and 3 rows, 7 entries give 7 / 3 + 1 = 3 rows, 6 give 2 rows,
        // and 12 hit the cap of 3.
        if (count >= rowCount * columnCount) {
            childCount = rowCount;
        } else {
            if (count % columnCount == 0) {
                childCount = count / columnCount;
            } else {
                childCount = count / columnCount + 1;

            }
        }

        for (int i = 0; i < childCount; i++) {
            LinearLayout linearLayout = createRowLayout();
            int defaultIndex = 0;
            for (int j = 0; j < columnCount; j++) {

                // The index runs row by row: in a 3-column grid, row 1 column 2 is 3 * 1 + 2 = 5.
                defaultIndex = columnCount * i + j;
                final TextView button = createTextView();
                // The last cell changes role only when entries outnumber cells. With 12 entries in
                // a 3x3 grid, index 8 reads the superType of the ninth entry: "4" or "3" shows
                // "更多", and any other value leaves the cell blank but still clickable. With
                // exactly 9 entries, index 8 shows the ninth name as usual.
                if (count > rowCount * columnCount && defaultIndex == (rowCount * columnCount - 1)) {
                    String superType = ((ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew)dataList.get(defaultIndex)).superType;
                    if ("4".equals(superType) || "3".equals(superType)) {
                        button.setText("更多");
                        button.setTextColor(getResources().getColor(R.color.classify_more));
                    }
                } else {
                    if (defaultIndex < count) {
                        String hotSpecial = ((ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew)dataList.get(defaultIndex)).getIsHot();
                        button.setText(((ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew)dataList.get(defaultIndex)).typeName);
                        // isHot "1" gives the name the same highlight color as the more cell.
                        if (!TextUtils.isEmpty(hotSpecial) && hotSpecial.equals("1")) {
                            button.setTextColor(getResources().getColor(R.color.classify_more));
                        } else {
                            button.setTextColor(getResources().getColor(R.color.black_classify));
                        }
                    } else {
                        // Cells past the end of a short list fill out the last row: with 4 entries
                        // and 3 columns, indexes 4 and 5 are disabled, blank and get no listener.
                        button.setEnabled(false);
                        button.setText("");
                        button.setTextColor(0xffffffff);
                    }
                }

                if (defaultIndex < count) {
                    // Copied into a final local because defaultIndex changes on each loop step and
                    // the listener must keep this cell's index.
                    final int index = defaultIndex;
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleItemClick(index);
                        }
                    });
                }
                linearLayout.addView(button);
                // Separators go only between cells, so a 3-column row holds 5 children.
                if (j < columnCount - 1) {
                    View column = createColumnSeparator();
                    linearLayout.addView(column);
                }
            }
            addView(linearLayout);

            // No separator follows the last row.
            if (i != childCount - 1) {
                View row = createRowSeparator();
                addView(row);
            }
        }
    }

    /**
     * 处理 item的点击事件
     */
    final void handleItemClick(final int index) {
        // Nothing happens for an empty superType or for any superType other than "3", "4" and "5".
        // Within "4" and "5", a type other than "1" or "2" also does nothing.
        ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew bean = (ClassificationTypeResBeanInfoNew.ClassificationTypeResBeanNew) dataList
                .get(index);
        final String typeFlag = bean.getType();
        final String superId = bean.getBookSuperId();
        final String superType = bean.getSuperType();
        String superName = bean.getBookSuperName();
        String name = bean.getTypeName();
        final String Id = bean.getTypeId();
        if (TextUtils.isEmpty(superType)) {
            return;
        }
        if (superType.equals("4") || superType.equals("5")) {
            // The last cell of an overflowing grid, which shows "更多", opens the more page for
            // superType "4".
            if (dataList.size() > rowCount * columnCount && index == (rowCount * columnCount - 1) && superType.equals("4")) { // 最后一格为“更多”

                Intent intent = new Intent(context, ClassifyMoreActivity1.class);
                intent.putExtra("bookSuperId", superId);
                intent.putExtra("title", superName);
                context.startActivity(intent);
            } else if (!TextUtils.isEmpty(typeFlag) && typeFlag.equals("1")) {
                Intent intent = new Intent(context, BookstoreCategoryDirecActivity.class);
                intent.putExtra("bookTypeId", Id);
                intent.putExtra("title", name);
                intent.putExtra("listType", "20");
                context.startActivity(intent);
            } else if (!TextUtils.isEmpty(typeFlag) && typeFlag.equals("2")) {
                Intent intent = new Intent(context, SpecialTopicActivity.class);
                intent.putExtra("id", Id);
                intent.putExtra("title", name);
                context.startActivity(intent);
            }
        } else if (superType.equals("3")) {// 包月专区
            // For superType "3" the last cell of an overflowing grid opens the monthly-pay category page.
            if (dataList.size() > rowCount * columnCount && index == (rowCount * columnCount - 1)) {// 最后一格为“更多”
                Intent intent = new Intent(context, MonthlyPayCategoryActivity.class);
                context.startActivity(intent);
            } else {
                // The user cannot dismiss the dialog, so it stays until
                // ObserverAction.runPayResult dismisses it.
                final LoadingDialog progressDialog = new LoadingDialog(context);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The request carries the entry's typeId as "nid" and uses the ordinal of
                // MONTH_DETAIL as its code.
                Map map = new HashMap();
                map.put("nid", Id);
                Observer observer = new Observer(context, new ObserverAction(Id, name, progressDialog), Action.MONTH_DETAIL);
                UtilDalreren.getDefault(context).executeByCode(context, map, Action.MONTH_DETAIL.ordinal(), observer);
            }
        }
    }

    /**
     * Callback for the monthly detail request; it holds the entry's id and name for opening the
     * detail page, and the dialog to close.
     */
    class ObserverAction implements Observer.ObserverAction {

        private String id;
        private String name;
        private LoadingDialog progressDialog;

        public ObserverAction(String id, String name, LoadingDialog progressDialog) {
            this.id = id;
            this.name = name;
            this.progressDialog = progressDialog;
        }

        @Override
        public void runPayResult(int errorCode, String codeContent, String payCode,
                                 String payOrderId, boolean orderSuccess,
                                 boolean isLocalOrder, boolean isLocalCache) {
            // Only errorCode 0 opens the detail page, with isLocalCache passed along; the dialog
            // is dismissed on every result.
            if (errorCode == 0) {
                ReaderUtils.toMonthDetailPage(context, id, name, isLocalCache);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * 创建TextView
     */
    private TextView createTextView() {
        // Width 0 with weight 1 gives each cell an equal share of the row, and the END ellipsis
        // shortens long names.
        TextView textView = new DzTextView(context, true, 12);
        textView.setEllipsize(TruncateAt.END);
        int left = DensityUtils.dip2px(context, 5);
        int padding = DensityUtils.dip2px(context, 10);
        textView.setPadding(left, padding, left, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * 创建行布局
     */
    private LinearLayout createRowLayout() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.CENTER);
        return linearLayout;
    }

    /**
     * 创建行和行的分割线
     */
    private View createRowSeparator() {
        DzSeperateLine view = new DzSeperateLine(context);
        // The 0.7dp thickness is converted to pixels and then truncated by the int cast.
        int adjustHeight = (int) DensityUtils.dip2pxFloat(context, 0.7f);
        view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, adjustHeight));
        return view;
    }

    /**
     * 创建列和列的分割线
     */
    private View createColumnSeparator() {
        DzSeperateLine view = new DzSeperateLine(context);
        int adjustHeight = (int) DensityUtils.dip2pxFloat(context, 0.7f);
        // Same thickness as the row line, but used as the width so the line runs vertically.
        view.setLayoutParams(new AbsListView.LayoutParams(adjustHeight, LayoutParams.FILL_PARENT));
        return view;
    }

    /**
     * 设置数据源
     *
     * @param dataList
     * @param columnCount
     * @param rowCount
     */
    public void setDate(List dataList, int columnCount, int rowCount) {

        this.dataList = dataList;
        // Counts of zero or less are ignored and the earlier value stays, which is 3 by default.
        if (columnCount > 0) {
            this.columnCount = columnCount;
        }
        if (rowCount > 0) {
            this.rowCount = rowCount;
        }
        populateGrid();
    }
}
