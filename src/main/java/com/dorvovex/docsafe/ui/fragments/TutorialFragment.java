/*
 * Shows one page of a paged tutorial: the page index picks a TutorialScreen, whose text is shown
 * and whose image frames are cycled by a FrameAnimator across the screen's duration. The animator
 * runs only while the page is visible to the user, which setUserVisibleHint reports, and it is
 * stopped in onDestroy. On the last page a button marks the tutorial as shown, opens the next
 * activity based on the session state, and finishes the host activity.
 */
package com.dorvovex.docsafe.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.activities.login.LoginActivity;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.docsafe.ui.helper.FrameAnimator;
import com.dorvovex.docsafe.ui.helper.NavigationHelper;
import com.dorvovex.ent.docsafe.R;

import roboguice.fragment.RoboFragment;

import unnamed.RobotTasks;
import unnamed.SessionManager;
import unnamed.TutorialScreen;

public final class TutorialFragment extends RoboFragment {
    @Inject private FontHelper fontHelper;
    @Inject private UserPreferences userPreferences;
    @Inject private SessionManager sessionManager;
    @Inject private RobotTasks robotTasks;
    @Inject private SessionProvider sessionProvider;
    @Inject private NavigationHelper navigationHelper;

    /**
     * Index into TutorialScreen.values(); it must lie between 0 and the number of screens minus
     * one, or the lookup in onViewCreated throws.
     */
    private int pageIndex;
    private FrameAnimator frameAnimator;
    /**
     * Holds the latest value from setUserVisibleHint; that call can come before the view and
     * animator exist, so onViewCreated checks this value to start the animation.
     */
    private boolean visible;

    /**
     * The page number is stored under "num", the key that onCreate reads.
     */
    public static TutorialFragment newInstance(int page) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("num", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are checked before saved state, so a page made by newInstance always keeps its
        // original index; saved state is used only when there are no arguments.
        pageIndex = (getArguments() != null ? getArguments() : savedInstanceState).getInt("num");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (frameAnimator != null) {
            frameAnimator.stop();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "num" key, which is used only when the fragment has no arguments.
        outState.putInt("num", pageIndex);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TutorialScreen screen = TutorialScreen.values()[pageIndex];

        // Title with default font style
        TextView title = (TextView)view.findViewById(R.id.text);
        title.setText(screen.getStringResId());
        fontHelper.applyTextFontDefault(title);

        // Frame animation on the image view
        ImageView frame = (ImageView)view.findViewById(R.id.image);
        int[] imageResIds = screen.getImageResIds();
        // The first frame is set at once, so the image is not empty before the animation starts or
        // while the page is off screen.
        frame.setImageResource(imageResIds[0]);
        // The duration is shared evenly across the frames with integer division; for example, 3000
        // ms over 4 images gives 750 ms per frame, and 1000 ms over 3 images gives 333 ms.
        long delay = screen.getDurationMs() / imageResIds.length;
        frameAnimator = new FrameAnimator(frame, imageResIds, delay);
        if (visible) {
            frameAnimator.start();
        }

        // Only the last screen wires up its button and makes it visible.
        if (pageIndex == TutorialScreen.values().length - 1) {
            View btn = view.findViewById(R.id.btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The flag is set before the branches, so the tutorial counts as shown even
                    // when the user is sent to login.
                    userPreferences.setTutorialShown(true);
                    Intent intent = null;

                    // Consider three cases:
                    // (a) Session logged in: navigate on directly.
                    // (b) Offline data stored: navigate on and reload the session.
                    // (c) Otherwise: show login activity.
                    if (sessionProvider.getSession().isLoaded()) {
                        intent = navigationHelper.buildIntent(
                                sessionProvider.getSession(),
                                sessionProvider.isTokenEmpty(),
                                getActivity());
                    } else if (robotTasks.hasOfflineData()) {
                        // Offline sync is started before the start intent is built, and the session
                        // reload is started after it.
                        robotTasks.startOfflineSyncService();
                        intent = navigationHelper.buildIntent(
                                sessionProvider.getSession(),
                                sessionProvider.isTokenEmpty(),
                                getActivity());
                        sessionManager.loadSession(true);
                    } else {
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }

                    if (intent != null) {
                        startActivity(intent);
                        // Finishing the host activity takes the tutorial out of the back stack
                        // once the next screen starts.
                        getActivity().finish();
                    }
                }

            });
            btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stops whenever the page is hidden; before the view exists, only the flag is recorded.
        visible = isVisibleToUser;
        if (isVisibleToUser && frameAnimator != null) {
            frameAnimator.start();
        } else if (frameAnimator != null) {
            frameAnimator.stop();
        }
    }
}
