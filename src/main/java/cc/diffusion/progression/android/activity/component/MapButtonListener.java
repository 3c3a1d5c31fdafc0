package cc.diffusion.progression.android.activity.component;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.ws.mobile.base.Address;

/**
 * <p>A {@link View.OnClickListener} implementation that will open maps with an {@link Intent} when triggered.<p>
 */
public class MapButtonListener implements View.OnClickListener {

	/**
	 * Must not be null, since onClick dereferences it.
	 */
	private Address address;
	private ProgressionActivity activity;
	
	/**
	 * Default constructor for a MapButtonListener instance
	 * @param activity the ProgressionActivity that instantiated the MapButtonListener instance
	 * @param address the Address to open in the 3rd party map application
	 */
	public MapButtonListener(ProgressionActivity activity, Address address) {
		this.address = address;
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Uri mapsUri;
		String uri;
		// With coordinates, they are used both as the map centre and as the query, so the point is
		// marked; z=15 is the zoom level. Without coordinates the address text is searched
		// instead, with its lines joined by spaces.
		if (address.getPosition() != null)
			uri = "geo:" + address.getPosition().getLatitude() + "," + address.getPosition().getLongitude() + "?q=" //$NON-NLS-1$ //$NON-NLS-2$
							+ address.getPosition().getLatitude() + "," + address.getPosition().getLongitude() + "&z=15"; //$NON-NLS-1$ //$NON-NLS-2$
		else
			uri = "geo:0,0?q=" + Uri.encode(address.toString().replaceAll("\n", " ")) + "&z=15"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			mapsUri = Uri.parse(uri);
			Intent mapCall = new Intent(Intent.ACTION_VIEW, mapsUri);
			activity.startActivity(mapCall);
		} catch(ActivityNotFoundException exception) {
			// No app handles geo: URIs, so the same place is opened as a Google Maps web link,
			// with lines joined by commas, and a message says so.
			if (address.getPosition() != null)
				uri = "http://www.google.com/maps?q=" + address.getPosition().getLatitude() + "," + address.getPosition().getLongitude() + "&z=15";  //$NON-NLS-1$//$NON-NLS-2$
			else
				uri = "http://www.google.com/maps?q=" + Uri.encode(address.toString().replaceAll("\n", ",")) + "&ie=UTF8&z=15"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			mapsUri = Uri.parse(uri);
			Intent mapCall = new Intent(Intent.ACTION_VIEW, mapsUri);
			activity.startActivity(mapCall);
			Toast.makeText(activity, R.string.noGoogleMap, Toast.LENGTH_LONG).show();
		}
	}

}
