package valvadex.agent.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class SystemInfoTest {
	/**
	 * SystemInfo maps the runtime's info response by annotation alone: every field is bound to the
	 * key that is its name with the first letter upper-cased, and it and every object type it
	 * holds skip unknown keys.
	 */
	@Test
	void bindsEveryKeyByNameAndSkipsUnknownKeysAtEveryLevel() {
		int objectTypes = 0;
		for (Field f : SystemInfo.class.getFields()) {
			String key = f.getAnnotation(JsonProperty.class).value();
			assertEquals(Character.toLowerCase(key.charAt(0)) + key.substring(1), f.getName());
			Class<?> type = f.getType();
			if (type.getPackage() == SystemInfo.class.getPackage()) {
				assertTrue(type.getAnnotation(JsonIgnoreProperties.class).ignoreUnknown(), type.getName());
				objectTypes++;
			}
		}
		assertEquals(7, objectTypes);
		assertTrue(SystemInfo.class.getAnnotation(JsonIgnoreProperties.class).ignoreUnknown());
	}
}
