package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.MenuEntry;

import java.util.List;

/**
 * Main menu Activity list item adapter
 */
public class MainMenuArrayAdapter extends ArrayAdapter {
    private final Activity context;
    private List<MenuEntry> menuEntries;


    /**
     * Each entry supplies a string resource id for the label, a drawable id for the icon and the
     * click handler bound to its row.
     */
    public MainMenuArrayAdapter(Activity context, List<MenuEntry> menuEntries) {
        super(context, R.layout.main_menu_item, menuEntries);
        this.context = context;
        this.menuEntries = menuEntries;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.main_menu_item, null, true);
        TextView txtMenu = (TextView) rowView.findViewById(R.id.txtMenu);
        ImageView imgMenu = (ImageView) rowView.findViewById(R.id.imgMenu);
        // The int overload of setText looks the value up as a string resource id. It does not
        // print the number.
        txtMenu.setText(menuEntries.get(position).getStringId());
        imgMenu.setImageResource(menuEntries.get(position).getIcon());
        rowView.setOnClickListener(menuEntries.get(position).getOnClickListener());
        return rowView;
    }

}
