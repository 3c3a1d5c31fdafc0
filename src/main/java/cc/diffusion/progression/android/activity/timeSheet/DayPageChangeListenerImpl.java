/*
 * Adapts a Consumer of the day index to DayPageChangeListener, forwarding each onDayChanged index
 * to it unchanged after boxing it to Integer.
 */
package cc.diffusion.progression.android.activity.timeSheet;

import java.util.function.Consumer;

public class DayPageChangeListenerImpl implements DayPageChangeListener {
    private final Consumer<Integer> weekDayPositionConsumer;

    public DayPageChangeListenerImpl(Consumer<Integer> weekDayPositionConsumer){
        this.weekDayPositionConsumer = weekDayPositionConsumer;
    }

    @Override
    public void onDayChanged(int index) {
        this.weekDayPositionConsumer.accept(index);
    }
}
