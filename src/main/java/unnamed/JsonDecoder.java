package unnamed;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Fills payload classes from JSON through their private fields. A field's key is its JsonField
 * name, else the field name; unknown keys are skipped, missing keys leave boxed fields null and
 * primitives at their default. An empty document gives null.
 */
public final class JsonDecoder {

	/**
	 * Built once, and the naming strategy applies to every class it decodes, nested payloads
	 * included.
	 */
	private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
		@Override
		public String translateName(Field field) {
			JsonField jsonField = field.getAnnotation(JsonField.class);
			// Without the annotation the Java field name is the key; for example, a field named
			// userId reads the key userId.
			return jsonField != null ? jsonField.name() : field.getName();
		}
	}).create();

	/**
	 * Decodes the next value of the reader as the given type, a payload class or a list type.
	 */
	public <T> T decode(JsonReader reader, Type type) {
		// The reader is not closed here; the caller keeps ownership of it.
		return GSON.fromJson(reader, type);
	}
}
