/*
 * Keeps one process-wide Retrofit instance together with its OkHttp disk cache, both built from
 * the server and protocol preferences. getInstance rebuilds the two only when the base URL derived
 * from those preferences differs from the one in use, and it evicts the old cache first; otherwise
 * it hands back the same instance. Every request passes the logging, session-header and module
 * interceptors in that order before it reaches the shared cache. JSON is mapped with Moshi plus
 * the app's date, time, range, reference, decimal, status and Date adapters.
 */
package cc.diffusion.progression.android.api;

import android.content.Context;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.api.interceptor.RequireModulesInterceptor;
import cc.diffusion.progression.android.api.interceptor.SessionHeaderInterceptor;
import cc.diffusion.progression.android.api.jsonAdapter.BigDecimalAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.BreakStatusAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.DateAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.EntityRefAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalDateAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalDateRangeAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalTimeAdapter;
import cc.diffusion.progression.android.provider.ModuleStateProviderImpl;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Credentials;

import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.log4j.Logger;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class RetrofitWithCache {

    private static final String API_PATH = "/server/rest/";
    private static final Logger log = Logger.getLogger(RetrofitWithCache.class);

    /**
     * initialize writes both fields under the getInstance lock, and destroyInstanceAndClearCache
     * sets both to null together.
     */
    private static Cache cache;
    private static Retrofit instance;

    private RetrofitWithCache() {
    }

    private static void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        URL baseUrl = getBaseURL(applicationContext);

        // Without a server preference nothing is built or torn down, so getInstance returns
        // whatever instance already exists, possibly null.
        if (baseUrl == null){
            log.warn("Base URL is null, cannot initialize Retrofit instance");
            return;
        }

        // A changed URL evicts the old cache, so cached responses from the previous server are not
        // replayed against the new one.
        if (instance != null) {
            if (baseUrlChanged(baseUrl)) {
                log.info("New login OR Base URL changed, destroying Retrofit instance and cache");
                destroyInstanceAndClearCache();
            } else {
                log.info("Base URL did not change, reusing existing Retrofit instance");
                return;
            }
        }

        // Each rebuild recreates the cache on the same directory, after the old cache was evicted.
        cache = createCache(applicationContext);
        Credentials credentials = new Credentials(applicationContext);
        // Application interceptors run in the order they are added (logging, then session header,
        // then module checks), and all of them run before the cache.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(new SessionHeaderInterceptor(credentials))
                .addInterceptor(new RequireModulesInterceptor(new ModuleStateProviderImpl(applicationContext)))
                .cache(cache)
                .build();

        instance = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(new Moshi.Builder()
                        .add(new LocalDateAdapter())
                        .add(new LocalTimeAdapter())
                        .add(new LocalDateRangeAdapter())
                        .add(new EntityRefAdapter())
                        .add(new BigDecimalAdapter())
                        .add(new BreakStatusAdapter())
                        .add(new DateAdapter())
                        .build()))
                .build();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two clients. Each call rechecks the
     * preferences, so a server change takes effect on the next getInstance.
     */
    public static synchronized Retrofit getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * Delete cache entry for the given URL
     * @param url URL to delete from cache
     */
    public static void deleteCacheEntry(String url) {
        try {
            // Matches the full URL string exactly as OkHttp stored it. Removing through the
            // iterator evicts that entry, and a URL that is not cached is ignored.
            if (cache != null) {
                Iterator<String> urls = cache.urls();
                while (urls.hasNext()) {
                    if (urls.next().equals(url)) {
                        urls.remove();
                    }
                }
            }
        } catch (IOException e) {
            log.error("Failed to delete cache entry for url : " + url, e);
        }
    }

    /**
     * Because both references are null afterwards, the next getInstance builds a fresh instance
     * and cache.
     */
    public static void destroyInstanceAndClearCache() {
        clearCache();
        cache = null;
        instance = null;
    }

    private static URL getBaseURL(Context context) {
        final String server = Utils.getPreference(context, ProgressionPreference.SERVER);
        final String protocol = Utils.getPreference(context, ProgressionPreference.PROTOCOL, "http");
        if (server == null) {
            return null;
        }
        var baseUrl = protocol + "://" + server;
        try {
            return new URL(baseUrl + API_PATH);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the cache's maximum size.
     */
    public static final int TEN_MEGABYTES = 1024 * 1024 * 10;

    private static Cache createCache(Context context) {
        // Stored under the app's cache directory in a subfolder named http, which the system may
        // clear.
        File lastModifiedCacheDirectory = new File(context.getCacheDir(), "http");
        return new Cache(lastModifiedCacheDirectory, TEN_MEGABYTES);
    }

    private static Interceptor createLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain while it logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

    /**
     * An eviction failure is only logged, and the caller still drops its references.
     */
    private static void clearCache() {
        try {
            if (cache != null) {
                cache.evictAll();
            }
        } catch (IOException e) {
            log.error("Failed to clear cache", e);
        }
    }

    private static boolean baseUrlChanged(URL url) {
        // With no instance there is nothing to compare, so this reports no change.
        if (instance == null) {
            return false;
        }
        // Compared in the form Retrofit keeps, so a change of protocol, port or host all count.
        return !instance.baseUrl().equals(HttpUrl.get(url.toString()));
    }

}
