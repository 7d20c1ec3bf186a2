package com.midero.novel.utils;

import android.text.TextWatcher;

/**
 * A TextWatcher for callers that react to the finished text only: they implement
 * afterTextChanged, the two in-progress callbacks pass.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    /**
     * Abstract: afterTextChanged stays unimplemented here, so every subclass must supply it.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // only afterTextChanged is of interest
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // only afterTextChanged is of interest
    }
}
