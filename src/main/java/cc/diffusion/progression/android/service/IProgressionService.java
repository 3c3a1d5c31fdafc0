package cc.diffusion.progression.android.service;

import android.app.Activity;

import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.LoginCommand;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;

import java.util.List;

/**
 * What screens reach of ProgressionService through ProgressionServiceConnection.
 */
public interface IProgressionService {

    void login(LoginCommand command, AsyncJob asyncJob);

    void logout();

    void manageInvalidSession();

    String getCurrentUid();

    ProgressionPortType getWebService();

    String echo(String string);

    void resetDatabase();

    void reloadDatabase(AsyncJob asyncJob);

    void reloadPrintOfflineTemplate(AsyncJob asyncJob);

    void loadEntity(RecordType type, AsyncJob asyncJob) throws ProgressionWebServiceFault;

    void loadProductInfo(AsyncJob asyncJob);

    /**
     * Loads the price list in the background, then broadcasts ACTION_LOAD_PRODUCT_PRICE_LIST with
     * the stored list as extra "productPriceList" (null when the load failed).
     */
    void loadProductPriceList(RecordRef recordRef) throws ProgressionWebServiceFault;

    void loadProductPriceList(RecordRef recordRef, AsyncJob asyncJob);

    SearchRecordsResponse searchProducts(String searchText, ProductCategory category, RecordRef priceList, boolean barcodeScanning, SearchLimit limit)
            throws ProgressionWebServiceFault;

    void getRecord(Activity activity, RecordRef recordRef, Runnable callback, ProgressionService.ExceptionRunnable exceptionCallback);

    ArrayOfRecord getRecords(ArrayOfRecordRef refs, boolean saveRecords) throws ProgressionWebServiceFault;

    void runCommand(ICommand command) throws Exception;

    void runCommands(List<ICommand> commands) throws Exception;

    void fireSyncTasks(boolean force);

    void wakeUpSync();

    void cancelSync();

    void notify(NotificationMode notificationMode, int count, boolean alert);

    void notify(NotificationMode notificationMode, int count, String txUid, boolean alert);

    void cancelNotification(NotificationMode notificationMode);

    String getNotificationTxUid();

}
