/*
 * Provides a support-request form built on the Zendesk SDK, with a description, an optional email
 * field and image attachments. onAttach builds the callbacks, onCreate rebuilds the feedback
 * configuration from the arguments and creates the upload helper, and onCreateView checks for a
 * stored identity before loading mobile settings. Those settings decide whether the email field
 * shows and whether the attachment button can be used. The send button is enabled only when the
 * description has text, uploads are finished, any visible email is valid and the device is online.
 * sendFeedback submits the text plus upload tokens, and RequestCallback either resets the form or
 * offers a retry; onDetach cancels the callbacks again.
 */
package com.valsaro.metrorbt.ui.zendesk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valsaro.metrorbt.R;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.attachment.AttachmentHelper;
import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.attachment.ZendeskBelvedereProvider;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConnector;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.Retryable;
import com.zendesk.sdk.network.SettingsHelper;
import com.zendesk.sdk.network.SubmissionListener;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.ui.EmailAddressAutoCompleteTextView;
import com.zendesk.sdk.ui.TextWatcherAdapter;
import com.zendesk.sdk.util.NetworkUtils;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Its state is shared between Android lifecycle callbacks and asynchronous SDK callbacks, so most
 * methods check for null views or menu items that may not exist yet.
 */
public class ContactUsWithZdFragment extends Fragment {

    /**
     * Argument key for the nested Bundle that carries the feedback configuration built by
     * configurationToBundle.
     */
    public static final String EXTRA_CONFIGURATION = "EXTRA_CONFIGURATION";
    public static final String EXTRA_CONFIGURATION_TAGS = "EXTRA_CONFIGURATION_TAGS";
    public static final String EXTRA_CONFIGURATION_REQUEST_SUBJECT = "EXTRA_CONFIGURATION_SUBJECT";
    public static final String EXTRA_CONFIGURATION_ADDITIONAL_INFO =
            "EXTRA_CONFIGURATION_ADDITIONAL";

    /**
     * The simple class name is used as the tag for every log line written here.
     */
    private static final String LOG_TAG = ContactUsWithZdFragment.class.getSimpleName();

    /**
     * The callbacks below are created in setUpCallbacks during onAttach and cleared in
     * tearDownCallbacks during onDetach.
     */
    private SafeZendeskCallback<CreateRequest> requestCallback;
    private BelvedereCallback<List<BelvedereResult>> imagesExtracted;
    private AttachmentContainerHost.AttachmentContainerListener attachmentContainerListener;
    private ImageUploadHelper.ImageUploadProgressListener imageUploadProgressListener;
    private SubmissionListener feedbackListener;
    /**
     * Set only when the attached context implements Retryable; it is used to offer a retry after a
     * failed settings load or a failed submission.
     */
    private Retryable retryable;

    private AttachmentContainerHost attachmentContainerHost;
    private EmailAddressAutoCompleteTextView emailEditText;
    private EditText descriptionEditText;
    private ViewGroup container;
    private ProgressBar progressBar;
    private MenuItem doneMenuItem;
    private MenuItem attachmentItem;
    /**
     * Holds the selected images and their upload state, and supplies the upload tokens sent with
     * the request.
     */
    private ImageUploadHelper imageUploadService;

    /**
     * 40 percent of the full alpha of 255, since 255 × 0.4 = 102; used for the dimmed icon of a
     * disabled menu item.
     */
    private static final int FOURTY_PERCENT_OPACITY = 102;
    private static final int FULL_OPACTITY = 255;

    /**
     * Derived from the mobile settings by isEmailFieldEnabled; when false, checkSendButtonState
     * skips email validation and sendFeedback skips updateIdentity.
     */
    private boolean isEmailFieldVisible;
    /**
     * Stays null until settings load successfully, and while it is null the send button stays
     * disabled in onCreateOptionsMenu.
     */
    private SafeMobileSettings mobileSettings;
    private SettingsHelper settingsHelper;
    private SafeZendeskCallback<SafeMobileSettings> settingsCallback;

    /**
     * Null when the fragment was created without a configuration argument, in which case
     * sendFeedback reports an error instead of sending.
     */
    private ContactZendeskFeedbackConfiguration contactZendeskFeedbackConfiguration;

    /**
     * Wraps another configuration and passes each of the three getters straight to it, with no
     * changes.
     */
    private class ContactZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {

        private final ZendeskFeedbackConfiguration mConfiguration;

        public ContactZendeskFeedbackConfiguration(ZendeskFeedbackConfiguration configuration) {
            mConfiguration = configuration;
        }

        @Override public List<String> getTags() {
            return mConfiguration.getTags();
        }

        @Override public String getAdditionalInfo() {
            return mConfiguration.getAdditionalInfo();
        }

        @Override public String getRequestSubject() {
            return mConfiguration.getRequestSubject();
        }
    }

    /**
     * Returns null rather than a fragment when configuration is null, so callers must check the
     * result.
     */
    public static ContactUsWithZdFragment newInstance(ZendeskFeedbackConfiguration configuration) {
        Bundle arguments = new Bundle();

        if (configuration == null) {
            Logger.e(LOG_TAG, "Cannot instantiate a ContactZendeskFragment with no configuration");
            return null;
        }

        // The configuration is flattened into a Bundle so it can travel in the fragment arguments,
        // and onCreate reads it back from there.
        arguments.putBundle(EXTRA_CONFIGURATION,
                configurationToBundle(configuration.getTags(), configuration.getRequestSubject(),
                        configuration.getAdditionalInfo()));

        ContactUsWithZdFragment fragment = new ContactUsWithZdFragment();
        fragment.setArguments(arguments);
        // Retaining the instance keeps fields such as imageUploadService across activity
        // recreation; this is why onCreate reuses an existing helper.
        fragment.setRetainInstance(true);

        return fragment;
    }

    private static Bundle configurationToBundle(List<String> tags, String requestSubject,
                                                String additionalInfo) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CONFIGURATION_REQUEST_SUBJECT, requestSubject);
        bundle.putString(EXTRA_CONFIGURATION_ADDITIONAL_INFO, additionalInfo);
        // putStringArrayList needs an ArrayList, so the tags are copied into one; null tags stay
        // null.
        bundle.putStringArrayList(EXTRA_CONFIGURATION_TAGS, tags == null ? null
                : new ArrayList<>(tags));
        return bundle;
    }

    /**
     * The returned object reads the bundle on every getter call rather than copying the values up
     * front.
     */
    private static ZendeskFeedbackConfiguration bundleToZendeskFeedbackConfiguration(final Bundle bundle) {
        return new ZendeskFeedbackConfiguration() {
            @Override public List<String> getTags() {
                return bundle.getStringArrayList(EXTRA_CONFIGURATION_TAGS);
            }

            @Override public String getAdditionalInfo() {
                return bundle.getString(EXTRA_CONFIGURATION_ADDITIONAL_INFO);
            }

            @Override public String getRequestSubject() {
                return bundle.getString(EXTRA_CONFIGURATION_REQUEST_SUBJECT);
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement Retryable gets no retry prompts on errors.
        if (context instanceof Retryable) {
            retryable = (Retryable) context;
        }
        // Callbacks must exist before onCreate runs, because onCreate passes
        // imageUploadProgressListener to the upload helper.
        setUpCallbacks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called, and the send and attachment
        // items would not exist.
        setHasOptionsMenu(true);

        settingsHelper = ZendeskConfig.INSTANCE.provider().uiSettingsHelper();

        // The configuration is only set up when the arguments hold the nested bundle; otherwise
        // later sends fail with an error sent to the listener.
        if (this.getArguments() != null && this.getArguments().containsKey(EXTRA_CONFIGURATION)) {
            contactZendeskFeedbackConfiguration = new ContactZendeskFeedbackConfiguration(
                    bundleToZendeskFeedbackConfiguration(
                            this.getArguments().getBundle(EXTRA_CONFIGURATION)));
        } else {
            Logger.w(LOG_TAG,
                    "No configuration passed to the fragment, this will result in no feedback" +
                            " being sent");
        }

        // On a retained instance the helper already exists, so only the progress listener is
        // swapped for the one newly built in onAttach.
        if (imageUploadService == null) {
            imageUploadService = new ImageUploadHelper(imageUploadProgressListener,
                    ZendeskConfig.INSTANCE.provider().uploadProvider());
        } else {
            imageUploadService.setImageUploadProgressListener(imageUploadProgressListener);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View fragmentView;
        // The form is only built when an identity is stored; otherwise a plain error text view
        // replaces it and all form fields stay null.
        final boolean identityPeristed = ZendeskConfig.INSTANCE.storage().identityStorage()
                .getIdentity() != null;
        if (identityPeristed) {
            fragmentView = inflater.inflate(R.layout.fragment_contact_zendesk, container, false);

            attachmentContainerHost = (AttachmentContainerHost) fragmentView.findViewById(
                    R.id.contact_fragment_attachments);
            // Passing the existing upload helper lets the attachment view show images that were
            // already selected before the view was recreated.
            attachmentContainerHost.setState(imageUploadService);
            attachmentContainerHost.setAttachmentContainerListener(attachmentContainerListener);

            emailEditText = (EmailAddressAutoCompleteTextView) fragmentView.findViewById(
                    R.id.contact_fragment_email);
            // Each edit to the email or description text re-evaluates whether sending is allowed.
            emailEditText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    checkSendButtonState();
                }
            });

            descriptionEditText = (EditText) fragmentView.findViewById(
                    R.id.contact_fragment_description);
            descriptionEditText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    checkSendButtonState();
                }
            });

            progressBar = (ProgressBar) fragmentView.findViewById(R.id.contact_fragment_progress);
            this.container = (ViewGroup) fragmentView.findViewById(
                    R.id.contact_fragment_container);

            // Shows the progress bar and starts loading settings; the settings callback later
            // hides it and reveals the container.
            preloadSettingsAndInit();
        } else {
            final TextView errorView = new TextView(inflater.getContext());
            errorView.setText(
                    "Error, please check that an identity or email address has been set");
            fragmentView = errorView;
        }

        return fragmentView;
    }

    private void preloadSettingsAndInit() {
        progressBar.setVisibility(View.VISIBLE);
        // The result arrives in settingsCallback, built in setUpCallbacks.
        settingsHelper.loadSetting(settingsCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.zendesk_contact_us_fragment_menu, menu);
        doneMenuItem = menu.findItem(R.id.fragment_contact_zendesk_menu_done);
        attachmentItem = menu.findItem(R.id.fragment_contact_zendesk_attachment);
        // The menu items are created only here, so this is the first point at which their state
        // can be set.
        updateAttachmentButtonState();

        // Settings may still be loading when the menu is built; without them,
        // mobileSettings.getContactZendeskTags in sendFeedback could not be read, so sending stays
        // disabled.
        if (mobileSettings == null || !NetworkUtils.isConnected(getActivity())) {
            disableSendButton();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Re-evaluates the send state each time the menu is prepared, so it matches the current
        // field contents.
        checkSendButtonState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_contact_zendesk_menu_done) {
            sendFeedback();
            return true;
        } else if (item.getItemId() == R.id.fragment_contact_zendesk_attachment) {
            // Opens the SDK dialog for picking an image source; the chosen files come back through
            // onActivityResult.
            ZendeskBelvedereProvider.INSTANCE.getBelvedere(getContext())
                    .showDialog(getChildFragmentManager());

            return true;
        }

        // Returning false leaves unhandled items to other handlers.
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        retryable = null;
        // Cancels the pending SDK callbacks, so no result is delivered to this fragment once it
        // has no context.
        tearDownCallbacks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sending is blocked while the picked files are extracted, and imagesExtracted re-checks
        // the state when it finishes.
        disableSendButton();

        // Belvedere turns the activity result into files and passes them to imagesExtracted.
        ZendeskBelvedereProvider.INSTANCE.getBelvedere(getContext())
                .getFilesFromActivityOnResult(requestCode, resultCode, data, imagesExtracted);
    }

    /**
     * Public hook so a host can discard attachments that were never sent before it shuts down.
     */
    public void deleteUnusedAttachmentsBeforeShutdown() {
        if (imageUploadService != null) {
            imageUploadService.deleteAllAttachmentsBeforeShutdown();
        }
    }

    /**
     * Sending needs all three conditions. For example, with description "Help", an upload still
     * running and the email hidden, isImageUploadCompleted is false and the button is disabled.
     */
    private void checkSendButtonState() {
        final boolean areCommentFieldsFilledOut =
                descriptionEditText != null && StringUtils.hasLength(descriptionEditText.getText().toString());
        final boolean isImageUploadCompleted = imageUploadService.isImageUploadCompleted();
        // When the email field is hidden, any email content is ignored and the condition passes.
        final boolean validEmailIfRequired =
                !isEmailFieldVisible || (emailEditText != null && emailEditText.isInputValid());

        // enableSendButton still refuses when there is no network, so passing all three checks is
        // not enough by itself.
        if (!areCommentFieldsFilledOut || !isImageUploadCompleted || !validEmailIfRequired) {
            disableSendButton();
        } else {
            enableSendButton();
        }
    }

    private void updateAttachmentButtonState() {
        if (shouldEnableAttachmentButton()) {
            enableAttachmentButton();
        } else {
            disableAttachmentButton();
        }
    }

    private void disableAttachmentButton() {
        if (attachmentItem != null) {
            attachmentItem.setEnabled(false);
            // The item is greyed out as well as disabled, so users can see that it cannot be used.
            attachmentItem.getIcon().setAlpha(FOURTY_PERCENT_OPACITY);
        }
    }

    /**
     * Checks network first, then whether attachments are enabled in settings, then whether a
     * camera or gallery source is available, stopping and logging at the first failure.
     */
    private boolean shouldEnableAttachmentButton() {
        if (!NetworkUtils.isConnected(getActivity())) {
            Logger.d(LOG_TAG,
                    "Ignoring enableAttachmentButton() because there is no network connection");
            return false;
        } else if (!AttachmentHelper.isAttachmentSupportEnabled(mobileSettings)) {
            Logger.d(LOG_TAG,
                    "Ignoring enableAttachmentButton() because attachment support is disabled");
            return false;
        } else if (!ZendeskBelvedereProvider.INSTANCE.getBelvedere(getContext())
                .oneOrMoreSourceAvailable()) {
            Logger.d(LOG_TAG, "Ignoring enableAttachmentButton() because we don't have permissions" +
                    " for the camera or gallery");
            return false;
        }

        return true;
    }

    /**
     * Unlike disableAttachmentButton, this also makes the item visible.
     */
    private void enableAttachmentButton() {
        if (attachmentItem != null) {
            attachmentItem.setEnabled(true);
            attachmentItem.setVisible(true);
            attachmentItem.getIcon().setAlpha(FULL_OPACTITY);
        }
    }

    /**
     * Add a listener to be notified of the ticket submission.
     */
    public void setFeedbackListener(SubmissionListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    /**
     * Call order matters: the listener is told first, the identity is updated before sending so a
     * typed email goes with the request, and the inputs are locked before the network call.
     */
    private void sendFeedback() {
        if (feedbackListener != null) {
            feedbackListener.onSubmissionStarted();
        }

        // Only a visible email field can hold input that should go into the identity.
        if (isEmailFieldVisible) {
            updateIdentity();
        }

        if (this.contactZendeskFeedbackConfiguration == null) {
            Logger.e(LOG_TAG, "Configuration is null, cannot send feedback...");

            if (feedbackListener != null) {
                feedbackListener.onSubmissionError(
                        new ErrorResponseAdapter("Configuration is null, cannot send feedback..."));
            }
        } else {
            // The inputs and attachment deletion stay locked until RequestCallback re-enables them
            // in onError or resets them in onSuccess.
            progressBar.setVisibility(View.VISIBLE);
            descriptionEditText.setEnabled(false);
            emailEditText.setEnabled(false);
            disableSendButton();
            attachmentContainerHost.setAttachmentsDeletable(false);

            // The connector combines the fragment configuration with the Contact Zendesk tags
            // taken from the loaded mobile settings.
            ZendeskFeedbackConnector feedbackConnector =
                    ZendeskFeedbackConnector.defaultConnector(getActivity(),
                            this.contactZendeskFeedbackConfiguration,
                            mobileSettings.getContactZendeskTags());

            // The upload tokens link the already uploaded images to the new request.
            feedbackConnector.sendFeedback(descriptionEditText.getText().toString(),
                    imageUploadService.getUploadTokens(), requestCallback);
        }
    }

    /**
     * Replaces the stored anonymous identity with a new one that carries the typed email; any
     * other identity type is left as it is.
     */
    private void updateIdentity() {
        Logger.d(LOG_TAG, "Updating existing anonymous identity with an email address");
        final Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
        final String enteredEmail = emailEditText.getText().toString();

        if (identity != null && identity instanceof AnonymousIdentity) {
            final AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;
            final AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();

            // The typed text is used as given; isInputValid was already required before the send
            // button could be enabled.
            builder.withEmailIdentifier(enteredEmail);

            // The existing name is carried over only when it is not empty, so a blank name does
            // not enter the new identity.
            if (StringUtils.hasLength(anonymousIdentity.getName())) {
                builder.withNameIdentifier(anonymousIdentity.getName());
            }

            // The identity is set on the SDK config rather than changed in place, since a fresh
            // identity is built.
            ZendeskConfig.INSTANCE.setIdentity(builder.build());
        } else {
            Logger.d(LOG_TAG, "No valid identity found ");
        }
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu and onPrepareOptionsMenu apply the
     * state later.
     */
    private void disableSendButton() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(false);
            doneMenuItem.getIcon().setAlpha(FOURTY_PERCENT_OPACITY);
        }
    }

    private void enableSendButton() {
        // Going offline blocks enabling, and the item keeps whatever state it had before.
        if (!NetworkUtils.isConnected(getActivity())) {
            Logger.d(LOG_TAG, "Ignoring enableSendButton() because there is no network connection");
        } else {
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
                doneMenuItem.getIcon().setAlpha(FULL_OPACTITY);
            }
        }
    }

    /**
     * The unavailable state is passed on only when the host is a ContactZendeskActivity; with any
     * other host, nothing happens.
     */
    void networkNotAvailable() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ContactZendeskActivity) {
            ((ContactZendeskActivity) activity).onNetworkUnavailable();
        }
    }

    /**
     * Restores both buttons and retries loading the settings if the earlier load never succeeded.
     */
    void onNetworkAvailable() {
        checkSendButtonState();
        updateAttachmentButtonState();

        if (mobileSettings == null) {
            preloadSettingsAndInit();
        }
    }

    /**
     * Both actions need the network, so both items are disabled until onNetworkAvailable runs.
     */
    void onNetworkUnavailable() {
        disableAttachmentButton();
        disableSendButton();
    }

    /**
     * Each callback is cancelled before its reference is dropped, and the attachment view's
     * listener is detached when the view exists.
     */
    private void tearDownCallbacks() {
        requestCallback.cancel();
        requestCallback = null;
        imagesExtracted.cancel();
        imagesExtracted = null;

        if (attachmentContainerHost != null) {
            attachmentContainerHost.setAttachmentContainerListener(null);
        }

        settingsCallback.cancel();
        settingsCallback = null;
    }

    /**
     * Builds fresh callbacks on each attach; the request and settings callbacks are wrapped in
     * SafeZendeskCallback so that tearDownCallbacks can cancel them.
     */
    private void setUpCallbacks() {
        requestCallback = SafeZendeskCallback.from(new RequestCallback());

        // Runs after Belvedere extracts the picked files from an activity result.
        imagesExtracted = new BelvedereCallback<List<BelvedereResult>>() {
            @Override
            public void success(List<BelvedereResult> result) {
                // The settings are read from the SDK config here, not from the mobileSettings
                // field; if they are null the files are not processed, but the send state is still
                // re-checked.
                final SafeMobileSettings mobileSettings = ZendeskConfig.INSTANCE.getMobileSettings();

                if (mobileSettings != null) {
                    AttachmentHelper.processAndUploadSelectedFiles(result, imageUploadService,
                            getActivity(), attachmentContainerHost, mobileSettings);
                }

                // This re-enables sending after onActivityResult disabled it, provided every other
                // condition holds.
                checkSendButtonState();
            }
        };

        // Removing an attachment in the view also removes it from the upload helper, so its token
        // is not sent.
        attachmentContainerListener =
                new AttachmentContainerHost.AttachmentContainerListener() {
                    @Override
                    public void attachmentRemoved(File file) {
                        imageUploadService.removeImage(file);
                    }
                };

        // Upload progress drives the send button: once all images are uploaded, the send state is
        // checked again.
        imageUploadProgressListener =
                new ImageUploadHelper.ImageUploadProgressListener() {
                    @Override
                    public void allImagesUploaded(Map<File, UploadResponse> successfulUploads) {
                        checkSendButtonState();
                    }

                    // Marks the single file as uploaded in the attachment view.
                    @Override
                    public void imageUploaded(UploadResponse response, BelvedereResult file) {
                        attachmentContainerHost.setAttachmentUploaded(file.getFile());
                    }

                    // Logs the reason, status and network flag, then lets the SDK dialog offer to
                    // retry or remove the failed attachment.
                    @Override
                    public void imageUploadError(
                            ErrorResponse errorResponse,
                            BelvedereResult file) {
                        Logger.e(LOG_TAG,
                                String.format(Locale.US,
                                        "Image upload error; Reason: %s, Status: %s, " +
                                                "isNetworkError: %s",
                                        errorResponse.getReason(), errorResponse.getStatus(),
                                        errorResponse.isNetworkError()));

                        AttachmentHelper.showAttachmentTryAgainDialog(getActivity(), file,
                                errorResponse, imageUploadService, attachmentContainerHost);
                    }
                };

        // Runs when preloadSettingsAndInit finishes loading the mobile settings.
        settingsCallback = SafeZendeskCallback.from(new ZendeskCallback<SafeMobileSettings>() {
            @Override
            public void onSuccess(SafeMobileSettings settings) {

                mobileSettings = settings;
                // The email field's visibility follows these settings and the stored identity, and
                // it is recalculated after each successful load.
                isEmailFieldVisible = isEmailFieldEnabled(settings);
                emailEditText.setVisibility(isEmailFieldVisible
                        ? View.VISIBLE
                        : View.GONE);

                // Re-init settings awareness
                progressBar.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                // If the menu is not built yet, onCreateOptionsMenu applies the button states
                // later instead.
                if (doneMenuItem != null && attachmentItem != null) {
                    disableSendButton();
                    updateAttachmentButtonState();
                }

                // Settings may have come back while the device is offline, so the host is told to
                // show its unavailable state.
                if (!NetworkUtils.isConnected(getContext())) {
                    networkNotAvailable();
                    Logger.d(LOG_TAG, "Preload settings: Network not available.");
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                progressBar.setVisibility(View.GONE);

                // Offline failures go to the host's network handling; online failures get a retry
                // prompt only when the host is Retryable.
                if (!NetworkUtils.isConnected(getContext())) {
                    networkNotAvailable();
                    Logger.d(LOG_TAG, "Preload settings: Network not available.");
                } else if (retryable != null) {
                    // The retry click reloads the settings and then asks the activity to hide its
                    // retry prompt.
                    retryable.onRetryAvailable(
                            getString(R.string.rate_my_app_dialog_feedback_send_error_toast),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    preloadSettingsAndInit();

                                    final FragmentActivity activity = getActivity();
                                    if (activity instanceof Retryable) {
                                        ((Retryable) activity).onRetryUnavailable();
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so the upload helper no longer calls into this fragment after it is
        // destroyed.
        imageUploadService.setImageUploadProgressListener(null);
    }

    /**
     * The email input shows only when settings exist, conversations are off, the stored identity
     * is anonymous with no email, and COPPA is off. For example, an anonymous identity with email
     * "" and COPPA off returns true.
     */
    boolean isEmailFieldEnabled(SafeMobileSettings settings) {

        if (settings == null) {
            return false;
        }

        // always false as setting emails for conversations is not supported
        if (settings.isConversationsEnabled()) {
            return false;
        }

        final Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();

        // The instanceof test is false for null as well, so any non-anonymous identity hides the
        // field.
        if (identity == null || !(identity instanceof AnonymousIdentity)) {
            return false;
        }

        // if email set there is no input
        if (StringUtils.hasLength(((AnonymousIdentity) identity).getEmail())) {
            return false;
        }

        // if user is COPPA the ticket will not be accessible to them after submission
        if (ZendeskConfig.INSTANCE.isCoppaEnabled()) {
            Logger.w(LOG_TAG, "This ticket will not be viewable by the user after submission. " +
                    "Conversations are not supported and COPPA removes any personal information " +
                    "associated with the ticket");
            return false;
        }

        return true;
    }

    /**
     * After we have successfully sent feedback, we want to reset the fragment back to its initial
     * state. To do that we remove all attachments we have sent and get rid of any state that the
     * image upload service is still holding. We then also re-set all the input fields.
     */
    private void reinitializeFragment() {
        progressBar.setVisibility(View.GONE);

        attachmentContainerHost.reset();

        imageUploadService.reset();

        // Recalculated because updateIdentity may have stored an email, which now hides the field.
        isEmailFieldVisible = isEmailFieldEnabled(mobileSettings);

        descriptionEditText.setEnabled(true);
        descriptionEditText.setText("");

        emailEditText.setEnabled(true);
        emailEditText.setText("");

        checkSendButtonState();
        updateAttachmentButtonState();
    }

    /**
     * Handles the result of a submission; its replies go to the fragment's current fields, so it
     * relies on those views still existing.
     */
    class RequestCallback extends ZendeskCallback<CreateRequest> {
        @Override
        public void onSuccess(CreateRequest result) {
            // A new request is stored with a comment count of 1, the comment just sent; without an
            // id nothing is stored and an error is logged.
            if (result != null && result.getId() != null) {
                ZendeskConfig.INSTANCE.storage().requestStorage()
                        .setCommentCount(result.getId(), 1);
            } else {
                Logger.e(LOG_TAG, "Attempted to store a null request in callback.");
            }

            if (feedbackListener != null) {
                feedbackListener.onSubmissionCompleted();
            }

            // The form is only reset while the fragment is still added to an activity, because the
            // reset touches views and checks the network.
            if (ContactUsWithZdFragment.this.isAdded() &&
                    ContactUsWithZdFragment.this.getActivity() != null) {
                reinitializeFragment();
            }
        }

        @Override
        public void onError(ErrorResponse error) {
            // Sending is allowed again right away when online, so the user can resend.
            enableSendButton();

            if (feedbackListener != null) {
                feedbackListener.onSubmissionError(error);
            }

            progressBar.setVisibility(View.GONE);
            descriptionEditText.setEnabled(true);
            emailEditText.setEnabled(true);
            attachmentContainerHost.setAttachmentsDeletable(true);

            // The icon's alpha is based only on the description. For example, an empty description
            // gives 102, a dimmed icon, even though the item may be enabled.
            if (doneMenuItem != null) {
                doneMenuItem.getIcon()
                        .setAlpha(descriptionEditText.getText().length() == 0 ? FOURTY_PERCENT_OPACITY
                                : FULL_OPACTITY);
            }

            // The retry action calls sendFeedback again with the current field contents and upload
            // tokens.
            if (retryable != null) {
                retryable.onRetryAvailable(
                        getString(R.string.rate_my_app_dialog_feedback_send_error_toast),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendFeedback();
                            }
                        });
            }
        }
    }
}
