/*
 * Pairs a view type with a layout resource id; both are fixed at construction and readable through
 * getters. The class is marked Serializable, so both int fields take part in Java serialization.
 */
package com.pelvivio.aps.runner.ui.widget.listview.config;

import java.io.Serializable;

public class ViewConfig implements Serializable {
    private int viewType;
    private int layoutId;

    public ViewConfig(int viewType, int layoutId) {
        this.viewType = viewType;
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getViewType() {
        return viewType;
    }
}
