package com.pelvivio.aps.runner.ui.view.base;

/**
 * Base fragment with a caption and a skip flag.
 */
public abstract class BaseFragment extends BaseFragment2
{
    /**
     * Caption of this fragment: its screen name unless a subclass gives another.
     */
    public String getCaption()
    {
        return getScreenName();
    }

    /**
     * Whether this fragment can be skipped. Defaults to false
     */
    public boolean canSkip()
    {
        // Subclasses return true when this step may be skipped.
        return false;
    }
}
