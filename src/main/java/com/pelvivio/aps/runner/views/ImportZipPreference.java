package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import app.data.BackupManager;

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
     * The labels are the zip file names of the backup directory, the values their paths, which
     * the settings screen hands to the import. A null result becomes an empty list.
     */
    private void populateEntries()
    {
        String[] summaries = BackupManager.listBackups(getContext());
        if (summaries == null)
        {
            summaries = new String[0];
        }
        String[] paths = new String[summaries.length];
        for (int i = 0; i < summaries.length; i++)
        {
            paths[i] = BackupManager.getBackupDirectory(getContext()) + summaries[i];
        }
        setEntries(summaries);
        setEntryValues(paths);
    }
}
