package cc.diffusion.progression.android.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the application's fragments, hosted by the application's activities.
 */
public abstract class ProgressionFragment extends Fragment {
}
