package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Label;
import unnamed.SafeModel;

/** Each change is read back through getModel, which replaces the cached lists with the server's. */
@RunWith(RobolectricTestRunner.class)
public class ChangeCallsTest {

    private static final List<String> BLOCKS = Arrays.asList("FOLDERS", "LABELS", "DOCUMENTS");

    @BeforeClass
    public static void startBackend() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        StandIn.stop();
    }

    @Test
    public void createdFolderIsInTheReloadedModel() throws Exception {
        SafeModel model = StandIn.login();
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);

        String folderId = api.createFolder(model, "Travel").getValue().getId();
        api.getModel(model, BLOCKS);

        assertEquals("Travel", model.findFolderByName(folderId).getName());
    }

    @Test
    public void updatedLabelIsInTheReloadedModel() throws Exception {
        SafeModel model = StandIn.login();
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);
        api.getModel(model, BLOCKS);

        api.updateLabel(model, "lbl-tax", "Tax 2025", 5);
        api.getModel(model, BLOCKS);

        Label label = model.findLabelById("lbl-tax");
        assertEquals("Tax 2025", label.getName());
        assertEquals(Integer.valueOf(5), label.getColor());
    }

    @Test
    public void deletedDocumentIsGoneFromTheReloadedModel() throws Exception {
        SafeModel model = StandIn.login();
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);
        api.getModel(model, BLOCKS);

        api.deleteDocument(model, "doc-invoice");
        api.getModel(model, BLOCKS);

        assertNull(model.findDocumentById("doc-invoice"));
        assertNotNull(model.findDocumentById("doc-policy"));
    }
}
