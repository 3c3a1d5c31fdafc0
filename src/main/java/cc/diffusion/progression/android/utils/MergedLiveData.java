package cc.diffusion.progression.android.utils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.function.BiFunction;

/**
 * A LiveData whose value is computed from the latest values of two sources, again each time
 * either of them changes. A source without a value yet is passed as null.
 */
public class MergedLiveData<A, B, R> extends MediatorLiveData<R> {

    public MergedLiveData(LiveData<A> first, LiveData<B> second, BiFunction<A, B, R> merger) {
        addSource(first, value -> setValue(merger.apply(value, second.getValue())));
        addSource(second, value -> setValue(merger.apply(first.getValue(), value)));
    }
}
