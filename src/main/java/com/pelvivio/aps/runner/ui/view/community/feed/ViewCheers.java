/*
 * Renders a post's likes as a single text of the form "N Like(s) - name, name " and turns a tap on
 * a name into a user click. setCheers builds the text, records in namesStart where the names
 * begin, keeps the cheer list and installs a touch listener. On finger-up the touch point is
 * converted to a character offset through the text layout. getCheerAtOffset then walks the stored
 * list, adding up name and separator lengths, to find the name under that offset. The walk depends
 * on the stored list matching the names rendered by the most recent setCheers call.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.PostCheer;

import java.util.List;

public class ViewCheers extends AppCompatTextView {

    /**
     * Width of the ", " placed between names; getCheerAtOffset uses it to step over separators.
     */
    private static final int SEPARATOR_LENGTH = ", ".length();

    private Context context;
    /**
     * Character index in the displayed text at which the first name starts; it is set each time
     * setCheers runs.
     */
    private int namesStart = 0;

    private java.util.List<PostCheer> cheers;
    private ViewPost.UserClickListener listener;

    public ViewCheers(Context context) {
        super(context);
        initView(context);
    }

    public ViewCheers(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewCheers(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        setTextAppearance(context, R.style.feed_cheers_text);
    }

    public void setCheers(List<PostCheer> cheers, final int total, boolean detailed,
        ViewPost.UserClickListener listener) {
        String separator = " ";

        // detailed selects the normal style plus a single line with an end ellipsis; otherwise the
        // big style is used and the text may wrap.
        if (detailed) {
            setTextAppearance(context, R.style.feed_cheers_text);
        } else {
            setTextAppearance(context, R.style.feed_cheers_text_big);
        }

        this.cheers = cheers;
        this.listener = listener;

        StringBuilder cheersString = new StringBuilder();
        if (this.cheers != null && this.cheers.size() > 0) {
            boolean first = true;
            for (PostCheer c : this.cheers) {
                if (!first) {
                    cheersString.append(", ");
                }
                cheersString.append(c.getDisplayName());
                first = false;
            }
        }
        cheersString.append(separator);

        StringBuilder totalString = new StringBuilder();

        // With total 1 the prefix is "1 Like - " (9 chars), and with total 3 it is "3 Likes - "
        // (10 chars), which becomes namesStart. A total of 0 or below also takes the singular
        // form.
        totalString.append(String.valueOf(total));
        totalString.append(" Like");
        if (total > 1) {
            totalString.append("s");
        }
        totalString.append(" - ");
        namesStart = totalString.length();
        setText(totalString.append(cheersString));

        setSingleLine(detailed);
        if (detailed) {
            setEllipsize(TextUtils.TruncateAt.END);
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP is handled. A non-negative offset consumes the event even when it
                // falls between names; every other case returns false so normal touch handling
                // continues.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    int offset = getOffsetForPosition(x, y);
                    if (offset >= 0) {
                        PostCheer cheer = getCheerAtOffset(offset);
                        if (ViewCheers.this.listener != null && cheer != null) {
                            ViewCheers.this.listener.onUserClick(cheer.getUserId(), cheer.getDisplayName(),
                                    MobileUser.UserType.GLOBAL.equals(cheer.getUserType()));
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getOffsetForPosition(float x, float y) {
        // Returns -1 until the text has a layout, and the touch handler treats that as a miss.
        if (getLayout() == null) return -1;
        final int line = getLineAtY(y);
        final int offset = getOffsetForLineAndX(line, x);
        return offset;
    }

    private int getOffsetForLineAndX(int line, float x) {
        x = getClampedX(x);
        return getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Converts a view-relative x into layout coordinates: it removes the left padding, clamps to
     * the last pixel column of the text area and then adds the horizontal scroll.
     */
    float getClampedX(float x) {
        x = Math.max(0, x - getTotalPaddingLeft());
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
        x += getScrollX();
        return x;
    }

    /**
     * Does the same clamping for y, then asks the layout which line holds that vertical position.
     */
    int getLineAtY(float y) {
        y = Math.max(0, y - getTotalPaddingTop());
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        y += getScrollY();
        return getLayout().getLineForVertical((int) y);
    }

    /**
     * Example with namesStart 10 and names "Ann", "Bob": offsets 11–13 return Ann, because its end
     * moves namePosition to 13. Offsets 14–15 fall on the separator and return null. Offsets 16–18
     * return Bob. An offset equal to namesStart, or one past the last name, also returns null.
     */
    private PostCheer getCheerAtOffset(int offset) {
        PostCheer result = null;
        int namePosition = namesStart;
        if (offset > namePosition && cheers != null && cheers.size() != 0) {
            for (PostCheer cheer : cheers) {
                int nameLength = cheer.getDisplayName().length();
                namePosition += nameLength;
                if (offset <= namePosition) {
                    result = cheer;
                    break;
                } else {
                    namePosition += SEPARATOR_LENGTH;
                    if (offset <= namePosition) {
                        // offset falls on the ", " separator
                        break;
                    }
                }
            }
        }
        return result;
    }
}
