package tv.draviren.ulangotv.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import tv.draviren.ulangotv.DravirenTVApplication;

public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
        // Takes the last two word characters of the selected item as the locale, e.g. "English - en"
        // gives "en"; an item that does not end in two word characters is kept whole.
        String newLocale = parent.getItemAtPosition(pos).toString().replaceAll(".*(\\w\\w)$","$1");
        // Only a real change switches locale, so reselecting the current language does nothing.
        if (!newLocale.equals(DravirenTVApplication.getAppContext().getLanguage())) {
            Toast.makeText(parent.getContext(), "Switching to locale : " +
                    newLocale, Toast.LENGTH_LONG).show();
            DravirenTVApplication.mChannelListActivity.setLocale(newLocale);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

}
