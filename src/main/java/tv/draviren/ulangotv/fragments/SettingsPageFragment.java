/*
 * Builds the settings page shown inside a DravirenPagerDialog: a checkbox whose starting state
 * comes from the application's stored user data and whose clicks go to the parent dialog, and a
 * spinner with four language entries. The spinner starts on the entry whose trailing code equals
 * the application's current language. A CustomOnItemSelectedListener is attached only after that
 * first selection is set. onCreateView casts its parent to DravirenPagerDialog, so the page can
 * only live inside that dialog.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.util.CustomOnItemSelectedListener;

public class SettingsPageFragment extends Fragment {

    /**
     * Kept as a field so addListenerOnSpinnerItemSelection can reach the spinner that onCreateView
     * filled.
     */
    private Spinner languageSpinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings, container, false);
        final DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // After a state restore the parent must be told again that this fragment sits in slot 17; a
        // fresh creation skips this.
        if(savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_SETTINGS);
        }

        CheckBox checkBox = (CheckBox) root.findViewById(R.id.checkBox_use_alternate_player);
        checkBox.setChecked(DravirenTVApplication.getAppContext().getUserDataBoolean(16));
        // The parent dialog handles the click, so toggling the checkbox is saved or acted on
        // there, not here.
        checkBox.setOnClickListener(parent);

        languageSpinner = (Spinner) root.findViewById(R.id.language_spinner);

        // Each entry must end with its two-letter code, because getIndex matches only the last two
        // word characters of the text.
        List<String> list = new ArrayList<String>();
        list.add("English - english - en");
        list.add("Arab - \u0627\u0644\u0639\u0631\u0628\u064a\u0629 - ar");
        list.add("German - deutsch - de");
        list.add("Portuguese - portugu\u00eas - pt");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(DravirenTVApplication.getAppContext(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        languageSpinner.setAdapter(dataAdapter);
        // The starting position is set before the listener is installed below.
        languageSpinner.setSelection(getIndex(languageSpinner, DravirenTVApplication.getAppContext().getLanguage()));

        addListenerOnSpinnerItemSelection();

        return root;
    }

    public void addListenerOnSpinnerItemSelection() {
        languageSpinner.setOnItemSelectedListener(new CustomOnItemSelectedListener());
    }

    // Finds the entry whose trailing two-letter language code matches myString
    private int getIndex(Spinner spinner, String myString)
    {
        int index = 0;
        Pattern.compile(".*(\\w\\w)$");
        for (int i=0;i<spinner.getCount();i++){

            // Example: "German - deutsch - de" becomes "de" after replaceAll, so a stored language
            // "de" returns 2. If no entry matches, including a null language, the loop ends
            // without a match and 0, the English entry, is returned.
            if (spinner.getItemAtPosition(i).toString().replaceAll(".*(\\w\\w)$", "$1").equals(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

}
