/*
 * Host stand-in (Robolectric): android.app.LocalActivityManager, which ActivityGroup and TabHost
 * use to run the tab activities. The real one fails inside Robolectric's ActivityThread; this one
 * builds each child with Robolectric, its parent set to the group, and hands TabHost its Window.
 * Like the real one in single mode, the child shown is resumed and the one it replaces paused.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	@RealObject
	private LocalActivityManager realObject;
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, Boolean> resumed = new LinkedHashMap<String, Boolean>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = children.get(id);
		if (currentId != null && !currentId.equals(id)) {
			pause(currentId);
		}
		currentId = id;
		if (child == null) {
			child = create(intent);
			children.put(id, child);
			resumed.put(id, true);
		} else {
			// An existing id's intent is ignored here and that child is just resumed; the real
			// manager may restart that child or deliver the intent to it.
			resume(id);
		}
		return child.get().getWindow();
	}

	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> create(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		Activity parent = ReflectionHelpers.getField(realObject, "mParent");
		ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, intent);
		// attach first, so that the parent set here is the one onCreate sees
		ReflectionHelpers.callInstanceMethod(child, "attach",
				ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
		return child.create().start().postCreate(null).resume();
	}

	private void pause(String id) {
		if (Boolean.TRUE.equals(resumed.get(id))) {
			children.get(id).pause();
			resumed.put(id, false);
		}
	}

	private void resume(String id) {
		if (Boolean.FALSE.equals(resumed.get(id))) {
			children.get(id).resume();
			resumed.put(id, true);
		}
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	/**
	 * This is empty, and saveInstanceState gives null, so no child's state is saved or restored,
	 * unlike the real manager.
	 */
	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		if (currentId != null) {
			resume(currentId);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (currentId != null) {
			pause(currentId);
		}
	}

	/**
	 * Children are never stopped here, and dispatchDestroy only pauses them, where the real
	 * manager stops and destroys them.
	 */
	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (String id : children.keySet()) {
			pause(id);
		}
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
		children.clear();
		currentId = null;
	}
}
