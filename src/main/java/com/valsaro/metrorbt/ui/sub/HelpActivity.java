/*
 * Builds the help screen as a list. The first row holds the app's name, platform, version and
 * build information, and the rows below open the FAQ screen, legal and privacy web pages, a
 * contact form, a support ticket screen and, in two regions, customer care. onCreate builds the
 * layout and list, then gives Zendesk an identity and custom fields from the current account, so
 * the contact and ticket screens carry account data. initListView records each row's position in
 * an mIdx field as it appends the row, and the click listener compares the tapped position with
 * those fields to pick an Intent. The contact row is started for a result, and a successful result
 * opens the ticket list.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.BuildConfig;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IPagedNoticeList;
import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.domain.model.notice.impl.NoticeList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.zendesk.ContactUsWithZdActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HelpActivity extends BaseActivity
{
  private static final boolean mIsNoticeAndEventEnabled = false;
  
  private static final String PARAM_NOTICE = "notices";
  
  private INoticeList mNotices;
  /**
   * Row positions filled in by initListView. -1 stands for no row of that kind, and no list
   * position ever equals it.
   */
  private int mIdxNotice = -1;
  private int mNoticeCount = 0;
  private int mIdxEvent = -1;
  private int mIdxFAQ = -1;
  private int mIdxTermsAndCondition = -1;
  private int mIdxPrivacyPolicyActivity = -1;
  private int mIdxPrivacyCenter = -1;
  private int mIdxDoNotSell = -1;
  private int mIdxApptentive = -1;
  private int mIdxCustomerCare = -1;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    finishIfListenAppNotInitialized();
    initContentView();
    initTitleBar();
    readNoticeListFromIntent();
    initListView();
    initZendeskConfig();

      GAUtils.sendEventToGA(this,"General","Help","Access",null,null);
  }

  private void initZendeskConfig() {

      // An anonymous identity is set only when storage holds none, so an identity already stored
      // is kept.
      if( ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity() == null ) {
          Identity identity = new AnonymousIdentity.Builder()
                  .withNameIdentifier("Metro CallerTunes Android User")
                  .build();

          ZendeskConfig.INSTANCE.setIdentity(identity);
      }

        //listend id:
        String listenId = ListenApp.instance().getAccount().getId();
        String phoneNumber = ListenApp.instance().getAccount().getPhoneNumber();
        String billingPlanType = ListenApp.instance().getAccount().getBillingPlanType().toString();

        // Each CustomField pairs one of the numeric field ids declared at the end of the class
        // with a value. Because this runs in every onCreate, the values follow the account that is
        // current at that time.
        ArrayList<CustomField> customFields = new ArrayList<>();

        customFields.add( new CustomField(ZENDESK_FIELD_KEY_PLAN_TYPE, billingPlanType ) );
        customFields.add( new CustomField(ZENDESK_FIELD_KEY_PRODUCT, "CallerTunes - Metro") );
        customFields.add( new CustomField(ZENDESK_FIELD_OS_NAME, "Android") );
        customFields.add( new CustomField(ZENDESK_FIELD_KEY_LISTEN_ID, listenId) );
        customFields.add( new CustomField(ZENDESK_FIELD_KEY_PHONE_NUMBER, phoneNumber) );
        ZendeskConfig.INSTANCE.setCustomFields(customFields);

    }

  private void initListView()
  {
    try
    {
      ArrayList<HelpListItem> helpList = new ArrayList<HelpListItem>();
      int currentIndex = 0;

      // Row 0 is the version line. It has no index field, so a tap on it matches no branch in the
      // listener and starts nothing.
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT, getListenVersionInfo(), false));
        currentIndex++;

      // The post-increment gives each row the position it is about to be added at. FAQ gets 1,
      // terms 2, privacy policy 3, privacy center 4, do-not-sell 5, mIdxApptentive 6, ticket 7 and
      // customer care 8. Each add must stay right after its index assignment, because the adapter
      // shows rows in list order.
      mIdxFAQ = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_faqs_title), false));

      mIdxTermsAndCondition = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_terms_and_conditions_title), false));

      mIdxPrivacyPolicyActivity = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_privacy_policy_title), false));

      mIdxPrivacyCenter = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_privacy_center_title), false));

      mIdxDoNotSell = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_do_not_sell_title), false));

      mIdxApptentive = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_contect_us_title), false));

      mIdxTicket = currentIndex++;
      helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_ticket_title), false));

      // The customer care row exists only for the UK or Korea regions. Elsewhere mIdxCustomerCare
      // stays -1 and the list ends at the ticket row.
      if (UiUtils.isRegionUK() || UiUtils.isRegionKorea())
      {
        mIdxCustomerCare = currentIndex++;
        helpList.add(new HelpListItem(STYLE_ITEM_TEXT_IMAGE, getString(R.string.help_customer_care_title), false));
      }

      mHelpListAdapter = new HelpListAdapter(this, helpList);
      ListView lvHelp = (ListView) findViewById(R.id.lvHelp);
      lvHelp.setAdapter(mHelpListAdapter);

      lvHelp.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          Intent intent = null;

            // The branches are checked in order and the first match wins. Branches that only build
            // an Intent leave the launch to the shared startActivity at the end.
            if (position == mIdxNotice)
            {
                intent = new Intent(HelpActivity.this, NoticeActivity.class);
            }
            else if((position >= mIdxNotice) && (position < mIdxNotice + mNoticeCount))
            {
                INotice notice = mNotices.getNotice(position - 2);
                if(notice != null)
                {
                    NoticeDetailActivity.showNotice(HelpActivity.this, notice);
                }
            }
            else if (position == mIdxEvent)
            {
                intent = new Intent(HelpActivity.this, EventsActivity.class);
            }
            else if(position == mIdxFAQ)
            {
                intent = new Intent(HelpActivity.this, FAQsActivity.class);
            }
            else if(position == mIdxTermsAndCondition)
            {
              //open URL
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier-brand.example/terms-conditions-service"));
            }
            else if(position == mIdxPrivacyPolicyActivity)
            {
              //open URL
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier-brand.example/content/brand/en/desktop/brand/terms-conditions/privacy.html"));
            }
            else if(position == mIdxPrivacyCenter)
            {
                //open URL
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier.example/privacy-center"));
            }
            else if(position == mIdxDoNotSell)
            {
                //open URL
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.carrier.example/dns?brand=MbyT&site=NoSell_App&origin_url=com.valsaro.metrorbt"));
            }
            else if(position == mIdxApptentive)
            {
              try
              {
                // Request code 1111 has to match the check in onActivityResult. The return skips
                // the shared startActivity below, so this screen is not launched a second time.
                intent = new Intent(HelpActivity.this , ContactUsWithZdActivity.class);
                startActivityForResult(intent, 1111);
                return; // this case will handle it itself...
              }catch( Exception e ){e.printStackTrace();}

            GAUtils.sendEventToGA(HelpActivity.this,"General","Help","ContactUsAccess",null,null);
            }
            else if(position == mIdxTicket)
            {
                try
                {
                    // This Intent is launched by the shared startActivity at the end, and the
                    // analytics event uses the same labels as the contact row.
                    intent = new Intent(HelpActivity.this , RequestActivity.class);

                } catch( Exception e ){e.printStackTrace();}

                GAUtils.sendEventToGA(HelpActivity.this,"General","Help","ContactUsAccess",null,null);
            }
            else if (position == mIdxCustomerCare)
            {
              intent = new Intent(HelpActivity.this, CustomerCareActivity.class);
            }

            // Rows that set no Intent, such as the version line or a notice opened through
            // NoticeDetailActivity, end here without launching anything.
            if (intent != null)
            {
                HelpActivity.this.startActivity(intent);
            }
        }
      });
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    // Only the contact screen's result is handled. RESULT_OK opens Zendesk's request list and
    // shows a success toast, and any other result code is ignored.
    if (requestCode == 1111) {
      // check result and do stuff
      if (resultCode == RESULT_OK)
      {
          startActivity(new Intent(HelpActivity.this , RequestActivity.class));

          Toast.makeText(this,getString(R.string.contact_us_success_toast ),Toast.LENGTH_LONG).show();

      }
    }
  }

  /**
   * When an Intent is present, mNotices is left non-null, with an empty NoticeList created only if
   * none was set. Nothing here reads the Intent's extras.
   */
  private void readNoticeListFromIntent()
  {
    Intent intent = getIntent();
    if(intent == null)
    {
        return;
    }

    if(mNotices == null)
    {
        mNotices = new NoticeList();
    }
  }

  /**
   * Builds the version row's text. For example, app label "App", version name "1.2.3" and
   * versionCode 45 give "App", the android string, "1.2", then "(45:" followed by the build date
   * and ")". Any exception leaves "" and the row shows empty text.
   */
  private String getListenVersionInfo()
  {
    String retVal = "";

    try
    {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      String appName = (String) getPackageManager().getApplicationLabel(pi.applicationInfo);
      retVal = String.format("%s %s %s (%d:%s)",
              appName,
              getString(R.string.android),
              getVersionName(),
              pi.versionCode,
              getBuildDate());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return retVal;
  }

  private String getVersionName()
  {
    String versionName = "";

    try
    {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = pi.versionName;
      // Keeps the major and minor parts, so "1.2.3" gives "1.2" and "1.10.2" gives "1.10". A null
      // name throws, and the catch returns "".
      int secondDot = versionName.indexOf('.', versionName.indexOf('.') + 1);
      if (secondDot >= 0)
      {
        versionName = versionName.substring(0, secondDot);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      versionName = "";
    }

    return versionName;
  }

  /**
   * Formats BuildConfig.BUILD_TIME as yyyy.MM.dd in the device's default time zone. A failure
   * returns "".
   */
  private String getBuildDate()
  {
    String buildDate = "";

    try
    {
      Date buildTime = BuildConfig.BUILD_TIME;
      java.text.DateFormat dataFormat = new SimpleDateFormat("yyyy.MM.dd");
      buildDate = dataFormat.format(buildTime);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return buildDate;
  }

  /**
   * The root is a local variable here, unlike in FAQsDetailActivity. The title bar is inflated
   * before the help layout, and setContentView must come before initTitleBar and initListView find
   * their views.
   */
  private void initContentView()
  {
    ViewGroup mRootView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.layout_default_view, null);
    this.getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
    this.getLayoutInflater().inflate(R.layout.activity_help, mRootView);
    this.setContentView(mRootView);
  }

  private void initTitleBar()
  {
    TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
    tvTitle.setText(getString(R.string.help_title));

    // Routes the title-bar back button through onBackPressed, so it plays the same exit animation
    // as the system back key.
    Button mBtnBack = (Button) findViewById(R.id.btn_title_bar_back);
    mBtnBack.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        HelpActivity.this.onBackPressed();
      }
    });
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
  }

  /**
   * Opens the help screen from any Context with a plain Intent that carries no extras.
   */
  public static void viewHelp(Context context, Runnable goBackAction)
  {
    IPagedNoticeList noticeList = (IPagedNoticeList)null;
    showHelpActivity(context, noticeList);
  }

  private static void showHelpActivity(Context context, IPagedNoticeList noticeList)
  {
    Intent intent = new Intent(context, HelpActivity.class);

    context.startActivity(intent);
  }

  private HelpListAdapter mHelpListAdapter;

  /**
   * Adapter over the HelpListItem rows built in initListView. A null list is replaced with an
   * empty one, so getCount returns 0 instead of throwing.
   */
  class HelpListAdapter extends BaseAdapter
  {
    final int mLayout = R.layout.layout_help_list_item;

    Context mCtx;
    LayoutInflater mInflater;
    ArrayList<HelpListItem> mHelpList;

    public HelpListAdapter(Context context, ArrayList<HelpListItem> helpList)
    {
      mCtx = context;
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mHelpList = helpList;

      if(mHelpList == null)
      {
        mHelpList = new ArrayList<HelpListItem>();
      }
    }

    @Override
    public int getCount()
    {
      return mHelpList.size();
    }

    @Override
    public Object getItem(int position)
    {
      return mHelpList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    /**
     * A fresh row is inflated on every call. The row layout holds one container per style, and
     * only the container matching mItemType is made visible. Unknown types fall back to the small
     * style. For example, a STYLE_ITEM_TEXT_IMAGE row shows itemStyleTextImage and hides the new
     * icon if that container has one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = mInflater.inflate(mLayout, parent, false);


      HelpListItem item = mHelpList.get(position);
      if(item != null)
      {
        ViewGroup ll;
        if(item.mItemType == STYLE_ITEM_TEXT)
        {
          ll = (ViewGroup)view.findViewById(R.id.itemStyleText);
        }
        else if(item.mItemType == STYLE_ITEM_TEXT_IMAGE)
        {
          ll = (ViewGroup)view.findViewById(R.id.itemStyleTextImage);
        }
        else if(item.mItemType == STYLE_ITEM_TEXT_SMALL)
        {
          ll = (ViewGroup)view.findViewById(R.id.itemStyleTextSmall);
        }
        else
        {
          ll = (ViewGroup)view.findViewById(R.id.itemStyleTextSmall);
        }
        ll.setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView)ll.findViewById(R.id.tvTitle);
        // String.valueOf shows a null title as the text "null" instead of throwing.
        tvTitle.setText(String.valueOf(item.mTitle));

        ImageView ivIconNew = (ImageView)ll.findViewById(R.id.ivIconNew);
        if(ivIconNew != null)
        {
          // The new icon can appear only on small-style rows whose mIsNew is true. Every other
          // style hides it.
          if(item.mItemType == STYLE_ITEM_TEXT_SMALL)
          {
            if(item.mIsNew)
            {
              ivIconNew.setVisibility(View.VISIBLE);
            }
            else
            {
              ivIconNew.setVisibility(View.GONE);
            }
          }
          else
          {
            ivIconNew.setVisibility(View.GONE);
          }
        }
      }

      return view;
    }
  }

  /**
   * Data for one row: a STYLE_ITEM_ constant that picks the container, the title text, and whether
   * to show the new icon.
   */
  class HelpListItem
  {
    public int mItemType;
    public String mTitle;
    public boolean mIsNew;

    public HelpListItem(int itemType, String title, boolean isNew)
    {
      mItemType = itemType;
      mTitle = title;
      mIsNew = isNew;
    }
  }

  /**
   * Style codes that getView maps to container ids in layout_help_list_item.
   */
  private final static int STYLE_ITEM_TEXT = 0;
  private final static int STYLE_ITEM_TEXT_IMAGE = 1;
  private final static int STYLE_ITEM_TEXT_SMALL = 2;

    private int mIdxTicket = -1;

    /**
     * Zendesk custom field ids, sent with their values by initZendeskConfig.
     */
    private static final Long ZENDESK_FIELD_KEY_PHONE_NUMBER = 22757130L;
    private static final Long ZENDESK_FIELD_KEY_LISTEN_ID = 22755770L;
    private static final Long ZENDESK_FIELD_KEY_PLAN_TYPE = 22758030L;
    private static final Long ZENDESK_FIELD_KEY_PRODUCT = 22809560L;
    private static final Long ZENDESK_FIELD_OS_NAME = 22600254L;
}
