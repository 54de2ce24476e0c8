/*
 * Host stand-in (Robolectric): lets the real android.widget.TabHost run. Robolectric's own
 * ShadowTabHost only records tab specs, so no tab activity would ever be created.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
