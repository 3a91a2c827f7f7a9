/*
 * Shows a remote-control screen whose image buttons send key events to the connected device
 * through CommandTask. Every ImageButton in the layout tree gets this fragment as click and
 * long-click listener. Both paths ask handleRemoteClick for a key name, then a short click sends a
 * normal key event and a long click a long-press one. The standby and app-launch buttons start
 * their own task inside handleRemoteClick and return no key name.
 */
package de.mivavio.easyfiretools;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class RemoteControlFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Gives haptic feedback even when the system setting turns it off, then maps the view id to a
     * key name, for example button_rc_up to "DPAD_UP". Returns "" when not connected or the id is
     * unmapped, and null when the button already started its own command; callers treat both as
     * nothing to send.
     */
    private String handleRemoteClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(v.getContext(), getString(R.string.msg_not_connected));
            return "";
        }
        String buttonCode = "";

        final int id = v.getId();
        if (id == R.id.button_rc_up) {
            buttonCode = "DPAD_UP";
        } else if (id == R.id.button_rc_right) {
            buttonCode = "DPAD_RIGHT";
        } else if (id == R.id.button_rc_down) {
            buttonCode = "DPAD_DOWN";
        } else if (id == R.id.button_rc_left) {
            buttonCode = "DPAD_LEFT";
        } else if (id == R.id.button_rc_enter) {
            buttonCode = "DPAD_CENTER";
        } else if (id == R.id.button_rc_back) {
            buttonCode = "BACK";
        } else if (id == R.id.button_rc_home) {
            buttonCode = "HOME";
        } else if (id == R.id.button_rc_menu) {
            buttonCode = "MENU";
        } else if (id == R.id.button_rc_rewind) {
            buttonCode = "MEDIA_REWIND";
        } else if (id == R.id.button_rc_play) {
            buttonCode = "MEDIA_PLAY_PAUSE";
        } else if (id == R.id.button_rc_forward) {
            buttonCode = "MEDIA_FAST_FORWARD";
        } else if (id == R.id.button_rc_vol_up) {
            buttonCode = "VOLUME_UP";
        } else if (id == R.id.button_rc_vol_down) {
            buttonCode = "VOLUME_DOWN";
        } else if (id == R.id.button_rc_mute) {
            buttonCode = "VOLUME_MUTE";
        } else if (id == R.id.button_rc_standby) {
            // Reads the sleep state first; the TOGGLE_STANDBY task then sends the key event. A
            // long click on this button does the same as a short one.
            new CommandTask(RemoteAction.TOGGLE_STANDBY).execute(AdbCommands.checkSleepState());
            return null;
        } else if (id == R.id.button_rc_kodi) {
            // Starts an app by its package/activity component name; the output is ignored.
            new CommandTask().execute(AdbCommands.startActivity("org.xbmc.kodi/.Splash"));
            return null;
        } else if (id == R.id.button_rc_netflix) {
            new CommandTask().execute(AdbCommands.startActivity("com.netflix.ninja/.MainActivity"));
            return null;
        } else if (id == R.id.button_rc_disney) {
            new CommandTask().execute(AdbCommands.startActivity("com.disney.disneyplus/com.bamtechmedia.dominguez.main.MainActivity"));
            return null;
        } else if (id == R.id.button_rc_spotify) {
            new CommandTask().execute(AdbCommands.startActivity("com.spotify.tv.android/.SpotifyTVActivity"));
            return null;
        }
        return buttonCode;
    }

    static RemoteControlFragment newInstance() {
        return new RemoteControlFragment();
    }

    /**
     * Recurses into nested groups so buttons at any depth get both listeners.
     */
    private void attachClickListeners(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View childView = layout.getChildAt(i);
            if (childView instanceof ViewGroup) {
                attachClickListeners((ViewGroup) childView);
            }

            if (childView instanceof ImageButton) {
                childView.setOnClickListener(this);
                childView.setOnLongClickListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_remotecontrol, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        attachClickListeners((ViewGroup) view.findViewById(R.id.layout_remotecontrol));
    }

    @Override
    public void onClick(final View v) {
        final String buttonCode = handleRemoteClick(v);
        if (!TextUtils.isEmpty(buttonCode)) {
            new CommandTask().execute(AdbCommands.sendKeyEvent(buttonCode));
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        final String buttonCode = handleRemoteClick(v);

        if (!TextUtils.isEmpty(buttonCode)) {
            new CommandTask().execute(AdbCommands.sendLongKeyEvent(buttonCode));
        }

        // Returning true consumes the long press, so no normal click follows and only the long key
        // event is sent.
        return true;
    }
}
