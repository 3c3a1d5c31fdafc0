/*
 * Lists the disponibilities from a DAO cursor, each row showing a label, a round colored badge and
 * a marker that is visible only on the current one. Tapping a row queues a disponibility change
 * command, plus the last known location when GPS is on, through the DAO. When the tapped id
 * differs from the current one, the id is saved and the list redrawn, so the view binder moves the
 * highlight. The adapter's cursor is closed in onDestroy.
 */
package cc.diffusion.progression.android.activity;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.command.mobile.ChangeDisponibilityCommand;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.service.GpsService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisponibilityActivity extends ProgressionListActivity {

    /**
     * Read from the DAO in onCreate and unboxed with longValue both in the binder and on click, so
     * it must be set before the list is drawn or tapped.
     */
    private Long currentDisponibilityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only large layouts set a custom content view. Other layouts keep whatever the superclass
        // provides for the list.
        if (isLargeLayout()) {
            setContentView(R.layout.disponibility);
        }

        currentDisponibilityId = dao.getCurrentDisponiblityId();

        // on recupere les disponibilites
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.disponibility_item, dao.getDisponibilities(), new String[]{"label",
                "icon", "_id"}, new int[]{R.id.txtDisponibility, R.id.imgDisponibility, R.id.imgCurrentDisponibility});
        // The binder draws the badge and the current marker itself and returns false for the
        // label, leaving that to the adapter's default text binding.
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.imgDisponibility) {
                    final ImageView imgDisponibility = (ImageView) view;
                    // The icon column holds the name of a color resource in this package, which is
                    // resolved to an id and then to a color value.
                    final int colorId = getResources().getColor(getResources().getIdentifier(cursor.getString(columnIndex), "color", getPackageName()));

                    ShapeDrawable.ShaderFactory shaderfactory = new ShapeDrawable.ShaderFactory() {

                        @Override
                        public Shader resize(int width, int height) {
                            // The gradient centre sits at two thirds of the width and height, with
                            // the smaller side as radius. It is white at the centre, reaches the
                            // row color at 45% and stays solid beyond. For example, a 160 by 160
                            // badge gets centre 106.7, 106.7 and radius 160.
                            return new RadialGradient(2f * width / 3f, 2f * height / 3f, (width > height) ? height : width, new int[]{
                                    Color.WHITE, colorId, colorId}, new float[]{0, 0.45f, 1}, Shader.TileMode.CLAMP);
                        }
                    };

                    PaintDrawable backGroundDrawable = new PaintDrawable();
                    backGroundDrawable.setShape(new OvalShape());
                    backGroundDrawable.setShaderFactory(shaderfactory);
                    backGroundDrawable.setIntrinsicHeight(160);
                    backGroundDrawable.setIntrinsicWidth(160);

                    // A light grey outline oval, 170 by 170, is layered over the 160 fill so the
                    // border is drawn on top.
                    ShapeDrawable borderDrawable = new ShapeDrawable(new OvalShape());
                    borderDrawable.setIntrinsicHeight(170);
                    borderDrawable.setIntrinsicWidth(170);
                    borderDrawable.setBounds(new Rect(0, 0, 170, 170));
                    borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
                    borderDrawable.getPaint().setColor(Color.LTGRAY);

                    Drawable[] layers = new Drawable[2];
                    layers[0] = backGroundDrawable;
                    layers[1] = borderDrawable;

                    imgDisponibility.setImageDrawable(new LayerDrawable(layers));

                    return true;
                } else if (view.getId() == R.id.imgCurrentDisponibility) {
                    // Both branches set the marker visibility, row background and label color, so
                    // a reused row never keeps the highlight of the row it showed before.
                    if (cursor.getInt(columnIndex) == currentDisponibilityId.longValue()) {
                        view.setVisibility(View.VISIBLE);
                        ((View) view.getParent()).setBackgroundColor(Color.DKGRAY);
                        ((TextView) ((View) view.getParent()).findViewById(R.id.txtDisponibility)).setTextColor(Color.LTGRAY);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        ((TextView) ((View) view.getParent()).findViewById(R.id.txtDisponibility)).setTextColor(Color.DKGRAY);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        setListAdapter(cursorAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final List<CommandEntry> commands = new ArrayList<CommandEntry>();

        /*
         * On met a jour la disponibilite
		 */
        ChangeDisponibilityCommand changeDisponibilityCommand = new ChangeDisponibilityCommand(new Date(System.currentTimeMillis()), id);
        // The change command is queued on every tap, even when the current disponibility is tapped
        // again.
        commands.add(new CommandEntry(changeDisponibilityCommand, (String) null));

        // Only a different id is saved and triggers a redraw, which lets the binder move the
        // marker to the new row.
        if (id != currentDisponibilityId.longValue()) {
            currentDisponibilityId = Long.valueOf(id);
            dao.saveCurrentDisponibilityId(currentDisponibilityId);
            ((BaseAdapter) l.getAdapter()).notifyDataSetChanged();

            ((View) v.getParent()).setBackgroundResource(android.R.drawable.list_selector_background);
        }

        /*
         * On envoie la position si le gps est active
		 */
        if (!dao.getMobileConf().gpsOff) {
            // The location command is added only when GPS is not turned off and a last location
            // exists.
            if (GpsService.getLastLocation() != null) {
                commands.add(new CommandEntry(new UpdateMyLocationCommand(GpsService.getLastLocation()), (String) null));
            }
        }

        // Both commands, when present, are queued together in one call.
        dao.queueCommands(this, progressionServiceConnection, commands);
    }

    /**
     * Closes the cursor given to the adapter in onCreate before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        ((SimpleCursorAdapter) getListAdapter()).getCursor().close();
        super.onDestroy();
    }
}
