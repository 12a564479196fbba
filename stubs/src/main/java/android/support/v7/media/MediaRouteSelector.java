/*
 * Keeps the categories but has no getControlCategories to read them back, unlike the library.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's media route selector: the control categories a caller asks
 * routes for. The stand-in MediaRouter reports its routes to every callback, whatever its selector.
 */
public final class MediaRouteSelector {

	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> pControlCategories) {
		mControlCategories = pControlCategories;
	}

	public static final class Builder {

		private final List<String> mControlCategories = new ArrayList<>();

		public Builder addControlCategory(String pCategory) {
			mControlCategories.add(pCategory);
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(mControlCategories));
		}
	}
}
