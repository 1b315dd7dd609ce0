/*
 * Runs the account screen. It shows the user's plan tier and phone number, an upgrade area that
 * offers the next plan and its first free song, and the credit balance with its expiry date, and
 * it starts plan upgrades. onCreate builds the view and wires the listeners, onResume re-reads the
 * account from ListenApp and redraws each section, and onPause stops the shared preview player. An
 * upgrade click fetches the billing plans from the store. With carrier billing it then confirms
 * and calls upgradeBillingPlan; without it, it stores the plan and its product id in fields,
 * requests a payload, and launches a Google in-app subscription with the three.
 */
package com.valsaro.metrorbt.ui.sub;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.PayloadType;
import com.valsaro.metrorbt.domain.components.api.TraceEvent;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.billing.BillingPlanType;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlanList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogPurchaseBlockContentError;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.DialogTokenExpireActivity;
import com.valsaro.metrorbt.ui.common.DialogUpgradeBillingPlanError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.GoogleInAppSubscription;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountsActivity extends BaseActivity {

  /**
   * Plan list read by refreshBillingPlanLayout. While it is null, that method stops after setting
   * the tier visibilities, so the free song, the bottom plan messages and the in-song upgrade
   * button are not filled in.
   */
  private IBillingPlanList mBillingPlanList;


  /**
   * Payload string returned by the store's GOOGLE_IAS payload request. It starts empty and is
   * overwritten in getBillingPlanList's callback just before googleInAppSubscription passes it to
   * the purchase flow.
   */
  private String mPayload = "";
  /**
   * Plan chosen for an in-app upgrade. Both IAP popup methods set it together with mSku, and it is
   * handed to the GoogleInAppSubscription handler when the purchase launches.
   */
  private IBillingPlan mBillingPlanForIAP;
  /**
   * Google product id of the chosen plan, read from getGiabProductId. It stays empty until an IAP
   * upgrade has been started.
   */
  private String mSku = "";
  /**
   * Request code passed to GoogleInAppSubscription.launch to tag the purchase flow it starts.
   */
  private static final int RC_REQUEST = 10003;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Each init method below looks views up by id, so the content view must be set before any of
    // them runs.
    super.onCreate(savedInstanceState);

    finishIfListenAppNotInitialized();

    initContentView();

    initTitleBar();
    initPeopleLayout();
    initBillingPlanLayout();
    initCreditInfoLayout();

    // Analytics event recording that the accounts screen was opened. It is sent once per creation,
    // not on every resume.
    GAUtils.sendEventToGA(this, "General", "Accounts", "Access", null, null);

  }

  private void initContentView() {
    // The default frame is inflated without a parent, and then the title bar and the accounts body
    // are inflated into it in that order. Every findViewById call in this class therefore searches
    // this one combined tree.
    ViewGroup vgMain = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
    getLayoutInflater().inflate(R.layout.layout_title_bar_default, vgMain);
    getLayoutInflater().inflate(R.layout.activity_accounts, vgMain);
    setContentView(vgMain);
  }

  private void initTitleBar() {
    TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
    tvTitle.setText(getString(R.string.account_setting_title));

    // The title bar back button delegates to onBackPressed, so it behaves the same as the system
    // back key.
    Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redraws every section each time the screen comes back to the front, so account changes made
    // while it was hidden show up. The upgrade success callbacks call refreshLayouts for the same
    // reason.
    refreshLayouts();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the static preview player, so a free-song preview started here does not keep playing
    // after the user leaves the screen.
    SimpleMediaPayer.stop();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  private void refreshLayouts() {
    // Each refresh method reads the account from ListenApp on its own and returns early when it is
    // null, so one missing account blanks none of the views. It only leaves them as they were.
    refreshBillingPlanLayout();
    refreshPeopleLayout();
    refreshCreditInfoLayout();
  }

  /**
   *
   *  People Layout
   *
   */
  private void initPeopleLayout() {
    // Tapping the people row opens the account detail screen through
    // ListenAccountActivity.viewAccount.
    ViewGroup llPeople = (ViewGroup)findViewById(R.id.llPeople);
    llPeople.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ListenAccountActivity.viewAccount(AccountsActivity.this);
      }
    });
  }

  private void refreshPeopleLayout() {
    IAccount account = ListenApp.instance().getAccount();
    // Without an account the avatar and phone number keep whatever the layout or the last refresh
    // put there.
    if (account == null) return;

    ImageView ivPeopleImg = (ImageView)findViewById(R.id.ivPeopleImg);
    // Picks the avatar by plan tier. FREEMIUM and any other value fall through to the default
    // branch and share the freemium icon.
    switch (account.getBillingPlanType()) {
      case STANDARD:
        ivPeopleImg.setBackgroundResource(R.drawable.icon_accounts_standard);
        break;
      case PREMIUM:
        ivPeopleImg.setBackgroundResource(R.drawable.icon_accounts_premium);
        break;
      case FREEMIUM:
      default:
        ivPeopleImg.setBackgroundResource(R.drawable.icon_accounts_freemium);
        break;
    }

    TextView tvPhoneNumber = (TextView)findViewById(R.id.tvPhoneNumber);
    tvPhoneNumber.setText(account.getPhoneNumberFormatted());
  }

  /**
   *
   *  BillingPlan Layout
   *
   */

  private final View.OnClickListener upgradeStandardClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Shared by the standard-upgrade row and the in-song upgrade views. It first stops any
      // preview, then lets UiUtils show a blocking popup when a subscription change is pending or
      // an unsubscription is waiting. Otherwise carrier-billing support picks the flow: Google
      // in-app when carrier billing is unsupported, the carrier confirmation popup when it is
      // supported.
      SimpleMediaPayer.stop();

      // True means UiUtils has already shown its popup, and no upgrade flow starts.
      if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(AccountsActivity.this)) return;

      if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
        openIapStandardUpgradeConfirmPopup();
      } else {
        openStandardUpgradeConfirmPopup();
      }
    }
  };

  private final View.OnClickListener upgradePremiumClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The account and region are read before the pending check, but they are used only on the
      // carrier-billing branch below.
      SimpleMediaPayer.stop();
      IAccount account = ListenApp.instance().getAccount();
      String region = ListenApp.instance().getRegion();

      if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(AccountsActivity.this)) return;

      if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
        openIapPremiumUpgradeConfirmPopup();
      } else {
        // Carrier branch only. A US region together with carrier id tmusa (both compared ignoring
        // case) gets the TMO-specific popup with its own layout; every other carrier gets the
        // generic RNAlertDialog popup.
        if (region.equalsIgnoreCase("US") && (account.getCarrier().getId().equalsIgnoreCase("tmusa"))){
          openPremiumUpgradeConfirmPopupTMOUS();
        } else {
          openPremiumUpgradeConfirmPopup();
        }
      }
    }
  };

  private void initBillingPlanLayout() {
    ViewGroup llUpgradeStandard = (ViewGroup)findViewById(R.id.llUpgradeStandard);
    ViewGroup llUpgradePremium = (ViewGroup)findViewById(R.id.llUpgradePremium);

    // Without an account at creation the two upgrade rows get no listeners.
    // refreshBillingPlanLayout sets listeners only on the in-song upgrade views, not on these
    // rows.
    if(ListenApp.instance().getAccount() == null) return;

    llUpgradeStandard.setOnClickListener(upgradeStandardClickListener);
    llUpgradePremium.setOnClickListener(upgradePremiumClickListener);
  }

  private void refreshBillingPlanLayout() {
    // All views are looked up before the account check, so a layout missing one of these ids fails
    // here even when there is no account.
    ViewGroup llUpgradeInfo = (ViewGroup)findViewById(R.id.llUpgradeInfo);
    ViewGroup llFreeSong = (ViewGroup)findViewById(R.id.llFreeSong);
    ViewGroup llUpgradeStandard = (ViewGroup)findViewById(R.id.llUpgradeStandard);
    ViewGroup llUpgradePremium = (ViewGroup)findViewById(R.id.llUpgradePremium);

    ImageView ivAlbumBg = (ImageView)findViewById(R.id.ivAlbumImgBg);
    ImageView ivAlbum = (ImageView)findViewById(R.id.ivAlbumImg);
    TextView tvAlbumTitle = (TextView)findViewById(R.id.tvAlbumTitle);
    TextView tvAlbumArtist = (TextView)findViewById(R.id.tvAlbumArtist);
    Button btnUpgradeInfo = (Button)findViewById(R.id.btnUpgradeInRbtInfo);
    ViewGroup llUpgradeInRbtInfoMPCS = (ViewGroup)findViewById(R.id.llUpgradeInRbtInfoMPCS);
    TextView tvUpgradeInfoMPCS = (TextView)findViewById(R.id.tvUpgradeInfoMPCS);
    TextView tvUpgradeInRbtInfoMPCS = (TextView)findViewById(R.id.tvUpgradeInRbtInfoMPCS);
    TextView tvUpgradeStandardMsgBottom = (TextView)findViewById(R.id.tvUpgradeStandardMsgBottom);
    TextView tvUpgradePremiumMsgBottom = (TextView)findViewById(R.id.tvUpgradePremiumMsgBottom);
    View viewEmptyForUpgradeButton = findViewById(R.id.viewEmptyForUpgradeButtons);

    IAccount account = ListenApp.instance().getAccount();
    if (account == null) return;

    // First pass sets visibility by tier. Premium and standard users see no upgrade area, and
    // freemium users see the upgrade info, both upgrade rows and the spacer. The free-song row
    // starts hidden for every tier, and a user matching none of the three checks keeps the
    // previous visibility.
    if(account.isPreminumUser()) {
      llUpgradeInfo.setVisibility(View.GONE);
      llFreeSong.setVisibility(View.GONE);
      llUpgradeStandard.setVisibility(View.GONE);
      llUpgradePremium.setVisibility(View.GONE);
      viewEmptyForUpgradeButton.setVisibility(View.GONE);

    } else if(account.isStandardUser()) {
      llUpgradeInfo.setVisibility(View.GONE);
      llFreeSong.setVisibility(View.GONE);
      llUpgradeStandard.setVisibility(View.GONE);
      llUpgradePremium.setVisibility(View.GONE);
      viewEmptyForUpgradeButton.setVisibility(View.GONE);

    } else if(account.isFreeminumUser()) {
      llUpgradeInfo.setVisibility(View.VISIBLE);
      llFreeSong.setVisibility(View.GONE);
      llUpgradeStandard.setVisibility(View.VISIBLE);
      llUpgradePremium.setVisibility(View.VISIBLE);
      viewEmptyForUpgradeButton.setVisibility(View.VISIBLE);
    }

    // Everything after this needs the plan list. While it is null, the tier visibilities above are
    // what stays on screen.
    if (mBillingPlanList == null) return;

    // Finds the plan one step above the user's tier: STANDARD for a freemium user, PREMIUM for a
    // standard user. A premium user leaves upPlan null and the method stops at the next check.
    IBillingPlan upPlan = null;
    if(account.isFreeminumUser()) {
      upPlan = mBillingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
    }
    else if(account.isStandardUser()) {
      upPlan = mBillingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);
    }
    if (upPlan == null) return;

    // Bottom plan messages are shown only without carrier billing.
    if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {

      // Both plans must be in the list before either bottom message is shown. Each message gives
      // how many slots that plan adds over the account's current maximum and the plan's credit.
      final IBillingPlan standardPlan = mBillingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
      final IBillingPlan premiumPlan = mBillingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);

      if (standardPlan != null && premiumPlan != null) {
        tvUpgradeStandardMsgBottom.setVisibility(View.VISIBLE);
        tvUpgradePremiumMsgBottom.setVisibility(View.VISIBLE);

        // Example: with a 5-slot standard plan and a current maximum of 1, the standard message
        // shows 4. The difference is formatted as is, so it can be zero or negative when the
        // account already has that many slots.
        int standardSlotCount = standardPlan.getSlotCount() - getMaxSlotCount();
        int premiumSlotCount = premiumPlan.getSlotCount() - getMaxSlotCount();

        tvUpgradeStandardMsgBottom.setText(String.format(getString(R.string.account_upgrade_to_listen_MPCS), standardSlotCount, standardPlan.getCredit()));
        tvUpgradePremiumMsgBottom.setText(String.format(getString(R.string.account_upgrade_to_listen_MPCS), premiumSlotCount, premiumPlan.getCredit()));
      } else {
        tvUpgradeStandardMsgBottom.setVisibility(View.GONE);
        tvUpgradePremiumMsgBottom.setVisibility(View.GONE);
      }
    } else {
      tvUpgradeStandardMsgBottom.setVisibility(View.GONE);
      tvUpgradePremiumMsgBottom.setVisibility(View.GONE);
    }

    // The free song is the RBT of the first product in the upgrade plan's free product list. A
    // missing list or a missing first product leaves freeRbt null, and the method stops with the
    // free-song row still hidden.
    IRbt freeRbt = null;
    if (upPlan.getFreeProductList() != null) {
      if(upPlan.getFreeProductList().getRbtProduct(0) != null)
        freeRbt = upPlan.getFreeProductList().getRbtProduct(0).getRbt();
    }
    if (freeRbt == null) return;

    // Draw image
    freeRbt.drawAlbumImage(ivAlbum, false);
    // The same RBT image is drawn twice: into the foreground view with the flag false and into the
    // background view with it true.
    freeRbt.drawAlbumImage(ivAlbumBg, true);

    tvAlbumTitle.setText(freeRbt.getTitle());
    tvAlbumArtist.setText(freeRbt.getArtist());

    llFreeSong.setVisibility(View.VISIBLE);

    // Same slot difference as the bottom messages, but only for the upgrade plan. For example, 10
    // plan slots and a maximum of 3 gives 7. msg fills the text of the MPCS button variant.
    int slotCount = upPlan.getSlotCount() - getMaxSlotCount();
    final String msg = String.format(getString(R.string.account_upgrade_to_listen_MPCS), slotCount, upPlan.getCredit());
    // Freemium: the standard-upgrade row is hidden because the in-song button takes its place,
    // while the premium row stays visible. Without carrier billing the MPCS container replaces the
    // plain button, and both variants use upgradeStandardClickListener, so the same pending check
    // and flow choice apply.
    if(account.isFreeminumUser()) {
      llUpgradeStandard.setVisibility(View.GONE);
      // Standard upgrade button layout; the MPCS variant is used without carrier billing.
      if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
        btnUpgradeInfo.setVisibility(View.GONE);
        llUpgradeInRbtInfoMPCS.setVisibility(View.VISIBLE);
        tvUpgradeInfoMPCS.setText(getText(R.string.account_upgrade_to_listen_standard));
        tvUpgradeInRbtInfoMPCS.setText(msg);
        llUpgradeInRbtInfoMPCS.setOnClickListener(upgradeStandardClickListener);
      } else {
        llUpgradeInRbtInfoMPCS.setVisibility(View.GONE);
        btnUpgradeInfo.setVisibility(View.VISIBLE);
        btnUpgradeInfo.setText(R.string.account_upgrade_to_listen_standard);
        btnUpgradeInfo.setOnClickListener(upgradeStandardClickListener);
      }
      // The spacer stays visible for freemium users, whose premium row is still shown below the
      // free song.
      viewEmptyForUpgradeButton.setVisibility(View.VISIBLE);

    }
    else if(account.isStandardUser()) {
      // Standard: the premium row is hidden and the in-song view triggers
      // upgradePremiumClickListener instead. The spacer is hidden because no upgrade row remains.
      llUpgradePremium.setVisibility(View.GONE);
      // Premium upgrade button layout; the MPCS variant is used without carrier billing.
      if (!ListenApp.instance().authentication().isCarrierBillingSupported()) {
        btnUpgradeInfo.setVisibility(View.GONE);
        llUpgradeInRbtInfoMPCS.setVisibility(View.VISIBLE);
        tvUpgradeInfoMPCS.setText(getText(R.string.account_upgrade_to_listen_premium));
        tvUpgradeInRbtInfoMPCS.setText(msg);
        llUpgradeInRbtInfoMPCS.setOnClickListener(upgradePremiumClickListener);
      } else {
        llUpgradeInRbtInfoMPCS.setVisibility(View.GONE);
        btnUpgradeInfo.setVisibility(View.VISIBLE);
        btnUpgradeInfo.setText(R.string.account_upgrade_to_listen_premium);
        btnUpgradeInfo.setOnClickListener(upgradePremiumClickListener);
      }

      viewEmptyForUpgradeButton.setVisibility(View.GONE);
    }

    // A new controller is created on every refresh and captured by the play button's listener,
    // which is replaced each time this method runs. Only the latest controller is reachable from
    // the button.
    final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
    final ToggleButton btnAudioPlay = (ToggleButton)findViewById(R.id.btnAudioPlay);
    final IRbt audioRbt = freeRbt;
    final IndicatorView ivIndicator = (IndicatorView)findViewById(R.id.ivIndicator);
    // Jukebox items get no play button. For other types, a tap hands the RBT's audio URL and id,
    // the toggle button and the indicator view to the controller.
    if (freeRbt.getType() != RbtType.Jukebox) {
      btnAudioPlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(audioRbt.getAudioUrl(), audioRbt.getId(), btnAudioPlay, ivIndicator);
        }
      });
      btnAudioPlay.setVisibility(View.VISIBLE);
    } else {
      btnAudioPlay.setVisibility(View.GONE);
    }

    llUpgradeInfo.setVisibility(View.GONE);
    llFreeSong.setVisibility(View.GONE);
    llUpgradeStandard.setVisibility(View.GONE);
    llUpgradePremium.setVisibility(View.GONE);
    viewEmptyForUpgradeButton.setVisibility(View.GONE);

  }

  private int getMaxSlotCount() {
    // Returns the account's current maximum slot count, or 0 when there is no account or reading
    // it throws. With 0, the slot figures elsewhere equal the plan's full slot count; for example,
    // a 5-slot plan shows 5.
    try {
      IAccount account = ListenApp.instance().getAccount();
      if (account == null) return 0;
      return account.getMaxSlotCount();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   *
   *  Credit Layout
   *
   */
  private void initCreditInfoLayout() {
    // Opens the credit history screen with a plain explicit intent and no extras.
    Button btnCreditHistory = (Button)findViewById(R.id.btnCreditHistory);
    btnCreditHistory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(AccountsActivity.this, CreditsHistoryActivity.class);
        startActivity(i);
      }
    });

    Button btnGetMore = (Button)findViewById(R.id.btnGetMore);
    // The get-more button is hidden at creation, but the click listener below is still attached to
    // it.
    btnGetMore.setVisibility(View.GONE);
    ListenApp.instance().getAccount().getUserBillingType();

    btnGetMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Each tap first runs the same pending-subscription check as the upgrade buttons, then
        // fetches the plans again under a loading dialog.
        if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(AccountsActivity.this)) return;

        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(AccountsActivity.this, R.string.common_indicator_loading_msg);
        ListenApp.instance().store().getBillingPlans
                (new IStoreResultCallback<IBillingPlanList>() {
                  @Override
                  public void onComplete(StoreRequest request, StoreError error, IBillingPlanList result) {
                    // The dialog is hidden before branching, so every outcome clears it. Success
                    // logs a GetMoreCredit trace event and opens GetCreditsActivity with the
                    // fetched list. Token, subscription-status and MSISDN errors go to their own
                    // screens, and any other error goes to the generic dialog showing the error's
                    // name.
                    dialog.hide();
                    if (error == StoreError.NONE) {
                      ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.GetMoreCredit, TraceEvent.Source.Account, null);
                      GetCreditsActivity.show(AccountsActivity.this, result);
                    }
                    else if (error == StoreError.INVALID_TOKEN) {
                      DialogTokenExpire.show(AccountsActivity.this);
                    }
                    else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                      ExceptionCasesActivity.suspendedCustomerException(AccountsActivity.this);
                    }
                    else if (error == StoreError.SUSPENDED_MSISDN) {
                      ExceptionCasesActivity.suspendedMsisdnException(AccountsActivity.this);
                    }
                    else {
                      showErrorDialog(error);
                    }
                  }
                }
                );
      }
    });

    // At creation the auth status is refreshed under a wait dialog. A NONE result redraws the
    // credit section from the refreshed account, on top of what onResume's refreshLayouts drew.
    final DialogProgress progressDialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
    ListenApp.instance().authentication().refreshAuthStatus(new IAuthenticationCallback()
    {
      @Override
      public void onComplete(AuthenticationError error) {
        progressDialog.hide();
        // The error is matched by its toString name. Only NONE and INVALID_TOKEN are handled, and
        // any other value just dismisses the wait dialog.
        if(error.toString().equals("NONE"))
          refreshCreditInfoLayout();
        else if(error.toString().equals("INVALID_TOKEN")) {

          // For an expired token, the token-expire activity opens only while the app is in the
          // foreground. In the background, the app cache is removed and the app is finished
          // instead.
          if(UiUtils.isAppOnForeground(AccountsActivity.this)) {
            final Intent intent = new Intent(AccountsActivity.this, DialogTokenExpireActivity.class);
            startActivity(intent);
          }
          else  {
            ListenApp.instance().removeCache();
            ListenApp.instance().finish();
          }
        }
      }

      @Override
      public void onComplete(AuthenticationErrorState authenticationErrorState) {

      }
    });
  }

  private void refreshCreditInfoLayout() {
    IAccount account = ListenApp.instance().getAccount();
    if(account == null)  return;

    TextView tvMyCreditsExpire = (TextView)findViewById(R.id.tvMyCreditsExpire);
    // The monthly credit line shows the remaining MRC credit on its own.
    tvMyCreditsExpire.setText(String.format(getString(R.string.account_monthly_credits_remaining), account.getRemainingMrcCredit()));

    // Non-monthly credits are the total minus the monthly ones, and below 2 the singular string is
    // used. Example: 7 total and 5 monthly gives 2 and the plural string, while 6 and 5 gives 1
    // and the singular; zero and negative results also take the singular.
    if(account.getRemainingCredit() - account.getRemainingMrcCredit() < 2)
      ((TextView)findViewById(R.id.tvMyCredits)).setText(String.format(getString(R.string.account_my_credit), account.getRemainingCredit() - account.getRemainingMrcCredit()));
    else
      ((TextView)findViewById(R.id.tvMyCredits)).setText(String.format(getString(R.string.account_my_credits), account.getRemainingCredit()- account.getRemainingMrcCredit()));

    try {
      // Formats the unsubscribe schedule as abbreviated month, two-digit day and four-digit year
      // in the default locale. Any exception, including one from a null date, is printed and
      // leaves the expiry text unchanged.
      TextView tvMyCreditExpireDay = (TextView)findViewById(R.id.tvMyCreditExpireDay);
      Date unDate = account.getUnsubscribeSchedule();
      SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
      tvMyCreditExpireDay.setText(String.format(getString(R.string.account_my_credits_expire_day), format.format(unDate)));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showErrorDialog(StoreError error) {
    // Shows the generic error dialog with the StoreError's enum name as its text.
    DialogGenericError.show(this, error.toString());
  }

  /**
   *
   *   Premium Upgrade Popup
   *
   */
  public void openPremiumUpgradeConfirmPopupTMOUS() {
    // TMO US premium flow. It shows a wait dialog and fetches the plans. If the list, the account,
    // the PREMIUM plan and the plan for the user's current tier are all found, it shows a custom
    // dialog; any missing piece shows the generic error dialog instead. A failed fetch is
    // recognised here only through a null list.
    final DialogProgress progressDialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    final Context context = this;
    ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, final IBillingPlanList billingPlanList) {

        try {
          progressDialog.hide();

          if (billingPlanList == null) {
            DialogGenericError.show(context);
            return;
          }
          IAccount account = ListenApp.instance().getAccount();
          if (account == null) {
            DialogGenericError.show(context);
            return;
          }
          final IBillingPlan upPlan = billingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);
          if (upPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          // crPlan is only checked for presence. A freemium user needs a FREEMIUM plan and a
          // standard user a STANDARD plan; any other tier gets null and the error dialog, so a
          // premium user never reaches the popup.
          IBillingPlan crPlan;
          if(account.isFreeminumUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
          else if(account.isStandardUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
          else
            crPlan = null;

          if (crPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          // A titleless dialog with a transparent window background, so only the inflated TMO
          // layout is drawn. The back key dismisses it, but a touch outside does not.
          final Dialog popup = new Dialog(context);
          popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
          popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View view = inflater.inflate(R.layout.layout_popup_upgrade_billing_plan_tmo, null);
          popup.setCancelable(true);
          popup.setContentView(view);
          popup.show();
          popup.setCanceledOnTouchOutside(false);

          TextView tvTitle = (TextView)view.findViewById(R.id.alertTitle);
          tvTitle.setText(R.string.popup_upgrade_to_premium_title);

          TextView tvPlan = (TextView)view.findViewById(R.id.tvPlan);
          tvPlan.setText(R.string.people_upgrade_popup_get_premium_plan);

          TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
          // The message gets three values: slots over the current maximum, the plan's credit, and
          // its currency-formatted price. For example, 10 plan slots and a maximum of 3 gives 7.
          int slotCount = upPlan.getSlotCount() - getMaxSlotCount();
          tvMessage.setText(String.format(context.getString(R.string.popup_upgrade_to_premium_confirm_msg), slotCount, upPlan.getCredit(), upPlan.getCurrencySymbolAndFormattedPrice()));

          TextView tvBillingInfo = (TextView)view.findViewById(R.id.tvBillingInfo);
          tvBillingInfo.setText(String.format(context.getString(R.string.people_upgrade_popup_billing_info), upPlan.getCurrencySymbolAndFormattedPrice()));

          Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
          btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (popup != null) popup.dismiss();
            }
          });

          Button btnUpgrade = (Button)view.findViewById(R.id.btnUpgrade);
          btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Upgrade dismisses the popup, logs the access event and calls upgradeBillingPlan
              // under a wait dialog. The UpgradePremium trace event is written right after the
              // call is issued, not in its callback, so it does not wait for the result.
              if (popup != null) {
                popup.dismiss();
                GAUtils.sendEventToGA(context, "General", "Accounts", "PremiumUpgradeAccess", null, null);
                final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(context, R.string.common_indicator_please_wait_msg);
                ListenApp.instance().store().upgradeBillingPlan(upPlan, new IStoreCallback() {
                  @Override
                  public void onComplete(StoreRequest request, StoreError error, String result) {
                    dialog.hide();

                    // Only CHANGE_BILLING_PLAN results are handled. Success shows a toast and
                    // redraws all layouts from the updated account. Each known store error maps to
                    // its own toast, dialog or exception screen, and any other error gets the
                    // generic failure toast.
                    if (request == StoreRequest.CHANGE_BILLING_PLAN) {
                      if (error == StoreError.NONE) {
                        GAUtils.sendEventToGA(context, "General", "Accounts", "PremiumUpgradeSuccess", "CarrierBilling", null);
                        Toast.makeText(context, getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT).show();
                        refreshLayouts();
                      }
                      else if (error == StoreError.INVALID_TOKEN) {
                        DialogTokenExpire.show(context);
                      }
                      else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
                        Toast.makeText(context, getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT).show();
                      }
                      else if (error == StoreError.INVALID_PRODUCT) {
                        DialogUpgradeBillingPlanError.show(context, null);
                      }
                      else if(error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD){
                        DialogPurchaseBlockContentError.show(context, null);
                      }
                      else if(error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                        ExceptionCasesActivity.suspendedCustomerException(context);
                      }
                      else if(error == StoreError.SUSPENDED_MSISDN) {
                        ExceptionCasesActivity.suspendedMsisdnException(context);
                      }
                      else if (error == StoreError.INVALID_BILLING_TOKEN) {
                        // An invalid billing token gets a message dialog whose only OK button just
                        // dismisses it.
                        DialogMessage.show(context,
                                R.string.exception_cases_msg_invalid_billing_token_title,
                                R.string.exception_cases_msg_invalid_billing_token,
                                R.string.common_btn_ok_title,
                                new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                  }
                                },
                                true);
                      }
                      else {
                        Toast.makeText(context, getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT).show();
                      }
                    }
                  }
                });
                ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.UpgradePremium, TraceEvent.Source.Account, null);
              }
            }
          });
        } catch (Exception e) {
          // An exception while building the popup is printed, and no dialog appears; the wait
          // dialog was already hidden at the start of the callback.
          e.printStackTrace();
        }
      }
    });
  }

  public void openPremiumUpgradeConfirmPopup() {
    // Generic carrier premium flow. It uses the same fetch and the same four checks as the TMO US
    // flow, but confirms with an RNAlertDialog whose body comes from
    // UiUtils.getPopupViewForPremiumdUpgrade. Its result handling matches that flow.
    final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    final Context context = this;
    ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, final IBillingPlanList billingPlanList) {

        try {
          dialog.hide();

          if (billingPlanList == null) {
            DialogGenericError.show(context);
            return;
          }
          IAccount account = ListenApp.instance().getAccount();
          if (account == null) {
            DialogGenericError.show(context);
            return;
          }
          final IBillingPlan upPlan = billingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);
          if (upPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          IBillingPlan crPlan;
          if(account.isFreeminumUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
          else if(account.isStandardUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
          else
            crPlan = null;

          if (crPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          RNAlertDialog.Builder dialogBuilder = new RNAlertDialog.Builder(AccountsActivity.this);
          dialogBuilder.setTitle(R.string.popup_upgrade_to_premium_title);
          dialogBuilder.setView(UiUtils.getPopupViewForPremiumdUpgrade(AccountsActivity.this, upPlan));
          // The positive button runs the upgrade, and its wait dialog is separate from the one
          // hidden when the plan fetch returned.
          dialogBuilder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              GAUtils.sendEventToGA(AccountsActivity.this, "General", "Accounts", "PremiumUpgradeAccess", null, null);

              final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(AccountsActivity.this, R.string.common_indicator_please_wait_msg);
              ListenApp.instance().store().upgradeBillingPlan(upPlan, new IStoreCallback() {
                @Override
                public void onComplete(StoreRequest request, StoreError error, String result) {
                  dialogProgress.hide();
                  if (request == StoreRequest.CHANGE_BILLING_PLAN) {
                    if (error == StoreError.NONE) {
                      GAUtils.sendEventToGA(AccountsActivity.this, "General", "Accounts", "PremiumUpgradeSuccess", "CarrierBilling", null);
                      Toast.makeText(AccountsActivity.this, getString(R.string.popup_upgrade_premium_success_toast_msg), Toast.LENGTH_SHORT).show();
                      refreshLayouts();
                    }
                    else if (error == StoreError.INVALID_TOKEN) {
                      DialogTokenExpire.show(AccountsActivity.this);
                    }
                    else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
                      Toast.makeText(AccountsActivity.this, getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT).show();
                    }
                    else if (error == StoreError.INVALID_PRODUCT) {
                      DialogUpgradeBillingPlanError.show(AccountsActivity.this, null);
                    }
                    else if(error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD){
                      DialogPurchaseBlockContentError.show(context, null);
                    }
                    else if(error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                      ExceptionCasesActivity.suspendedCustomerException(AccountsActivity.this);
                    }
                    else if(error == StoreError.SUSPENDED_MSISDN) {
                      ExceptionCasesActivity.suspendedMsisdnException(AccountsActivity.this);
                    }
                    else if (error == StoreError.INVALID_BILLING_TOKEN) {
                      DialogMessage.show(AccountsActivity.this,
                              R.string.exception_cases_msg_invalid_billing_token_title,
                              R.string.exception_cases_msg_invalid_billing_token,
                              R.string.common_btn_ok_title,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                }
                              },
                              true);
                    }
                    else {
                      Toast.makeText(AccountsActivity.this, getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT).show();
                    }
                  }
                }
              });
              ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.UpgradePremium, TraceEvent.Source.Account, null);
            }
          });
          // Cancel adds no action of its own; closing is left to the dialog.
          dialogBuilder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
          dialogBuilder.show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }


  public void openStandardUpgradeConfirmPopup() {
    // Carrier standard flow. It fetches the plans, needs the STANDARD plan, and confirms with the
    // UiUtils standard-upgrade view before calling upgradeBillingPlan.
    final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    final Context context = this;
    ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, final IBillingPlanList billingPlanList) {

        try {
          dialog.hide();

          if (billingPlanList == null) {
            DialogGenericError.show(context);
            return;
          }
          IAccount account = ListenApp.instance().getAccount();
          if (account == null) {
            DialogGenericError.show(context);
            return;
          }
          final IBillingPlan upPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
          if (upPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          // Only a freemium user passes this check, since every other tier gets a null crPlan and
          // the generic error dialog.
          IBillingPlan crPlan;
          if(account.isFreeminumUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
          else
            crPlan = null;

          if (crPlan == null) {
            DialogGenericError.show(context);
            return;
          }


          RNAlertDialog.Builder dialogBuilder = new RNAlertDialog.Builder(AccountsActivity.this);
          dialogBuilder.setTitle(R.string.popup_upgrade_to_standard_title);
          dialogBuilder.setView(UiUtils.getPopupViewForStandardUpgrade(AccountsActivity.this, upPlan));
          dialogBuilder.setPositiveButton(R.string.common_btn_upgrade_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              GAUtils.sendEventToGA(AccountsActivity.this, "General", "Accounts", "StandardUpgradeAccess", null, null);

              final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(AccountsActivity.this, R.string.common_indicator_please_wait_msg);
              ListenApp.instance().store().upgradeBillingPlan(upPlan, new IStoreCallback() {
                @Override
                public void onComplete(StoreRequest request, StoreError error, String result) {
                  dialogProgress.hide();
                  if (request == StoreRequest.CHANGE_BILLING_PLAN) {
                    if (error == StoreError.NONE) {
                      GAUtils.sendEventToGA(AccountsActivity.this, "General", "Accounts", "StandardUpgradeSuccess", "CarrierBilling", null);
                      Toast.makeText(AccountsActivity.this, getString(R.string.popup_upgrade_standard_success_toast_msg), Toast.LENGTH_SHORT).show();
                      refreshLayouts();
                    }
                    else if (error == StoreError.INVALID_TOKEN) {
                      DialogTokenExpire.show(AccountsActivity.this);
                    }
                    else if (error == StoreError.INSUFFICIENT_DEPOSIT) {
                      Toast.makeText(AccountsActivity.this, getString(R.string.popup_upgrade_insufficient_deposit_toast_msg), Toast.LENGTH_SHORT).show();
                    }
                    else if (error == StoreError.INVALID_PRODUCT) {
                      DialogUpgradeBillingPlanError.show(AccountsActivity.this, null);
                    }
                    else if(error == StoreError.USER_BLOCK_CONTENT_DOWNLOAD){
                      DialogPurchaseBlockContentError.show(context, null);
                    }
                    else if(error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                      ExceptionCasesActivity.suspendedCustomerException(AccountsActivity.this);
                    }
                    else if(error == StoreError.SUSPENDED_MSISDN) {
                      ExceptionCasesActivity.suspendedMsisdnException(AccountsActivity.this);
                    }
                    else if (error == StoreError.INVALID_BILLING_TOKEN) {
                      DialogMessage.show(AccountsActivity.this,
                              R.string.exception_cases_msg_invalid_billing_token_title,
                              R.string.exception_cases_msg_invalid_billing_token,
                              R.string.common_btn_ok_title,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                }
                              },
                              true);
                    }
                    else {
                      Toast.makeText(AccountsActivity.this, getString(R.string.popup_upgrade_failed_toast_msg), Toast.LENGTH_SHORT).show();
                    }
                  }
                }
              });
              // The UpgradeStandard trace event is logged when the request is issued, without
              // waiting for its result.
              ListenApp.instance().store().addEventTraceLog(TraceEvent.Type.UpgradeStandard, TraceEvent.Source.Account, null);
            }
          });
          dialogBuilder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
          dialogBuilder.show();
        }
        catch (Exception e) {
          e.printStackTrace();
        }

      }
    });
  }

  public void openIapStandardUpgradeConfirmPopup() {
    // Google in-app standard flow. It runs the same fetch and checks as the carrier standard flow
    // but shows no confirmation dialog; the purchase screen that follows takes that role.
    final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    final Context context = this;
    ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, final IBillingPlanList billingPlanList) {

        try {
          dialog.hide();

          if (billingPlanList == null) {
            DialogGenericError.show(context);
            return;
          }
          IAccount account = ListenApp.instance().getAccount();
          if (account == null) {
            DialogGenericError.show(context);
            return;
          }
          final IBillingPlan upPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
          if (upPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          IBillingPlan crPlan;
          if(account.isFreeminumUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
          else
            crPlan = null;

          if (crPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          // After the access event, the plan and its Google product id are stored in fields,
          // because the payload request and the purchase launch that follow run in later
          // callbacks.
          GAUtils.sendEventToGA(AccountsActivity.this, "General", "Accounts", "StandardUpgradeAccess", null, null);

          mSku = upPlan.getGiabProductId();
          mBillingPlanForIAP = upPlan;
          getBillingPlanList();

        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  public void openIapPremiumUpgradeConfirmPopup() {
    // Google in-app premium flow. Both freemium and standard users pass the current-tier check,
    // and the rest matches the in-app standard flow.
    final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);

    final Context context = this;
    ListenApp.instance().store().getBillingPlans(null, new IStoreResultCallback<IBillingPlanList>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, final IBillingPlanList billingPlanList) {

        try {
          dialog.hide();

          if (billingPlanList == null) {
            DialogGenericError.show(context);
            return;
          }
          IAccount account = ListenApp.instance().getAccount();
          if (account == null) {
            DialogGenericError.show(context);
            return;
          }
          final IBillingPlan upPlan = billingPlanList.findBillingPlanByType(BillingPlanType.PREMIUM);
          if (upPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          IBillingPlan crPlan;
          if(account.isFreeminumUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.FREEMIUM);
          else if(account.isStandardUser())
            crPlan = billingPlanList.findBillingPlanByType(BillingPlanType.STANDARD);
          else
            crPlan = null;

          if (crPlan == null) {
            DialogGenericError.show(context);
            return;
          }

          GAUtils.sendEventToGA(AccountsActivity.this, "General", "Accounts", "PremiumUpgradeAccess", null, null);

          // mSku and mBillingPlanForIAP must be set before getBillingPlanList, because its
          // callback reads them through googleInAppSubscription.
          mSku = upPlan.getGiabProductId();
          mBillingPlanForIAP = upPlan;
          getBillingPlanList();

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void googleInAppSubscription() {
    // Launches the purchase for mSku with RC_REQUEST. mPayload goes both to the
    // GoogleInAppSubscription handler, together with mBillingPlanForIAP, and to the launch call,
    // so it must already hold the store's payload.
    GoogleInAppSubscription.launch(this, mSku, RC_REQUEST, new GoogleInAppSubscription(this, mPayload, mBillingPlanForIAP), mPayload);
  }

  private void getBillingPlanList(){
    // Requests a GOOGLE_IAS payload from the store for the account's phone number. When the
    // callback arrives it stores the message in mPayload and only then launches the subscription,
    // which fixes the order of the two steps.
    IStore store = ListenApp.instance().store();
    IAccount account = ListenApp.instance().getAccount();
    String msisdn = account.getPhoneNumber();

    store.requestPayload(PayloadType.GOOGLE_IAS, msisdn, new IStoreResultCallback<String>() {
      @Override
      public void onComplete(StoreRequest request, StoreError error, String message) {
        mPayload = message;

        googleInAppSubscription();
      }
    });
  }
}
