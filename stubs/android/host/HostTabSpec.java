/*
 * Host stand-in (Robolectric): lets the real android.widget.TabHost.TabSpec run, so that its
 * indicator and intent content reach the real TabHost.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
}
