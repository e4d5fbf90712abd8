/*
 * The start's part of the host: shadows for TabActivity, TabHost and TabHost.TabSpec that
 * implement nothing, so the framework's own code runs in place of Robolectric's built-in shadows
 * (which add the tabs to a detached host) and Login's picture shows its tabs. Named in Start's
 * @Config only; the tests keep the built-in shadows.
 */
package standin.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class FrameworkTabs {

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
