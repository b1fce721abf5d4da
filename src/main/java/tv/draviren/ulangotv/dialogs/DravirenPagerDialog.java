/*
 * Abstract dialog fragment that steps through a sequence of pages in a ViewPager, driven by D-pad
 * keys on TV as well as by touch. pageStack holds page ids in pager order and fragmentStack holds
 * the matching fragments at the same indexes, with null slots until a fragment registers itself
 * through reRegister. Left and right keys either move focus inside the page via FocusFinder or
 * page the pager, depending on the focus state recorded by onFocusChange and on the
 * allowLeaveLeftRight list. mPager and mPagerAdapter are not assigned here and must be set before
 * onResume, which sizes the window, creates the fragments, jumps to mCurrentItemId and updates the
 * row of green/grey position indicators.
 */
package tv.draviren.ulangotv.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.videolan.vlc.util.AndroidDevices;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channellist.ChannelAdapter;

public abstract class DravirenPagerDialog extends DialogFragment implements View.OnFocusChangeListener, DialogInterface.OnKeyListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final boolean DEBUG = true;

    /**
     * Page ids are identifiers stored in pageStack, not pager positions; they need not be
     * contiguous or declared in display order.
     */
    public static final int PAGE_WELCOME = 1;
    public static final int PAGE_REALY_NEW = 3;
    public static final int PAGE_SUMMARY = 4;
    public static final int PAGE_ADD_TV = 5;
    public static final int PAGE_VERSION_CHANGES = 2;

    public static final int PAGE_MORE_INFO = 7;
    public static final int PAGE_SIGN_IN = 8;

    public static final int PAGE_FORGOT_PASSWORD = 9;
    public static final int PAGE_SIGN_UP = 10;
    public static final int PAGE_ACCOUNT_CONFLICT = 11;
    public static final int PAGE_AGB = 12;
    public static final int PAGE_FULL_AGB = 13;
    public static final int PAGE_FAKE = 14;
    public static final int PAGE_IMPRESSUM = 15;
    public static final int PAGE_SUPPORT = 16;
    public static final int PAGE_SETTINGS = 17;


    public static final String PAGE_KEY = "wd.page_key";

    /**
     * Bundle keys under which onSaveInstanceState stores the page id list and the current page id,
     * read back in onCreateView.
     */
    private static final String PAGE_STACK = "page_stack";
    private static final String PAGE_POSITION = "page_position";
    /**
     * Extra listener called from onDismiss after the fragment's own dismiss handling.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    protected View mView;
    public ViewPager mPager;
    public ScrollView mScrollView;
    protected FragmentPagerAdapter mPagerAdapter;
    protected static String TAG;

    /**
     * Pager position i shows page id pageStack.get(i); fragmentStack.get(i) is its fragment or
     * null, so both lists must be inserted into and padded together.
     */
    ArrayList<Integer> pageStack=new ArrayList<Integer>();
    ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();
    /**
     * Indexed by pager position; each position has one green and one grey image, of which at most
     * one is visible.
     */
    ArrayList<ImageView> greenButtons = new ArrayList<ImageView>();
    ArrayList<ImageView> greyButtons = new ArrayList<ImageView>();
    protected boolean allowBackFromFirst;
    /**
     * Page id, not position, that onResume navigates to; restored from saved state and rewritten
     * on save.
     */
    protected int mCurrentItemId=PAGE_WELCOME;
    /**
     * Id of the view that currently has focus, or 0 when focus was lost; only when it is 0 do the
     * key handlers search for a view to focus.
     */
    protected int mCurrentFocus=0;
    /**
     * View ids that, on gaining focus, set mMayPageLeft or mMayPageRight so the next left or right
     * key pages instead of moving focus.
     */
    public ArrayList<Integer> leaveLeftFocusPoints = new ArrayList<Integer>();
    public ArrayList<Integer> leaveRightFocusPoints = new ArrayList<Integer>();
    /**
     * Page ids on which left and right always page, whatever has focus.
     */
    public ArrayList<Integer> allowLeaveLeftRight = new ArrayList<Integer>();
    protected int exitFocusLeft;
    protected int exitFocusRight;
    /**
     * Set while the terms confirmation alert is open so repeated right presses do not stack
     * further alerts; cleared when either alert button is clicked.
     */
    private boolean inFinalCheck=false;
    protected boolean mMayPageLeft;
    protected boolean mMayPageRight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs before onCreateDialog, which builds the dialog with this style.
        setStyle(STYLE_NO_TITLE, R.style.dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // restore page stack and current item
        if (savedInstanceState!=null) {
            // On recreation the saved id list replaces pageStack and fragmentStack is padded with
            // the same number of nulls, keeping indexes aligned until fragments fill their slots
            // through reRegister.
            pageStack = savedInstanceState.getIntegerArrayList(PAGE_STACK);
            for (int i=0;i<pageStack.size();i++) {
                fragmentStack.add(null);
            }
            mCurrentItemId = savedInstanceState.getInt(PAGE_POSITION);
        }

        mView = inflater.inflate(R.layout.fragment_pager, container);

        // Twelve indicator pairs; adjustButtons loops over greenButtons.size(), so both lists must
        // stay the same length and positions beyond 11 get no indicator.
        greenButtons.add((ImageView)mView.findViewById(R.id.green0));
        greenButtons.add((ImageView)mView.findViewById(R.id.green1));
        greenButtons.add((ImageView)mView.findViewById(R.id.green2));
        greenButtons.add((ImageView)mView.findViewById(R.id.green3));
        greenButtons.add((ImageView)mView.findViewById(R.id.green4));
        greenButtons.add((ImageView)mView.findViewById(R.id.green5));
        greenButtons.add((ImageView)mView.findViewById(R.id.green6));
        greenButtons.add((ImageView)mView.findViewById(R.id.green7));
        greenButtons.add((ImageView)mView.findViewById(R.id.green8));
        greenButtons.add((ImageView)mView.findViewById(R.id.green9));
        greenButtons.add((ImageView)mView.findViewById(R.id.green10));
        greenButtons.add((ImageView)mView.findViewById(R.id.green11));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey0));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey1));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey2));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey3));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey4));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey5));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey6));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey7));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey8));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey9));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey10));
        greyButtons.add((ImageView)mView.findViewById(R.id.grey11));
        return mView;
    }


    /**
     * Shows indicators only for positions 0 to size-2, so the last page has none; index is green,
     * the others grey. Example: pageStack size 4 and index 1 gives 0 and 2 grey, 1 green, 3 to 11
     * hidden; an index of -1 leaves all shown ones grey.
     */
    protected void adjustButtons(int index) {
        for (int i=0;i<greenButtons.size();i++) {
            if (i<pageStack.size()-1) {
                setGreenButton(i,i==index);
            } else {
                setButtonsInvisible(i);
            }
        }
    }


    /**
     * Swaps the pair so exactly one of the green and grey images is visible.
     */
    private void setGreenButton(int index, boolean green) {
        greenButtons.get(index).setVisibility(green?View.VISIBLE:View.GONE);
        greyButtons.get(index).setVisibility(green?View.GONE:View.VISIBLE);
    }

    private void setButtonsInvisible(int index) {
        greenButtons.get(index).setVisibility(View.GONE);
        greyButtons.get(index).setVisibility(View.GONE);
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean retVal = false;
        // Only ACTION_DOWN triggers paging or focus moves; the matching ACTION_UP returns false.
        switch (keyCode) {
            // No break here, so BACK falls through into the DPAD_LEFT case and behaves exactly
            // like left.
            case KeyEvent.KEYCODE_BACK:
                // eat back keypress and handle it like left

            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (event.getAction()==KeyEvent.ACTION_DOWN) {
                    retVal|=testAndGotoPrev();
                }
                break;


            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction()==KeyEvent.ACTION_DOWN) {
                    retVal|=testAndGotoNext();

                }
                break;

            // Down is not consumed, leaving normal focus movement to the framework.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;

            // These keys toggle the channel list drawer on key down but return false, so the key
            // is not consumed here.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
            case KeyEvent.KEYCODE_TV_TELETEXT:
                // toggle the navigation drawer of the channel list
                DrawerLayout mDrawerLayout = (DrawerLayout) DravirenTVApplication.mChannelListActivity.findViewById(R.id.drawer_layout);
                if (event.getAction()==KeyEvent.ACTION_DOWN) try {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                } catch(IllegalArgumentException e) {
                    // no drawer available for this gravity, ignore
                }
                break;
            default:
                retVal=false;

        }
        return retVal;
    }

    /**
     * Returns whether the left key was consumed, either by paging back or by moving focus.
     */
    private boolean testAndGotoPrev() {

        boolean retVal = false;
        View v = null;
        // if focus is not set already, look for an item to focus starting from the bottom right corner
        if (mCurrentFocus==0) {
            Rect rect = new Rect();
            int width=getView().getWidth();
            int height=getView().getHeight();
            // A zero-size rect at (width,height) makes FocusFinder search upward from the
            // bottom-right corner; v stays null when a view already has focus.
            rect.set(width,height,width,height);
            v = FocusFinder.getInstance().findNextFocusFromRect((ViewGroup) getView(), rect,  View.FOCUS_UP);
        }

        // The paging check runs before the focus result is looked at, so on an allowed page or
        // after a leave-left point got focus, left pages even when a focusable view was found.
        if (allowLeaveLeftRight.contains(pageStack.get(mPager.getCurrentItem())) || mMayPageLeft) {
            // on allowed page, go left
            gotoPrevPage();
            retVal=true;
        } else if (v == null) {
            // ignore event, stay put
            retVal=false;
        } else {
            // on normal page, keep focus in mind
            if (v.getClass().getSimpleName().equals("WebView")) {
                // focus would land in a WebView, page instead
                gotoPrevPage();
                retVal=true;
            } else {
                // move focus to the found item
                if (AndroidDevices.isAndroidTv()) {
                    // Focus is moved only on Android TV, but the key is reported as consumed on
                    // every device.
                    v.requestFocus();
                }
                retVal=true;
            }
        }
        return retVal;
    }

    private boolean isFirstPage() {
        return mPager.getCurrentItem()==0;
    }

    protected boolean isLastPage() {
        return mPager.getCurrentItem()==pageStack.size()-1;
    }

    /**
     * Mirror of testAndGotoPrev for the right key; when paging is allowed the result comes from
     * finalCheckForAgb, and a false result there makes the key unconsumed.
     */
    private boolean testAndGotoNext() {
        // if focus is not set already, look for an item to focus starting from the top left corner
        View theView = null;
        if (mCurrentFocus==0) {
            // A zero-size rect at the top-left corner searched downward finds the first focusable
            // view from the top.
            theView = FocusFinder.getInstance().findNextFocusFromRect((ViewGroup) getView(), new Rect(0, 0, 0, 0),  View.FOCUS_DOWN);
        } else {
            theView=null;
        }

        if (allowLeaveLeftRight.contains(pageStack.get(mPager.getCurrentItem())) || mMayPageRight) {

            if (finalCheckForAgb()) {
                return true;
            }
        } else if (theView == null) {
            // ignore event
            return false;
        } else {
            // on normal page, keep focus in mind
            if (theView.getClass().getSimpleName().equals("WebView")) {
                // focus would land in a WebView, page instead
                gotoNextPage();
            } else {
                // move focus to the found item
                if (AndroidDevices.isAndroidTv()) {
                    theView.requestFocus();
                }
                // Each focus move also scrolls the optional scroll view down by 100 pixels so
                // newly focused content comes into view.
                if (mScrollView!=null) mScrollView.scrollTo(0,mScrollView.getScrollY() + 100);

            }
            return true;
        }
        return false;
    }

    private String getPackageName() {
        return "tv.draviren.ulangotv";
    }

    /**
     * Gates leaving the last page of a subclass named WelcomePagerDialog while the terms checkbox
     * is unticked. If getAgbAccepted() returns an empty string a yes/no alert is shown once (yes
     * dismisses, no pages back) and false is returned; otherwise the welcome is marked seen, the
     * dialog dismissed and false returned.
     */
    protected boolean finalCheckForAgb() {
        if (getClass().getSimpleName().equals("WelcomePagerDialog") &&
                isLastPage() &&
                !DravirenTVApplication.getAppContext().mCheckBoxAgbAccepted) {
            if (DravirenTVApplication.getAppContext().getAgbAccepted().equals("")) {
                // ask if ok
                if (!inFinalCheck) {
                    inFinalCheck = true;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    // close dialogs
                                    dismiss();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    gotoPrevPage();
                                    //No button clicked
                                    break;
                            }
                            inFinalCheck=false;
                        }
                    };

                    // The alert is built on the channel list activity rather than on this dialog's
                    // context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DravirenTVApplication.mChannelListActivity);
                    builder.setMessage(DravirenTVApplication.mChannelListActivity.getString(R.string.agb_not_yet_accepted)).setPositiveButton(DravirenTVApplication.mChannelListActivity.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(DravirenTVApplication.mChannelListActivity.getString(R.string.no), dialogClickListener).show();
                }
                // do not page further
                return false;
            } else {
                DravirenTVApplication.getAppContext().setWelcomeSeen(true);
                dismiss();
                return false;
            }

        }
        // Reached for every other page and dialog whenever paging right is allowed, so
        // finalizeAgbAccepted runs on each such step; gotoNextPage dismisses when already on the
        // last page.
        DravirenTVApplication.getAppContext().finalizeAgbAccepted();
        gotoNextPage();
        return true;
    }


    /**
     * Position of a fragment in fragmentStack, or -2 when it is not there; -2 equals
     * PagerAdapter.POSITION_NONE.
     */
    protected int getIndexFrom(Object object) {
        int retVal = -2;
        if (fragmentStack.contains(object)) {
            retVal=fragmentStack.indexOf(object);
        }
        return retVal;
    }

    /**
     * An id already in pageStack is jumped to directly; a new id is inserted right after the
     * current position in both lists. Example: stack [1,4] at position 0, gotoPage(5) gives
     * [1,5,4] and moves to position 1.
     */
    protected void gotoPage(int newItemId) {
        // look up id in stack
        if (pageStack.contains(newItemId)) {
            mPager.setCurrentItem(pageStack.indexOf(newItemId));
        } else {
            int currentPosition = mPager.getCurrentItem();
            pageStack.add(currentPosition+1,newItemId);
            fragmentStack.add(currentPosition+1,null);
            // The adapter must learn of the larger count before setCurrentItem, which cannot move
            // past the count it knows.
            mPagerAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(currentPosition+1);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moving right from the last position ends the dialog instead of wrapping.
     */
    protected void gotoNextPage() {
        int currentPosition = mPager.getCurrentItem();
        if (currentPosition<pageStack.size()-1) {
            mPager.setCurrentItem(currentPosition+1);
        } else {
            //do not just page over, end dialog
            this.dismiss();
        }

    }

    /**
     * At position 0 a subclass named WelcomePagerDialog asks for confirmation before dismissing;
     * any other subclass dismisses at once.
     */
    protected void gotoPrevPage() {
        int currentPosition = mPager.getCurrentItem();
        if (currentPosition>0) {
            mPager.setCurrentItem(currentPosition-1);
        } else {
            // really leave page open question
            if (getClass().getSimpleName().equals("WelcomePagerDialog")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                // close dialogs
                                dismiss();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(DravirenTVApplication.mChannelListActivity);
                builder.setMessage(DravirenTVApplication.mChannelListActivity.getString(R.string.really_leave_dialog)).setPositiveButton(DravirenTVApplication.mChannelListActivity.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(DravirenTVApplication.mChannelListActivity.getString(R.string.no), dialogClickListener).show();

            } else {
                this.dismiss();
            }
        }

    }

    /**
     * Set the listener that will be called when the dialog is dismissed.
     *
     * @param listener The {@link DialogInterface.OnDismissListener} to use.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onResume() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        // Opaque dark grey window background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0xFF303030));
        Point size = new Point();

        display.getSize(size);

        // TV UI and tablets get 70% of the screen width, phones the full width
        int width = size.x*((DravirenTVApplication.getAppContext().showTvUi() || isTablet(DravirenTVApplication.getAppContext()))?70:100)/100;
        int height = size.y*100/100;
        getDialog().getWindow().setLayout(width, height);

        mView.invalidate();
        super.onResume();
        // The key listener is attached on every resume, so onKey receives keys while the dialog
        // shows.
        getDialog().setOnKeyListener(this);

        // Asking the adapter for every position before paging makes each page's fragment get
        // created.
        for (int i=0;i<pageStack.size();i++) {
            // create fragment instances
            mPagerAdapter.getItem(i);
        }
        mPagerAdapter.notifyDataSetChanged();
        gotoPage(mCurrentItemId);
        // gotoPage always leaves mCurrentItemId in pageStack, so indexOf here finds a valid
        // position.
        adjustButtons(pageStack.indexOf(mCurrentItemId));

    }


    /**
     * Masks the screen size bits of the configuration; large and xlarge count as tablet, small,
     * normal and undefined do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Restores sensor-driven rotation on the channel list activity, then calls the optional
        // external listener.
        DravirenTVApplication.mChannelListActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//re-enable auto-rotation
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(dialog);

        // exit dialog, set focus to channel list
        ChannelAdapter.mRecyclerView.requestFocus();

    }

    /**
     * Same as left on the first page: confirm or dismiss, otherwise go back one page.
     */
    public void onBackPressed() {
        gotoPrevPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(PAGE_STACK, pageStack);
        // The saved value is later passed to gotoPage as a page id, so this relies on the
        // adapter's getItemId returning the page id at that position.
        mCurrentItemId=(int)mPagerAdapter.getItemId(mPager.getCurrentItem());
        outState.putInt(PAGE_POSITION, mCurrentItemId);
    }

    /**
     * Called by page fragments with their page id: an existing slot, such as a null one padded
     * during restore, is filled, while an unknown id is appended at the end of both lists.
     */
    public void reRegister(Fragment thisFragment, int pageKey) {
        // find index to pageKey
        int ix = pageStack.indexOf(pageKey);
        if (ix>=0) {
            fragmentStack.set(ix,thisFragment);
        } else {
            // new page
            pageStack.add(pageKey);
            fragmentStack.add(thisFragment);
        }
        mPagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int viewID = v.getId();
        if (hasFocus) {
            mCurrentFocus=viewID;
            if (leaveLeftFocusPoints.contains(viewID)) {
                mMayPageLeft=true;
            }
            if (leaveRightFocusPoints.contains(viewID)) {
                mMayPageRight=true;
            }
        } else {
            // focus lost, reset focus and paging state
            mCurrentFocus=0;
            mMayPageLeft=false;
            mMayPageRight=false;
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Only the alternate player checkbox is handled; changes of other compound buttons are
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.checkBox_use_alternate_player) {
            DravirenTVApplication.getAppContext().setUseAlternatePlayer(isChecked);
        }
    }
}
