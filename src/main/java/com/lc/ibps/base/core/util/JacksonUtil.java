package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.IOException;

public class JacksonUtil {
	private final static ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Reads JSON into the given type; null for blank or unparseable text.
	 */
	public static <T> T getDTO(String json, Class<T> type) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			return null;
		}
	}
}
