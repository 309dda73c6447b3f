package com.lc.ibps.cloud.request;

/**
 * What the current request carries for code running on its thread.
 */
public class RequestLocalModel {
	private String ip;

	public void setIp(String ip) {
		this.ip = ip;
	}
}
