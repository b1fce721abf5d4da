/*
 * Builds the forgot-password page and hands its email, error and success text views to the
 * WelcomePagerDialog's public fields. The dialog's displayError then writes into this page's error
 * view after the reset button is pressed. The cast means the page works only inside that dialog,
 * while reRegister uses the base type.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.dialogs.WelcomePagerDialog;

public class ForgotPasswordPageFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.forgot_password, container, false);
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();

        if (savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_FORGOT_PASSWORD);
        }

        Button reset_password = (Button) root.findViewById(R.id.button_reset_password);
        reset_password.setOnClickListener(parent);
        reset_password.setOnFocusChangeListener(parent);

        ((WelcomePagerDialog) getParentFragment()).mViewEmail = (TextView) root.findViewById(R.id.email_forgot_password);
        ((WelcomePagerDialog) getParentFragment()).mErrorMsg  = (TextView) root.findViewById(R.id.error_msg_forgot_password);
        ((WelcomePagerDialog) getParentFragment()).mSuccessMsg  = (TextView) root.findViewById(R.id.success_msg_forgot_password);
        return root;
    }
}
