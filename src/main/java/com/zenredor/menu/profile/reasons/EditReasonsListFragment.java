/*
 * Keeps an editable copy of the user's words in the words list. retrieveData fills it from the
 * arguments, addWord and the rows' remove buttons change it, and save sends a copy to one of two
 * endpoints picked by type. The same type string picks the header, hint and button labels in
 * initResources. After a successful save the listener is told and then the fragment is popped.
 * After a failure the save button is enabled again, with the list unchanged, so the user can
 * retry.
 */
package com.zenredor.menu.profile.reasons;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.models.InterestResponse;
import at.intros.api.models.MessageReturn;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one of the user's two word lists for recommendations: "looking_to_meet" (the match words)
 * or "interested_in" (the subject words), chosen by the "type" argument. Starts from the words in
 * the "reasons" argument; words are added and removed here and sent to the server on save.
 */
public class EditReasonsListFragment extends BaseFragmentNew {

    /**
     * Any other type value, null included, is handled as the subject list: both the labels and the
     * save endpoint fall to the else branch.
     */
    public static final String TYPE_LOOKING_TO_MEET = "looking_to_meet";

    public interface SaveClickListener {
        void didClickSave();
    }

    /**
     * Optional. It is called only after the server has accepted the save.
     */
    private SaveClickListener saveClickListener;

    private String title;
    private String type;
    /**
     * The only source for the rows, since the adapter reads it directly. Each change must be
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<String> words = new ArrayList<>();

    private TextView titleTv;
    private TextView saveTv;
    private TextView headerTv;
    private EditText inputEt;
    private Button addBtn;
    private ListView reasonsLv;
    private ProgressBar progress;
    private ReasonsAdapter adapter;

    public void setOnSaveClickListener(SaveClickListener saveClickListener) {
        this.saveClickListener = saveClickListener;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_edit_reasons_list;
    }

    @Override
    protected void retrieveData(Bundle args) {
        super.retrieveData(args);
        title = args.getString("title");
        type = args.getString("type");
        // Cleared first so that running retrieveData again doesn't double the words. Entries with
        // a null or empty word are skipped. Duplicates in the argument are kept, because the
        // case-insensitive check applies only to typed words.
        words.clear();
        @SuppressWarnings("unchecked")
        List<InterestResponse> reasons = (List<InterestResponse>) args.getSerializable("reasons");
        if (reasons != null) {
            for (InterestResponse reason : reasons) {
                if (!TextUtils.isEmpty(reason.getWord())) words.add(reason.getWord());
            }
        }
    }

    @Override
    protected void bindView(View view) {
        titleTv = view.findViewById(R.id.edit_reasons_title_tv);
        saveTv = view.findViewById(R.id.edit_reasons_save_tv);
        headerTv = view.findViewById(R.id.edit_reasons_header_tv);
        inputEt = view.findViewById(R.id.edit_reasons_input_et);
        addBtn = view.findViewById(R.id.edit_reasons_add_btn);
        reasonsLv = view.findViewById(R.id.edit_reasons_lv);
        progress = view.findViewById(R.id.edit_reasons_progress);
        view.findViewById(R.id.edit_reasons_back_ll).setOnClickListener(v -> onBackArrowClick());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        // Computed once; the three labels below choose between the match text and the subject text
        // from it.
        boolean lookingToMeet = TYPE_LOOKING_TO_MEET.equals(type);
        titleTv.setText(title);
        saveTv.setText(App.data.getTranslation().editProfileSaveButton);
        headerTv.setText(lookingToMeet ? App.data.getTranslation().editProfileAddMatchesTitle : App.data.getTranslation().editProfileAddSubjectsTitle);
        inputEt.setHint(lookingToMeet ? App.data.getTranslation().editProfileAddMatchesHint : App.data.getTranslation().editProfileAddSubjectsHint);
        addBtn.setText(lookingToMeet ? App.data.getTranslation().editProfileMatchesAddButton : App.data.getTranslation().editProfileSubjectsAddButton);
        FontContainer.setFont(App.latoBold, titleTv, saveTv, headerTv, addBtn);
        FontContainer.setFont(App.latoRegular, inputEt);

        adapter = new ReasonsAdapter();
        reasonsLv.setAdapter(adapter);

        addBtn.setOnClickListener(v -> addWord());
        // The keyboard's done action adds the word just as the button does. Returning true marks
        // the action as handled.
        inputEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addWord();
                return true;
            }
            return false;
        });
        saveTv.setOnClickListener(v -> save());
    }

    @Override
    public void setFragment() {}

    /** Adds the typed word unless it is empty or already in the list (ignoring case). */
    private void addWord() {
        String word = inputEt.getText().toString().trim();
        // A blank entry is ignored. For example, "  Design " is stored as "Design", but if
        // "design" is already listed, the box is only emptied.
        if (word.isEmpty()) return;
        for (String existing : words) {
            if (existing.equalsIgnoreCase(word)) {
                inputEt.setText("");
                return;
            }
        }
        words.add(word);
        inputEt.setText("");
        adapter.notifyDataSetChanged();
    }

    private void save() {
        hideKeyboard();
        // Disabled so a second tap can't send a second request while one runs. It is re-enabled
        // only on failure, because success leaves the screen.
        saveTv.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        RestCallback<MessageReturn> callback = new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn messageReturn) {
                // The fragment may be detached when the answer arrives; in that case the callback
                // does nothing.
                if (getActivity() == null) return;
                progress.setVisibility(View.GONE);
                // The listener runs before the pop, while this fragment is still on the back
                // stack.
                if (saveClickListener != null) {
                    saveClickListener.didClickSave();
                }
                popActivityBackStack();
            }

            @Override
            public void onError(int code, String message) {
                if (getActivity() == null) return;
                progress.setVisibility(View.GONE);
                saveTv.setEnabled(true);
                showAndLogError(message);
            }

            @Override
            public void onNetworkError(Throwable t) {
                if (getActivity() == null) return;
                progress.setVisibility(View.GONE);
                saveTv.setEnabled(true);
                showAndLogError(t);
            }
        };
        if (TYPE_LOOKING_TO_MEET.equals(type)) {
            // Passes a copy, so later changes to words don't reach the list handed to the request.
            RetrofitApiWrapper.getInstance().putUserInterestMatches(new ArrayList<>(words), callback);
        } else {
            RetrofitApiWrapper.getInstance().putUserInterestSubjects(new ArrayList<>(words), callback);
        }
    }

    /** One row per word, with a button that takes the word out of the list. */
    private class ReasonsAdapter extends BaseAdapterNew {

        /**
         * The context is taken when initResources builds the adapter, so the fragment is attached
         * at that point.
         */
        ReasonsAdapter() {
            super(EditReasonsListFragment.this.getContext());
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public String getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a word above is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The font is set only when a row is inflated; recycled rows keep it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_edit_reason, parent, false);
                FontContainer.setFont(App.latoRegular, (TextView) convertView.findViewById(R.id.item_edit_reason_tv));
            }
            ((TextView) convertView.findViewById(R.id.item_edit_reason_tv)).setText(getItem(position));
            // The listener is set again on every bind, so a recycled row removes the word at its
            // current position. Removing by index shifts later words up, and notifyDataSetChanged
            // rebinds them with their new positions.
            convertView.findViewById(R.id.item_edit_reason_remove_ib).setOnClickListener(v -> {
                words.remove(position);
                notifyDataSetChanged();
            });
            return convertView;
        }
    }
}
