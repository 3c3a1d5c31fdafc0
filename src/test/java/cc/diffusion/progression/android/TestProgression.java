package cc.diffusion.progression.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The app as Robolectric hosts it. Robolectric runs no manifest provider and binds no real service,
 * so this does what Android would: Firebase's init provider's work, and binding the app's services.
 */
public class TestProgression extends Progression {

    private static final List<Service> started = new ArrayList<>();

    /**
     * Ends the app as its process would end after a test: its services stop and the threads they
     * or its screens left running finish, so none of them reaches into the next test's app.
     */
    public static void stopApp() {
        for (Service service : started) {
            service.onDestroy();
        }
        started.clear();
        long end = System.currentTimeMillis() + 3000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (thread != Thread.currentThread() && frame.getClassName().startsWith("cc.diffusion.progression.android")) {
                    thread.interrupt();
                    try {
                        thread.join(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Android runs the app with its own class loader as the thread's (Hessian loads its serializers through it)
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        if (System.getenv("APP_LOG") != null) { // the app's log on the console
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // a new process: the local store left open by the previous test's app is closed, so it reopens here
        ProgressionDao.getInstance(this).close();
        FirebaseApp.initializeApp(this);
        super.onCreate();
        bind(ProgressionService.class);
        bind(GpsService.class);
    }

    private void bind(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(this, serviceClass);
        Service service = Robolectric.setupService(serviceClass);
        started.add(service);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(this, serviceClass), service.onBind(intent));
    }
}
