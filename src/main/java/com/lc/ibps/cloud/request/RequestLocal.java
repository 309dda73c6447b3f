package com.lc.ibps.cloud.request;

/**
 * Holds the current request's model on its thread.
 */
public class RequestLocal {
	private static final ThreadLocal<RequestLocalModel> CURRENT = new ThreadLocal<>();

	public static void setCurrent(RequestLocalModel model) {
		CURRENT.set(model);
	}

	public static void remove() {
		CURRENT.remove();
	}
}
