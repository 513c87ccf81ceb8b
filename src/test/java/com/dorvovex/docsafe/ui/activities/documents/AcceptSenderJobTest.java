/*
 * Robolectric tests of the View button on a document that belongs to a pending relation flow.
 * Setup logs in, grants storage, opens the invoice's details and taps View, which leaves a chooser
 * dialog open. Each test taps one of three answers in that dialog. It then checks what the screen
 * started and looks the flow up again through the StandIn's API service. Setup and teardown run
 * around every test, so each answer starts from a freshly started StandIn.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.services.provider.StandIn.dialog;
import static com.dorvovex.docsafe.services.provider.StandIn.tapText;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.details;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.dorvovex.docsafe.services.provider.DocsafeApiService;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RelationFlow;
import unnamed.SafeModel;

/** Job 4: a document of a pending relation flow asks whether to receive from its sender; each answer starts from the seed. */
@RunWith(RobolectricTestRunner.class)
public class AcceptSenderJobTest {

    /**
     * Details screen of doc-invoice, built anew in setup for each test so no answer carries over
     * to the next.
     */
    private DocumentDetailActivity invoice;

    @Before
    public void openTheInvoiceAndAnswer() throws Exception {
        StandIn.start();
        StandIn.deviceStorage();
        StandIn.appLogin();
        // Granted before View is tapped, so the tap goes to the chooser instead of a permission
        // request; without the grant the details screen asks with request code 334, as the view
        // test in DocumentDetailJobsTest shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // details returns only once the activity's document has loaded, so the View click below
        // acts on a loaded document.
        invoice = details("doc-invoice").get();
        invoice.findViewById(R.id.document_view_button).performClick();
    }

    @After
    public void stopStandIn() {
        StandIn.stop();
    }

    /** The stand-in's flow of the invoice's sender, or null when there is none. */
    private RelationFlow flow() throws Exception {
        SafeModel model = StandIn.get(SessionProvider.class).getSession();
        // The fetch runs before the lookup so that the model holds the recipient flows as they
        // stand after the answer.
        StandIn.get(DocsafeApiService.class).fetchRelationFlowsAsRecipient(model);
        return model.findRecipientFlowForDocument(invoice.document);
    }

    private Intent viewed() throws InterruptedException {
        // The viewer may be started after a background step, so this waits until a start is
        // queued; reading it at once could return null.
        await(() -> shadowOf(invoice).peekNextStartedActivity() != null);
        return shadowOf(invoice).getNextStartedActivity();
    }

    @Test
    public void alwaysAcceptsTheFlowAndShowsTheDocument() throws Exception {
        tapText(dialog(invoice, "ChooserDialog"), invoice.getString(R.string.document_receive_always));
        assertEquals(Intent.ACTION_VIEW, viewed().getAction());
        assertEquals("A", flow().getRecipientsFlowAcceptanceState());
    }

    @Test
    public void onceShowsTheDocumentAndLeavesNoStandingFlow() throws Exception {
        tapText(dialog(invoice, "ChooserDialog"), invoice.getString(R.string.document_receive_once));
        assertEquals(Intent.ACTION_VIEW, viewed().getAction());
        // After Once no recipient flow for this document remains, so the lookup yields null.
        assertEquals(null, flow());
    }

    @Test
    public void neverRejectsTheFlowAndDeletesTheDocumentAfterConfirmation() throws Exception {
        tapText(dialog(invoice, "ChooserDialog"), invoice.getString(R.string.document_receive_never));
        // Never asks for confirmation first; answering yes lets the rejection and the deletion go
        // ahead and the screen finish.
        StandIn.confirm(invoice, true);
        await(invoice::isFinishing);
        assertEquals("R", flow().getRecipientsFlowAcceptanceState());
        // server turns a failed refresh into IllegalStateException, so this throw shows the
        // invoice is gone from the StandIn.
        assertThrows(IllegalStateException.class, () -> server("doc-invoice"));
    }
}
