package cc.diffusion.progression.android.controller.breakform;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.viewmodel.BreakFormViewModel;

import java.util.EnumMap;
import java.util.Map;

/**
 * This class defines a mapper that converts a BreakType enum to its corresponding layout ID.
 */
public class BreakSectionMapper {
    /**
     * EnumMap keyed by BreakType; only the three types put in the constructor have a section.
     */
    private final Map<BreakFormViewModel.BreakType, Integer> breakTypeToSectionId = new EnumMap<>(BreakFormViewModel.BreakType.class);
    public BreakSectionMapper() {
        this.breakTypeToSectionId.put(BreakFormViewModel.BreakType.AM_BREAK, R.id.amBreakItem);
        this.breakTypeToSectionId.put(BreakFormViewModel.BreakType.LUNCH_BREAK, R.id.lunchBreakItem);
        this.breakTypeToSectionId.put(BreakFormViewModel.BreakType.PM_BREAK, R.id.pmBreakItem);
    }

    /**
     * This method retrieves the layout ID for a given BreakType.
     *
     * @param type the BreakType for which the layout ID is requested.
     * @return the corresponding layout ID.
     * @throws IllegalArgumentException if the BreakType is not mapped.
     */
    public int getSectionId(BreakFormViewModel.BreakType type) {
        // Null or an unmapped type gets null from the EnumMap and so reaches the
        // IllegalArgumentException below.
        final Integer sectionId = this.breakTypeToSectionId.get(type);
        if (sectionId != null) {
            return sectionId;
        } else {
            throw new IllegalArgumentException("No section ID mapped for type: " + type);
        }
    }
}
