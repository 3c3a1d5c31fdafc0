package cc.diffusion.progression.android.utils.mandatory;

/**
 * Contains the cancellations reasons when user choice to not register a mandatory point at a certain step
 */
public final class CancellationReason {

	/**
	 * Values posted to the cancellation LiveData. MandatoryGeoPointHandler compares against
	 * USER_CONTINUE_WITHOUT_LOCATION to stop prompting.
	 */
	public static final String USER_CANCELLED = "user_cancelled";
	public static final String USER_REFUSED_PERMISSION = "user_refused_permission";
	public static final String USER_CONTINUE_WITHOUT_LOCATION = "user_continued_without_location";

	private CancellationReason() {
	}
}
