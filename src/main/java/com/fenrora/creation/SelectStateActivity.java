/*
 * Shows a two-row choice between false and true for ProductionActivity's state or visibility
 * setting. onCreate reads "Title" and "CurrentState", then loadView builds the screen, and
 * initViews picks the row labels by title and shows the icon for the current value. Row taps only
 * change the local value. The top-bar "完成" button returns it as "CurrentState" with result 102 for
 * the state title or 103 otherwise, matching ProductionActivity's onActivityResult branches.
 */
package com.fenrora.creation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;
import com.fenrora.res.ThemeManager;

public class SelectStateActivity extends AbsActivity {
    private String title;
    private boolean currentState;
    private ImageView onIcon, offIcon;

    private void initViews() {
        RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.select_item_rl1);
        RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.select_item_rl2);
        TextView tv1 = (TextView) findViewById(R.id.select_item_name1);
        offIcon = (ImageView) findViewById(R.id.select_item_off);
        TextView tv2 = (TextView) findViewById(R.id.select_item_name2);
        onIcon = (ImageView) findViewById(R.id.select_item_on);
        View line1 = findViewById(R.id.select_item_line1);
        View line2 = findViewById(R.id.select_item_line2);
        // Any title other than "作品状态" gets the not-public and public labels.
        if ("作品状态".equals(title)) {
            tv1.setText("连载中");
            tv2.setText("已完结");
        } else {
            tv1.setText("不公开");
            tv2.setText("公开");
        }
        if (currentState) {
            offIcon.setVisibility(View.GONE);
            onIcon.setVisibility(View.VISIBLE);
        } else {
            offIcon.setVisibility(View.VISIBLE);
            onIcon.setVisibility(View.GONE);
        }
        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);

        ThemeManager.setBackgroundBgColor(rl1);
        ThemeManager.setBackgroundBgColor(rl2);
        ThemeManager.setDarkText(tv1);
        ThemeManager.setDarkText(tv2);
        ThemeManager.setLineBackground(line1);
        ThemeManager.setLineBackground(line2);
    }

    @Override
    protected void loadView() {
        setContentView(R.layout.creation_select_state_activity);
        setTitle(title);
        setThreeTopBarTitle("完成");
        initViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Row 1 stands for false (连载中 or 不公开) and row 2 for true, in both modes.
            case R.id.select_item_rl1:
                offIcon.setVisibility(View.VISIBLE);
                onIcon.setVisibility(View.GONE);
                currentState = false;
                break;
            case R.id.select_item_rl2:
                offIcon.setVisibility(View.GONE);
                onIcon.setVisibility(View.VISIBLE);
                currentState = true;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        // Both extras must be read before loadView, since initViews uses them; a missing state
        // defaults to false.
        currentState = intent.getBooleanExtra("CurrentState", false);
        loadView();
    }

    @Override
    protected void onTopThreeBarClick(View v) {
        super.onTopThreeBarClick(v);
        Intent intent = new Intent(this, ProductionActivity.class);
        intent.putExtra("CurrentState", currentState);
        // The result code, not the extras, tells the caller which setting this answer belongs to.
        if ("作品状态".equals(title)) {
            setResult(102, intent);
        } else {
            setResult(103, intent);
        }
        finish();
    }

    @Override
    public void setViewColor() {
    }
}
