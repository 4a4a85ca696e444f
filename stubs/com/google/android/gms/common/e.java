// Stand-in for the Google Play services availability check (com.google.android.gms.common.e.a,
// as BillingHelper calls it), which is not available here. It reports the services as available
// (0), so BillingHelper runs its billing thread against the stand-in tellelio.billing, which never
// reports a purchase.
package com.google.android.gms.common;

import android.content.Context;

public final class e {
	private e() {
	}

	public static int a(Context context) {
		return 0;
	}
}
