/*
 * Builds the sign-up page of the welcome pager, with the same Facebook and Google buttons as the
 * sign-in page plus email sign-up and restart buttons whose clicks go to the parent dialog. A
 * Facebook success fetches the user's email through an asynchronous Graph request and passes it to
 * handleFBSignInResult, the same handler sign-in uses. Google sign-in is started from the
 * ChannelListActivity held by DravirenTVApplication. onCreateView writes its email, password,
 * error and success views straight into the parent WelcomePagerDialog, replacing any set by
 * another page, and updateViews needs those views to exist first.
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

import org.json.JSONObject;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.dialogs.WelcomePagerDialog;

public class SignUpPageFragment extends Fragment implements View.OnKeyListener, View.OnClickListener {

    private final static String TAG = "SignInPageFragment";

    /**
     * Hidden at creation; shown only by updateViews(true, ...).
     */
    private TextView m_signed_in_fmt;

    private SignInButton mGoogleSignInButton;

    public SignUpPageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_up, container, false);
        final DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // On a restore, a new instance is handed back to the parent as its sign-up page; a first
        // creation skips this.
        if(savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_SIGN_UP);
        }

        LoginButton fb_loginButton = (LoginButton) view.findViewById(R.id.facebook_sign_up_button);
        fb_loginButton.setReadPermissions("email");
        // The login screen is started from this fragment, so its result comes back through it.
        fb_loginButton.setFragment(this);
        // Callback registration
        fb_loginButton.registerCallback(DravirenTVApplication.mChannelListActivity.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        Log.d(TAG, "FB: sing up success");

                        loginResult.getAccessToken().getToken();


                        // Get user's information
                        final String[] requiredFields = new String[] { "email" };
                        Bundle parameters = new Bundle();
                        // Requests only the email field from the Graph API, e.g. "fields=email".
                        parameters.putString("fields", TextUtils.join(",", requiredFields));

                        // Reads the "me" profile with the login's access token; nothing is sent
                        // until executeAsync below.
                        GraphRequest requestEmail = new GraphRequest(
                                loginResult.getAccessToken(),
                                "me",
                                parameters,
                                null,
                                new GraphRequest.Callback() {
                                    public void onCompleted(GraphResponse response) {

                                        if (response != null) {
                                            // The response is fed into an inline
                                            // GraphJSONObjectCallback so the error branch and the
                                            // email read sit in one place.
                                            GraphRequest.GraphJSONObjectCallback callbackEmail = new GraphRequest.GraphJSONObjectCallback() {
                                                @Override
                                                public void onCompleted(JSONObject me,
                                                                        GraphResponse response) {
                                                    if (response.getError() != null) {
                                                        // handle error
                                                        Log.d(TAG, "FB: cannot parse email");
                                                    } else {
                                                        // If the email field is missing, optString gives an
                                                        // empty string rather than throwing.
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
                        Log.i(TAG, "SignUpButton onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.i(TAG, "SignUpButton onError");
                    }
                });

        // set the current request code
        DravirenTVApplication.mChannelListActivity.requestCODE = fb_loginButton.getRequestCode();

        mGoogleSignInButton = (SignInButton) view.findViewById(R.id.sign_in_button);
        mGoogleSignInButton.setOnClickListener(this);

        m_signed_in_fmt = (TextView) view.findViewById(R.id.signed_in_fmt);
        // Stays hidden until updateViews reports success.
        m_signed_in_fmt.setVisibility(View.GONE);

        // The TV interface hides the whole social sign-up section, leaving the email form.
        if (DravirenTVApplication.getAppContext().showTvUi()) {
            View sign_in_view = view.findViewById(R.id.social_sign_up_part);
            sign_in_view.setVisibility(View.GONE);
        }

        Button sign_up_per_email = (Button) view.findViewById(R.id.button_sign_up_email);
        // Only clicks are routed to the parent here; unlike the restart button below, focus
        // changes are not.
        sign_up_per_email.setOnClickListener(parent);


        Button restart = (Button) view.findViewById(R.id.button_restart);
        restart.setOnClickListener(parent);
        restart.setOnFocusChangeListener(parent);


        ((WelcomePagerDialog) getParentFragment()).mViewEmail = (TextView) view.findViewById(R.id.email);
        ((WelcomePagerDialog) getParentFragment()).mViewPassword = (TextView) view.findViewById(R.id.password);
        ((WelcomePagerDialog) getParentFragment()).mErrorMsg = (TextView) view.findViewById(R.id.error_msg);
        ((WelcomePagerDialog) getParentFragment()).mSuccessMsg = (TextView) view.findViewById(R.id.success_msg);


        return view;
    }


    /**
     * Only the Google button id is handled; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }

    private void signIn() {
        // Depends on the activity's GoogleApiClient already being set when the button is pressed.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(DravirenTVApplication.mChannelListActivity.mGoogleApiClient);
        // Launched from the activity so that the RC_SIGN_IN result is delivered there.
        DravirenTVApplication.mChannelListActivity.startActivityForResult(signInIntent, ChannelListActivity.RC_SIGN_IN);
    }

    /**
     * Always returns false, so no key event is consumed here.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }


    public void updateViews(boolean signUp, String email) {
        if (signUp) {

            m_signed_in_fmt.setText(getString(R.string.signed_in_fmt, email));
            m_signed_in_fmt.setVisibility(View.VISIBLE);
            mGoogleSignInButton.setVisibility(View.GONE);
        } else {
            mGoogleSignInButton.setVisibility(View.VISIBLE);
            m_signed_in_fmt.setVisibility(View.GONE);
        }
    }

}
