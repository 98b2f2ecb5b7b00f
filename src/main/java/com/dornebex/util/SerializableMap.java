package com.dornebex.util;

import java.io.Serializable;
import java.util.HashMap;

/** Carries an order's map to PayActivity in an Intent. */
public class SerializableMap implements Serializable {
	private final HashMap<String, Object> map;

	public SerializableMap(HashMap<String, Object> map) {
		this.map = map;
	}

	public HashMap<String, Object> getMap() {
		return map;
	}
}
