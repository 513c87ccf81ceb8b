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

    private static <T> T decode(String json, Type type) {
        return new JsonDecoder().decode(new JsonReader(new StringReader(json)), type);
    }

    private static <E> Type listOf(Class<E> itemClass) {
        return new TypeToken<List<E>>() {
        }.where(new TypeParameter<E>() {
        }, itemClass).getType();
    }

    @Test
    public void modelResponseKeepsNestedBlocksAndLeavesAbsentKeysEmpty() {
        String json = "{\"newsCount\":{\"unreadCount\":7},"
                + "\"safeList\":{\"safes\":[{\"safeID\":\"bu-home\",\"buid\":\"bu-home\",\"homeBU\":true,"
                + "\"docSafeID\":{\"value\":\"DS-1\",\"attribute\":\"DOCSAFE_ID\"},\"safeCryptoMode\":\"mc\"}]},"
                + "\"folders\":[{\"id\":\"fld-1\",\"name\":\"Bills\"}],"
                + "\"labels\":[{\"id\":\"lbl-1\",\"name\":\"Tax\",\"colorCode\":4,\"favorite\":true},{\"id\":\"lbl-2\",\"name\":\"Plain\"}],"
                + "\"groups\":[{\"id\":\"grp-1\",\"name\":\"Car\",\"description\":\"free text\",\"group\":\"fld-1\"}],"
                + "\"documents\":[{\"docId\":\"doc-1\",\"title\":\"Policy\",\"accessorRoleIDs\":[\"fld-1\",\"lbl-1\"],\"unread\":true,"
                + "\"unknownKey\":{\"nested\":[1,2]}}],"
                + "\"authorizedUsers\":[{\"userID\":\"u-1\",\"rights\":[{\"roleID\":\"fld-1\",\"hasExtraAuthorization\":true}]}]}";

        ModelResponse model = decode(json, ModelResponse.class);

        assertEquals(Integer.valueOf(7), model.getNewsCount().getUnreadCount());
        Safe safe = model.getSafeList().getSafes().get(0);
        assertTrue(safe.isHomeBu());
        assertEquals("DS-1", safe.getDocSafeId().getValue());
        assertEquals("DOCSAFE_ID", safe.getDocSafeId().getAttribute());
        assertEquals("Bills", model.getFolders().get(0).getName());
        assertEquals(Integer.valueOf(4), model.getLabels().get(0).getColor());
        assertTrue(model.getLabels().get(0).isFavorite());
        assertNull(model.getLabels().get(1).getColor());
        assertFalse(model.getLabels().get(1).isFavorite());
        assertEquals("fld-1", model.getTags().get(0).getFolderId());

        Document document = model.getDocuments().get(0);
        assertEquals("doc-1", document.getId());
        assertEquals(Arrays.asList("fld-1", "lbl-1"), document.getRoleIds());
        assertTrue(document.isUnread());
        assertFalse(document.isOpened());
        assertNull(document.getRevision());
        assertNull(document.getGroupId());

        RoleAssignment right = model.getMemberships().get(0).getRights().get(0);
        assertEquals("fld-1", right.getRoleId());
        assertTrue(right.isExtraAuthorization());
        // blocks that were not requested stay null
        assertNull(model.getMembers());
        assertNull(model.getTemplates());
    }

    @Test
    public void arrayBodiesDecodeAsListsAndEmptyBodiesAsNothing() {
        List<Document> documents = decode("[{\"docId\":\"doc-1\",\"revision\":2},{\"docId\":\"doc-2\"}]", listOf(Document.class));

        assertEquals(2, documents.size());
        assertEquals(Integer.valueOf(2), documents.get(0).getRevision());
        assertEquals("doc-2", documents.get(1).getId());

        ErrorResponse error = decode("{\"errorCode\":\"E1\",\"errorMessage\":\"bad\"}", ErrorResponse.class);
        assertEquals("E1", error.getErrorCode());
        assertEquals("bad", error.getErrorMessage());
        assertNull(decode("", ErrorResponse.class));

        // a home structure without lists is the "nothing offline" answer
        HomeStructureResponse nothing = decode("{}", HomeStructureResponse.class);
        assertTrue(nothing.isEmpty());
        assertTrue(nothing.getLabels().isEmpty());
    }
}
