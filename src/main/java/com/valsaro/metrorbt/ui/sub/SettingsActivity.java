/*
 * Shows the user's settings screen and applies changes to the name, language, push notification,
 * call popup and intro greeting. onCreate builds the view tree, fills the rows from the User
 * singleton and the app account, then records the push state as it stood at entry. Name, language,
 * call popup and intro greeting changes take effect as soon as the user makes them. The push
 * toggle only flips its view. Its value goes to the authentication component when the user leaves,
 * and the activity finishes only once that request reports back through the AuthenticationError
 * callback.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.model.user.IUser;
import com.valsaro.metrorbt.domain.model.user.Language;
import com.valsaro.metrorbt.domain.model.user.impl.User;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;

/**
 * Shows settings that user can modify.
 */
public class SettingsActivity extends BaseActivity
{
    private static final String TAG = "SettingsActivity";

    /**
     * Key under which the entry-time push state survives activity recreation, so the baseline
     * stays the one from the first creation.
     */
    private static final String BUNDLE_KEY_PREV_ENABLE_PUSH_NOTIFICATION = "bundle_key_prev_enable_push_notification";

    /**
     * Push state when the screen was first opened. saveAndFinish compares the toggle against it to
     * decide whether a server request is needed; it stays false on a fresh start with no account.
     */
    private boolean mPrevIsEnabledPushNotification;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();

        initContentView();

        initTitleBar();

        // Returns early when there is no user or account, which leaves the rows at their layout
        // defaults with no click listeners.
        initWidget();

        // Runs after initWidget, which attached the intro greeting click listener; this sets that
        // toggle's selected state or hides its whole row.
        initIntroGreetingView();

        // Save pref
        setPrevIsEnabledPushNotification(savedInstanceState);

        // Sent on each onCreate, so a recreation after rotation reports another access.
        GAUtils.sendEventToGA(this, "General", "Settings", "Access", null, null);
    }

    /**
     * A value saved by onSaveInstanceState wins over the account, so a recreated screen keeps
     * comparing against the first entry state rather than reading the account again.
     */
    private void setPrevIsEnabledPushNotification(Bundle savedInstanceState)
    {
        // Restore
        if ( savedInstanceState != null &&
             savedInstanceState.containsKey(BUNDLE_KEY_PREV_ENABLE_PUSH_NOTIFICATION) )
        {
            mPrevIsEnabledPushNotification = savedInstanceState.getBoolean(BUNDLE_KEY_PREV_ENABLE_PUSH_NOTIFICATION);
        }

        // Fresh starting
        else
        {
            IAccount account = ListenApp.instance().getAccount();
            // With no account the field keeps its default of false.
            if ( account != null )
            {
                mPrevIsEnabledPushNotification = account.isPushNotificationEnabled();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(BUNDLE_KEY_PREV_ENABLE_PUSH_NOTIFICATION, mPrevIsEnabledPushNotification);
        super.onSaveInstanceState(outState);
    }

    private void initContentView()
    {
        // Inflated with no parent; the next two inflates attach to rootView in order, so the title
        // bar comes before the settings content.
        ViewGroup rootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);

        // Title bar
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);

        // Sub view
        getLayoutInflater().inflate(R.layout.activity_settings, rootView);

        setContentView(rootView);
    }

    private void initTitleBar()
    {
        TextView title = (TextView)findViewById(R.id.tv_title_bar_title);
        title.setText(getString(R.string.settings_title));

        Button backBtn = (Button)findViewById(R.id.btn_title_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the title bar button and the system back key share
                // the same save path.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back never finishes the activity directly; saveAndFinish decides
        // when it finishes.
        saveAndFinish();
    }

    /**
     * Sends the push setting only when it differs from the entry state. For example, entry false
     * and toggle now selected gives true != false, so a request is made; an unchanged toggle
     * finishes at once without a request.
     */
    private void saveAndFinish()
    {
        // The selected state of this view is the pending push value set by pushOnOffClickListener.
        ImageView isChangedPush = (ImageView)findViewById(R.id.ivPushOnOff);

        // On/off push notification.
        // SettingsActivity will be finish at successful call back.
        if ( isChangedPush.isSelected() != mPrevIsEnabledPushNotification )
        {
            // Kept visible until the callback hides it, so the user cannot act again while the
            // request runs.
            final DialogProgress progress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_processing_msg);
            ListenApp.instance().authentication().enablePushNotification(isChangedPush.isSelected(), new IAuthenticationCallback() {

                @Override
                public void onComplete(final AuthenticationError error)
                {
                    // Hidden before either outcome is handled.
                    progress.hide();

                    if ( error == AuthenticationError.NONE )
                    {
                        Toast.makeText(SettingsActivity.this, R.string.toast_msg_settings_saved, Toast.LENGTH_SHORT).show();

                        finish();
                    }
                    else
                    {
                        // On failure the error text is shown and the runnable passed here finishes
                        // the activity. The push change is not retried, and
                        // mPrevIsEnabledPushNotification is not updated.
                        DialogGenericError.show(SettingsActivity.this, error.toString(), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finish();
                            }
                        });
                    }
                }

                // Left empty; only the AuthenticationError overload hides the progress dialog and
                // finishes.
                @Override
                public void onComplete(AuthenticationErrorState error)
                {
                }

            });
        }

        else
        {
            // Nothing changed, so the activity closes without contacting the server.
            finish();
        }
    }

    /**
     * Fills the name, language, push and call popup rows and attaches every row listener. The
     * intro greeting toggle's state is set separately in initIntroGreetingView.
     */
    private void initWidget()
    {
        IUser user = User.getInstance();
        IAccount account = ListenApp.instance().getAccount();

        if ( user == null ||
             account == null )
        {
            return;
        }

        // Interest Views...
        TextView tvName = (TextView)findViewById(R.id.tvName);
        ViewGroup llSettingName = (ViewGroup)findViewById(R.id.llSettingName);
        ViewGroup llSettingLang = (ViewGroup)findViewById(R.id.llSettingLang);

        ImageView ivPushOnOff = (ImageView)findViewById(R.id.ivPushOnOff);
        ImageView ivCallPopupOnOff = (ImageView)findViewById(R.id.ivCallPopupOnOff);
        ImageView ivIntroGreetingOnOff = (ImageView)findViewById(R.id.ivIntroGreetingOnOff);

        // Init views
        if ( TextUtils.isEmpty( user.getName() ) )
        {
            // An empty or null name shows a prompt string instead of a blank label.
            tvName.setText(R.string.settings_name_msg);
        }
        else
        {
            tvName.setText(user.getName());
        }

        TextView tvLang = (TextView)findViewById(R.id.tvSelectedLang);
        Language lang =  user.getLanguage();

        // Only SPANISH gets its own label; every other Language value shows the English label.
        switch( lang )
        {
            case SPANISH:
                tvLang.setText(R.string.settings_lang_spanish);
                break;

            default:
                tvLang.setText(R.string.settings_lang_eng);
        }

        ivPushOnOff.setSelected(account.isPushNotificationEnabled());

        // On API 23 and above, the popup toggle is shown off while the overlay permission is
        // missing, even if the stored preference is on. The preference itself is not changed here.
        boolean isAllowedShowRbtInfo = user.isAllowedToShowRbtInfo();
        if(Build.VERSION.SDK_INT >= 23){
            if (!Settings.canDrawOverlays(this)) {
                isAllowedShowRbtInfo = false;
            }
        }
        ivCallPopupOnOff.setSelected(isAllowedShowRbtInfo);

        // Attach listener
        llSettingName.setOnClickListener(nameClickListener);
        llSettingLang.setOnClickListener(langClickListener);

        // Each toggle stores its state in the view's selected flag; the listeners read that flag
        // to compute the new value.
        ivPushOnOff.setOnClickListener(pushOnOffClickListener);
        ivCallPopupOnOff.setOnClickListener(callPopupOnOffClickListener);
        ivIntroGreetingOnOff.setOnClickListener(introGreetingOnOffListener);

        ViewGroup llSettingCallPopup = (ViewGroup)findViewById(R.id.llSettingCallPopup);
        // Hides the call popup row when UiUtils reports the Korea region and shows it otherwise.
        if( UiUtils.isRegionKorea() )
        {
            llSettingCallPopup.setVisibility(View.GONE);
        }
        else
        {
            llSettingCallPopup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the intro greeting row only when an account exists and its carrier reports the service
     * ready. In that case it sets the toggle from the account and wires the preview play button.
     */
    private void initIntroGreetingView()
    {
        ViewGroup llSettingIntroGreeting = (ViewGroup)findViewById(R.id.llSettingIntroGreeting);

        IAccount account = ListenApp.instance().getAccount();
        if ( account == null )
        {
            llSettingIntroGreeting.setVisibility(View.GONE);
            return;
        }

        final ICarrier carrier = account.getCarrier();

        if ( carrier.isIntroGreetingServiceReady() )
        {
            llSettingIntroGreeting.setVisibility(View.VISIBLE);
        }
        else
        {
            llSettingIntroGreeting.setVisibility(View.GONE);
            return;
        }

        ImageView ivIntroGreetingOnOff = (ImageView)findViewById(R.id.ivIntroGreetingOnOff);
        ivIntroGreetingOnOff.setSelected(account.isIntroGreetingEnabled());

        // One controller is shared by every tap on the play button for the life of this screen.
        final SimpleMediaPlayerUiController simpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
        final ToggleButton btnAudioPlay = (ToggleButton)findViewById(R.id.btnAudioPlay);
        btnAudioPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preview URL is read from the carrier on each tap, not captured when the view
                // is set up.
                simpleMediaPlayerUiController.setOnPlayButtonClickListener(carrier.getIntroGreetingPreviewUrl(), null, btnAudioPlay, null);
            }
        });
    }

    /**
     * Ask user to set new name,
     * and save it if it is not empty.
     */
    final View.OnClickListener nameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RNAlertDialog.Builder alertDialog = new RNAlertDialog.Builder(SettingsActivity.this);
            alertDialog.setTitle(R.string.settings_name);

            // The input field is prefilled with the current name so the user edits it rather than
            // retyping it.
            final EditText tvName = new EditText(SettingsActivity.this);
            tvName.setBackgroundResource(R.drawable.textfield_default);
            tvName.setText(User.getInstance().getName());

            alertDialog.setView(tvName);

            alertDialog.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CharSequence name = tvName.getText();

                    // Empty input shows a toast and keeps the old name; the dialog is dismissed in
                    // both branches.
                    if ( TextUtils.isEmpty(name) )
                    {
                        Toast.makeText(SettingsActivity.this, R.string.settings_lang_error_msg, Toast.LENGTH_SHORT).show();
                    }

                    // Set text on view, set user info
                    else
                    {
                        // Set user info
                        User.getInstance().setName(name.toString());

                        // This local shadows the dialog's EditText and refers to the label on the
                        // settings screen.
                        TextView tvName = (TextView)findViewById(R.id.tvName);
                        tvName.setText(name.toString());
                    }

                    // Dismiss
                    dialog.dismiss();
                }
            });

            // The keyboard is toggled open after show. Toggling again on dismiss closes it however
            // the dialog ends, by either button or by cancel.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Toggle keyboard
                    toggleKeyboard();
                }
            });

            // The toggleKeyboard call after show pairs with the one in the dismiss listener.
            // Removing either leaves the keyboard in the wrong state.
            alertDialog.show();

            // Toggle keyboard
            toggleKeyboard();
        }
    };

    /**
     * Ask user to set language,
     * and save the selected language.
     */
    final View.OnClickListener langClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            RNAlertDialog.Builder languageAlertDialog = new RNAlertDialog.Builder(SettingsActivity.this);
            // The dialog is built first and then configured directly, so the item listener can
            // dismiss this exact instance.
            final RNAlertDialog alertDialog = languageAlertDialog.createDialog();

            alertDialog.setTitle(R.string.settings_lang_title);

            ListView lvLang = new ListView(SettingsActivity.this);
            lvLang.setDivider(getResources().getDrawable(R.drawable.line_gray));

            ArrayAdapter<String> langsAdapter = new ArrayAdapter<String>(SettingsActivity.this, R.layout.layout_tv_lang_item);
            // Adds one row per Language value in declaration order, so a list position maps
            // straight back through Language.values()[position]. Non-Spanish values get the
            // English label here as well.
            for(Language l : Language.values() )
            {
                switch( l )
                {
                    case SPANISH:
                        langsAdapter.add( getResources().getString(R.string.settings_lang_spanish) );
                        break;

                    default:
                        langsAdapter.add( getResources().getString(R.string.settings_lang_eng) );
                }
            }

            lvLang.setAdapter(langsAdapter);

            lvLang.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Language language = Language.values()[position];

                    // The language is stored immediately, not when the screen closes.
                    User.getInstance().setLanguage(language);

                    TextView selectedLang = (TextView)findViewById(R.id.tvSelectedLang);
                    // Only SPANISH and ENGLISH update the label; any other value leaves the
                    // previous text in place.
                    switch( language )
                    {
                        case SPANISH:
                            selectedLang.setText(R.string.settings_lang_spanish);
                            break;

                        case ENGLISH:
                            selectedLang.setText(R.string.settings_lang_eng);
                            break;
                    }

                    alertDialog.dismiss();
                }
            });

            alertDialog.setView (lvLang);
            alertDialog.show();
        }
    };

    /**
     * Toggle push notification on/off.
     */
    final View.OnClickListener pushOnOffClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only flips the view. The stored push setting is sent later by saveAndFinish when the
            // user leaves the screen.
            final boolean isEnabled = !v.isSelected();

            v.setSelected(isEnabled);

            String onOff = "Off";
            if (isEnabled)
            {
                onOff = "On";
            }

            // Sets the accessibility description to the row title followed by On or Off.
            v.setContentDescription(getResources().getString(R.string.settings_push_title) + " " + onOff);

            // The event value is 1 when push is turned on and 0 when it is turned off.
            GAUtils.sendEventToGA(SettingsActivity.this, "General", "Settings",
                                  "PushNotification", null, (long) (isEnabled ? 1 : 0));
        }
    };

    /**
     * Toggle intro greeting on/off.
     */
    final View.OnClickListener introGreetingOnOffListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // The view is flipped before the server answers. If the result is anything other than
            // NONE, the callback flips it back.
            final boolean isEnabled = !v.isSelected();

            v.setSelected(isEnabled);

            String onOff = "Off";
            if (isEnabled)
            {
                onOff = "On";
            }

            v.setContentDescription(getResources().getString(R.string.settings_intro_greeting_title) + " " + onOff);

            // Unlike push, the intro greeting change is sent immediately on each tap.
            ListenApp.instance().authentication().enableIntroGreeting(isEnabled, new IAuthenticationCallback()
            {
                @Override
                public void onComplete(AuthenticationError error)
                {
                    if ( error != AuthenticationError.NONE )
                    {
                        // On/off change back.
                        v.setSelected(!isEnabled);
                    }
                }

                // Empty, so only the AuthenticationError result can revert the toggle.
                @Override
                public void onComplete(AuthenticationErrorState error)
                {
                }

            });
        }
    };

    /**
     * Toggle call popup on/off.
     */
    final View.OnClickListener callPopupOnOffClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Without a user the tap is ignored and nothing changes.
            IUser user = User.getInstance();
            if ( user == null )
            {
                return;
            }

            boolean isBeforeOn = v.isSelected();


            // On API 23 and above without overlay permission, the tap only opens the system
            // overlay permission screen for this package with request code 1005. The toggle and
            // the preference stay unchanged.
            if(Build.VERSION.SDK_INT >= 23){
                // Ask for the overlay permission first
                if (!Settings.canDrawOverlays(SettingsActivity.this)) {

                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(permissionIntent, 1005);

                    return;
                }

                // On->off
                if (isBeforeOn) {
                    // The preference is set to the inverse of the shown state, and the view is
                    // then flipped so both match.
                    user.setAllowToShowRbtInfo(false);
                }
                // On
                else {
                    user.setAllowToShowRbtInfo(true);
                }
                isBeforeOn = !isBeforeOn;
                v.setSelected(isBeforeOn);

            }else{
                // On->off
                if (isBeforeOn) {
                    // Below API 23 no overlay permission is checked, so the toggle always flips.
                    user.setAllowToShowRbtInfo(false);
                }
                // On
                else {
                    user.setAllowToShowRbtInfo(true);
                }
                isBeforeOn = !isBeforeOn;
                v.setSelected(isBeforeOn);
            }


            String onOff = "Off";
            if (isBeforeOn)
            {
                onOff = "On";
            }

            v.setContentDescription(getResources().getString(R.string.settings_call_popup_title) + " " + onOff);

            // Read after the flip, so the event value is 0 when the popup is now on and 1 when it
            // is now off.
            GAUtils.sendEventToGA(SettingsActivity.this, "General", "Settings",
                                  "DisplayCallScreenPopup", null, v.isSelected() ? 0L : 1L);
        }
    };

    /**
     * toggleSoftInput flips the keyboard's visibility, so calls are made in pairs. Any exception
     * is printed and ignored so a keyboard failure cannot crash the name dialog.
     */
    private void toggleKeyboard()
    {
        InputMethodManager imm = null;
        try
        {
            imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
