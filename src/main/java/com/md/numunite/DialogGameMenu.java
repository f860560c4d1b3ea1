package com.md.numunite;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Menu dialog with exit and replay buttons that reports the user's choice to ActivityMain through
 * a local broadcast whose "DO" extra names the action. The isGameOver argument decides whether
 * outside touches and the back button can close it, and which exit action is sent; replay always
 * sends the restart action.
 */
public class DialogGameMenu extends DialogFragment {
    private static final String TAG = "myLog_DlgGameMenu";
    private boolean isGameOver;

    /**
     * The flag is kept in the arguments bundle so it is still there when the framework recreates
     * the fragment.
     */
    public static DialogGameMenu newInstance(boolean isGameOver) {
        DialogGameMenu f = new DialogGameMenu();
        Bundle args = new Bundle();
        args.putBoolean("isGameOver", isGameOver);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, isGameOver stays false and the menu behaves as a normal pause menu.
        if (getArguments() != null) {
            this.isGameOver = getArguments().getBoolean("isGameOver");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(R.color.colorBgDialogTransparent);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_game_menu, null);
        // After game over, touching outside does not close the menu, so the player has to choose
        // exit or replay.
        getDialog().setCanceledOnTouchOutside(!this.isGameOver);
        view.findViewById(R.id.ib_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the broadcast, and the exit action sent depends
                // on whether the game is over.
                dismiss();
                if (isGameOver) {
                    Intent intent = new Intent(ActivityMain.BROADCAST_ACTION);
                    intent.putExtra("DO", ActivityMain.ACTION_EXIT_AFTER_GAMEOVER);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    return;
                }
                Intent intent = new Intent(ActivityMain.BROADCAST_ACTION);
                intent.putExtra("DO", ActivityMain.ACTION_EXIT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        view.findViewById(R.id.ib_replay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(ActivityMain.BROADCAST_ACTION);
                intent.putExtra("DO", ActivityMain.ACTION_RESTART_GAME);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass is needed because back handling is overridden on the dialog itself.
        // Inside it, dismiss() resolves to the Dialog's own method.
        return new Dialog(getActivity(), getTheme()) {
            // After game over the menu can't be dismissed with the back button
            @Override
            public void onBackPressed() {
                if (!isGameOver) {
                    dismiss();
                }
            }
        };
    }
}
