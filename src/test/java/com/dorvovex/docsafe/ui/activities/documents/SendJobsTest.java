/*
 * Tests the three send screens reached from a document's details. open() signs in, shows the
 * details for doc-policy, taps a button, checks the request code and builds the started screen by
 * hand. confirms() hands that screen's result code and intent back to the details and waits for
 * the confirmation text. The details and started fields carry state from open to confirms, so
 * confirms must follow open in the same test. Afterwards each test reads what StandIn.backend()
 * recorded, except the comparator test, which uses no screen.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.services.provider.StandIn.shows;
import static com.dorvovex.docsafe.services.provider.StandIn.tapText;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.DocsafeBackend;
import unnamed.RecipientComparator;
import unnamed.Recipient;
import unnamed.Template;

/** Jobs 5 to 7: forward to another safe, send a secure link, order a fax; the details screen confirms each. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void stopStandIn() {
        StandIn.stop();
    }

    /**
     * Both are set by open and read by confirms. They are per instance, so each test's own open
     * must come first.
     */
    private DocumentDetailActivity details;
    private ShadowActivity.IntentForResult started;

    /** The details of the policy, its button tapped; returns the screen it starts, with its session loaded. */
    private <A extends Activity> A open(int button, Class<A> screen, int requestCode) throws Exception {
        StandIn.appLogin();
        details = details("doc-policy").get();
        details.findViewById(button).performClick();
        started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        A activity = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Tests send by clicking the toolbar, so it must have a listener before the screen is
        // returned.
        await(() -> activity.findViewById(R.id.toolbar).hasOnClickListeners());
        return activity;
    }

    /** The screen's result goes back to the details, which confirm with the text. */
    private void confirms(Activity screen, String text) throws InterruptedException {
        await(screen::isFinishing);
        // Result code and intent pass through unchanged, so the details see whatever the screen
        // set, a cancellation included.
        shadowOf(details).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> shows(details, text));
    }

    @Test
    public void forwardSuggestsLooksUpTheSafeAndSendsToTheChosenRecipient() throws Exception {
        DocumentForwardActivity forward = open(R.id.document_forward_button, DocumentForwardActivity.class, 723);
        EditText search = (EditText) forward.findViewById(R.id.search_edit);
        ConnectivityManager network = forward.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null); // a failed search does not hold back the next
        search.setText("kr");
        StandIn.confirm(forward, true);
        // The network is restored before the next query, which must then bring up the suggestion.
        shadowOf(network).setActiveNetworkInfo(connected);
        search.setText("kraus");
        await(() -> shows(forward, "Bernd Kraus"));

        tapText(forward.findViewById(R.id.suggestions_list), "Bernd Kraus");
        String kraus = forward.getString(R.string.generic_safe_owned_by, "Bernd Kraus, Hamburg");
        // Tapping a suggestion looks up the safe. The owner line appearing and the toolbar turning
        // enabled mark the lookup done.
        await(() -> shows(forward, kraus) && forward.findViewById(R.id.toolbar).isEnabled());
        // a reload keeps the looked-up recipient, which the relation flows also hold, once
        StandIn.loadSession();
        assertEquals(1, ((RecyclerView) forward.findViewById(R.id.recipient_list)).getAdapter().getItemCount());
        tapText(forward.findViewById(R.id.recipient_list), kraus);
        forward.findViewById(R.id.toolbar).performClick();

        confirms(forward, forward.getString(R.string.document_forward_success));
        // The backend records forwards in order, so entry 0 is this test's single forward.
        DocsafeBackend.Forward sent = StandIn.backend().forwardedDocuments().get(0);
        assertEquals("doc-policy bu-kraus", sent.documentId() + " " + sent.targetSafeId());
    }

    @Test
    public void forwardListsFreeRecipientsFirstThenPendingThenBlocked() {
        List<Recipient> recipients = new ArrayList<>();
        // The names run C, B, A, so neither alphabetical order gives the expected result. Only
        // ordering by status, free before pending before blocked, does.
        for (String name : new String[] {"C blocked", "B free", "A pending"}) {
            Recipient recipient = new Recipient();
            recipient.setBuName(name);
            recipient.setRejected(name.endsWith("blocked"));
            recipient.setMustAccept(name.endsWith("pending"));
            recipients.add(recipient);
        }
        RecipientComparator.sortDescending(recipients);
        assertEquals("B free, A pending, C blocked", recipients.stream().map(Recipient::getBuName).collect(Collectors.joining(", ")));
    }

    @Test
    public void secureLinkChecksTheAddressAndSendsTheLink() throws Exception {
        SendSecureLinkActivity link = open(R.id.document_securelink_button, SendSecureLinkActivity.class, 724);
        EditText email = (EditText) link.findViewById(R.id.secure_link_email);
        email.setText("bernd.kraus@example");
        // An address without a dotted domain keeps the toolbar disabled. The full address enables
        // it.
        assertFalse(link.findViewById(R.id.toolbar).isEnabled());
        email.setText("bernd.kraus@example.org");
        assertTrue(link.findViewById(R.id.toolbar).isEnabled());
        link.findViewById(R.id.toolbar).performClick();

        confirms(link, link.getString(R.string.securelink_confirmation, "bernd.kraus@example.org"));
        DocsafeBackend.SecureLink sent = StandIn.backend().sentSecureLinks().get(0);
        assertEquals("doc-policy bernd.kraus@example.org", sent.documentId() + " " + sent.addressee());
    }

    @Test
    public void faxGoesThroughTheChosenConnectionToTheNumber() throws Exception {
        FaxDocumentActivity fax = open(R.id.document_fax_button, FaxDocumentActivity.class, 725);
        // The first connection offered is selected by default.
        assertEquals("tpl-faxline", ((Template) ((Spinner) fax.findViewById(R.id.fax_connections)).getSelectedItem()).getId());
        EditText number = (EditText) fax.findViewById(R.id.fax_recipient);
        number.setText("040123");
        // A short local number keeps sending disabled. The toolbar is not checked again after the
        // international number; the click sends.
        assertFalse(fax.findViewById(R.id.toolbar).isEnabled());
        number.setText("+494012345678");
        fax.findViewById(R.id.toolbar).performClick();

        confirms(fax, fax.getString(R.string.document_send_fax_dialogue_confirm_sending, "+494012345678"));
        DocsafeBackend.Fax sent = StandIn.backend().sentFaxes().get(0);
        // Sender number and provider come from the chosen connection, and the destination comes
        // from the entered field.
        assertEquals("doc-policy bu-faxline +49301234567 +494012345678",
                String.join(" ", sent.documentId(), sent.faxProviderBUID(), sent.senderFaxNumber(), sent.destinationFaxNumber()));
    }
}
