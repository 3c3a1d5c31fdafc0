package cc.diffusion.progression.android.controller.breakform;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.viewmodel.BreakFormViewModel;

/**
 * This class defines a mapper that converts a BreakStatus to a given radio id and vice versa.
 */
public class BreakStatusMapper {
    /**
     * Both directions are filled by the same put calls, so radio ids must be distinct for the
     * reverse lookup to hold.
     */
    private final EnumTwoWayMapper<BreakFormViewModel.BreakStatus, Integer> breakStatusMapper
            = new EnumTwoWayMapper<>(BreakFormViewModel.BreakStatus.class);

    public BreakStatusMapper(){
        this.breakStatusMapper.put(BreakFormViewModel.BreakStatus.YES, R.id.radioYes);
        this.breakStatusMapper.put(BreakFormViewModel.BreakStatus.NO, R.id.radioNo);
        this.breakStatusMapper.put(BreakFormViewModel.BreakStatus.NOT_APPLICABLE, R.id.radioNotApplicable);
    }

    /**
     * This method retrieves the radio id for a given BreakStatus.
     *
     * @param status the BreakStatus for which the radio id is requested.
     * @return the corresponding radio id.
     * @throws IllegalArgumentException if the BreakStatus is not mapped.
     */
    public int getRadioId(final BreakFormViewModel.BreakStatus status) {
        // A null status finds no entry and throws IllegalArgumentException.
        final Integer radioId = breakStatusMapper.fromEnum(status);
        if (radioId != null) {
            return radioId;
        } else {
            throw new IllegalArgumentException("No radio ID mapped for status: " + status);
        }
    }

    /**
     * This method retrieves the BreakStatus for a given radio id.
     *
     * @param radioId the radio id for which the BreakStatus is requested.
     * @return the corresponding BreakStatus.
     * @throws IllegalArgumentException if the radio id is not mapped.
     */
    public BreakFormViewModel.BreakStatus getBreakStatus(final int radioId) {
        // An id outside the three buttons, including -1 for an unchecked group, throws.
        final BreakFormViewModel.BreakStatus status = breakStatusMapper.fromValue(radioId);
        if (status != null) {
            return status;
        } else {
            throw new IllegalArgumentException("No BreakStatus mapped for radio ID: " + radioId);
        }
    }
}
