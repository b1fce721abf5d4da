/*
 * Exercises WelcomePagerDialog as ChannelListActivity shows it, and reads the server-side records
 * back through the inherited backend field with box(mac()) and account(...) to confirm what the
 * app sent. The helpers address views by page id rather than pager index: view finds the id's
 * position in pageStack and reads the same position in fragmentStack, so both lists must stay
 * aligned. The helpers that act (click, key, showPage, swipe, answer) idle the main looper
 * afterwards, while replies from the backend are awaited with Host.idleUntil. The tests cover page
 * insertion and navigation, the indicator dots, AGB review and acceptance, the leave confirmation,
 * sign-up, sign-in, password reset and restarts of the list.
 */
package tv.draviren.ulangotv.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.Host;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.fragments.AddTVPageFragment;
import tv.draviren.ulangotv.fragments.MoreInfoPageFragment;

/**
 * The welcome dialog as ChannelListActivity opens it, against the backend replacement.
 */
public class WelcomeDialogTest extends AppTest {

    /** Starts the list and waits for the welcome dialog's first page. */
    private ChannelListActivity launch() {
        // setup() takes the activity through create, start and resume; assigning the inherited
        // controller field replaces any earlier controller, which is why the restart test saves
        // the old one first.
        controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        ChannelListActivity activity = controller.get();
        // Setup alone is not enough here, so this waits until the adapter exists, the welcome
        // dialog is assigned and its first page fragment has been built.
        Host.idleUntil(() -> activity.mAdapter != null && activity.mWelcomeDialog != null
                && activity.mWelcomeDialog.fragmentStack.get(0) != null);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(DravirenPagerDialog dialog, int page, int id) {
        // A page absent from pageStack gives index -1 and the lookup fails, so callers may only
        // name pages the stack currently holds.
        return dialog.fragmentStack.get(dialog.pageStack.indexOf(page)).getView().findViewById(id);
    }

    private static String text(DravirenPagerDialog dialog, int page, int id) {
        return ((TextView) view(dialog, page, id)).getText().toString();
    }

    private static void click(DravirenPagerDialog dialog, int page, int id) {
        view(dialog, page, id).performClick();
        idle();
    }

    /**
     * Only sets the two fields without idling; the click that follows does the idling before
     * anything is asserted.
     */
    private static void type(DravirenPagerDialog dialog, int page, String email, String password) {
        ((TextView) view(dialog, page, R.id.email)).setText(email);
        ((TextView) view(dialog, page, R.id.password)).setText(password);
    }

    private static void key(DravirenPagerDialog dialog, int keyCode) {
        // Keys go to the dialog's window rather than the activity, so it is the dialog's key
        // handling that is tested.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    private static int page(DravirenPagerDialog dialog) {
        return dialog.pageStack.get(dialog.mPager.getCurrentItem());
    }

    /** Pages at once, as a settled scroll does. */
    private static void showPage(DravirenPagerDialog dialog, int page) {
        // false disables smooth scrolling, so the pager jumps straight to the index where a
        // finished scroll would leave it.
        dialog.mPager.setCurrentItem(dialog.pageStack.indexOf(page), false);
        idle();
    }

    /** A swipe starting on the current page, as the user drags the pager. */
    private static void swipe(DravirenPagerDialog dialog) {
        // A short fake drag of -10 pixels is a drag gesture that begins on the current page; the
        // tests use it on the last page, where the dialog is expected to close or to ask for
        // confirmation.
        dialog.mPager.beginFakeDrag();
        dialog.mPager.fakeDragBy(-10);
        dialog.mPager.endFakeDrag();
        idle();
    }

    /** The message of the open confirmation, after which which is clicked. */
    private static String answer(int which) {
        // The latest shown dialog is taken to be the confirmation; its message is read before the
        // click, because clicking a button dismisses the alert.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(which).performClick();
        idle();
        return message;
    }

    private static String message(WelcomePagerDialog dialog, boolean success) {
        TextView shown = success ? dialog.mSuccessMsg : dialog.mErrorMsg;
        // Yields null while the chosen message view is hidden, so Host.idleUntil can poll until a
        // reply is actually on screen.
        return shown.getVisibility() == View.VISIBLE ? shown.getText().toString() : null;
    }

    private static WelcomePagerDialog openFromDrawer(ChannelListActivity activity) {
        // Calls the navigation handler directly with the drawer's welcome item, without opening
        // the drawer.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_welcome));
        // Waits until mWelcomeDialog is set again and the reopened dialog's first page exists.
        Host.idleUntil(() -> activity.mWelcomeDialog != null && activity.mWelcomeDialog.fragmentStack.get(0) != null);
        return activity.mWelcomeDialog;
    }

    /** Per indicator pair: G green shown, o grey shown, - neither. */
    private static String indicators(DravirenPagerDialog dialog) {
        // The green and grey lists are walked in parallel by index, so they must have the same
        // size, and green wins when both are visible. For example, three visible pairs with the
        // second lit and nine hidden give oGo followed by nine dashes.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dialog.greenButtons.size(); i++)
            s.append(dialog.greenButtons.get(i).getVisibility() == View.VISIBLE ? 'G'
                    : dialog.greyButtons.get(i).getVisibility() == View.VISIBLE ? 'o' : '-');
        return s.toString();
    }

    @Test
    public void welcomeFlowAddsTvReviewsAgbAndRecordsAcceptance() {
        ChannelListActivity activity = launch();
        WelcomePagerDialog welcome = activity.mWelcomeDialog;
        // A new box is expected to start with pages 1, 3, 4 and 14, in that order.
        assertEquals(Arrays.asList(1, 3, 4, 14), welcome.pageStack);
        // DPAD_RIGHT advances one pager index, from page 1 to the next entry, 3.
        key(welcome, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(3, page(welcome));
        click(welcome, 3, R.id.add_new_tv);
        assertEquals(5, page(welcome));
        // The code shown on the add-TV page must equal the pairing code the backend stored for
        // this box.
        assertEquals(backend.box(mac()).get("code"), text(welcome, 5, R.id.code_4));

        showPage(welcome, 4);
        assertEquals("not yet", text(welcome, 4, R.id.agb_accepted));
        // Reviewing opens a separate AgbDialog, held in mAgbPageDialog, whose first page is waited
        // for just like the welcome dialog's.
        click(welcome, 4, R.id.button_review_agb);
        AgbDialog agb = welcome.mAgbPageDialog;
        Host.idleUntil(() -> agb.fragmentStack.get(0) != null);
        // Opening the full text inserts 13 after the current page 12, giving 12, 13, 14, and moves
        // onto it.
        click(agb, 12, R.id.full_text_agb);
        assertEquals(Arrays.asList(12, 13, 14), agb.pageStack);
        assertEquals(13, page(agb));
        // return_tnc on the terms page removes the AGB dialog entirely and leaves the welcome
        // dialog in place.
        click(agb, 12, R.id.return_tnc);
        assertFalse(agb.isAdded());

        // The box is ticked before continuing, so that swiping off page 14 later closes the dialog
        // without the confirmation that the leave test triggers.
        click(welcome, 4, R.id.checkBox_agb_accepted);
        click(welcome, 4, R.id.accepted_continue);
        assertEquals(14, page(welcome));
        swipe(welcome);
        assertNull(activity.mWelcomeDialog);
        // The acceptance time reaches the backend asynchronously, so the test polls until the box
        // record holds a non-empty value.
        Host.idleUntil(() -> !backend.box(mac()).get("agb_accepted_at").isEmpty());

        WelcomePagerDialog again = openFromDrawer(activity);
        showPage(again, 4);
        // A reopened dialog shows the stored acceptance time in place of the not-yet text.
        assertEquals(backend.box(mac()).get("agb_accepted_at"), text(again, 4, R.id.agb_accepted));
    }

    @Test
    public void emailSignUpMakesReturningUserWhoseConflictDisconnectsTheBox() {
        ChannelListActivity activity = launch();
        WelcomePagerDialog welcome = activity.mWelcomeDialog;
        showPage(welcome, 4);
        click(welcome, 4, R.id.button_go_to_sign_up);
        // Sign-up page 10 is inserted directly after the current page 4, before 14.
        assertEquals(Arrays.asList(1, 3, 4, 10, 14), welcome.pageStack);
        type(welcome, 10, "ann@example.org", "secret1");
        click(welcome, 10, R.id.button_sign_up_email);
        Host.idleUntil(() -> message(welcome, true) != null);
        assertEquals("Signed in as ann@example.org", message(welcome, true));
        assertEquals("user", backend.account("ann@example.org").get("roles"));
        assertEquals("ann@example.org", backend.box(mac()).get("email"));
        // A freshly signed-up account leaves premium_bis empty on the box.
        assertEquals("", backend.box(mac()).get("premium_bis"));

        click(welcome, 10, R.id.button_restart);
        // Restarting finishes this list and starts a new ChannelListActivity, which launch then
        // builds as the returning user's list.
        assertTrue(activity.isFinishing());
        assertEquals(ChannelListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ChannelListActivity restarted = launch();
        WelcomePagerDialog returning = restarted.mWelcomeDialog;
        // With an email linked, page 2 takes the place of 3, and page 1 shows the account's email.
        assertEquals(Arrays.asList(1, 2, 4, 14), returning.pageStack);
        assertEquals("ann@example.org", text(returning, 1, R.id.email));
        click(returning, 1, R.id.button_handle_conflict);
        assertEquals(11, page(returning));
        click(returning, 11, R.id.button_disconnect_device);
        // Disconnecting clears the box's email at the backend; the test then advances the looper
        // clock by two seconds before it expects the list to finish and start again.
        Host.idleUntil(() -> backend.box(mac()).get("email").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(restarted.isFinishing());
        assertEquals(ChannelListActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restartedListKeepsItsWelcomeWhenTheOldListIsDestroyed() {
        ChannelListActivity activity = launch();
        // Keeps the first controller, because launch overwrites the shared field with the new
        // list's controller.
        ActivityController<ChannelListActivity> old = controller;
        click(activity.mWelcomeDialog, 3, R.id.add_new_tv);
        click(activity.mWelcomeDialog, 5, R.id.button_restart);
        // The old list is paused before the new one starts and destroyed only afterwards, the
        // order in which Android tears down an activity that started its successor.
        old.pause();
        ChannelListActivity restarted = launch();
        WelcomePagerDialog welcome = restarted.mWelcomeDialog;
        old.stop().destroy();
        idle();
        // Destroying the old list must leave the new list's dialog reference unchanged.
        assertSame(welcome, restarted.mWelcomeDialog);
        showPage(welcome, 4);
        click(welcome, 4, R.id.button_go_to_sign_up);
        type(welcome, 10, "eve@example.org", "secret1");
        click(welcome, 10, R.id.button_sign_up_email);
        Host.idleUntil(() -> message(welcome, true) != null);
        // Signing up through the dialog that survived still links the box at the backend.
        assertEquals("eve@example.org", backend.box(mac()).get("email"));
    }

    @Test
    public void googleAndFacebookSignInLinkTheBoxAtTheBackend() {
        // A package with this name is installed on the shadow package manager, so that the app
        // finds Google Play services present when it checks.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        ChannelListActivity activity = launch();
        WelcomePagerDialog welcome = activity.mWelcomeDialog;
        showPage(welcome, 3);
        click(welcome, 3, R.id.button2_go_to_sign_in);
        assertEquals(8, page(welcome));
        // The Facebook control on sign-in page 8 is expected to be the SDK's LoginButton.
        assertTrue(view(welcome, 8, R.id.facebook_sign_in_button) instanceof LoginButton);

        ((ViewGroup) view(welcome, 8, R.id.sign_in_button)).getChildAt(0).performClick();
        // Clicking the inner child of the Google button starts an activity for result with
        // RC_SIGN_IN; the test answers it with RESULT_OK and a default account in the extra.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChannelListActivity.RC_SIGN_IN, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        // createDefault supplies the email that the success message and the backend records are
        // compared with.
        String google = GoogleSignInAccount.createDefault().getEmail();
        Host.idleUntil(() -> ("Signed in as " + google).equals(message(welcome, true)));
        assertEquals("google", backend.account(google).get("provider"));
        assertEquals(google, backend.box(mac()).get("email"));

        // The Facebook result is handed straight to the application object rather than coming
        // through the SDK's callback.
        DravirenTVApplication.getAppContext().handleFBSignInResult("fb@example.org");
        Host.idleUntil(() -> "Signed in as fb@example.org".equals(message(welcome, true)));
        assertEquals("facebook", backend.account("fb@example.org").get("provider"));
        assertEquals("fb@example.org", backend.box(mac()).get("email"));
    }

    @Test
    public void leavingAsksUnlessAgbIsAcceptedOrTicked() {
        ChannelListActivity activity = launch();
        WelcomePagerDialog welcome = activity.mWelcomeDialog;
        key(welcome, KeyEvent.KEYCODE_BACK);
        // Back on the first page asks for confirmation, and the negative button keeps the dialog
        // open.
        assertEquals("Really leave the welcome dialog?", answer(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(welcome.isAdded());

        showPage(welcome, 14);
        swipe(welcome);
        // Exactly one alert may be showing, so the swipe must not stack a second confirmation.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count());
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).startsWith("You have not accepted the terms"));
        // Declining moves the dialog to the AGB page 4 instead of leaving.
        assertEquals(4, page(welcome));
        showPage(welcome, 14);
        // Confirming closes the dialog even without acceptance, but the welcome is then not
        // recorded as seen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(activity.mWelcomeDialog);
        assertFalse(DravirenTVApplication.getAppContext().welcomePageSeen());

        // Once acceptance is set at the backend, pause and resume make the list read it again;
        // leaving from page 14 then needs no confirmation and marks the welcome as seen.
        backend.setBoxValue(mac(), "agb_accepted_at", "2026-01-02 03:04:05");
        controller.pause().resume();
        Host.idleUntil(() -> !DravirenTVApplication.getAppContext().getAgbAccepted().isEmpty());
        WelcomePagerDialog accepted = openFromDrawer(activity);
        showPage(accepted, 14);
        assertNull(activity.mWelcomeDialog);
        assertTrue(DravirenTVApplication.getAppContext().welcomePageSeen());
    }

    @Test
    public void gotoPageInsertsAfterCurrentPageOrMovesToKnownPage() {
        WelcomePagerDialog welcome = launch().mWelcomeDialog;
        key(welcome, KeyEvent.KEYCODE_DPAD_RIGHT);
        click(welcome, 3, R.id.button_more_info);
        // More info (7) is inserted right after the current page 3 rather than appended, and
        // becomes current at index 2.
        assertEquals(Arrays.asList(1, 3, 7, 4, 14), welcome.pageStack);
        assertEquals(2, welcome.mPager.getCurrentItem());
        // This fragment is kept so the end of the test can check that a later insertion shifts it
        // instead of rebuilding it.
        MoreInfoPageFragment moreInfo = (MoreInfoPageFragment) welcome.fragmentStack.get(2);

        key(welcome, KeyEvent.KEYCODE_DPAD_LEFT);
        // A page already in the stack is moved to, not added a second time.
        click(welcome, 3, R.id.button_more_info);
        assertEquals(Arrays.asList(1, 3, 7, 4, 14), welcome.pageStack);
        assertEquals(7, page(welcome));

        key(welcome, KeyEvent.KEYCODE_DPAD_LEFT);
        click(welcome, 3, R.id.add_new_tv);
        // Page 5 goes directly after 3 and pushes 7 to index 3; fragmentStack grows in step to six
        // entries.
        assertEquals(Arrays.asList(1, 3, 5, 7, 4, 14), welcome.pageStack);
        assertEquals(6, welcome.fragmentStack.size());
        assertEquals(5, page(welcome));
        assertTrue(welcome.fragmentStack.get(2) instanceof AddTVPageFragment);
        assertSame(moreInfo, welcome.fragmentStack.get(3));
    }

    @Test
    public void indicatorsShowOnePerPageButTheLastAndLightTheCurrent() {
        WelcomePagerDialog welcome = launch().mWelcomeDialog;
        // Twelve pairs exist; four pages show three indicators, one for each page except the last,
        // and the first one is lit.
        assertEquals("Goo---------", indicators(welcome));
        key(welcome, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("oGo---------", indicators(welcome));
        click(welcome, 3, R.id.button_more_info);
        assertEquals("ooGo--------", indicators(welcome));
        // An index of -1 matches no indicator, so every shown pair turns grey.
        welcome.adjustButtons(-1);
        assertEquals("oooo--------", indicators(welcome));
        showPage(welcome, 4);
        assertEquals("oooG--------", indicators(welcome));
        showPage(welcome, 14);
        // The last page has no indicator of its own, so none is lit there.
        assertEquals("oooo--------", indicators(welcome));
    }

    @Test
    public void signUpChecksEmailAndPasswordBeforeTheBackend() {
        WelcomePagerDialog welcome = launch().mWelcomeDialog;
        showPage(welcome, 4);
        click(welcome, 4, R.id.button_go_to_sign_up);
        // An address whose domain has no dot is rejected before any request is made.
        type(welcome, 10, "bob@example", "secret1");
        click(welcome, 10, R.id.button_sign_up_email);
        assertEquals("Please enter a valid email address.", message(welcome, false));
        // Five characters is one short of the six-character minimum.
        type(welcome, 10, "bob@example.org", "12345");
        click(welcome, 10, R.id.button_sign_up_email);
        assertEquals("The password is too short. Use at least 6 characters.", message(welcome, false));
        // Neither rejected attempt created an account at the backend.
        assertNull(backend.account("bob@example.org"));

        type(welcome, 10, "bob@example.org", "123456");
        click(welcome, 10, R.id.button_sign_up_email);
        Host.idleUntil(() -> message(welcome, true) != null);
        assertEquals("123456", backend.account("bob@example.org").get("password"));
        // A second sign-up with the same address gets the backend's duplicate-account error.
        click(welcome, 10, R.id.button_sign_up_email);
        Host.idleUntil(() -> message(welcome, false) != null);
        assertEquals("There is already an account for this email address.", message(welcome, false));
    }

    @Test
    public void signInAndForgotPasswordShowTheBackendsAnswers() throws Exception {
        // The account is created directly over HTTP as form data at the backend's sign_up
        // endpoint, so the box starts out without a linked email.
        HttpURLConnection signUp = (HttpURLConnection) new URL(DravirenTVApplication.BACKEND + "sign_up").openConnection();
        signUp.setDoOutput(true);
        try (OutputStream out = signUp.getOutputStream()) {
            out.write("email=cem@example.org&password=secret1".getBytes("UTF-8"));
        }
        assertEquals(200, signUp.getResponseCode());

        WelcomePagerDialog welcome = launch().mWelcomeDialog;
        showPage(welcome, 3);
        click(welcome, 3, R.id.button2_go_to_sign_in);
        type(welcome, 8, "cem@example.org", "wrong12");
        click(welcome, 8, R.id.button_sign_in_per_email);
        Host.idleUntil(() -> message(welcome, false) != null);
        assertEquals("The password is wrong.", message(welcome, false));
        type(welcome, 8, "dan@example.org", "secret1");
        click(welcome, 8, R.id.button_sign_in_per_email);
        // Polls on a prefix because the wrong-password error is still visible from the previous
        // attempt, and a plain non-null check would pass at once.
        Host.idleUntil(() -> message(welcome, false).startsWith("There is no account"));
        // A failed sign-in leaves the box without an email.
        assertEquals("", backend.box(mac()).get("email"));
        type(welcome, 8, "cem@example.org", "secret1");
        click(welcome, 8, R.id.button_sign_in_per_email);
        Host.idleUntil(() -> message(welcome, true) != null);
        assertEquals("cem@example.org", backend.box(mac()).get("email"));

        // Forgot password opens page 9, where the reset address is entered.
        click(welcome, 8, R.id.forgot_password);
        ((TextView) view(welcome, 9, R.id.email_forgot_password)).setText("dan@example.org");
        click(welcome, 9, R.id.button_reset_password);
        Host.idleUntil(() -> message(welcome, false) != null);
        assertEquals("There is no account for this email address.", message(welcome, false));
        ((TextView) view(welcome, 9, R.id.email_forgot_password)).setText("cem@example.org");
        click(welcome, 9, R.id.button_reset_password);
        Host.idleUntil(() -> message(welcome, true) != null);
        assertEquals("A new password has been sent to your email address.", message(welcome, true));
        // A successful reset replaces the stored password.
        assertFalse("secret1".equals(backend.account("cem@example.org").get("password")));
    }
}
