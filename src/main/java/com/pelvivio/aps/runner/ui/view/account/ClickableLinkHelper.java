/*
 * Turns a format string into TextView text in which each substituted link text becomes a tappable,
 * non-underlined span that opens its URL with ACTION_VIEW. applyLinks formats the text through
 * LinkedText and builds one span per link text. setClickableSpans then attaches each span at its
 * link text's position. Link texts and urls are paired by index, so both arrays must be in the
 * same order.
 */
package com.pelvivio.aps.runner.ui.view.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

public class ClickableLinkHelper {

    public static ClickableLinkHelper create() {
        return new ClickableLinkHelper();
    }

    /**
     * Description:
     * Make multiple hyperlinks available on a same text
     * Example:
     * Input
     * String format = "I agree to %s and %s";
     * String[] linkTexts = {"Term of use", "Privacy Policy."};
     * String[] urls = {"http://terms.example", "http://privacy.example"};
     * LinkedText linkedText = new LinkedText(format, linkTexts, urls);
     * <p>
     * Result
     * I agree to Term of use and Privacy Policy.
     * (Term of use is a hyperlink to http://terms.example
     * Privacy Policy is a hyperlink to http://privacy.example)
     */
    public void applyLinks(final Activity activity, TextView textView, LinkedText linkedText) {
        final String formattedText = linkedText.formatText();
        final String[] linkTexts = linkedText.linkTexts;
        ArrayList<ClickableSpan> clickableSpans = new ArrayList<>();
        // urls[i] belongs to linkTexts[i], so urls needs at least as many entries as linkTexts.
        // Each span captures its own url for the click.
        for (int i = 0; i < linkTexts.length; i++) {
            final String url = linkedText.urls[i];
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUrl(activity, url);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            clickableSpans.add(clickableSpan);
        }
        textView.setText(formattedText);
        setClickableSpans(textView, linkTexts, clickableSpans);
    }

    /**
     * indexOf finds the first occurrence, so if a link text also appears earlier in the
     * surrounding wording, the span is attached there instead.
     */
    private void setClickableSpans(TextView textView, String[] links, ArrayList<ClickableSpan> clickableSpans) {
        Spannable spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans.get(i);
            String link = links[i];
            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan,
                    startIndexOfLink,
                    startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        textView.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
        // Without LinkMovementMethod, taps never reach the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Turns off underlining for the whole view's paint, in addition to each span's own
        // setting.
        textView.getPaint().setUnderlineText(false);
    }

    /**
     * Implicit view intent, so the system chooses which app handles the URL.
     */
    private void openUrl(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        activity.startActivity(intent);
    }

    public static class LinkedText {
        private String format;
        private String[] linkTexts;
        private String[] urls;

        public LinkedText(final String format, String[] linkTexts, String[] urls) {
            this.format = format;
            this.linkTexts = linkTexts;
            this.urls = urls;
        }

        String formatText() {
            return String.format(Locale.US, format, (Object[]) linkTexts);
        }
    }
}
