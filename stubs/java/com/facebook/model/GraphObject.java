// Stand-in for the Facebook Android SDK 3.x model.GraphObject: the raw fields of a Graph answer.
package com.facebook.model;

import java.util.Map;

public class GraphObject {

	private Map<String, Object> mFields;

	public GraphObject(Map<String, Object> fields) {
		mFields = fields;
	}

	public Object getProperty(String name) {
		return mFields.get(name);
	}
}
