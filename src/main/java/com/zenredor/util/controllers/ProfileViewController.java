package com.zenredor.util.controllers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.CommonContainer;
import at.intros.api.models.ConnectionStatus;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.adapters.ProfileConnectionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the shared sections of a detailed profile view from a user: job titles, common handshakes,
 * common communities and the remove-handshake button. The views are looked up in the given
 * parent (layout include_profile_sections inside the card); a section whose views the parent does
 * not have is left out.
 */
public class ProfileViewController {

    /** Told when the handshake with the shown user has been removed. */
    public interface DeleteMatchInterface {
        void onMatchDeleted();
    }

    /**
     * The button shows only for a handshake (status CONNECTED); a tap asks for confirmation, then
     * removes the connection and tells the listener.
     */
    public static void initRemoveHandshakeButton(final User user, ConnectionStatus status, View parent, final DeleteMatchInterface deleteMatchInterface) {
        // A parent without the button leaves nothing to do.
        Button removeBtn = parent.findViewById(R.id.layout_card_remove_handshake_btn);
        if (removeBtn == null) return;
        // Hidden for any other status, and when there is no user id to remove the connection for.
        if (status != ConnectionStatus.CONNECTED || user == null || user.getId() == null) {
            removeBtn.setVisibility(View.GONE);
            return;
        }
        removeBtn.setVisibility(View.VISIBLE);
        removeBtn.setText(App.data.getTranslation().profileRemoveHandshake);
        FontContainer.setFont(App.latoBold, removeBtn);
        // Unboxed only after the null check above, which keeps it from throwing.
        final long userId = user.getId();
        removeBtn.setOnClickListener(v -> ThingPopupFragment.showConfirmRemoveHandshakeDialog(userId, deleteMatchInterface));
    }

    /** The number and the list of handshakes the current user and this user have in common. */
    public static void initConnections(Activity activity, User user, View parent) {
        // Null or empty hides the list but still sets its adapter.
        List<?> connections = user.getCommonConnections();
        TextView numberTv = parent.findViewById(R.id.layout_card_connections_number_tv);
        if (numberTv != null) {
            // Shows the user's count, not the size of the list below.
            numberTv.setText(String.valueOf(user.getCommonConnectionsCount()));
        }
        RecyclerView connectionsRv = parent.findViewById(R.id.layout_card_connections_rv);
        // The layout manager needs an activity; without one the list is left as it was.
        if (connectionsRv != null && activity != null) {
            connectionsRv.setVisibility(connections == null || connections.isEmpty() ? View.GONE : View.VISIBLE);
            connectionsRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            connectionsRv.setAdapter(new ProfileConnectionsAdapter(activity, user.getCommonConnections()));
        }
    }

    /** The number and the names of the communities (events) both users are in. */
    public static void initSkills(Activity activity, User user, View parent) {
        TextView numberTv = parent.findViewById(R.id.layout_card_skills_number_tv);
        if (numberTv != null) {
            numberTv.setText(String.valueOf(user.getCommonContainerCount()));
        }
        TextView namesTv = parent.findViewById(R.id.layout_card_skills_tv);
        if (namesTv != null) {
            // Names that are null or empty are skipped; when none are left the view is hidden.
            List<String> names = new ArrayList<>();
            if (user.getCommonContainers() != null) {
                for (CommonContainer container : user.getCommonContainers()) {
                    if (!TextUtils.isEmpty(container.getName())) names.add(container.getName());
                }
            }
            namesTv.setText(TextUtils.join(", ", names));
            namesTv.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
            FontContainer.setFont(App.latoRegular, namesTv);
        }
    }

    /** The user's job titles under their header, one a line; both are hidden when there are none. */
    public static void initJobTitles(Activity activity, User user, View parent) {
        List<String> positions = user.getPositions();
        boolean hasPositions = positions != null && !positions.isEmpty();
        TextView headerTv = parent.findViewById(R.id.layout_card_job_titles_header_tv);
        if (headerTv != null) {
            headerTv.setText(App.data.getTranslation().profileSectionHeaderJobtitles);
            headerTv.setVisibility(hasPositions ? View.VISIBLE : View.GONE);
        }
        TextView titlesTv = parent.findViewById(R.id.layout_card_job_titles_tv);
        if (titlesTv != null) {
            // Cleared as well as hidden, so no titles from an earlier fill stay in the view.
            titlesTv.setText(hasPositions ? TextUtils.join("\n", positions) : "");
            titlesTv.setVisibility(hasPositions ? View.VISIBLE : View.GONE);
            FontContainer.setFont(App.latoRegular, titlesTv);
        }
    }
}
