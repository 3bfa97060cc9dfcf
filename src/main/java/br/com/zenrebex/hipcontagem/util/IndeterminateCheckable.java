package br.com.zenrebex.hipcontagem.util;

import android.widget.Checkable;

/**
 * A Checkable with a third, indeterminate state: getState gives null for it, otherwise the checked
 * value.
 */
public interface IndeterminateCheckable extends Checkable {

    void setState(Boolean state);

    Boolean getState();
}
