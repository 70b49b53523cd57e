/*
 * Shows a country as a tappable text field that opens a single-choice dialog; the field stores the
 * chosen country code while the view displays the matching name. The country list is parsed once
 * from a string-array resource into a static cache that every instance shares, with a blank entry
 * at index 0 used as the fallback for unknown codes. Picking a dialog item goes through setText,
 * which updates the stored code, the displayed name and any selection listener.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import androidx.appcompat.app.AlertDialog;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectField extends ProfileTextField {

    /**
     * getText returns this code rather than the displayed name, so validation and dialog
     * preselection both work on codes.
     */
    private String selectedCode = "";
    private static List<Country> countries;
    private CountrySelectListener listener;

    public CountrySelectField(String hintString, boolean required) {
        super(hintString, required);
    }

    /**
     * Case-insensitive linear search; an unmatched code, null included, yields 0, so the dialog
     * preselects the blank entry.
     */
    private static int findCountryIndex(String code) {

        int index = 0;
        for (Country country : getCountries()) {
            if (country.getCode().equalsIgnoreCase(code)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    public static List<Country> getCountries() {
        if (countries == null) {
            countries = new ArrayList<>();
            String[] countryStrings = RunnerAndroidApplication.getInstance().getResources().getStringArray(R.array.country_arrays);
            for (String country : countryStrings) {
                // Each resource entry has the form name|code: part 0 becomes the name and part 1
                // the code. An entry without a pipe has no part 1 and throws here.
                String[] parts = country.split("\\|");
                Country c = new Country(parts[1], parts[0]);
                countries.add(c);
            }
            // add a blank country at the beginning
            countries.add(0, new Country("", ""));
        }
        return countries;
    }

    private String[] getCountryNames() {
        // Names keep the order of getCountries, so a dialog position indexes straight back into
        // that list.
        String[] countryNames = new String[getCountries().size()];
        int i = 0;
        for (Country country : getCountries()) {
            countryNames[i] = country.getName();
            i++;
        }
        return countryNames;
    }

    private void showCountryDialog() {

        if (view != null && view.getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            int selectedPos = findCountryIndex(getText());
            builder.setSingleChoiceItems(getCountryNames(), selectedPos, (dialog, which) -> {
                Country country = getCountries().get(which);
                setText(country.getCode());
                dialog.dismiss();
            });
            builder.create().show();
        }
    }

    @Override
    public void setText(String code) {
        selectedCode = code;
        // An unknown code displays the blank entry's name but is still stored and reported as
        // given.
        super.setText(nameForCode(selectedCode));
        if (listener != null) {
            listener.onSelected(selectedCode);
        }
    }

    @Override
    public String getText() {
        return selectedCode;
    }

    @Override
    protected void onClick() {
        showCountryDialog();
    }

    private static String nameForCode(String code) {
        for (Country country : getCountries()) {
            if (country.getCode().equalsIgnoreCase(code)) {
                return country.getName();
            }
        }
        return getCountries().get(0).getName();
    }

    public void setSelectionListener(CountrySelectListener listener) {
        this.listener = listener;
    }

    public interface CountrySelectListener {

        void onSelected(String code);
    }

    public static class Country {

        private String code;
        private String name;

        public Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

}
