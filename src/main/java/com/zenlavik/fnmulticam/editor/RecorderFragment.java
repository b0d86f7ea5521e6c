/*
 * Records microphone audio and shows its live level in a 0–100 progress bar, polled every 100 ms
 * through a Handler. A single button toggles between start and stop; each stop builds an
 * AudioPlayer for the new file, and the play button uses that player. The action bar's confirm
 * icon stays hidden until a recording exists; tapping it wraps the recorder's output in a
 * TrimmedVideo and opens EditingFragment with the stored editing type and callback. newInstance
 * must set those two fields before the fragment is shown, and onCreateView asks for RECORD_AUDIO
 * if it is missing.
 */
package com.zenlavik.fnmulticam.editor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioPlayer;
import com.zenlavik.fnmulticam.fragment.editing.player.AudioRecorder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.TrimmedVideo;
import app.device.net.Logger;
import app.device.net.ViewScaler;

import java.util.ArrayList;
import java.util.List;

public class RecorderFragment extends PageFragment implements AudioPlayer.AudioPlayerListener {
    /**
     * The code onRequestPermissionsResult reacts to; any other code is ignored there.
     */
    private static final int REQUEST_PERMISSION_CODE = 0;

    private ViewScaler scaler;
    private ProgressBar progressBar;
    private Button stopButton;
    private Button playButton;

    private AudioRecorder recorder;
    private AudioPlayer player;
    /**
     * True from a successful startRecording until the matching stop; onDestroyView reads it to
     * stop a recorder that is still running.
     */
    private boolean recording = false;

    private EditingType editingType;
    /**
     * Passed through unchanged to EditingFragment.openEditor on confirm.
     */
    private EditingFragment.EditingStatus callback;

    /**
     * One listener serves both buttons and dispatches by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == IdRes.btn_record_stop) {
                toggleRecording();
            }
            else if (id == IdRes.btn_play) {
                playAudio();
            }
        }
    };

    /**
     * progressUpdater calls updateProgress, which posts progressUpdater again, forming a 100 ms
     * loop that only removeCallbacks ends.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private void bindViews(View root) {
        progressBar = (ProgressBar)root.findViewById(IdRes.audio_progressbar);
        stopButton = (Button)root.findViewById(IdRes.btn_record_stop);
        playButton = (Button)root.findViewById(IdRes.btn_play);

        // Play stays hidden until a first stop has created a player.
        stopButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);

        // Matches updateProgress, which scales amplitude into 0–100.
        progressBar.setMax(100);

        // The bar is built and then fully hidden, so confirm cannot be tapped before anything has
        // been recorded.
        setupActionBar(getString(StringRes.fn_action_bar_record_title), DrawableIds.mc_editing_btn_actionbar_back, 0, DrawableIds.mc_editing_btn_actionbar_determine);
        getActionBar().hideAllItems();
    }

    /**
     * The fields are set directly on the new instance before FragmentNavigator.replace shows it;
     * addStack is passed through.
     */
    public static void newInstance(EditingType type, EditingFragment.EditingStatus status, boolean addStack) {
        RecorderFragment fragment = new RecorderFragment();

        fragment.editingType = type;
        fragment.callback = status;

        FragmentNavigator.replace(fragment, addStack);
    }

    /**
     * rightResId1 goes to right icon 2, which has an empty handler, and rightResId2 goes to right
     * icon 1, the confirm action; callers pass 0 for rightResId1.
     */
    private void setupActionBar(String title, int leftResId, int rightResId1, int rightResId2) {
        getActionBar().setTitleAndMsg(title, null);
        getActionBar().setPopupListener((FNActionBar.ActionBarListener)null, false);
        getActionBar().setLeftIcon(leftResId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        getActionBar().setRightIcon2(rightResId1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        getActionBar().setRightIcon1(rightResId2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on recorder holding a finished recording, which holds because confirm is
                // only shown again after a stop.
                ArrayList<Clip> clips = new ArrayList<>();
                TrimmedVideo clip = new TrimmedVideo();

                clip.loadVideo(recorder.getOutputPath());
                clips.add(clip);

                EditingFragment.openEditor(clips, editingType, callback, true);
                recording = false;
                getActionBar().hideAllItems();
            }
        });
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public void onDestroyView() {
        // Polling stops first so that updateProgress does not post again once the views are gone.
        handler.removeCallbacks(progressUpdater);
        if (recording) {
            recorder.stopRecording();
            recording = false;
        }
        // Null until the first stop, since the player is only created there.
        if (player != null)
            player.release();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment and reused by each onCreateView.
        scaler = new ViewScaler(getActivity(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.mc_fragment_recorder, container, false);
        scaler.scaleViewTree(root);

        bindViews(root);
        bindClickListeners();

        int micPermCheck = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);

        if (micPermCheck != PackageManager.PERMISSION_GRANTED) {
            // Re-checks via PermissionChecker and requests only what is still missing; if that
            // list comes back empty, no request is made.
            String[] missingPerms = getMissingPermissions(getContext());

            if (missingPerms.length != 0)
                ActivityCompat.requestPermissions(getActivity(), missingPerms, REQUEST_PERMISSION_CODE);
        }

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Granting needs no action; the record button works once permission exists.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                else {
                    // Only checks again when the grant was refused or the result was empty.
                    String[] missingPerms = getMissingPermissions(getContext());

                    if (missingPerms.length != 0) {
                        MessageDialog dlg = new MessageDialog(getActivity());

                        dlg.setTitle(getString(StringRes.fn_msg_error_permission_denied));
                        dlg.setMessage(getString(StringRes.fn_msg_need_mic_permission));
                        // Not cancelable, so the user must pick either retry, which asks again, or
                        // cancel, which leaves the page through goBack.
                        dlg.setCancelable(false);
                        dlg.setPositiveButton(getString(StringRes.btn_confirm), new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int id) {
                                ActivityCompat.requestPermissions(getActivity(), missingPerms, REQUEST_PERMISSION_CODE);
                            }
                        }, true);
                        dlg.setNegativeButton(getString(StringRes.btn_cancel), new MessageDialog.DialogButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int id) {
                                goBack();
                            }
                        }, true);
                        dlg.show();
                    }
                }
                break;
        }
    }

    /**
     * Returns an empty array when RECORD_AUDIO is granted, otherwise a one-element array holding
     * it.
     */
    private String[] getMissingPermissions(Context context) {
        List<String> list = new ArrayList<>();

        int micPermCheck = androidx.core.content.PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);

        if (micPermCheck != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }

        String[] permissions = new String[list.size()];

        list.toArray(permissions);

        return permissions;
    }

    private void playAudio() {
        // Does nothing before the first completed recording.
        if (player != null) {
            player.play();
        }
    }

    /**
     * Each start creates a new AudioRecorder on the same path, and each stop creates a new
     * AudioPlayer for the result. A start that fails leaves the screen and the last recording as
     * they were.
     */
    private void toggleRecording() {
        if (!recording) {
            // The new recorder is kept only if startRecording returns true; otherwise recorder
            // still points at the previous one for confirm and playback.
            AudioRecorder started = new AudioRecorder(AppContext.recordDir);
            if (!started.startRecording())
                return;
            recorder = started;
            getActionBar().hideAllItems();
            stopButton.setText(getString(StringRes.fn_function_bar_music_record_stop_title));
            playButton.setVisibility(View.GONE);
            recording = true;
            // Takes the first amplitude sample at once and starts the 100 ms loop.
            updateProgress();
        }
        else {
            recorder.stopRecording();
            stopButton.setText(getString(StringRes.fn_function_bar_music_record_record_title));
            playButton.setVisibility(View.VISIBLE);
            // The previous player is released before being replaced, and the new one reports to
            // this fragment.
            if (player != null)
                player.release();
            player = new AudioPlayer(getContext(), this);
            player.setDataSource(recorder.getOutputPath());
            recording = false;
            // Ends the polling loop; recorder stays non-null, so only this removal stops it.
            handler.removeCallbacks(progressUpdater);
            progressBar.setProgress(0);

            // Rebuilt without hideAllItems, so confirm becomes available after the stop.
            setupActionBar(getString(StringRes.fn_action_bar_record_title), DrawableIds.mc_editing_btn_actionbar_back, 0, DrawableIds.mc_editing_btn_actionbar_determine);
        }
    }

    private void bindClickListeners() {
        stopButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
    }

    private void updateProgress() {
        if (recorder != null) {
            // scales the amplitude (up to 32767) to the 0-100 progress range
            double amp = recorder.getAmplitude() / 327.67;

            // Values at or below 1.0 show as 0; e.g. amplitude 200 gives 0.61, shown as 0, while
            // 16384 gives 50.0, shown as 50.
            progressBar.setProgress(amp > 1.0 ? (int)amp : 0);
            // Posted only while a recorder exists, so no loop runs before the first successful
            // start.
            handler.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onAudioCompleted() {
        // The player callbacks only log; no UI state depends on them.
        Logger.info("RecorderFragment", "onAudioCompletion");
    }

    @Override
    public void onAudioError() {
        Logger.info("RecorderFragment", "onAudioError");
    }

    @Override
    public void onAudioStarted() {
        Logger.info("RecorderFragment", "onAudioPlaying");
    }

    @Override
    public void onAudioPaused() {
        Logger.info("RecorderFragment", "onAudioPause");
    }
}
