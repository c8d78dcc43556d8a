/*
 * Wraps a Spinner so its listener hears only selections made by the user. selected holds the last
 * known position, and setSelection updates it before the spinner reports back, so positions chosen
 * in code are filtered out.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/** The top bar's title options: tells its listener when the user picks another option. */
public class OptionSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

    public interface Listener {
        void onOptionSelected(int index);
    }

    private Listener listener;
    /**
     * -1 matches no position, so the first reported position reaches the listener unless
     * setSelection set it first.
     */
    private int selected = -1;

    public OptionSpinner(Context context) {
        super(context);
        setOnItemSelectedListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        selected = position;
        super.setSelection(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != selected) {
            selected = position;
            if (listener != null) listener.onOptionSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
