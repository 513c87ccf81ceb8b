package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Document;
import unnamed.Folder;
import unnamed.HomeStructureResponse;
import unnamed.JsonDecoder;
import unnamed.Label;
import unnamed.RobotConnection;
import unnamed.Safe;
import unnamed.Tag;
import unnamed.User;

/**
 * What the offline session stores: decoded entities written and read back as the robot tasks and
 * the offline sync do it.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotDatabaseHelperTest {

    private final RobotDatabaseHelper helper = new RobotDatabaseHelper(RuntimeEnvironment.getApplication());

    private static <T> T decode(String json, Class<T> type) {
        return new JsonDecoder().decode(new JsonReader(new StringReader(json)), type);
    }

    @After
    public void tearDown() {
        helper.close();
    }

    @Test
    public void offlineSessionEntitiesSurviveTheRoundTrip() throws Exception {
        User user = decode("{\"identifier\":\"u-1\",\"userId\":\"u-1\",\"mobile\":\"+49170\",\"agbAreAccepted\":true}", User.class);
        Safe safe = decode("{\"safeID\":\"bu-home\",\"buid\":\"bu-home\",\"homeBU\":true,\"safeCryptoMode\":\"mc\","
                + "\"docSafeID\":{\"value\":\"DS-1\",\"attribute\":\"DOCSAFE_ID\"}}", Safe.class);
        HomeStructureResponse offline = decode("{"
                + "\"documents\":[{\"docId\":\"doc-1\",\"title\":\"Policy\",\"revision\":3,\"accessorRoleIDs\":[\"fld-1\",\"lbl-1\"],"
                + "\"groupID\":\"grp-1\",\"connectionIds\":[\"tpl-1\"],\"unread\":true,\"availableOffline\":true}],"
                + "\"folders\":[{\"id\":\"fld-1\",\"name\":\"Bills\"}],"
                + "\"labels\":[{\"id\":\"lbl-1\",\"name\":\"Favourites\",\"colorCode\":11,\"favorite\":true}],"
                + "\"groups\":[{\"id\":\"grp-1\",\"name\":\"Car\",\"group\":\"fld-1\"}]}", HomeStructureResponse.class);
        offline.getFolders().get(0).setPosition(4);
        RobotConnection connection = new RobotConnection();
        connection.setSafeIdAlias("DS-1");
        connection.setRobotUserId("robot-1");
        connection.setRobotToken("encrypted-token");

        helper.createOrUpdate2(user, User.class);
        helper.createOrUpdateAll(Arrays.asList(safe), Safe.class);
        helper.createOrUpdateAll(offline.getDocuments(), Document.class);
        helper.createOrUpdateAll(offline.getFolders(), Folder.class);
        helper.createOrUpdateAll(offline.getLabels(), Label.class);
        helper.createOrUpdateAll(offline.getFolders2(), Tag.class);
        helper.createOrUpdate2(connection, RobotConnection.class);

        User storedUser = helper.getDao(User.class).queryForAll().get(0);
        assertEquals("u-1", storedUser.getUserId());
        assertEquals("+49170", storedUser.getMobile());
        assertTrue(storedUser.isAgbAccepted());

        // only the alias value of the safe's AttributeKey is kept in the row
        Safe storedSafe = helper.findById("bu-home", Safe.class);
        assertEquals("DS-1", storedSafe.getDocSafeId().getValue());
        assertTrue(storedSafe.isHomeBu());
        assertEquals("mc", storedSafe.getSafeCryptoMode());

        Document storedDocument = helper.findById("doc-1", Document.class);
        assertEquals(Arrays.asList("fld-1", "lbl-1"), storedDocument.getRoleIds());
        assertEquals(Arrays.asList("tpl-1"), storedDocument.getConnectionIds());
        assertEquals(Integer.valueOf(3), storedDocument.getRevision());
        assertEquals("grp-1", storedDocument.getGroupId());
        assertTrue(storedDocument.isUnread());
        assertTrue(storedDocument.isAvailableOffline());
        assertFalse(storedDocument.isOpened());

        assertEquals(4, helper.findById("fld-1", Folder.class).getPosition());
        Label storedLabel = helper.findById("lbl-1", Label.class);
        assertEquals(Integer.valueOf(11), storedLabel.getColor());
        assertTrue(storedLabel.isFavorite());
        assertEquals("fld-1", helper.findById("grp-1", Tag.class).getFolderId());

        RobotConnection storedConnection = helper.findById("DS-1", RobotConnection.class);
        assertEquals("robot-1", storedConnection.getRobotUserId());
        assertEquals("encrypted-token", storedConnection.getSessionToken());
    }

    @Test
    public void aNewRevisionReplacesItsRowAndARecreatedTableIsEmpty() throws Exception {
        helper.createOrUpdateAll(Arrays.asList(decode("{\"docId\":\"doc-1\",\"revision\":1}", Document.class),
                decode("{\"docId\":\"doc-2\",\"revision\":1}", Document.class)), Document.class);
        helper.createOrUpdate2(decode("{\"docId\":\"doc-1\",\"revision\":2,\"accessorRoleIDs\":[]}", Document.class), Document.class);

        List<Document> stored = helper.getDao(Document.class).queryForAll();
        assertEquals(2, stored.size());
        assertEquals(Integer.valueOf(2), helper.findById("doc-1", Document.class).getRevision());
        assertTrue(helper.findById("doc-1", Document.class).getRoleIds().isEmpty());

        helper.recreateTable(Document.class);
        assertTrue(helper.getDao(Document.class).queryForAll().isEmpty());
    }
}
