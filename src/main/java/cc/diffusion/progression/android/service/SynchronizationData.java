/*
 * Holds the settings for one synchronization pass (record type, query, query parameters, async job
 * and sync mode), set through chained setters after create. Before syncing, isSyncNeeded maps the
 * record type to checksum tags and asks ChecksumService whether the server data changed. The
 * deleteChecksum methods evict the cached checksum response so the next check reaches the server.
 * getAsyncJob pushes the current record type into the job each time the job is read.
 */
package cc.diffusion.progression.android.service;

import android.content.Context;

import cc.diffusion.progression.android.service.Checksum.ChecksumService;
import cc.diffusion.progression.android.service.Checksum.ChecksumTag;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public final  class SynchronizationData {
	private final ChecksumService checksumService;
	private AsyncJob asyncJob;
	private RecordType recordType;
	private String query;
	private ArrayOfProperty queryParams;
	private SyncMode syncMode;

	public AsyncJob getAsyncJob() {
		// The record type is pushed only when both are set, so a job read before setQuery keeps
		// its own record type.
		if (asyncJob != null && recordType != null) {
			asyncJob.changeRecordType(recordType);
		}
		return asyncJob;
	}

	public RecordType getRecordType() {
		return recordType;
	}

	public SyncMode getSyncMode() {
		return syncMode;
	}

	public String getQuery() {
		return query;
	}

	public ArrayOfProperty getQueryParams() {
		return queryParams;
	}

	/**
	 * Defaults are an empty query, an empty parameter list and FULL mode; record type and job stay
	 * null until set.
	 */
	private SynchronizationData(Context context) {
		checksumService = new ChecksumService(context);
		this.query = "";
		this.queryParams = new ArrayOfProperty();
		this.syncMode = SyncMode.FULL;
	}

	public static SynchronizationData create(Context context) {
		return new SynchronizationData(context);
	}

	/**
	 * Decides if removed records should be kept for the current {@link RecordType}
	 *
	 * @return true in {@link SyncMode#FULL} for the listed {@link RecordType}s, false otherwise
	 */
	public boolean keepRemoved() {
		return syncMode == SyncMode.FULL
				&& (recordType == RecordType.PRODUCT
				|| recordType == RecordType.PRODUCT_PRICE_LIST
				|| recordType == RecordType.TASK_TYPE
				|| recordType == RecordType.CLIENT
				|| recordType == RecordType.NODE
				|| recordType == RecordType.RESOURCE);
	}

	public boolean isSyncNeeded() {
		// With no record type, the untagged global checksum is checked.
		if (recordType == null) {
			return checksumService.hasUpdateAvailable();
		} else {
			if(getChecksumTag(recordType) != null) {
				return checksumService.hasUpdateAvailable(getChecksumTag(recordType));
			} else {
				// Types with no checksum tag cannot be checked, so they are always synced.
				return true;
			}
		}
	}

	public SynchronizationData setQuery(RecordType recordType) {
		return setQuery(recordType, "", new ArrayOfProperty());
	}

	public SynchronizationData setQuery(RecordType recordType, String query) {
		return setQuery(recordType, query, new ArrayOfProperty());
	}

	/**
	 * Replaces all three query values at once; the shorter overloads reset the query to empty and
	 * the parameters to a fresh empty list.
	 */
	public SynchronizationData setQuery(RecordType recordType, String query, ArrayOfProperty queryParams) {
		this.recordType = recordType;
		this.query = query;
		this.queryParams = queryParams;
		return this;
	}

	public SynchronizationData asyncJob(AsyncJob asyncJob) {
		this.asyncJob = asyncJob;
		return this;
	}

	public SynchronizationData syncMode(SyncMode syncMode) {
		this.syncMode = syncMode;
		return this;
	}

	public void deleteChecksumCacheEntryForGlobalTypes() {
		// A null tag array becomes a null query parameter, which is the same URL that
		// hasUpdateAvailable() with no tags checks.
		checksumService.deleteCacheEntry(null);
	}

	public void deleteChecksumCacheEntryForRecordType() {
		// There is nothing to evict without a record type.
		if (recordType == null)
			return;

		checksumService.deleteCacheEntry(getChecksumTag(recordType));
	}

	/**
	 * Returns the tag names for a record type, or null for types with no checksum.
	 * HUMAN_RESOURCE_TYPE needs two tags, so its check sends "profile,activity". Some tags differ
	 * from the type name, e.g. TASK_TYPE uses "tx" and CLIENT_TYPE uses "client".
	 */
	private String[] getChecksumTag(final RecordType recordType) {
		switch (recordType) {
			case ACTIVITY:
				return new String[]{ChecksumTag.ACTIVITY.getName()};
			case CLIENT_TYPE:
				return new String[]{ChecksumTag.CLIENT.getName()};
			case DISPONIBILITY:
				return new String[]{ChecksumTag.DISPONIBILITY.getName()};
			case HUMAN_RESOURCE_TYPE:
				return new String[]{ChecksumTag.PROFILE.getName(), ChecksumTag.ACTIVITY.getName()};
			case LOCALIZABLE_PROPERTY_OPTIONS_LIST:
				return new String[]{ChecksumTag.LOCALIZABLE_OPTIONS.getName()};
			case NODE_TYPE:
				return new String[]{ChecksumTag.NODE.getName()};
			case PAYMENT_MODE:
				return new String[]{ChecksumTag.PAYMENT.getName()};
			case PRODUCT_CATEGORY:
				return new String[]{ChecksumTag.PRODUCT_CATEGORY.getName()};
			case PRODUCT_PRICE_LIST:
				return new String[]{ChecksumTag.PRODUCT_PRICE_LIST.getName()};
			case PROFILE:
				return new String[]{ChecksumTag.PROFILE.getName()};
			case PROPERTY_OPTIONS_LIST:
				return new String[]{ChecksumTag.OPTIONS.getName()};
			case RESOURCE_TYPE:
				return new String[]{ChecksumTag.RESOURCE.getName()};
			case TASK_ITEM_TYPE:
				return new String[]{ChecksumTag.ITEM.getName()};
			case TASK_TYPE:
				return new String[]{ChecksumTag.TX.getName()};
			case TAX_CONFIG:
				return new String[]{ChecksumTag.TAX.getName()};
			case TIME_ENTRY_TYPE:
				return new String[]{ChecksumTag.TIME_ENTRY.getName()};
			case WORKFLOW:
				return new String[]{ChecksumTag.WORKFLOW.getName()};
			default:
				return null;
		}
	}
}
