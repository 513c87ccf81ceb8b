/*
 * Checks that JsonDecoder turns JSON text into the app's response types. A nested object body
 * becomes a ModelResponse, an array body a List of Document, an empty body null, and "{}" an empty
 * HomeStructureResponse. Every test goes through the two helpers, so the decoder gets a plain
 * Class for object bodies and a parameterized List type for array bodies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.reflect.TypeParameter;
import com.google.common.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Decoding as HttpManager does it: a Gson JsonReader over the body, the response class or the
 * list type built with Guava's TypeToken.
 */
public class JsonDecoderTest {

    /**
     * Builds a fresh JsonReader for each call; T is inferred from the assignment at each call
     * site, so the tests write no casts.
     */
    private static <T> T decode(String json, Type type) {
        return new JsonDecoder().decode(new JsonReader(new StringReader(json)), type);
    }

    /**
     * The anonymous TypeToken subclass keeps List<E> at runtime, and where() puts the given class
     * in place of E, so listOf(Document.class) yields List<Document> and the decoder can learn the
     * element class.
     */
    private static <E> Type listOf(Class<E> itemClass) {
        return new TypeToken<List<E>>() {
        }.where(new TypeParameter<E>() {
        }, itemClass).getType();
    }

    @Test
    public void modelResponseKeepsNestedBlocksAndLeavesAbsentKeysEmpty() {
        String json = "{\"newsCount\":{\"unreadCount\":7},"
                + "\"safeList\":{\"safes\":[{\"safeID\":\"bu-home\",\"docSafeID\":{\"value\":\"DS-1\",\"attribute\":\"DOCSAFE_ID\"}}]},"
                + "\"labels\":[{\"id\":\"lbl-1\",\"colorCode\":4,\"favorite\":true},{\"id\":\"lbl-2\"}],"
                + "\"documents\":[{\"docId\":\"doc-1\",\"accessorRoleIDs\":[\"fld-1\",\"lbl-1\"],\"unknownKey\":{\"nested\":[1,2]}}],"
                + "\"authorizedUsers\":[{\"userID\":\"u-1\",\"rights\":[{\"roleID\":\"fld-1\",\"hasExtraAuthorization\":true}]}]}";

        // The JSON keys accessorRoleIDs, docSafeID and authorizedUsers are read back through
        // getRoleIds, getDocSafeId and getMemberships, so these asserts also cover the
        // key-to-field mapping; unknownKey with its nested array must be skipped without an error.
        ModelResponse model = decode(json, ModelResponse.class);

        assertEquals(Integer.valueOf(7), model.getNewsCount().getUnreadCount());
        assertEquals("DS-1", model.getSafeList().getSafes().get(0).getDocSafeId().getValue());
        assertEquals(Arrays.asList("fld-1", "lbl-1"), model.getDocuments().get(0).getRoleIds());
        assertEquals("fld-1", model.getMemberships().get(0).getRights().get(0).getRoleId());
        // absent keys: null where boxed, the default where primitive; blocks that were not requested stay null
        assertNull(model.getLabels().get(1).getColor());
        assertFalse(model.getLabels().get(1).isFavorite());
        // revision is absent from doc-1 here but set in the array test below, so both the missing
        // and the present case of that field are checked.
        assertNull(model.getDocuments().get(0).getRevision());
        assertNull(model.getPasswords());
        assertNull(model.getNotificationCount());
    }

    @Test
    public void arrayBodiesDecodeAsListsAndEmptyBodiesAsNothing() {
        List<Document> documents = decode("[{\"docId\":\"doc-1\",\"revision\":2},{\"docId\":\"doc-2\"}]", listOf(Document.class));

        assertEquals(2, documents.size());
        assertEquals(Integer.valueOf(2), documents.get(0).getRevision());
        // An empty body gives null instead of throwing, here with ErrorResponse as the target.
        assertNull(decode("", ErrorResponse.class));

        // a home structure without lists is the "nothing offline" answer
        HomeStructureResponse nothing = decode("{}", HomeStructureResponse.class);
        // getLabels on the empty structure still returns an empty list, not null.
        assertTrue(nothing.isEmpty());
        assertTrue(nothing.getLabels().isEmpty());
    }
}
