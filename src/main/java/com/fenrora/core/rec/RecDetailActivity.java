/*
 * Shows one recommendation card passed in the launching intent under the key "avrec": its title,
 * its detail text and an action button. The button is hidden when the card has no action. Tapping
 * it hands the card's action string to RecommendHelper.openAction. onCreate sets the screen title
 * first and then calls loadView to build the screen.
 */
package com.fenrora.core.rec;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.api.core.AbsActivity;

public class RecDetailActivity extends AbsActivity {

	public Button actionButton;
	public TextView titleView;
	public TextView introView;

	RecommendCard card = null;

	@Override
	protected void loadView() {
		setContentView(R.layout.rec_detail);

		// A missing extra is a hard failure here, so every later step can read card fields without
		// null checks.
		card = (RecommendCard) this.getIntent().getParcelableExtra("avrec");
		if(card == null)
			 throw new RuntimeException("card is not allowed null");

		actionButton = (Button) this.findViewById(R.id.button);
		titleView = (TextView) this.findViewById(R.id.tv_title);
		introView = (TextView) this.findViewById(R.id.tv_intro);


		// With an empty action the button is removed and never gets the listener, so openAction is
		// never reached with a string that has no colon to split on.
		if (TextUtils.isEmpty(card.action)) {
			actionButton.setVisibility(View.GONE);
		} else
			actionButton.setOnClickListener(this);

		titleView.setText(card.text);
		introView.setText(card.detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			RecommendHelper.openAction(this, card.action);
			break;
		default:
			// Clicks on any other view fall through to the base activity's handler.
			super.onClick(v);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setTitle("小A推荐");
		loadView();
	}

	@Override
	public void setViewColor() {

	}
}
