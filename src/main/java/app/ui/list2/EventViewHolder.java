/*
 * Finds its four views once in the constructor and fills them in bind, keeping the bound event in
 * a field. The click listener is attached once per holder and reads that field on every tap. A
 * recycled holder therefore reports the event it shows now. Subclasses choose the tapped view
 * through getClickableView and read the current event through getEvent.
 */
package app.ui.list2;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.AnimatedNetworkImageView;
import com.pelvivio.as3client.domain.Event;

import app.ui.list.Binder2;
import app.ui.list.BindingHolder;

/**
 * Row of an event list: the event's image, name, date and place. A tap on the row hands the
 * event to the click binder.
 */
public class EventViewHolder extends BindingHolder<Event> {
    private final AnimatedNetworkImageView imageView;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView locationView;

    /**
     * Null until the first bind, and taps are ignored until then.
     */
    private Event event;

    public EventViewHolder(View view, int viewType, final Binder2<Event> eventClickListener) {
        super(view, viewType);
        imageView = view.findViewById(R.id.image_view_event);
        nameView = view.findViewById(R.id.text_view_event_name);
        dateView = view.findViewById(R.id.text_view_event_date);
        locationView = view.findViewById(R.id.text_view_event_location);

        if (eventClickListener != null) {
            // getClickableView is called from this constructor. An override therefore runs before
            // the subclass's own fields are set and may rely only on itemView.
            getClickableView().setOnClickListener(v -> {
                if (event != null) {
                    eventClickListener.bind(event);
                }
            });
        }
    }

    /**
     * The view that opens the event when tapped; the whole row unless a subclass says otherwise.
     */
    protected View getClickableView() {
        return itemView;
    }

    protected Event getEvent() {
        return event;
    }

    @Override
    public void bind(Event event) {
        this.event = event;
        nameView.setText(event.getEventName());
        dateView.setText(event.getEventDateString());
        // The city and state are shown only when both are known.
        String city = event.getEventCity();
        String state = event.getEventState();
        // For example, a city of Portland and a state of OR show "Portland, OR". A missing part
        // clears the text, so a recycled row never keeps an old place.
        locationView.setText(TextUtils.isEmpty(city) || TextUtils.isEmpty(state) ? "" : city + ", " + state);
        // The layout may lack the image view, so it is checked before the image URL is loaded
        // through the application's image loader.
        if (imageView != null) {
            imageView.setImageUrl(event.getEventImageURL(), RunnerAndroidApplication.getInstance().getImageLoader());
        }
    }
}
