// Stand-in for Google Play services Api: an opaque API token for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

	public interface ApiOptions {

		interface NotRequiredOptions extends ApiOptions {
		}

		final class NoOptions implements NotRequiredOptions {
			private NoOptions() {
			}
		}
	}
}
