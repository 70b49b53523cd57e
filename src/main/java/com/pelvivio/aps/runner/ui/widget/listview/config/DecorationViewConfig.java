/*
 * Extends the view type and layout id pairing with an integer frequency that is fixed at
 * construction and can only be read afterwards.
 */
package com.pelvivio.aps.runner.ui.widget.listview.config;

public class DecorationViewConfig extends ViewConfig {
    private int frequency;

    public DecorationViewConfig(int viewType, int layoutId, int frequency) {
        super(viewType, layoutId);
        this.frequency = frequency;
    }

    public int getFrequency() {
        return frequency;
    }
}
