/*
 * Search screen for Resource records built on EntitySearchActivity, returning the picked resource
 * to the caller. When the network is available, the record's type is first stored through
 * ProgressionService.saveType while a progress dialog shows. The resource then goes back as extra
 * "resource" with RESULT_OK. Without a network the result is returned at once, without that step.
 */
package cc.diffusion.progression.android.activity.equipment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.resource.Resource;

import org.apache.log4j.Logger;

public class EquipmentSearchActivity extends EntitySearchActivity {

	private static final Logger LOG = Logger
			.getLogger(EquipmentSearchActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		entityName = "Resource";

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void save(final Object selectedRecord) {

		// Shared by the online and offline paths: puts the resource in the result intent and
		// finishes.
		final Runnable doSave = new Runnable() {

			@Override
			public void run() {
				Resource resource = (Resource) selectedRecord;
				Intent sendResults = new Intent();
				sendResults.putExtra("resource", resource);
				setResult(RESULT_OK, sendResults);
				finish();
			}
		};

		// The online path stores the type before returning the result.
		if (isNetworkAvailable(this, false, R.string.noNetwork, null)) {
			progressDialog = ProgressDialog.show(this, null,
					getString(R.string.pleaseWait), true, true);
			Utils.run(new Runnable() {
				@Override
				public void run() {
					try {
						ProgressionService.saveType(
								dao,
								progressionServiceConnection.getProgressionService()
										.getWebService(),
								new Credentials(Utils.getPreference(
										EquipmentSearchActivity.this,
										ProgressionPreference.UID)),
								(TypedRecord) selectedRecord);
						dismissProgressDialog();
						doSave.run();
					} catch (ProgressionWebServiceFault e) {
						LOG.error("Unable to fetch type", e);
						dismissProgressDialog();
					}

				}
			});
		} else {
			doSave.run();
		}
	}

}
