/*
 * Wraps one Google Analytics Tracker in a lazily created singleton so the app can send event hits
 * and screen-view hits. initialize must run with the Application before any send; until then
 * tracker is null and both send methods do nothing. Event hits send the enums' string values, and
 * screen views set the screen name and title on the shared tracker before sending.
 */
package cc.diffusion.progression.android.utils;

import android.app.Application;

import cc.diffusion.progression.android.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticUtils {

    public enum EventCategory {

        // Buttons category
        BUTTON("Button"),

        SETUP_BUTTON("SetupButton"),

        MENU_BAR_BUTTON("MenuBarButton");

        /**
         * String sent to Google Analytics as the event category.
         */
        private String value;

        EventCategory(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    public enum EventAction {

        CLICK("Click");

        private String value;

        EventAction(final String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Null until initialize succeeds; the send methods test it to decide whether to send.
     */
    protected Tracker tracker;

    private static GoogleAnalyticUtils instance;

    private GoogleAnalyticUtils(){}

    /**
     * Creates the instance on the first call and returns that same object afterward.
     */
    public static GoogleAnalyticUtils getInstance(){
        if (instance == null){
            instance = new GoogleAnalyticUtils();
        }
        return instance;
    }

    /**
     * initialize GA tracker
     */
    public void initialize(Application application) {
        if (tracker == null){
            // Builds the tracker from the app_tracker XML resource; later calls keep the first
            // tracker and ignore their argument.
            tracker = GoogleAnalytics.getInstance(application).newTracker(R.xml.app_tracker);
        }
    }

    /**
     * send specified event to Google Analytic without label
     */
    public void sendGAEvent(final EventCategory category, final EventAction action) {
        // A null label means the hit carries no label.
        sendGAEvent(category, action, null);
    }

    /**
     * send specified event to Google Analytic
     */
    public synchronized void sendGAEvent(final EventCategory category, final EventAction action, final String label) {
        if (tracker != null) {
            // fall back to empty values when category or action is missing
            final String inputCategory = category != null ? category.getValue() : "";
            final String inputAction = action != null ? action.getValue() : "";
            // send event
            tracker.send(new HitBuilders.EventBuilder().setCategory(inputCategory)
                    .setAction(inputAction).setLabel(label).build());
        }
    }

    /**
     * send view of activity
     */
    public void sendGAActivityView(final String className) {
        // Passes an empty title.
        sendGAActivityView(className, "");
    }

    /**
     * send view of activity with title
     */
    public synchronized void sendGAActivityView(final String className, final String title) {
        // Synchronized so one thread's screen name and title are not replaced by another's before
        // this send.
        if (tracker != null) {
            // set activity class
            tracker.setScreenName(className);
            // set title
            tracker.setTitle(title);
            // send data
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
