/*
 * Asks the server whether a static checksum has changed, optionally narrowed to comma-joined tags,
 * and can evict that checksum response from the Retrofit cache by the exact URL the same query
 * would request. Both paths build the request through getStaticChecksum with identical tag
 * strings, so a check and an eviction address the same cache entry.
 */
package cc.diffusion.progression.android.service.Checksum;

import android.content.Context;

import androidx.annotation.Nullable;

import cc.diffusion.progression.android.api.ApiCallHelper;
import cc.diffusion.progression.android.api.ApiService;
import cc.diffusion.progression.android.api.RetrofitWithCache;

public class ChecksumService {

    final ApiService apiService;

    public ChecksumService(Context context) {
        apiService = RetrofitWithCache.getInstance(context).create(ApiService.class);
    }

    public boolean hasUpdateAvailable() {
        // No tags means a null query parameter, which is the global checksum.
        return hasUpdateAvailable(new String[0]);
    }

    public boolean hasUpdateAvailable(String... tags) {
        //Convert the array of tags to a single string with commas as the delimiter, can be null
        String delimitedTags = toTagsQueryParams(tags);
        //Check the checksum
        return ApiCallHelper.executeApiCallSynchronously(apiService.getStaticChecksum(delimitedTags)).isModified();
    }

    @Nullable
    private static String toTagsQueryParams(final String... tags) {
        return tags == null || tags.length == 0 ? null : String.join(",", tags);
    }

    public void deleteCacheEntry(final String[] tags) {
        final String delimitedTags = toTagsQueryParams(tags);
        RetrofitWithCache.deleteCacheEntry(apiService.getStaticChecksum(delimitedTags).request().url().toString());
    }
}
