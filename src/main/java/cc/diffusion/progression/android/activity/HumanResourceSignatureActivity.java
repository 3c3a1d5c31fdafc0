/*
 * Shows and edits the signature of the human resource in the current profile. If a stored
 * signature file exists, its image replaces the drawing panel and the save button until the clear
 * menu item brings them back; otherwise the user draws on the panel. Saving either erases the
 * stored signature or checks the new drawing by decoding its vectors and, if that works, stores it
 * as a new HumanResourceSignature. Each of these updates the local store and queues a matching
 * delete or create command. Unsaved changes are tracked by the panel's dirty flag, which drives
 * the save prompt on back.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;

import org.apache.log4j.Logger;

public class HumanResourceSignatureActivity extends ProgressionActivity implements DirtyAware, ActionMenuActivity {

	private static final Logger log = Logger.getLogger(HumanResourceSignatureActivity.class);
	
	/**
	 * Item id handled as save in onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = 1;
	private static final int MENU_CLEAR = 2;
	
	/**
	 * Resource of the current profile; null when no profile is stored, in which case no old
	 * signature is deleted.
	 */
	private HumanResource hr;
	private DrawingPanel panel;
	private ImageView signatureView;
	private FloatingActionButton floatingActionButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.human_resource_signature);
		setTitle(R.string.mySignature);
		
		signatureView = (ImageView) findViewById(R.id.signatureView);
		signatureView.setVisibility(View.GONE);
		
		panel = (DrawingPanel) findViewById(R.id.drawingPanel);
		panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

		Profile profile = dao.getProfile(false);
		if (profile != null) {
			hr = profile.getHumanResource();	
		}
		
		HumanResourceSignature humanResourceSignature = dao.getHumanResourceSignature();
		
		if (humanResourceSignature != null) {
			// The stored signature refers to an image file; if the file is gone, the panel stays
			// visible for drawing.
			File signatureFile = new File(humanResourceSignature.getFilename());
			if (signatureFile.exists()) {
				try {
					// 500 by 500 is passed as the target size; any failure is logged and leaves
					// the panel visible.
					Bitmap signatureBitmap = PictureUtils.decodeImageFileToBitmap(signatureFile, 500, 500);
					
					signatureView.setImageBitmap(signatureBitmap);
					signatureView.setVisibility(View.VISIBLE);

					// Hiding the signature drawing panel
					floatingActionButton.setVisibility(View.GONE);
					panel.setVisibility(View.GONE);
				} catch (Exception e) {
					log.error("Error while showing Human Resource Signature", e);
				}
			}
		}
	}

	@Override
	protected void setupActionButton() {
		floatingActionButton = findViewById(R.id.fab);
		
		// Tints the button with the plive colour through a single-entry ColorStateList.
		floatingActionButton.setBackgroundTintList(new ColorStateList(
			 new int[][]{new int[]{0}},
			 new int[]{getResources().getColor(R.color.plive)}
		));

		floatingActionButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save)
				.color(Color.WHITE));
		
		floatingActionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button saves directly, without the back-press prompt.
				save();
			}
		});
	}
	
	/**
	 * The old signature is removed locally and its deletion queued only when the panel is empty or
	 * the new drawing passes the check below. An empty panel therefore erases the signature, and a
	 * failed check leaves it in place.
	 */
	public void save() {
		
		// Delete the old signature
		RecordRef signatureRef = hr != null ? hr.getSignatureRef() : null;
		if (panel.getPaths().isEmpty()) {
			deleteSignature(signatureRef);
		}
		
		if (panel.getPaths().isEmpty()) {			
			Toast.makeText(this, R.string.mySignatureEraseConfirm, Toast.LENGTH_LONG).show();			
		} else {
			
			// getVectors gives the encoded drawing; decoding it to a bitmap only checks it, and
			// the bitmap is discarded.
			byte[] vectors = panel.getVectors();
			
			try {
				ProgressionSignatureDecoder.signatureToBitmap(vectors);
			} catch (Exception e) {
				// On a failed decode the user is told, the panel is cleared and the method returns
				// before finish, so the screen stays open.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				
				// Setup the alert builder
				alertDialog.setCancelable(false);
				alertDialog.setMessage(R.string.signatureProblem);
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				
				alertDialog.show();
				panel.clear();
				
				return;
			}
			
			// Delete the old signature
			deleteSignature(signatureRef);
			
			// Vectors
			HumanResourceSignature signature = new HumanResourceSignature();
			
			// A fresh UID on each save, sent through a create command, makes a new record rather
			// than updating the old one.
			signature.setUID(Utils.createUID());
			signature.setData(vectors);
			// The vectors are stored, not a bitmap, tagged with this content type.
			signature.setContentType("image/x-progression-signature-v2");
			
			RecordRef hrRef = RecordsUtils.createRecordRef(hr);
			
			// Saved locally first, then a create command tied to the resource's ref is queued.
			dao.saveRecord(signature);
			dao.queueCommand(this, progressionServiceConnection, new CommandEntry(new CreateRecordCommand(signature, hrRef), (String) null), true);
			
			Toast.makeText(this, R.string.mySignatureSaveConfirm, Toast.LENGTH_LONG).show();
		}
		
		finish();
	}
	
	/**
	 * Does nothing for a null ref; otherwise removes the record locally and queues its deletion.
	 */
	private void deleteSignature(RecordRef signatureRef) {
		if (signatureRef != null) {
			dao.remove(signatureRef);
			dao.queueCommand(this, progressionServiceConnection,
					new CommandEntry(new DeleteRecordCommand(signatureRef), (String) null), true);
		}
	}
	
	/**
	 * Only swaps the views and marks dirty; the stored signature stays until save runs on an empty
	 * panel or a valid new drawing.
	 */
	public void eraseCurrentSignature() {
		panel.setDirty(true);
		signatureView.setVisibility(View.GONE);
		panel.setVisibility(View.VISIBLE);
		floatingActionButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		
		// When not dirty the screen closes as cancelled; otherwise Yes saves, No closes, and
		// Cancel stays.
		if (!isDirty()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			
			return;
		}
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which){
				
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					save();
					break;
	
				case DialogInterface.BUTTON_NEUTRAL:
					finish();
					break;
	
				case DialogInterface.BUTTON_NEGATIVE:
					// dismiss
					break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.saveChanges);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNeutralButton(R.string.no, dialogClickListener);
		builder.setNegativeButton(R.string.cancel, dialogClickListener);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Gives the clear item an eraser icon, so that item must exist in the menu from getMenuId.
		MenuItem item = menu.findItem(R.id.clear);
		Drawable icon = new IconDrawable(this, FontAwesomeIcons.fa_eraser)
				.actionBarSize()
				.color(Color.WHITE);
		item.setIcon(icon);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.clear:
				// While the stored image shows, clear only reveals the panel. Otherwise it wipes
				// the drawing and marks dirty only when a stored signature exists, since saving
				// the empty panel would then erase it; with nothing stored, an empty panel is no
				// change.
				if (signatureView.getVisibility() == View.VISIBLE) {
					eraseCurrentSignature();
				} else {
					panel.clear();
					panel.setDirty(hr != null && hr.getSignatureRef() != null);
				}
				break;
			// Last case, so the missing break has no effect; super is called for every item.
			case MENU_SAVE:
				save();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public int getMenuId() {
		return R.menu.task_signature;
	}
	
	@Override
	public boolean isDirty() {
		// Dirty state lives in the panel; here clear and eraseCurrentSignature set it.
		return panel.isDirty();
	}

	@Override
	public void setDirty() {
		panel.setDirty();
	}

	@Override
	public void setDirty(boolean dirty) {
		panel.setDirty(dirty);
	}
}
