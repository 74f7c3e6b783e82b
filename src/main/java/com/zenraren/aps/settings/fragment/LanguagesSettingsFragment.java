/*
 * Screen that lets the user pick the app language from a spinner and save it to the shared general
 * settings. The spinner starts at the position mapped from the stored language code, and each
 * selection turns the position back into a code. Save writes that code, persists the general
 * settings, makes the activity reload its settings and closes the screen. getLanguagePosition and
 * getLanguageString must stay inverses of each other, and their positions must match the order of
 * the spinner's entries.
 */
package com.zenraren.aps.settings.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;
import com.zenraren.aps.helper.hardware.ClickManager;
import com.zenraren.aps.panic.service.PanicService;

public class LanguagesSettingsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_languages_settings, container, false);
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals but must change the value. It stays null until the spinner reports a
        // selection.
        final String[] value = new String[1];
        Spinner spinner = view.findViewById(R.id.spinLanguage);
        ArrayAdapter<CharSequence> adapter =  ArrayAdapter.createFromResource(getContext(),R.array.languages_array, R.layout.spinner_languageitem);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int position = getLanguagePosition(PanicService.generalSettingsModel.getLanguage());

        // getLanguagePosition never returns a negative value because its default is 0, so this
        // check always keeps the computed position.
        spinner.setSelection(position >= 0 ? position : 0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                value[0] = getLanguageString(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(ClickManager.cantClick())
                    return;

                // Saves whatever code the last onItemSelected call stored in value[0].
                PanicService.generalSettingsModel.setLanguage(value[0]);
                PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);

                ((MainActivity)getActivity()).LoadSettings();

                Toast.makeText(getContext(), R.string.languageSaved, Toast.LENGTH_LONG).show();

                getActivity().onBackPressed();
            }
        });

        return view;
    }

    /**
     * Any code not listed, including an empty string, maps to position 0 (en_US). A null name
     * throws, because a switch on a String calls hashCode on it.
     */
    private int getLanguagePosition(String name)
    {
        switch (name) {
            case "en_US":
                return 0;
            case "es":
                return 1;
            case "el":
                return 2;
            case "ru":
                return 3;
            case "ro":
                return 4;
            case "fr":
                return 5;
            case "pt":
                return 6;
            case "ar":
                return 7;
            case "th":
                return 8;
            case "vi":
                return 9;
            case "zh":
                return 10;
            case "ms":
                return 11;
            case "ind":
                return 12;
            case "it":
                return 13;
            case "no":
                return 14;
            case "se":
                return 15;
            default:
                return 0;

        }
    }

    /**
     * Inverse of getLanguagePosition for positions 0 to 15. For example, 12 gives "ind", and any
     * other position falls back to "en_US".
     */
    private String getLanguageString(int position)
    {

        if(position == 0)
            return "en_US";
        if(position == 1)
            return "es";
        if(position == 2)
            return "el";
        if(position == 3)
            return "ru";
        if(position == 4)
            return "ro";
        if(position == 5)
            return "fr";
        if(position == 6)
            return "pt";
        if(position == 7)
            return "ar";
        if(position == 8)
            return "th";
        if(position == 9)
            return "vi";
        if(position == 10)
            return "zh";
        if(position == 11)
            return "ms";
        if(position == 12)
            return "ind";
        if(position == 13)
            return "it";
        if(position == 14)
            return "no";
        if(position == 15)
            return "se";

        return "en_US";
    }
}
