package cc.diffusion.progression.android;

import android.app.Activity;
import android.content.Intent;

import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.Arrays;
import java.util.Collections;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Helpers of the task job tests: a logged-in app holding the seeded tasks, screens started as the app does. */
abstract class TaskJobsBase extends AppTest {

    /** Logs in and waits until the seeded tasks SC-1 and SC-2 are stored locally. */
    @Override
    protected void logInWithTasks() {
        logIn();
        waitFor(() -> dao().getTask(uid(60)) != null && dao().getTask(uid(64)) != null);
    }

    /** The uid of a record of the stand-in server's store. */
    String uid(long id) {
        return server.store.byId.get(id).getUID();
    }

    /** The record as the server holds it now. */
    @SuppressWarnings("unchecked")
    <T extends Record> T onServer(long id) {
        synchronized (server.port) {
            return (T) server.store.byId.get(id);
        }
    }

    Task serverTask(long id) {
        return onServer(id);
    }

    /** The next screen of that class the activity started (permission requests and others skipped). */
    static Intent next(Activity from, Class<?> screen) {
        for (Intent i = next(from); i != null; i = next(from)) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /**
     * Gives the seeded task type (before logging in) a group "info" with a text property "info.serial" (names are group.field),
     * mandatory for the given step logic ids.
     */
    void addSerialProperty(Integer... mandatoryInLogicIds) {
        PropertyDefinition def = new PropertyDefinition();
        def.setName("info.serial");
        def.setLabel("Serial");
        def.setWidget("TEXT");
        def.setVisibility(Visibility.READ_WRITE);
        PropertyGroup group = new PropertyGroup();
        group.setName("info");
        group.setLabel("Info");
        group.setVisibility(Visibility.READ_WRITE);
        group.setPropertyDefinitions(new ArrayOfRecord(Collections.singletonList(def)));
        PropertyConfiguration conf = new PropertyConfiguration();
        conf.setVisible(true);
        conf.setMandatoryInLogicIds(new ArrayOfInt());
        conf.getMandatoryInLogicIds().getValue().addAll(Arrays.asList(mandatoryInLogicIds));
        PropertyConfigurations confs = new PropertyConfigurations();
        confs.setPropertyConfigurations(new ArrayOfProperty(Collections.singletonList(new Property("info.serial", conf))));
        TaskType type = onServer(41);
        type.setPropertyGroups(new ArrayOfRecord(Collections.singletonList(group)));
        type.setContextPropertyConfigurations(new ArrayOfProperty(Collections.singletonList(new Property("mobile", confs))));
        server.store.index(type);
    }

    /** The first view under root whose tag for key is a property definition of that name. */
    static View propertyField(View root, int key, String name) {
        Object tag = root.getTag(key);
        if (tag instanceof PropertyDefinition && name.equals(((PropertyDefinition) tag).getName())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = propertyField(((ViewGroup) root).getChildAt(i), key, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views under root, one a line. */
    static String texts(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (root instanceof android.widget.TextView) {
            return ((android.widget.TextView) root).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return all.toString();
    }
    /** Types the text, presses search, waits for results and picks the one labelled so; returns the result intent. */
    static Intent searchAndPick(cc.diffusion.progression.android.activity.EntitySearchActivity screen, String text, String label) {
        ((android.widget.EditText) screen.findViewById(R.id.search)).setText(text);
        screen.findViewById(R.id.searchButton).performClick();
        android.widget.ListView results = screen.findViewById(R.id.results);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (texts(results.getAdapter().getView(i, null, results)).contains(label)) {
                results.performItemClick(null, i, i);
                waitFor(screen::isFinishing);
                return Shadows.shadowOf(screen).getResultIntent();
            }
        }
        throw new AssertionError("not found: " + label);
    }
}
