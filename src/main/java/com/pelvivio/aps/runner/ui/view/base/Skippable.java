package com.pelvivio.aps.runner.ui.view.base;

/**
 * An interface on fragments that are skippable.
 */
public interface Skippable
{
    /**
     * Return true when this fragment may be skipped.
     */
    boolean canSkip();
}
