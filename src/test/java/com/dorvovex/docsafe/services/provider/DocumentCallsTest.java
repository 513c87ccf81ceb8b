package com.dorvovex.docsafe.services.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovex.docsafe.services.preferences.UserPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Document;
import unnamed.DocumentBuilder;
import unnamed.SafeModel;

@RunWith(RobolectricTestRunner.class)
public class DocumentCallsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopBackend() {
        StandIn.stop();
    }

    @Test
    public void documentContentIsDownloadedIntoAFile() throws Exception {
        SafeModel model = StandIn.login();
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);
        api.getModel(model, Collections.singletonList("DOCUMENTS"));
        Document document = model.findDocumentById("doc-policy");
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download");

        File file = api.downloadDocumentFile(StandIn.get(UserPreferences.class), document, document.getFileName(), directory)
                .getValue().getFile();

        assertEquals(new File(directory, "policy.pdf"), file);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "backend", "content", "policy.pdf")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void uploadedDocumentIsSeenByALaterRead() throws Exception {
        SafeModel model = StandIn.login();
        DocsafeApiService api = StandIn.get(DocsafeApiService.class);
        api.getModel(model, Collections.singletonList("DOCUMENTS"));
        DocumentBuilder builder = new DocumentBuilder();
        builder.setTitle("Letter from the bank");
        builder.setComment("scanned");
        builder.setSendersBuid(model.getCurrentSafeId());
        builder.setSafeIdAlias(model.getSafeName());
        builder.setSafeIdAliasScope(model.getCurrentSafe().getDocSafeId().getAttribute());
        builder.addRoleId("fld-bills");
        builder.setFileName("letter");
        builder.setExtension("txt");
        builder.setMimeType("text/plain");
        builder.setInputStream(new ByteArrayInputStream("Dear customer, your card is on its way.".getBytes(StandardCharsets.UTF_8)));

        String documentId = api.uploadDocument(model, builder).getValue().getId();
        api.refreshDocument(model, documentId);
        Document uploaded = model.findDocumentById(documentId);

        assertEquals("Letter from the bank", uploaded.getTitle());
        assertEquals("letter.txt", uploaded.getFileName());
        assertEquals(Collections.singletonList("fld-bills"), uploaded.getRoleIds());
        assertEquals("Dear customer, your card is on its way.", api.fetchDocumentBinary(model, uploaded).getValue().getText());
    }
}
