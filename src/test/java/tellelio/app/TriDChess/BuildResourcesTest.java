/*
 * Checks under Robolectric that the packaged resources reach the app: the context carries the
 * app's package name and a non-empty version name, and the main layout inflates with mainLayout as
 * a RelativeLayout.
 */
package tellelio.app.TriDChess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources aapt packages reach the app under Robolectric: the activity's layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {
    @Test
    public void mainLayoutInflatesWithItsRelativeLayout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("tellelio.app.TriDChess", context.getPackageName());
        assertTrue(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.length() > 0);
        // Inflating with a null parent is enough to resolve R.layout.main and its ids.
        View root = LayoutInflater.from(context).inflate(R.layout.main, null);
        assertTrue(root.findViewById(R.id.mainLayout) instanceof RelativeLayout);
    }
}
