package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.ReportActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.report.ReportParam;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class ReportTest extends AppTest {

    /** The parameter field of the report form whose parameter has the given name. */
    private static View field(View view, String name) {
        if (view.getTag() instanceof ReportParam && name.equals(((ReportParam) view.getTag()).getName())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = field(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void reportOfMyRoleOpensWithItsParameters() throws Exception {
        logIn();
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        Spinner reports = activity.findViewById(R.id.reports);
        waitFor(() -> reports.getAdapter() != null);
        assertEquals(2, reports.getAdapter().getCount()); // the blank entry and the one report role 5 sees
        assertEquals("My appointments", reports.getAdapter().getItem(1).toString());
        reports.setSelection(1);
        waitFor(() -> field(activity.findViewById(R.id.reportParams), "note") != null);

        activity.findViewById(R.id.button).performClick();
        assertEquals("Note is mandatory", lastToast());
        ((EditText) field(activity.findViewById(R.id.reportParams), "note")).setText("roof units");
        activity.findViewById(R.id.button).performClick();
        Intent preview = Shadows.shadowOf(activity).getNextStartedActivity();
        String url = preview.getStringExtra("reportUrl");
        String uid = Utils.getPreference(activity, ProgressionPreference.UID);
        assertTrue(url, url.startsWith("http://" + serverAddress() + "/web/mobile/reports/generate?uid=" + uid + "&reportId=120&note=roof+units&from="));
        assertTrue(url, url.matches(".*&from=\\d{4}-\\d\\d-\\d\\d\\+00%3A00&to=\\d{4}-\\d\\d-\\d\\d\\+23%3A59"));

        PrintPreviewActivity page = Robolectric.buildActivity(PrintPreviewActivity.class, preview).setup().get();
        assertEquals(url, Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>My appointments</h1>"));
        }
    }
}
