/*
 * Turns any value into a JSON string with one shared Jackson mapper, logging and swallowing
 * failures.
 */
package com.el.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    public static String toJsonOrEmpty(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            log.error("[CORE-JSON] cannot write {}: {}", value, e.getMessage());
            // An empty string marks failure; valid JSON output is never empty, so callers can test
            // for it.
            return "";
        }
    }

}
