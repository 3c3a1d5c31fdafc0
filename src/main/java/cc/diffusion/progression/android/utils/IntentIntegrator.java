/*
 * Starts a barcode scan through the zxing integration, limited to the formats listed in the stored
 * mobile configuration when there are any, and without a format list otherwise.
 */
package cc.diffusion.progression.android.utils;

import android.app.Activity;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class IntentIntegrator extends com.google.zxing.integration.android.IntentIntegrator {
  public IntentIntegrator(Activity activity) {
    super(activity);
  }

  public void startScan(ProgressionActivity activity) {
    final MobileConf mobileConf = ProgressionDao.getInstance(activity).getMobileConf();
    // A blank format list makes the configuration parse itself once more before the decision
    // below.
    if (mobileConf != null && StringUtils.isBlank(mobileConf.barcodeFormat)) {
      // On réessaye si jamais on avait pas encore de formats disponibles
      mobileConf.parse();
    }

    if (mobileConf == null || StringUtils.isBlank(mobileConf.barcodeFormat)) {
      initiateScan();
    } else {
      // "QR_CODE,EAN_13" becomes two format names; StringUtils.split treats adjacent commas as
      // one, so empty entries are dropped.
      String[] barcodeFormats = StringUtils.split(mobileConf.barcodeFormat, ',');
      initiateScan(Arrays.asList(barcodeFormats));
    }
  }
}
