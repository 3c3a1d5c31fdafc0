package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.DisponibilityActivity;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import org.junit.Test;
import org.robolectric.Shadows;

public class DisponibilityTest extends TimeAppTest {

    @Test
    public void listShowsTheCurrentAvailabilityAndAChoiceReachesTheServer() {
        logIn();
        DisponibilityActivity screen = start(DisponibilityActivity.class, new Intent());
        ListView list = screen.getListView();
        Shadows.shadowOf(list).populateItems();
        View available = list.getChildAt(0), busy = list.getChildAt(1);
        assertEquals("Available", ((TextView) available.findViewById(R.id.txtDisponibility)).getText().toString());
        assertEquals(View.VISIBLE, available.findViewById(R.id.imgCurrentDisponibility).getVisibility());
        assertEquals(View.INVISIBLE, busy.findViewById(R.id.imgCurrentDisponibility).getVisibility());
        assertNotNull(((ImageView) busy.findViewById(R.id.imgDisponibility)).getDrawable());

        Shadows.shadowOf(list).performItemClick(1);
        assertEquals(21L, dao().getCurrentDisponiblityId());
        waitFor(() -> {
            synchronized (server.port) {
                return ((Profile) server.store.byId.get(3L)).getHumanResource().getDisponibilityRef().getId() == 21L;
            }
        });
        Shadows.shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imgCurrentDisponibility).getVisibility());
    }
}
