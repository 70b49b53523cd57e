/*
 * Carries the pinned header's top margin and visibility through Android's saved instance state, on
 * top of the list view's own parent state. The parcel constructor reads an int and then a byte in
 * the same order that writeToParcel writes them, so the two must change together.
 */
package com.pelvivio.aps.runner.views.pinnedheader;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class PinnedHeaderListView$SavedState extends View.BaseSavedState
{
  
  public static final Parcelable.Creator<PinnedHeaderListView$SavedState> CREATOR = new SavedStateCreator();
  
  int headerPosition;
  
  boolean headerVisible;
  
  PinnedHeaderListView$SavedState(Parcelable superState)
  {
    super(superState);
  }
  
  private PinnedHeaderListView$SavedState(Parcel in)
  {
    super(in);
    this.headerPosition = in.readInt();
    // Any nonzero byte reads as visible, while writeToParcel only writes 1 or 0.
    this.headerVisible = in.readByte() != 0;
  }
  

  public void writeToParcel(Parcel out, int flags)
  {
    super.writeToParcel(out, flags);
    out.writeInt(this.headerPosition);
    out.writeByte((byte)(this.headerVisible ? 1 : 0));
  }
  

  public String toString()
  {
    return "SavedState [headerPosition=" + this.headerPosition + ", headerVisible=" + this.headerVisible + "]";
  }
}
