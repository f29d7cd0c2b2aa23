// Stand-in for the Facebook Android SDK 3.x Response.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private GraphObject mGraphObject;

	Response(GraphObject graphObject) {
		mGraphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
