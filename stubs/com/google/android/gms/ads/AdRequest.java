// Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest), which is not
// available here. A request carries nothing; the stand-in AdView fetches no ads.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
