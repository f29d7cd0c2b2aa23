// Stand-in for Google Play services analytics HitBuilders (event, screen view and exception hits).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds hit maps with plain keys such as type and category, not the Measurement Protocol keys
 * that the library's builders use.
 */
public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> mParams = new HashMap<String, String>();

		public EventBuilder() {
			mParams.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			mParams.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParams.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mParams.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class ScreenViewBuilder {

		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "screenview");
			return params;
		}
	}

	public static class ExceptionBuilder {

		private final Map<String, String> mParams = new HashMap<String, String>();

		public ExceptionBuilder() {
			mParams.put("type", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			mParams.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			mParams.put("fatal", Boolean.toString(fatal));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}
}
