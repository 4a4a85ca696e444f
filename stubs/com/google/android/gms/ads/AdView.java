// Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView), which is
// not available here. It is a plain View the activity can lay out; no ad is ever fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	// No ads are fetched.
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
