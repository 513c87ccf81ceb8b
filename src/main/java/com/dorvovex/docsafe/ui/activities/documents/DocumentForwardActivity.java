/*
 * Lets the user pick a recipient safe and forward one document to it, with a search mode for
 * finding safes that are not listed yet. onCreate binds the views and adapters and reads the
 * document id; onSessionInit depends on those views, fills the recipient list from the session's
 * sender flows and wires the listeners. Typing enters search mode, and each text change may ask
 * the name search for suggestions, with at most one request in flight, tracked by pendingQueries.
 * Picking a suggestion or pressing Enter looks the safe up and adds it to the list if sending to
 * it is allowed. The send button forwards the document to the selected recipient and, on success,
 * finishes with RESULT_OK.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.docsafe.ui.views.InterceptEditText;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

import unnamed.AttributeKey;
import unnamed.DocsafeError;
import unnamed.LoginTasks;
import unnamed.DocumentTasks;
import unnamed.Recipient;
import unnamed.RecipientAdapter;
import unnamed.RelationFlow;
import unnamed.SafeResponse;
import unnamed.SafeTasks;
import unnamed.ServiceTaskBase;
import unnamed.SuggestionAdapter;

public final class DocumentForwardActivity extends SessionBaseActivity implements TextWatcher {

    /**
     * True for animationDuration ms after search mode is entered or left; while it is set, further
     * enter and exit calls are dropped, so animations never overlap.
     */
    private boolean transitioning;
    /**
     * Whether search mode is on. Only enterSearchMode and exitSearchMode change it, and the Enter
     * key, search icon clicks and text changes read it.
     */
    private boolean searchActive;
    /**
     * Set when the first back press in search mode only hides the keyboard while suggestions are
     * visible, so the next back press leaves search mode; each search icon click resets it.
     */
    private boolean backPressHandled;

    /**
     * Read from resources in onCreate and used both for the background cross-fades and for how
     * long blockTransitions keeps its lock.
     */
    private int animationDuration;
    private View recipientHeader;
    private View layoutRoot;
    private View appBarLayout;
    private View appBar;
    private View sendButton;
    private View hintSuggestionsContainer;
    private View searchOverlay;
    private View searchHint;
    private View searchIconMagnifier;
    private View searchIconBack;
    private View searchClear;
    private RecyclerView recipientList;
    private RecyclerView suggestionsList;

    private RecipientAdapter recipientAdapter;
    private SuggestionAdapter suggestionAdapter;
    private InterceptEditText searchEdit;
    /**
     * Read from saved state when there is any, otherwise from the launching intent, and written
     * back in onSaveInstanceState under the same key.
     */
    private String documentId;

    @Inject
    private DocumentTasks forwardService;

    @Inject
    private SafeTasks safeLookup;

    @Inject
    private LoginTasks recipientSearcher;

    /**
     * Holds the query of the name search now in flight, so it has zero or one entry; while it is
     * non-empty, text changes start no new request.
     */
    private List<String> pendingQueries = new ArrayList<>(1);

    /**
     * Needs the views and adapters that onCreate set up, so it must run after onCreate.
     */
    @Override
    protected void onSessionInit() {

        // Both backgrounds must be TransitionDrawable resources, because the casts here and in
        // enter/exit search mode rely on it; cross-fade makes the first layer fade out instead of
        // staying underneath.
        layoutRoot.setBackgroundResource(R.drawable.search_bg);
        appBar.setBackgroundResource(R.drawable.search_bg);
        ((TransitionDrawable) layoutRoot.getBackground()).setCrossFadeEnabled(true);

        recipientAdapter.setRecipients(buildRecipientList());
        recipientList.setAdapter(recipientAdapter);
        suggestionsList.setAdapter(suggestionAdapter);
        suggestionsList.setHasFixedSize(true);

        // Disabling the button first stops a double send; only a failed forward re-enables it,
        // through updateSendButton, since success finishes the activity.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendButton.setEnabled(false);
                showProgress();
                // Relies on a selected recipient existing, which updateSendButton ensures by
                // hiding and disabling the button when the selection is null.
                AttributeKey safeKey = recipientAdapter.getSelectedRecipient().getSafeIdAliasKey();
                forwardService.forwardDocument(documentId, safeKey.getValue(), safeKey.getAttribute(), forwardListener);
                siteCatalystHelper.trackProcessConfirmed("forwardDocument");
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a real Enter KeyEvent with non-empty text in search mode starts a lookup;
                // IME actions that arrive without a KeyEvent return false and keep their default
                // handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (!TextUtils.isEmpty(searchEdit.getText()) && searchActive) {
                        lookupSafe(UiHelper.getTextOrNull(searchEdit));
                        return true;
                    }
                }
                return false;
            }
        });
        // The activity itself is the watcher, so every edit runs onTextChanged and
        // afterTextChanged below.
        searchEdit.addTextChangedListener(this);

        searchOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearchMode();
            }
        });

        updateRecipientHeader();
    }

    /**
     * Rebuilds the recipient list from the refreshed session's sender flows, then shows or hides
     * the header to match.
     */
    @Override
    protected void onSessionRefresh() {
        super.onSessionRefresh();
        recipientAdapter.setRecipients(buildRecipientList());
        updateRecipientHeader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_forward);
        setAppBarTitle(getString(R.string.document_forward_title));

        animationDuration = getResources().getInteger(R.integer.translation_duration);

        // Saved state comes first, so a recreated activity keeps the document id it was already
        // working on.
        if (savedInstanceState != null) {
            documentId = savedInstanceState.getString("EXTRA_DOCUMENT_ID");
        } else {
            documentId = getIntent().getStringExtra("EXTRA_DOCUMENT_ID");
        }

        recipientHeader = findViewById(R.id.recipient_header);
        recipientList = (RecyclerView) findViewById(R.id.recipient_list);
        sendButton = findViewById(R.id.toolbar);
        searchIconMagnifier = findViewById(R.id.search_icon_magnifier);
        searchIconBack = findViewById(R.id.search_icon_back);
        appBar = findViewById(R.id.appbar);
        searchOverlay = findViewById(R.id.search_overlay);
        searchEdit = (InterceptEditText) findViewById(R.id.search_edit);
        appBarLayout = findViewById(R.id.appbar_layout);
        layoutRoot = findViewById(R.id.layout_root);
        searchClear = findViewById(R.id.search_clear);
        hintSuggestionsContainer = findViewById(R.id.hint_suggestions_container);
        searchHint = findViewById(R.id.search_hint);
        suggestionsList = (RecyclerView) findViewById(R.id.suggestions_list);

        recipientAdapter = new RecipientAdapter(this, recipientList);
        recipientList.addItemDecoration(new SpacingDecoration(this));
        recipientList.setLayoutManager(new LinearLayoutManager(this));

        suggestionAdapter = new SuggestionAdapter(this, suggestionsList);
        suggestionsList.addItemDecoration(new SpacingDecoration(this));
        suggestionsList.setLayoutManager(new LinearLayoutManager(this));

        // Syncs the send button with the adapter's current selection before the session has loaded
        // any recipients.
        updateSendButton();
        siteCatalystHelper.trackProcessStarted("forwardDocument");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_DOCUMENT_ID", documentId);
    }

    /**
     * Outside search mode, a click on any search view enters it. Inside search mode, only the back
     * icon leaves it, and it also clears the text and suggestions. The flag reset restarts the
     * two-step back behaviour.
     */
    public void onSearchClicked(View v) {
        backPressHandled = false;
        if (!searchActive) {
            enterSearchMode();
        } else if (v.getId() == R.id.search_icon_back) {
            exitSearchMode();
            clearEditText(searchEdit);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button shows while the field holds any text.
        searchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        // May start a name search; searchRecipients decides whether one is already running or the
        // text is empty.
        searchRecipients(s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Non-empty text entered outside search mode switches into it; emptying the field never
        // does.
        if (!searchActive && !TextUtils.isEmpty(s)) {
            enterSearchMode();
        }
    }

    /**
     * pendingQueries is emptied before the text, so a name response still in flight only clears
     * suggestions and starts no follow-up search. Clearing the text then runs onTextChanged with
     * empty input, which hides the clear button.
     */
    public void clearEditText(View v) {
        clearSuggestions();
        searchEdit.getText().clear();
    }

    /**
     * setText runs onTextChanged and may start another name search. lookupSafe then empties
     * pendingQueries, so that response is ignored. The selection puts the cursor after the text.
     */
    public void onSuggestionPicked(String suggestion) {
        searchEdit.setText(suggestion);
        searchEdit.setSelection(suggestion.length());
        lookupSafe(suggestion);
    }

    /**
     * Starts a request only when none is in flight; text typed meanwhile is not queued. Example:
     * typing a then ab quickly sends a, skips ab; when a's names arrive, the field reads ab, so
     * onNamesReceived searches again. Empty input clears suggestions and the in-flight marker.
     */
    private void searchRecipients(CharSequence input) {

        if (pendingQueries.isEmpty() && !TextUtils.isEmpty(input)) {
            pendingQueries.add(input.toString());
            recipientSearcher.fetchNames(String.valueOf(input), searchListener);

        } else if (TextUtils.isEmpty(input)) {
            clearSuggestions();
        }
    }

    /**
     * Locks enter and exit for animationDuration ms through the main handler, so a second tap
     * during an animation is ignored instead of reversing a half-finished transition.
     */
    private void blockTransitions() {

        transitioning = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transitioning = false;
            }
        }, animationDuration);
    }

    /**
     * Dropped, not deferred, while a transition is locked. Hides the recipient views, starts the
     * forward cross-fades, focuses the field with the cursor at the end and opens the keyboard.
     */
    private void enterSearchMode() {

        if (!transitioning) {
            blockTransitions();
            searchActive = true;

            uiHelper.fadeTo(recipientList, 1.0f, 0.0f);
            uiHelper.fadeTo(recipientHeader, 1.0f, 0.0f);
            sendButton.setVisibility(View.GONE);
            uiHelper.fadeTo(searchOverlay, 0.0f, 1.0f);
            uiHelper.fadeTo(hintSuggestionsContainer, 0.0f, 1.0f);
            ((TransitionDrawable) layoutRoot.getBackground()).startTransition(animationDuration);
            ((TransitionDrawable) appBar.getBackground()).startTransition(animationDuration);
            uiHelper.flipViews(searchIconBack, searchIconMagnifier);

            searchEdit.requestFocus();
            searchEdit.setSelection(searchEdit.getText().length());
            // While suggestions are visible, the first back only hides the keyboard and the second
            // leaves search mode; without suggestions, one back press leaves.
            searchEdit.setOnBackPressListener(new InterceptEditText.BackPressListener() {
                @Override
                public void onBackPressed() {
                    if (!(suggestionsList.getVisibility() == View.VISIBLE) || backPressHandled) {
                        exitSearchMode();
                    } else {
                        backPressHandled = true;
                        uiHelper.hideKeyboard(searchEdit);
                    }
                }
            });
            uiHelper.showSoftInput(searchEdit);

            appBar.setVisibility(View.GONE);
            appBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Also dropped while locked. The header and send button are recomputed rather than simply
     * shown, because a lookup may have added a recipient or the selection may have changed.
     */
    private void exitSearchMode() {

        if (!transitioning) {
            blockTransitions();
            searchActive = false;

            uiHelper.fadeTo(recipientList, 0.0f, 1.0f);

            updateRecipientHeader();
            updateSendButton();

            uiHelper.fadeTo(searchOverlay, 1.0f, 0.0f);
            uiHelper.fadeTo(hintSuggestionsContainer, 1.0f, 0.0f);
            uiHelper.flipViews(searchIconMagnifier, searchIconBack);

            // After this, back presses in the field no longer route to exitSearchMode.
            searchEdit.setOnBackPressListener(null);

            appBar.setVisibility(View.VISIBLE);
            appBarLayout.setVisibility(View.VISIBLE);

            ((TransitionDrawable) layoutRoot.getBackground()).reverseTransition(animationDuration);
            ((TransitionDrawable) appBar.getBackground()).reverseTransition(animationDuration);

            uiHelper.hideKeyboard(searchEdit);
        }
    }

    /**
     * Clears suggestions and the in-flight marker first, so a late name response cannot reopen the
     * suggestion list; the safe details arrive in safeLookupListener.
     */
    private void lookupSafe(String safeId) {

        clearSuggestions();
        exitSearchMode();

        showProgress();
        safeLookup.loadSafeDetails(safeId, safeLookupListener);
    }

    /**
     * True only when the sender state is "P" and the recipient state is "-"; a null relation,
     * meaning no existing flow, is never pending.
     */
    private static boolean isPendingProposal(RelationFlow relation) {

        return relation != null
            && "P".equals(relation.getSendersFlowAcceptanceState())
            && "-".equals(relation.getRecipientsFlowAcceptanceState());
    }

    /**
     * && binds tighter than ||, so this reads: recipient state "S", or sender "P" together with
     * recipient "R". A null relation is not blocked.
     */
    private static boolean isSendingBlocked(RelationFlow relation) {

        if (relation == null) {
            return false;
        }

        return "S".equals(relation.getRecipientsFlowAcceptanceState())
            || "P".equals(relation.getSendersFlowAcceptanceState())
            && "R".equals(relation.getRecipientsFlowAcceptanceState());
    }

    /**
     * Keeps sender flows whose sender business unit matches the current safe's and whose recipient
     * alias differs from the session's own safe alias, so the user's own safe never appears as a
     * recipient.
     */
    private List<Recipient> buildRecipientList() {

        List<Recipient> result = new ArrayList<>();
        for (RelationFlow flow : sessionProvider.getSession().getSenderFlows()) {
            if (flow.getSenderBuId().equals(sessionProvider.getSession().getCurrentSafe().getBuId())
                && !flow.getRecipientsSafeIdAliasKey().getValue().equals(sessionProvider.getSession().getSafeIdAlias())) {

                Recipient entry = new Recipient();
                entry.setSafeIdAliasKey(flow.getRecipientsSafeIdAliasKey());
                entry.setBuName(flow.getRecipientsBuName());
                entry.setBuTown(flow.getRecipientsBuTown());
                entry.setMustAccept(isPendingProposal(flow));
                entry.setRejected(isSendingBlocked(flow));
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * The button is enabled and visible exactly when the adapter has a selection; after a failed
     * forward, this also re-enables it.
     */
    private void updateSendButton() {

        sendButton.setEnabled(recipientAdapter.getSelectedRecipient() != null);
        sendButton.setVisibility(recipientAdapter.getSelectedRecipient() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * setAlpha(1) undoes the fade to 0 applied in enterSearchMode; without it, the header would
     * become visible but stay transparent.
     */
    private void updateRecipientHeader() {

        if (recipientAdapter.getItemCount() > 0) {
            recipientHeader.setAlpha(1.0f);
            recipientHeader.setVisibility(View.VISIBLE);
        } else {
            recipientHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Emptying pendingQueries lets the next text change start a request and makes any response
     * still in flight fall into the clearing branch of onNamesReceived.
     */
    private void clearSuggestions() {

        suggestionsList.setVisibility(View.GONE);
        searchHint.setVisibility(View.VISIBLE);
        suggestionAdapter.clear();
        pendingQueries.clear();
    }

    /**
     * Public so that code outside this class can re-sync the send button with the adapter's
     * selection.
     */
    public void refreshSendButton() {
        updateSendButton();
    }

    /**
     * On error, the base handler reports the failure, the progress indicator hides and the button
     * disabled by the click is enabled again if a recipient is still selected.
     */
    private ServiceTaskBase.SuccessCallback forwardListener = new ServiceTaskBase.SuccessCallback() {
        @Override
        public void onSuccess() {
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onError(DocsafeError error) {
            DocumentForwardActivity.super.onError(error);
            hideProgress();
            updateSendButton();
        }
    };

    /**
     * A found safe is checked against the session's sender flow to it: a pending proposal or a
     * blocked flow shows an error instead of adding it. A safe with no flow passes both checks and
     * is added. A null response means not found.
     */
    private SafeTasks.RecordCallback safeLookupListener = new SafeTasks.RecordCallback() {
        @Override
        public void onRecord(SafeResponse response) {

            hideProgress();
            updateSendButton();

            if (response != null) {
                RelationFlow relation = sessionProvider.getSession().findSenderFlowByRecipientKey(response.getDocSafeId());
                Recipient recipient = new Recipient();
                recipient.setSafeIdAliasKey(response.getDocSafeId());
                recipient.setBuName(response.getSafeOwnerName());
                recipient.setBuTown(response.getSafeOwnerTown());
                recipient.setMustAccept(isPendingProposal(relation));
                recipient.setRejected(isSendingBlocked(relation));

                if (recipient.isMustAccept()) {
                    uiHelper.showStringError(R.string.document_forward_hint_proposed_relationship_not_accepted_yet,
                        DocumentForwardActivity.this);
                } else if (!recipient.isRejected()) {
                    recipientAdapter.addRecipient(recipient);
                } else {
                    uiHelper.showStringError(R.string.document_forward_hint_sending_not_allowed,
                        DocumentForwardActivity.this);
                }

            } else {
                uiHelper.showStringError(R.string.document_forward_safe_not_found, DocumentForwardActivity.this);
            }

            // The header may change from hidden to shown if this lookup added the first recipient.
            updateRecipientHeader();
        }

        @Override
        public void onError(DocsafeError error) {
            DocumentForwardActivity.super.onError(error);
            hideProgress();
            updateSendButton();
        }
    };

    private LoginTasks.NameListCallback searchListener = new LoginTasks.NameListCallback() {
        @Override
        public void onNamesReceived(List<String> names) {

            // Read before anything is cleared, so the stale-text check at the end can still
            // compare against the finished query.
            String pending = pendingQueries.isEmpty() ? null : pendingQueries.get(0);
            Ln.i("Received %s for %s", names, pending);

            if (!names.isEmpty() && !pendingQueries.isEmpty()) {
                suggestionsList.setVisibility(View.VISIBLE);
                searchHint.setVisibility(View.GONE);
                // The query given is the one that produced these names, which may differ from the
                // current field text.
                suggestionAdapter.setQuery(pendingQueries.get(0));

                // Example: 6 names show the first 5; 5 names show all 5.
                if (names.size() > 5) {
                    suggestionAdapter.setSuggestions(names.subList(0, 5));
                } else {
                    suggestionAdapter.setSuggestions(names);
                }

                pendingQueries.clear();

            } else {
                clearSuggestions();
            }

            // the text changed while the request was running: search again with the current text
            if (pending != null && !searchEdit.getText().toString().equals(pending)) {
                searchRecipients(searchEdit.getText());
            }
        }

        @Override
        public void onError(DocsafeError error) {
            // Clearing the marker on error lets the next keystroke start a new search; otherwise
            // searchRecipients would never send another request.
            DocumentForwardActivity.super.onError(error);
            pendingQueries.clear();
        }
    };
}
