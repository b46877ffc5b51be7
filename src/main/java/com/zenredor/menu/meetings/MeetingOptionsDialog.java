/*
 * Builds a full-width list dialog anchored to the bottom of the screen from a caller's title and
 * adapter. A subclass supplies didSelect, which receives the tapped row's position after the
 * dialog has closed; Cancel only dismisses, so didSelect never runs for it.
 */
package com.zenredor.menu.meetings;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;

/**
 * Bottom dialog of the meeting request listing the options of one step (dates, timeslots or
 * locations); tapping one closes the dialog and hands the option on through didSelect.
 */
abstract class MeetingOptionsDialog extends Dialog {

    MeetingOptionsDialog(Context context, String titleText, BaseAdapterNew adapter) {
        super(context, R.style.DialogPointOfOriginStyleBottom);
        setContentView(R.layout.dialog_meeting_options);

        // Sets full width and content height, then pins the window to the bottom edge; the
        // attributes are read, changed and written back so the style's other window settings stay
        // as they are.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);

        TextView title = findViewById(R.id.dialog_meeting_options_title_tv);
        TextView cancel = findViewById(R.id.dialog_meeting_options_cancel_tv);
        ListView optionsLv = findViewById(R.id.dialog_meeting_options_lv);
        title.setText(titleText);
        cancel.setText(App.data.getTranslation().utilCancel);
        FontContainer.setFont(App.latoBold, title, cancel);

        optionsLv.setAdapter(adapter);
        // Dismiss runs first, so anything didSelect shows appears over a closed dialog; the
        // position is the adapter's, so the subclass must index the data the adapter was built
        // from.
        optionsLv.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            didSelect(position);
        });
        cancel.setOnClickListener(v -> dismiss());
    }

    /** Hands the option at this position of the list to the listener. */
    abstract void didSelect(int position);
}
