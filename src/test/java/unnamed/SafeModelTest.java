/*
 * Exercises SafeModel's lookups and access rules on data decoded from fixed JSON strings;
 * Robolectric supplies the Application the model is built with. Before every test, setUp decodes
 * MODEL and hands the current user, both safes and each list to the model through its setters.
 * Only the rights test sets permissions and memberships, so the other tests run without them. The
 * three tests cover resolving folders, labels, groups and templates, the rights behind write
 * access and sharing, and how the current safe follows a new safe list and a cancelled switch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the loaded safe that the screens rest on, on a model filled from decoded JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeModelTest {

    /**
     * Two safes in this order: the family safe with crypto mode mp first, then the home safe with
     * homeBU true and a buid that differs from its safeID; the tests rely on index 1 being the
     * home safe.
     */
    private static final String SAFES = "[{\"safeID\":\"bu-family\",\"buid\":\"bu-family\",\"buName\":\"Family\",\"homeBU\":false,"
            + "\"docSafeID\":{\"value\":\"DS-2\",\"attribute\":\"DOCSAFE_ID\"},\"safeCryptoMode\":\"mp\"},"
            + "{\"safeID\":\"bu-home\",\"buid\":\"bu-home-buid\",\"buName\":\"Home\",\"homeBU\":true,"
            + "\"docSafeID\":{\"value\":\"DS-1\",\"attribute\":\"DOCSAFE_ID\"},\"safeCryptoMode\":\"mc\"}]";

    /**
     * The three documents cover the folder cases: d-van has a folder, a label and a group; d-new
     * has no roles at all; d-tax has a label followed by two folders, fld-car before fld-bills.
     */
    private static final String MODEL = "{"
            + "\"folders\":[{\"id\":\"fld-bills\",\"name\":\"Bills\"},{\"id\":\"fld-car\",\"name\":\"Car\"}],"
            + "\"labels\":[{\"id\":\"lbl-fav\",\"name\":\"Favourites\",\"colorCode\":2,\"favorite\":true},"
            + "{\"id\":\"lbl-tax\",\"name\":\"Tax\",\"colorCode\":4}],"
            + "\"groups\":[{\"id\":\"grp-van\",\"name\":\"Van\",\"group\":\"fld-car\"},{\"id\":\"grp-bike\",\"name\":\"Bike\",\"group\":\"fld-car\"}],"
            + "\"faxConnections\":[{\"id\":\"tpl-1\",\"name\":\"Fax line\",\"senderFaxNumber\":\"+4930\"}],"
            + "\"documents\":["
            + "{\"docId\":\"d-van\",\"accessorRoleIDs\":[\"fld-car\",\"lbl-fav\"],\"groupID\":\"grp-van\"},"
            + "{\"docId\":\"d-new\",\"accessorRoleIDs\":[]},"
            + "{\"docId\":\"d-tax\",\"accessorRoleIDs\":[\"lbl-tax\",\"fld-car\",\"fld-bills\"]}]}";

    private SafeModel model;

    private static <T> T decode(String json, java.lang.reflect.Type type) {
        return new JsonDecoder().decode(new JsonReader(new StringReader(json)), type);
    }

    private static List<Safe> safes() {
        // Decodes a new array on each call, so the second setSafes in the safe test gets objects
        // distinct from those of setUp; the ArrayList copy makes the list modifiable.
        return new ArrayList<Safe>(Arrays.asList(decode(SAFES, Safe[].class)));
    }

    @Before
    public void setUp() {
        model = new SafeModel(null, RuntimeEnvironment.getApplication());
        ModelResponse response = decode(MODEL, ModelResponse.class);
        model.setCurrentUser(decode("{\"identifier\":\"u-1\",\"userId\":\"u-1\"}", User.class));
        model.setSafes(safes());
        model.setFolders(response.getFolders());
        model.setLabels(response.getLabels());
        model.setTags(response.getTags());
        model.setDocuments(response.getDocuments());
        model.setTemplates(response.getTemplates());
    }

    @Test
    public void foldersLabelsAndGroupsOfTheModelResolve() {
        // d-tax lists fld-car before fld-bills yet resolves to fld-bills, so the folder is not
        // just the first folder id in the document's list; a document without any folder gets the
        // INBOX entry.
        assertEquals("fld-bills", model.getFolderForDocument(model.findDocumentById("d-tax")).getId());
        assertEquals("INBOX", model.getFolderForDocument(model.findDocumentById("d-new")).getId());

        Document van = model.findDocumentById("d-van");
        // Only label ids count here: fld-car in d-van's list is dropped.
        assertEquals(Collections.singletonList(model.findLabelById("lbl-fav")), model.getLabelsForDocument(van));
        assertEquals(Arrays.asList("lbl-tax"), model.getLabelIds(model.findDocumentById("d-tax")));
        assertEquals("lbl-fav", model.getFavoriteLabelId());
        assertEquals(Collections.singletonList("lbl-fav"), model.getOwnRoleIds());

        // list items: a label keeps its colour, a favourite is recoloured, a group carries its folder
        assertEquals(LabelColor.DEEPSKYBLUE, model.findListItem("lbl-tax").getColor());
        // lbl-fav has a colorCode of its own but still comes out as FAVORITE, so the favourite
        // flag wins over the stored code.
        assertEquals(LabelColor.FAVORITE, model.findListItem("lbl-fav").getColor());
        RoleItem group = model.findListItem("grp-van");
        assertEquals(RoleItem.RoleItemType.GROUP, group.getRoleItemType());
        // A group item's description holds its folder id, taken from the "group" key in the JSON.
        assertEquals("fld-car", group.getDescription());
        assertEquals(RoleItem.RoleItemType.FOLDER, model.findListItem("fld-car").getRoleItemType());
        // Van comes before Bike in the JSON, but Bike is expected first, so getGroupsInFolder does
        // not keep the input order.
        assertEquals(Arrays.asList("Bike", "Van"), Arrays.asList(model.getGroupsInFolder("fld-car").get(0).getName(),
                model.getGroupsInFolder("fld-car").get(1).getName()));

        // the fax screen looks templates up by id
        assertEquals("Fax line", model.findTemplate("tpl-1").getName());
        // With one template whose name is "Fax line", a lookup by that name gives null: only the
        // id matches.
        assertNull(model.findTemplate("Fax line"));
    }

    @Test
    public void rightsDecideWriteAccessAndSharedFoldersAndLabels() {
        model.setPermissions(Arrays.asList(decode("[{\"userID\":\"u-1\",\"roleType\":\"Admin\"}]", StaticRoleAssignment[].class)));
        // u-1 holds three rights, of which only fld-bills has hasExtraAuthorization false; robot-1
        // holds lbl-fav with no flag at all.
        model.setMemberships(Arrays.asList(decode("[{\"userID\":\"u-1\",\"rights\":["
                + "{\"roleID\":\"fld-car\",\"hasExtraAuthorization\":true},"
                + "{\"roleID\":\"fld-bills\",\"hasExtraAuthorization\":false},"
                + "{\"roleID\":\"lbl-tax\",\"hasExtraAuthorization\":true}]},"
                + "{\"userID\":\"robot-1\",\"rights\":[{\"roleID\":\"lbl-fav\"}]}]", Membership[].class)));

        assertTrue(model.isAdmin());
        assertFalse(model.isSafeOwner());
        assertTrue(model.hasWriteAccess());
        // The flag decides sharing: fld-car with true is shared and fld-bills with false is not,
        // and further down fld-car without the flag leaves the list empty.
        assertEquals(Collections.singletonList(model.findFolderById("fld-car")), model.getSharedFolders());
        assertEquals(Collections.singletonList(model.findLabelById("lbl-tax")), model.getSharedLabels());
        // hasMembershipRight looks at any user's membership, not only the current user's: robot-1
        // holds lbl-fav, while lbl-tax belongs only to u-1.
        assertTrue(model.hasMembershipRight("robot-1", "lbl-fav"));
        assertFalse(model.hasMembershipRight("robot-1", "lbl-tax"));

        // without a granted right only the owner and submitter roles write
        model.setMemberships(Arrays.asList(decode("[{\"userID\":\"u-1\",\"rights\":[{\"roleID\":\"fld-car\"}]}]", Membership[].class)));
        assertFalse(model.hasWriteAccess());
        assertTrue(model.getSharedFolders().isEmpty());
        // Only the permissions change here, the memberships stay without any flag, and write
        // access returns.
        model.setPermissions(Arrays.asList(decode("[{\"userID\":\"u-1\",\"roleType\":\"Submitter\"}]", StaticRoleAssignment[].class)));
        assertTrue(model.hasWriteAccess());
    }

    @Test
    public void currentSafeFollowsNewSafeListsAndASafeChangeCanBeCancelled() {
        // The home safe is current after setUp although it is second in the list; the BU id is its
        // buid, not its safeID, and DS-1 is its alias.
        Safe home = model.getCurrentSafe();
        assertEquals("bu-home-buid", model.getCurrentSafeBuId());
        assertEquals("DS-1", model.getSafeIdAlias());
        assertTrue(model.isCurrentSafeHome());

        // a new list replaces the current safe with its fresh copy
        List<Safe> fresh = safes();
        model.setSafes(fresh);
        // assertSame shows the model now holds the new list's object, while the passing
        // assertEquals against the old instance shows Safe equality is not identity alone.
        assertSame(fresh.get(1), model.getCurrentSafe());
        assertEquals(home, model.getCurrentSafe());

        // Switching to the family safe, an mp safe, at once changes the alias and makes isMpSafe
        // true.
        model.switchSafe(fresh.get(0));
        model.setChanging(true);
        assertEquals("DS-2", model.getSafeIdAlias());
        assertTrue(model.isChanging());
        assertTrue(model.isMpSafe());

        // Cancelling restores the safe that was current before switchSafe, the fresh home copy,
        // and clears the changing flag.
        model.cancelSafeChange();
        assertSame(fresh.get(1), model.getCurrentSafe());
        assertFalse(model.isChanging());
        assertFalse(model.isMpSafe());
    }
}
