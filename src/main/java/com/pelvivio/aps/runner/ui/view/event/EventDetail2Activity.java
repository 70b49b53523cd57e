/*
 * Shows the details of one event in a WebView. onCreate reads an Event and a post-workout flag
 * from the intent extras, logs an analytics view, wires the register button and asks
 * EventPresenter to load the event while a progress bar shows. The presenter callback calls
 * renderEventDetails on both success and error. That method builds an HTML fragment from the
 * event's fields, puts it into a raw-resource template and then sets the registration area from
 * the event's status. The event field is shared by the intent, the callback and the click handler.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.EventPresenter;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.EventUtils;
import com.pelvivio.as3client.domain.Event;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventDetail2Activity extends Activity {
	
	private View progressBar;
	private EventPresenter presenter;
	private Event event;
	private boolean fromPostWorkout;
	
	private boolean dataLoaded;
	/**
	 * Used only for the registration closing date: abbreviated English month, unpadded day and
	 * four-digit year, whatever the device locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        
        presenter = new EventPresenter(getString(R.string.app_name));
        presenter.setCallback(new EventPresenter.EventLoadCallback() {
            @Override
            public void onEventLoaded(Event model) {
                // A null model keeps the event that came from the intent, so rendering still has
                // data; the error path also renders that intent event.
                if(model != null)
                    event =  model;
                renderEventDetails();
            }

            @Override
            public void onLoadError(VolleyError volleyError) {
                renderEventDetails();
            }
        });
        this.progressBar = findViewById(R.id.progress_bar);


        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.actionBar);
        actionBar.init();
        dataLoaded = false;
        // The intent must carry extras, because the bundle is used without a null check.
        Bundle bundle = getIntent().getExtras();

        this.event = (Event)bundle.getSerializable("event");
        fromPostWorkout = bundle.getBoolean("EXTRA_FROM_POST_WORKOUT", false);

        Map<String, String> flurryParams = new HashMap<String, String>();
        // An empty string is logged when there is no event or asset id, so the parameter is always
        // present.
        flurryParams.put("assetId", event != null && event.getAssetId() != null ? event.getAssetId() : "");
        FlurryAgent.logEvent("EVENT_VIEW_DETAILS", flurryParams);

        ((Button)this.findViewById(R.id.registerNow)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if(event != null) {
                            // The button does nothing unless a non-empty registration URL exists.
                            // The click is logged under the same event name as the view, but with
                            // the URL as its parameter.
                            if(event.getEventRegistrationURL() != null && event.getEventRegistrationURL().length() > 0) {
                                Map<String, String> flurryParams = new HashMap<String, String>();
                                flurryParams.put("registrationUrl", event.getEventRegistrationURL());
                                FlurryAgent.logEvent("EVENT_VIEW_DETAILS", flurryParams);
                                startActivity(EventUtils.createEventIntent(event));
                            }
                        }
                    }
                }
        );
        // This runs after the button is wired, so a fast callback finds the views ready; the
        // progress bar shown here is hidden again in renderEventDetails.
        loadEvent();
	}
	
	private void loadEvent() {
		this.showProgress();
        this.presenter.loadEvent(event);
	}

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop, so it covers only the time
        // the screen is visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the superclass teardown.
        this.presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
         super.finish();

        // After a post-workout visit, leaving this screen opens the main activity with the
        // redirect flag set.
        if(fromPostWorkout) {
            Intent intent = new Intent(this, RunnerAndroidMainActivity.class);
            intent.putExtra("EXTRA_REDIRECT_TO_COMMUNITY", true);
            startActivity(intent);
        }
    }

	/**
	 * Any status other than open flips the ViewSwitcher to its next child and shows the status
	 * label; a closed status also gets a red background. For an open event, showLaunchBanner is
	 * called only when the event id does not start with "E-" and the asset type id does not match
	 * the fixed id.
	 */
	private void updateRegistrationStatus() {

        Event.EventRegStatus regStatus = event.getEventRegStatus();

        if (regStatus != Event.EventRegStatus.REG_OPEN) {
            ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.registerNowContainer);
            switcher.showNext();
            ((TextView) findViewById(R.id.registerNowStatusLabel)).setText(getRegStatusLabel(regStatus));
            if (Event.EventRegStatus.REG_CLOSED == regStatus) {
                ((RelativeLayout) findViewById(R.id.registerNowStatusLabelContainer))
                        .setBackgroundColor(0xffFF0000);
            }
        } else {
            if((event.getEventId() == null || event.getEventId().startsWith("E-") == false) &&
                    (event.getAssetTypeId() == null || event.getAssetTypeId().equalsIgnoreCase("FB27C928-54DB-4ECD-B42F-482FC3C8681F") == false)) {
                showLaunchBanner();
            }
        }
	}

	private void renderEventDetails() {
        this.hideProgress();
        StringBuilder sb = new StringBuilder();

		sb.append(String.format("<h1>%s</h1>", escapeText(event.getEventName())));
		
		if(event.getEventImageURL() != null)
		{
			sb.append(String.format("<p><center><img class=\"mainimage\" src=\"%s\" /></center></p>", escapeText(event.getEventImageURL())));
		}

        if(event.getEventDate() != null)
    		sb.append(String.format("<h2>Date</h2><p>%s</p>", escapeText(event.getEventDateString())));

		// Each address line is escaped, or left as an empty paragraph when isValidText rejects it,
		// for example a value under seven characters.
		sb.append(String.format("<h2>Address</h2>" +
                "<p>%s</p>" +
                "<p>%s</p>" +
                "<p>%s</p>" +
                "<br/>",
                isValidText(event.getEventLocationName()) ? escapeText(event.getEventLocationName()) : "",
                isValidText(event.getEventAddress()) ? escapeText(event.getEventAddress()) : "",
                isValidText(event.getLocationNameForShowing()) ? escapeText(event.getLocationNameForShowing()) : ""));
        if(event.getEventCloseDate() != null)
            sb.append(String.format("<h2>Registration Closing Date</h2><p>%s</p>", this.dateFormat.format(event.getEventCloseDate())));
		
		String eventDesc = "";
		// Description and info each count only when longer than seven characters; when both
		// qualify, they are joined in that order.
		if (event.getEventDescription() != null && event.getEventDescription().length() > 7)
			eventDesc += event.getEventDescription();
		
		if (event.getEventInfo() != null && event.getEventInfo().length() > 7)
			eventDesc += event.getEventInfo();
		
		if(eventDesc.length() > 0) {

            // Style blocks are removed first. The text is then parsed to spans, linkified so that
            // bare URLs, emails and phone numbers become links, and turned back into HTML.
            eventDesc = stripStyleTags(eventDesc);

            SpannableString ss = new SpannableString(Html.fromHtml(eventDesc));
            Linkify.addLinks(ss, Linkify.ALL);

			sb.append(String.format("<h2>Summary</h2><p>%s</p>", Html.toHtml(ss)));
		}
		
		// Each category from getSubEventList is escaped into its own paragraph, but only when the
		// raw sub-events string is longer than seven characters.
		if (event.getEventSubEvents() != null && event.getEventSubEvents().length() > 7) {
			List subEvents = event.getSubEventList();
			StringBuffer subEventBuf = new StringBuffer("<h2>Categories</h2>");
			for (int i = 0; i < subEvents.size(); i++)
				subEventBuf.append("<p>"+escapeText(subEvents.get(i))+"</p>");
			sb.append(subEventBuf);
		}
		
		if(event.getEventDetails() != null && event.getEventDetails().length() > 0)
			sb.append(String.format("<p>%s</p>", Html.toHtml(Html.fromHtml(event.getEventDetails()))));
			
		String contactInfo = "";
		// Contact values are not escaped. A short or missing value leaves only its label, e.g.
		// "Phone : ".
		contactInfo += "Phone : " + (isValidText(event.getContactPhone()) ? event.getContactPhone() : "") + "<br/>";
		contactInfo += "<br/>Email : " + (isValidText(event.getContactEmail()) ? event.getContactEmail() : "") + "<br/>";
		contactInfo += "<br/>URL : " + (isValidText(event.getEventURL()) ? event.getEventURL() : "") + "<br/>";

        contactInfo = stripStyleTags(contactInfo);

        SpannableString ssContactInfo = new SpannableString(Html.fromHtml(contactInfo));
        Linkify.addLinks(ssContactInfo, Linkify.ALL);

		sb.append(String.format("<h2>Contact Info</h2><p>%s</p>", Html.toHtml(ssContactInfo)));

        WebView contentView = (WebView) findViewById(R.id.eventDetailWebView);

        String contentTemplateStr = null;
        try {
            // A read failure is only printed; the null template then selects the plain-page
            // fallback below.
            contentTemplateStr = EventUtils.readStream(getResources().openRawResource(R.raw.event_detail));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(contentTemplateStr != null && contentTemplateStr.length() > 0)
        {
            // The built fragment replaces the [[CONTENT]] placeholder in the template.
            contentTemplateStr = contentTemplateStr.replace("[[CONTENT]]", sb);
            contentView.loadDataWithBaseURL(null, contentTemplateStr, "text/html", "utf-8", null);
        }
        else
        {
            contentView.loadData("<html><body>" + sb.toString() + "</body></html>", "text/html", "utf-8");
        }

        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // This runs at the end of every callback, so the registration area is updated each time
        // the details are rendered.
        this.updateRegistrationStatus();
	}

    private void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    private void showLaunchBanner()
    {
        // Compares the current time with a fixed cutoff date.
        Date cutoffDate = new GregorianCalendar(2013, 0, 1).getTime();
        Date currentDate = Calendar.getInstance().getTime();
        boolean launchOfferSignUpAvailable = currentDate.before(cutoffDate);

        // The banner is switched off
        if(launchOfferSignUpAvailable && false)
        {
            RelativeLayout banner = null;
            banner.setVisibility(View.VISIBLE);
        }
    }

    private String escapeText(Object value) {
        // String.valueOf turns any object into text before HTML-encoding, so characters such as &
        // and < become entities.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private boolean isValidText(String text) {
        // Accepts only non-null strings of at least seven characters: "555-1234" passes, while
        // "n/a" and "" fail.
        boolean isValid = true;
        if (text == null || text.length() < 7)
            isValid = false;
        return isValid;
    }

    private String stripStyleTags(String html) {
        String strippedHtml = html;

        if(html != null) {
            // The greedy pattern removes everything from the first <style on a line to the last
            // </style> on that same line. Because '.' does not match line breaks, a style block
            // that spans several lines stays in place.
            strippedHtml = strippedHtml.replaceAll("<style.*>.*</style>", "");
        }

        return strippedHtml;
    }

    public String getRegStatusLabel(Event.EventRegStatus regStatus) {
        // A closed status maps to the closed label and an open status to the open label; any other
        // value, including null, gets the not-available label.
        String label = "";
        if (regStatus == Event.EventRegStatus.REG_CLOSED) {
            label = getResources().getString(R.string.reg_status_closed);
        } else if (regStatus == Event.EventRegStatus.REG_OPEN) {
            label = getResources().getString(R.string.reg_status_open);
        } else {
            label = getResources().getString(R.string.reg_status_not_avail);
        }
        return label;
    }
}
