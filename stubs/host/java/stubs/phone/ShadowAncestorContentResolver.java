/*
 * Host part (a Robolectric shadow, active in every test through robolectric.properties): Android's
 * rule for content observers. On Android an observer is told of a change to the URI it watches and
 * also of a change to any ancestor of it (ContentResolver.registerContentObserver); Robolectric's
 * ContentResolver shadow tells it of its own URI and, with notifyForDescendants, of descendants only.
 */
package stubs.phone;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Objects;

@Implements(ContentResolver.class)
public class ShadowAncestorContentResolver extends ShadowContentResolver {

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		List<String> changed = uri.getPathSegments();
		for (Object entry : ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
			Uri watched = ReflectionHelpers.getField(entry, "uri");
			ContentObserver watcher = ReflectionHelpers.getField(entry, "observer");
			List<String> path = watched.getPathSegments();
			if (watcher != observer && Objects.equals(watched.getAuthority(), uri.getAuthority())
					&& path.size() > changed.size() && path.subList(0, changed.size()).equals(changed)) {
				watcher.dispatchChange(false, uri);
			}
		}
	}
}
