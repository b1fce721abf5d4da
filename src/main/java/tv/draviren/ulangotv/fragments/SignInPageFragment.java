/*
 * Builds the sign-in page of the welcome pager, with a Facebook login button, a Google sign-in
 * button and email, password, forgot-password and restart controls whose clicks go to the parent
 * dialog. A Facebook login success starts an asynchronous Graph request for the user's email, and
 * the result goes to the application's handleFBSignInResult. Google sign-in is launched through
 * the ChannelListActivity that DravirenTVApplication holds. onCreateView also writes its email,
 * password and message views into the parent WelcomePagerDialog and the activity's welcome dialog
 * so they can read the form. updateViews works only after onCreateView has set the views.
 */
package tv.draviren.ulangotv.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.SignInButton;

import java.util.Arrays;

import org.json.JSONObject;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.dialogs.WelcomePagerDialog;

public class SignInPageFragment extends Fragment implements View.OnKeyListener, View.OnClickListener {

    private static final String TAG = "SignInPageFragment";

    /**
     * Hidden when created; only updateViews(true, ...) makes it visible.
     */
    private TextView m_signed_in_fmt;

    private SignInButton mGoogleSignInButton;

    public SignInPageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in, container, false);
        final DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // A restored fragment is a new instance, so the parent is handed it again as its sign-in
        // page; a fresh creation skips this.
        if(savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_SIGN_IN);
        }

        LoginButton fb_loginButton = (LoginButton) view.findViewById(R.id.facebook_sign_in_button);
        fb_loginButton.setReadPermissions(Arrays.asList("email"));
        // Ties the login flow to this fragment, so the login screen is started from it.
        fb_loginButton.setFragment(this);
        // Callback registration
        fb_loginButton.registerCallback(DravirenTVApplication.mChannelListActivity.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Log.d(TAG, "FB: login success");

                        loginResult.getAccessToken().getToken();


                        // Get user's information
                        final String[] requiredFields = new String[] { "email" };
                        Bundle parameters = new Bundle();
                        // The fields parameter limits the Graph reply to the email field, e.g.
                        // "fields=email".
                        parameters.putString("fields", TextUtils.join(",", requiredFields));

                        // The "me" path with a null method reads the logged-in user's profile; the
                        // request only runs when executeAsync is called below.
                        GraphRequest requestEmail = new GraphRequest(
                                loginResult.getAccessToken(),
                                "me",
                                parameters,
                                null,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {

                                        if (response != null) {
                                            // Passing the response through an inline
                                            // GraphJSONObjectCallback keeps the error check and
                                            // the email read together.
                                            GraphRequest.GraphJSONObjectCallback callbackEmail = new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject me,
                                                                        GraphResponse response) {
                                                    if (response.getError() != null) {
                                                        // handle error
                                                        Log.d(TAG, "FB: cannot parse email");
                                                    } else {
                                                        // optString returns an empty string instead of
                                                        // throwing when the email field is absent, so
                                                        // handleFBSignInResult may get one.
                                                        String email = me.optString("email");


                                                        DravirenTVApplication.getAppContext().handleFBSignInResult(email);
                                                    }

                                                }
                                            };

                                            callbackEmail.onCompleted(response.getJSONObject(), response);
                                        }
                                    }
                                });

                        requestEmail.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "LoginButton onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i(TAG, "LoginButton onError");
                    }
                });

        // set the current request code
        DravirenTVApplication.mChannelListActivity.requestCODE = fb_loginButton.getRequestCode();

        mGoogleSignInButton = (SignInButton) view.findViewById(R.id.sign_in_button);
        mGoogleSignInButton.setOnClickListener(this);

        m_signed_in_fmt = (TextView) view.findViewById(R.id.signed_in_fmt);
        // Hidden until updateViews reports a signed-in account.
        m_signed_in_fmt.setVisibility(View.GONE);

        View lost = view.findViewById(R.id.forgot_password);
        // Both click and focus changes go to the parent, which drives the email form across pager
        // pages.
        lost.setOnClickListener(parent);
        lost.setOnFocusChangeListener(parent);

        Button sign_in_per_email = (Button) view.findViewById(R.id.button_sign_in_per_email);
        sign_in_per_email.setOnClickListener(parent);
        sign_in_per_email.setOnFocusChangeListener(parent);

        // On the TV interface the social sign-in section is hidden, leaving only the email
        // controls.
        if (DravirenTVApplication.getAppContext().showTvUi()) {
            View sign_in_view = view.findViewById(R.id.social_sign_in_part);
            sign_in_view.setVisibility(View.GONE);
        }


        Button restart = (Button) view.findViewById(R.id.button_restart);
        restart.setOnClickListener(parent);
        restart.setOnFocusChangeListener(parent);


        ((WelcomePagerDialog) getParentFragment()).mViewEmail = (TextView) view.findViewById(R.id.email);
        ((WelcomePagerDialog) getParentFragment()).mViewPassword = (TextView) view.findViewById(R.id.password);
        // The message views are stored on the activity's welcome dialog only when it exists;
        // otherwise that dialog keeps whatever it held.
        if(DravirenTVApplication.mChannelListActivity.mWelcomeDialog!=null) {
            DravirenTVApplication.mChannelListActivity.mWelcomeDialog.mErrorMsg = (TextView) view.findViewById(R.id.error_msg);
            DravirenTVApplication.mChannelListActivity.mWelcomeDialog.mSuccessMsg = (TextView) view.findViewById(R.id.success_msg);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the Google button is handled here; every other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }


    private void signIn() {
        // The intent is built from the activity's GoogleApiClient, so that client must already
        // exist when the button is pressed.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(DravirenTVApplication.mChannelListActivity.mGoogleApiClient);
        // Started from the activity, not the fragment, so the RC_SIGN_IN result reaches the
        // activity's onActivityResult.
        DravirenTVApplication.mChannelListActivity.startActivityForResult(signInIntent, ChannelListActivity.RC_SIGN_IN);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the default handling.
        return false;
    }


    public void updateViews(boolean signIn, String email) {
        if (signIn) {

            m_signed_in_fmt.setText(getString(R.string.signed_in_fmt, email));
            m_signed_in_fmt.setVisibility(View.VISIBLE);
            mGoogleSignInButton.setVisibility(View.GONE);
        } else {
            mGoogleSignInButton.setVisibility(View.VISIBLE);
            m_signed_in_fmt.setVisibility(View.GONE);
        }
    }
}
