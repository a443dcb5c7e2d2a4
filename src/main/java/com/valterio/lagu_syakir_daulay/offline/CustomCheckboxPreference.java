/*
 * Shows a checkbox preference whose title can wrap onto several lines, by turning off single-line
 * mode on the title view each time the preference is bound.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may wrap over several lines.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title view is looked up after super has bound its text. The null check covers
        // layouts that have no android.R.id.title view.
        final TextView view = (TextView) holder.findViewById(android.R.id.title);
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
