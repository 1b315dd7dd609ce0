/*
 * Drives push messages into the running app and follows them to the screen they open, then checks
 * the screen's text, the latest toast and the stub server's state. push broadcasts a receive
 * intent for the signed-in account and waits until the shadowed NotificationManager holds a
 * notification. tapNotification then fires the newest notification's content intent and walks the
 * screens it starts until one of the expected class appears. The order matters: tapNotification
 * drains earlier activity starts before the tap, so only screens opened by the tap are followed.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.sub.PushUpgradeActivity;
import com.valsaro.metrorbt.ui.sub.RewardCampaignActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PushOffersTest extends StoreJobTestBase {

    /** D12: a plan-upgrade push for the premium plan shows a notification; tapped, it offers the plan, and the upgrade is charged, unpaid. */
    @Test
    public void upgradeOfferFromPush() throws Exception {
        MainActivity main = openMainScreen(0);
        // Extras after the message go in as key/value pairs; here one pair sets the billing plan
        // id for the offer.
        push(main, "202", "Go premium: ten people, fifteen credits", "billingPlanId", "102");
        PushUpgradeActivity offer = tapNotification(main, PushUpgradeActivity.class);
        // Polls the offer screen's visible texts until any of them holds the plan's price, which
        // shows the offer has loaded.
        waitFor("the offer", () -> texts(offer).stream().anyMatch(t -> t.contains("3.99")));
        offer.findViewById(R.id.btnUpgrade).performClick();
        // The toast that ends the wait is the insufficient-deposit message, so the upgrade was
        // attempted and refused.
        waitFor("the upgrade's answer", () -> offer.getString(R.string.popup_upgrade_insufficient_deposit_toast_msg).equals(ShadowToast.getTextOfLatestToast()));
        // The refused upgrade leaves the account on the standard plan.
        assertEquals(STANDARD, ServerControlStore.billingPlanOf(server, MSISDN));
    }

    /** D13: a reward push (a song and credits) shows a notification; tapped, the campaign screen shows the song. */
    @Test
    public void rewardCampaignFromPush() throws Exception {
        MainActivity main = openMainScreen(0);
        // Two pairs of extras: "rpi" with "2000009" and "rc" with "3".
        push(main, "102", "Thanks for staying with us!", "rpi", "2000009", "rc", "3");
        RewardCampaignActivity reward = tapNotification(main, RewardCampaignActivity.class);
        waitFor("the rewarded song", () -> texts(reward).contains("Dusty Porch Song"));
        assertShows(reward, "Thanks for staying with us!");
        reward.findViewById(R.id.btnOk).performClick();
        assertEquals(reward.getString(R.string.reward_campaign_activity_toast_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ServerControl.creditsOf(server, MSISDN));
    }

    /** The push service delivers a message for this account, as the device does. */
    private void push(Context context, String type, String message, String... extras) throws InterruptedException {
        // setPackage limits the broadcast to receivers in the app's own package.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        // The userId extra is the current account's id, read from the app instance at send time.
        push.putExtra("type", type).putExtra("userId", ListenApp.instance().getAccount().getId()).putExtra("alertMessage", message);
        // Extras are read two at a time as key then value; ("rpi","2000009","rc","3") adds two
        // extras, and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        context.sendBroadcast(push);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends once any notification exists; it doesn't check which one.
        waitFor("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** Taps the latest notification and follows the screens it opens until the one expected. */
    private <T extends Activity> T tapNotification(Context context, Class<T> expected) throws Exception {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> all = shadowOf(notifications).getAllNotifications();
        while (nextStartedActivity() != null) continue;
        // The last posted notification counts as the latest; sending its PendingIntent stands for
        // the user's tap.
        all.get(all.size() - 1).contentIntent.send();
        // At most five screens are followed, so a short chain of intermediate screens still
        // reaches the expected one.
        for (int i = 0; i < 5; i++) {
            Activity next = nextScreen();
            if (expected.isInstance(next)) return expected.cast(next);
        }
        // Reached only if none of the five screens was of the expected class.
        throw new AssertionError("no " + expected.getSimpleName());
    }
}
