/*
 * Stand-in for the AdMob ad service's AdView. The ad service is not rebuilt here: this view fetches
 * no ads and makes no network calls. It shows a plain banner with the keywords it was given, so the
 * place of the ad on screen can be seen.
 */
package com.admob.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Activity activity) {
		super(activity);
		setBackgroundColor(Color.rgb(60, 60, 60));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		setText("Ad");
	}

	/**
	 * Only sets banner text; AdMob's AdView uses keywords for ad targeting.
	 */
	public void setKeywords(String keywords) {
		setText("Ad: " + keywords);
	}
}
