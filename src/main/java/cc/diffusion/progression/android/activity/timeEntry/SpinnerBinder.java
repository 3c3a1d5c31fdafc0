/*
 * Abstracts a spinner of records. Callers register selection callbacks and read the current choice
 * as an Optional, which the default method maps to a record reference through RecordsUtils.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.util.Optional;
import java.util.function.Consumer;

public interface SpinnerBinder<TItem extends Record> {
    void setOnItemSelect(Consumer<TItem> consumer);
    void setOnNothingSelected(Runnable consumer);
    Optional<TItem> getSelectedItem();

    default Optional<RecordRef> getSelectedRecordRef(){
        return getSelectedItem().map(RecordsUtils::createRecordRef);
    }

    /**
     * Returns a binder that ignores every callback and always reports no selection, usable where
     * no spinner is bound.
     */
    static <T extends Record> SpinnerBinder<T> empty(){
        return new SpinnerBinder<T>() {
            @Override
            public void setOnItemSelect(Consumer<T> consumer) {
                return;
            }

            @Override
            public void setOnNothingSelected(Runnable consumer) {

            }

            @Override
            public Optional<T> getSelectedItem() {
                return Optional.empty();
            }
        };
    }
}
