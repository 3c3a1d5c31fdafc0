/*
 * Forwards log4j events at INFO, WARN and ERROR to the Crashlytics log, each as one line with a
 * level letter and a fixed tag, and drops events at any other level.
 */
package cc.diffusion.progression.android.log4j;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class CrashlyticsAppender extends AppenderSkeleton {
    @Override
    protected void append(LoggingEvent event) {
        // Each level gets its own prefix, so a WARN event with message "x" is logged as
        // "W/Progression: x"; DEBUG and TRACE events match no branch and are ignored.
        if (event.getLevel() == Level.ERROR) {
            FirebaseCrashlytics.getInstance().log(String.format("E/Progression: %s", event.getRenderedMessage()));
        } else if (event.getLevel() == Level.WARN) {
            FirebaseCrashlytics.getInstance().log(String.format("W/Progression: %s", event.getRenderedMessage()));
        }else if (event.getLevel() == Level.INFO) {
            FirebaseCrashlytics.getInstance().log(String.format("I/Progression: %s", event.getRenderedMessage()));
        }

    }

    @Override
    public void close() {
        // ignored
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because the line is formatted here from the rendered message.
        return false;
    }
}
