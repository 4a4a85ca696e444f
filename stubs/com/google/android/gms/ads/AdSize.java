// Stand-in for the Google Mobile Ads banner size (com.google.android.gms.ads.AdSize), which is not
// available here. Only the constant the activity names exists: a 320 x 50 dp banner.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize a = new AdSize(320, 50);

	public final int width;
	public final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
