// Stand-in for the Facebook Android SDK 3.x model.GraphUser.
package com.facebook.model;

import java.util.Map;

public class GraphUser extends GraphObject {

	public GraphUser(Map<String, Object> fields) {
		super(fields);
	}

	public String getFirstName() {
		return (String) getProperty("first_name");
	}

	public String getLastName() {
		return (String) getProperty("last_name");
	}
}
