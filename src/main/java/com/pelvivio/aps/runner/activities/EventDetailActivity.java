/*
 * Shows one event passed in the launching intent. It logs an analytics view, builds an event
 * request, and keeps a loading view up until loadDetails renders the event as HTML in a WebView
 * and updates the register-now area. The success and failure listeners each receive this activity.
 * The request field, the requestCancelled flag and the loading view's visibility are shared across
 * the lifecycle: onStop cancels the request and records whether it was still loading, and onStart
 * restarts it only in that case. The event field feeds both the query in startRequest and every
 * section loadDetails writes.
 */
package com.pelvivio.aps.runner.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.util.NetworkUtils;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.as3client.domain.Event;
import com.pelvivio.as3client.domain.RegistrationStatus;
import com.flurry.android.FlurryAgent;

import api.ApiClient;
import api.ServerEnvironment;
import query.EventQuery;
import query.EventQueryBuilder;
import request.EventRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventDetailActivity extends Activity {
    private static final String TAG = EventDetailActivity.class.getSimpleName();
    private boolean dialogShown;

    private View loadingView;
    private EventRequest request;
    private boolean requestCancelled;
    Event event;

    /**
     * Fixed to Locale.US, so closing dates always print as an English month abbreviation, the day
     * and a four-digit year, whatever the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_detail_view);

        loadingView = findViewById(R.id.viewLoading);
        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.actionBar);
        actionBar.setup();

        dialogShown = false;

        Bundle extras = getIntent().getExtras();
        event = (Event) extras.getSerializable("event");

        Map<String, String> eventViewDetails = new HashMap<String, String>();
        // The analytics id falls back to an empty string when the extra holds no event or the
        // event has no asset id, so the log call always gets a non-null value.
        String id = "";
        if (event != null) {
            String assetId = event.getAssetId();
            if (assetId != null) {
                id = assetId;
            }
        }
        eventViewDetails.put("assetId", id);
        FlurryAgent.logEvent("EVENT_VIEW_DETAILS", eventViewDetails);

        Button regNow = (Button) findViewById(R.id.registerNow);
        RegisterNowClickListener registerNowClickListener = new RegisterNowClickListener(this);
        regNow.setOnClickListener(registerNowClickListener);

        // The client must be initialised before startRequest, because the query builder reads
        // ApiClient.getClient().
        ApiClient.init(RunnerAndroidApplication.getAppContext(), ServerEnvironment.PROD.toString());

        startRequest();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        if (requestCancelled) {
            requestCancelled = false;
            startRequest();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        if (request != null) {
            request.cancel();
            // The request restarts in onStart only if the loading view was still visible, meaning
            // loadDetails (which hides it first) had not yet run. A request that had already
            // rendered its result is therefore not repeated after the activity returns.
            requestCancelled = loadingView.getVisibility() == View.VISIBLE;
        }
    }

    private void startRequest() {
        String appName = getString(R.string.app_name);
        EventQueryBuilder  builder = new EventQueryBuilder();
        EventQuery query = builder.setAppName(appName).setEvent(event).setClient(ApiClient.getClient()).build();
        // The request is kept in a field so onStop can cancel it.
        request = new EventRequest(query, new EventSuccessListener(this), new EventFailureListener(this));

        // Loading is shown before execute so that onStop's visibility check sees this request as
        // outstanding.
        showLoading();
        ApiClient.execute(request);
    }

    /**
     * Any status other than REG_OPEN, including null, flips the ViewSwitcher to its next child and
     * shows the status text there. REG_CLOSED also paints that label's container red. Only open
     * events can reach showCoupon, and only when the code and guid checks below pass.
     */
    private void updateRegistrationStatus() {
        ViewSwitcher container = (ViewSwitcher) findViewById(R.id.registerNowContainer);
        RegistrationStatus status = event.getRegistrationStatus();

        if (status != RegistrationStatus.REG_OPEN) {
            container.showNext();
            TextView statusLabel = (TextView) findViewById(R.id.registerNowStatusLabel);
            statusLabel.setText(getRegistrationStatusText(status));
            if (status == RegistrationStatus.REG_CLOSED) {
                RelativeLayout statusContainer = (RelativeLayout)
                        findViewById(R.id.registerNowStatusLabelContainer);
                statusContainer.setBackgroundColor(Color.RED);
            }
        } else if ((event.getCode() == null || !event.getCode().startsWith("E-")) &&
                (event.getGuid() == null || !event.getGuid().equalsIgnoreCase("FB27C928-54DB-4ECD-B42F-482FC3C8681F"))) {
            // no coupon for events with an "E-" code or this guid
            showCoupon();
        }
    }

    /**
     * Assembles the page body section by section, puts it into the raw event_detail template or a
     * minimal fallback page, loads it into the WebView and finally updates the registration area.
     * It dereferences event throughout, so it must only run once event is set.
     */
    final void loadDetails() {
        hideLoading();

        WebView webView = (WebView) findViewById(R.id.eventDetailWebView);

        StringBuilder html = new StringBuilder();
        // Plain-text fields go through escapeHtml so characters such as < and & show literally. A
        // null title passes through as null, and String.format prints it as the word null.
        html.append(String.format("<h1>%s</h1>", escapeHtml(event.getTitle())));

        String imageUrl = event.getImageUrl();
        if (imageUrl != null) {
            html.append(String.format("<p><center><img class=\"mainimage\" src=\"%s\" /></center></p>", escapeHtml(imageUrl)));
        }

        Date startDate = event.getStartDate();
        if (startDate != null) {
            // The section appears only when a start date exists, but the text it prints comes from
            // getDateText, not from dateFormat.
            html.append(String.format("<h2>Date</h2><p>%s</p>", escapeHtml(event.getDateText())));
        }

        // The Address heading is always written. Each line that hasText rejects (null or shorter
        // than seven characters) still produces an empty paragraph.
        html.append(String.format("<h2>Address</h2><p>%s</p><p>%s</p>" +
                "<p>%s</p><br/>",
                hasText(event.getAddressLine1())?escapeHtml(event.getAddressLine1()):"",
                hasText(event.getAddressLine2())?escapeHtml(event.getAddressLine2()):"",
                hasText(event.getAddressLine3())?escapeHtml(event.getAddressLine3()):""));
        Date registrationClosingDate = event.getRegistrationClosingDate();

        if (registrationClosingDate != null) {
            html.append(String.format("<h2>Registration Closing Date</h2><p>%s</p>",
                    dateFormat.format(registrationClosingDate)));
        }

        String detail = "";
        String description = event.getDescription();
        // Description and summary are each kept only when longer than seven characters, and they
        // are concatenated in that order with no separator.
        if (description != null && description.length() > 7) {
            detail = detail + description;
        }
        String summary = event.getSummary();
        if (summary != null && summary.length() > 7) {
            detail = detail + summary;
        }
        if (detail.length() > 0) {
            // This text is treated as markup, not escaped: style blocks are removed, the HTML is
            // parsed into spans, Linkify turns bare URLs, email addresses and phone numbers into
            // links, and the result is serialised back to HTML.
            detail = stripStyles(detail);
            Spanned desc = Html.fromHtml(detail);
            SpannableString spannableDesc = new SpannableString(desc);
            Linkify.addLinks(spannableDesc, Linkify.ALL);
            detail = Html.toHtml(spannableDesc);
            html.append(String.format("<h2>Summary</h2><p>%s</p>",
                    detail));
        }

        String categoryText = event.getCategoryText();
        // Categories are listed only when the category text is longer than seven characters. Each
        // entry from getCategories is escaped into its own paragraph.
        if (categoryText != null && categoryText.length() > 7) {
            List<String> categories = event.getCategories();
            StringBuffer buffer = new StringBuffer();
            buffer.append("<h2>Categories</h2>");
            for (int i = 0; i < categories.size(); i++) {
                buffer.append("<p>" + escapeHtml(categories.get(i)) + "</p>");
            }
            html.append(buffer);
        }

        String notes = event.getNotes();
        if (notes != null && notes.length() > 0) {
            // Notes are round-tripped through Html.fromHtml and toHtml after style stripping,
            // which rebuilds their markup, but unlike the summary they are not linkified.
            html.append(String.format("<p>%s</p>", Html.toHtml(Html.fromHtml(stripStyles(notes)))));
        }

        String other = "";
        // The contact block always carries all three labels, even when a value is missing or
        // rejected by hasText. Because of these labels, other is never empty and stripStyles
        // always runs.
        other += "Phone : " + (hasText(event.getPhone())?event.getPhone():"") + "<br/>";
        other += "<br/>Email : " + (hasText(event.getEmail())?event.getEmail():"") + "<br/>";
        other += "<br/>URL : " + (hasText(event.getUrl())?event.getUrl():"") + "<br/>";

        other = (other.length() > 0 ? stripStyles(other) : other);
        Spanned spanned = Html.fromHtml(other);
        SpannableString spannable = new SpannableString(spanned);
        Linkify.addLinks(spannable, Linkify.ALL);
        other = Html.toHtml(spannable);
        html.append(String.format("<h2>Contact Info</h2><p>%s</p>", other));

        String baseHtml = null;
        try {
            // If the template cannot be read, the exception is printed and baseHtml stays null,
            // which selects the fallback below.
            InputStream is = getResources().openRawResource(R.raw.event_detail);
            baseHtml = NetworkUtils.readStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (baseHtml != null && baseHtml.length() > 0) {
            // Every [[CONTENT]] marker in the template is replaced by the assembled body.
            String finalHtml = baseHtml.replace("[[CONTENT]]", html);
            webView.loadDataWithBaseURL(null, finalHtml, "text/html", "utf-8", null);
        } else {
            // Without a usable template, the body is wrapped in a bare html and body document.
            webView.loadData("<html><body>" + html.toString() + "</body></html>", "text/html", "utf-8");
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Runs after the page is loaded, so the register-now area reflects the status of this
        // event.
        updateRegistrationStatus();
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private void showCoupon() {
        // the coupon is only shown before 1 January 2013
        GregorianCalendar cal = new GregorianCalendar(2013,0,1);
        Calendar today = Calendar.getInstance();
        if (today.before(cal)) {
            // The coupon view may be absent from the inflated layout; a null lookup is simply
            // ignored.
            RelativeLayout couponLayout = (RelativeLayout) findViewById(R.id.relativeLayoutCoupon);
            if (couponLayout != null) {
                couponLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Accepts only non-null strings of at least seven characters, so "Main St" passes while "Elm
     * St" does not.
     */
    private boolean hasText(String text) {
        return (text != null && text.length() >= 7);
    }

    /**
     * Null passes through unchanged; other text is entity-encoded by TextUtils.htmlEncode.
     */
    private String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private String stripStyles(String body) {
        String strippedBody = body;
        if (body != null) {
            // The pattern runs without DOTALL, so it only matches a style block contained on one
            // line. Its greedy .* spans from the first <style to the last </style> on that line.
            strippedBody = body.replaceAll("<style.*>.*</style>", "");
        }
        return strippedBody;
    }

    /**
     * Maps closed and open to their strings. Any other value, including null, gets the
     * not-available text.
     */
    public String getRegistrationStatusText(RegistrationStatus status) {
        if (status == RegistrationStatus.REG_CLOSED) {
            return getResources().getString(R.string.reg_status_closed);
        } else if (status == RegistrationStatus.REG_OPEN) {
            return getResources().getString(R.string.reg_status_open);
        } else {
            return getResources().getString(R.string.reg_status_not_avail);
        }
    }
}
