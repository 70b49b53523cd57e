package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.pelvivio.aps.runner.data.ZipFileSource;

/**
 * Preference for selecting a zip file to import.
 */
public class ImportZipPreference extends ListPreference
{
    public ImportZipPreference(Context context)
    {
        this(context, null);
    }

    public ImportZipPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        populateEntries();
    }

    /**
     * Both the labels and the stored values are the zip file names. A null result becomes an empty
     * list.
     */
    private void populateEntries()
    {
        String[] summaries = ZipFileSource.getZipFileNames(getContext());
        if (summaries == null)
        {
            summaries = new String[0];
        }
        setEntries(summaries);
        setEntryValues(summaries);
    }
}
