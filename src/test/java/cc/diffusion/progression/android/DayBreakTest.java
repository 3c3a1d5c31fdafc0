package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.timeSheet.TimeSheetActivity;
import cc.diffusion.progression.android.dialog.BreakFormDialogHelper;
import cc.diffusion.progression.android.service.dayBreak.DayBreakApiService;
import cc.diffusion.progression.android.service.dayBreak.DayBreakService;
import cc.diffusion.progression.android.service.dayBreak.DayBreakServiceImpl;
import cc.diffusion.progression.android.utils.daybreak.BreakStatus;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class DayBreakTest extends TimeAppTest {

    @Test
    public void breakFormStartsFromCompanyDefaultsAndConfirmSavesTheBreakOnTheServer() {
        logIn();
        online();
        TimeSheetActivity host = start(TimeSheetActivity.class, new Intent());
        DayBreakService service = new DayBreakServiceImpl(host);
        LocalDate today = LocalDate.now();
        DayBreak local = service.getDefault(10, today).get();
        assertEquals(Boolean.TRUE, local.getAmBreak());
        assertEquals(15, local.getAmBreakDuration());

        AtomicReference<DayBreak> saved = new AtomicReference<>();
        new BreakFormDialogHelper(service).show(host, local, saved::set);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View am = dialog.findViewById(R.id.amBreakItem), pm = dialog.findViewById(R.id.pmBreakItem);
        assertEquals(R.id.radioYes, ((RadioGroup) am.findViewById(R.id.breakTakenRadioGroup)).getCheckedRadioButtonId());
        assertEquals("10:00", ((TextView) am.findViewById(R.id.breakTime)).getText().toString());
        assertEquals("15 min", ((TextView) am.findViewById(R.id.breakDuration)).getText().toString());
        assertEquals(R.id.radioNo, ((RadioGroup) pm.findViewById(R.id.breakTakenRadioGroup)).getCheckedRadioButtonId());

        pm.findViewById(R.id.radioYes).performClick();
        View confirm = dialog.findViewById(R.id.btn_confirm);
        waitFor(confirm::isEnabled);
        confirm.performClick();
        assertNotNull(saved.get().getId());
        DayBreak onServer = service.fetchDayBreak(10L, today, null).get();
        assertEquals(saved.get().getId(), onServer.getId());
        assertEquals(Boolean.TRUE, onServer.getPmBreak());
        assertEquals(Boolean.TRUE, onServer.getAmBreak());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void breaksOlderThanSevenDaysAreLockedAndStatusesMapBothWays() {
        Clock noon10th = Clock.fixed(ZonedDateTime.of(2026, 12, 10, 12, 0, 0, 0, ZoneOffset.UTC).toInstant(), ZoneOffset.UTC);
        DayBreakServiceImpl service = new DayBreakServiceImpl(new DayBreakApiService((cc.diffusion.progression.android.api.ApiService) null), null, null, noon10th);
        assertTrue(service.calculateIsLock(dayBreak(LocalDate.of(2026, 12, 3), "2026-12-03T17:00:00Z")));
        assertFalse(service.calculateIsLock(dayBreak(LocalDate.of(2026, 12, 4), "2026-12-04T17:00:00Z")));
        assertFalse(service.calculateIsLock(dayBreak(LocalDate.of(2026, 11, 1), null)));

        logIn();
        TimeSheetActivity host = start(TimeSheetActivity.class, new Intent());
        DayBreakService real = new DayBreakServiceImpl(host);
        LocalDate today = LocalDate.now();
        DayBreak old = real.saveDayBreak(real.getDefault(10, today.minusDays(8)).get(), null).get();
        assertFalse(confirmEnabled(host, real, real.getDefault(10, today).get()));
        online();
        assertFalse(confirmEnabled(host, real, old));
        assertTrue(confirmEnabled(host, real, real.getDefault(10, today).get()));

        assertEquals(BreakStatus.YES, BreakStatus.fromString("yes"));
        assertEquals(BreakStatus.NOT_APPLICABLE, BreakStatus.fromString("maybe"));
        assertEquals(BreakStatus.NOT_APPLICABLE, BreakStatus.fromString(null));
        assertEquals(BreakStatus.NO, BreakStatus.fromBoolean(false));
        assertNull(BreakStatus.fromBoolean(null).value);
    }

    /** Whether the break form shown for that break lets the user confirm. */
    private static boolean confirmEnabled(TimeSheetActivity host, DayBreakService service, DayBreak dayBreak) {
        new BreakFormDialogHelper(service).show(host, dayBreak, db -> { });
        View confirm = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_confirm);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return confirm.isEnabled();
    }

    /** The device's network gives internet access (Robolectric's default network has no capabilities). */
    private static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A day break as the server sends it (the model has no setters for these). */
    private static DayBreak dayBreak(LocalDate date, String created) {
        DayBreak db = new DayBreak();
        db.setHumanResourceId(10L);
        try {
            java.lang.reflect.Field field = DayBreak.class.getDeclaredField("date");
            field.setAccessible(true);
            field.set(db, date);
            field = DayBreak.class.getDeclaredField("created");
            field.setAccessible(true);
            field.set(db, created);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return db;
    }
}
