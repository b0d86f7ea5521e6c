/*
 * Shows a non-cancelable AlertDialog with a PieView and a percentage label, inflated and scaled by
 * width to a 1080 by 1920 portrait design. The percentage is set either directly through
 * setPercentage or by the handler's fake progress loop, which runs while elapsed is not -1. cancel
 * stops that loop but leaves the dialog open, and dismiss closes the dialog without stopping the
 * loop.
 */
package com.alrivel.doweing.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import az.plainpie.PieView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.util.Tracker;

/**
 * Pie progress dialog
 */
public class PieProgressDialog {

    private Context context;
    private ImageView closeButton;
    private PieView pieView;
    private TextView percentText;
    private AlertDialog dialog;
    private ResponsiveScaler scaler;

    // fake progress data
    private long duration;
    private int startPercent = 0;
    private long elapsed = -1;

    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (elapsed > -1) {
                        MyApplication.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pieView != null) {
                                    // The percentage rises linearly from startPercent to 100. With
                                    // startPercent 20, duration 1000 and elapsed 500, it shows 20
                                    // + 80 * 500 / 1000 = 60.
                                    pieView.setPercentage(startPercent + (int) (((100 - startPercent) * elapsed) / duration));
                                }
                                percentText.setText(startPercent + (int) (((100 - startPercent) * elapsed) / duration) + "%");
                            }
                        });
                        // elapsed grows by 20 on each 20 ms tick and is pulled back to duration
                        // once it reaches or passes it. From then on the loop keeps posting 100%
                        // until resetProgress.
                        elapsed = elapsed < duration ? elapsed + 20 : duration;
                        sendEmptyMessageDelayed(0, 20);
                    }
                    break;
            }
        }
    };

    public PieProgressDialog(Context context) {
        this.context = context;
    }

    private void resetProgress() {
        // Removes pending ticks and marks the loop stopped, so a tick handled after this does not
        // reschedule.
        handler.removeMessages(0);
        elapsed = -1;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void setPercentage(final int percentage) {
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pieView != null) {
                    pieView.setPercentage(percentage);
                }
                percentText.setText(percentage + "%");
            }
        });
    }

    public PieProgressDialog show() {
        Tracker.start();
        View view = LayoutInflater.from(context).inflate(R.layout.view_progress_dialog, null);

        // responsive scale adaption
        scaler = new ResponsiveScaler(context, 1080, 1920, 0);
        // Scaling runs before the views are looked up, so the sizes, margins and text sizes in the
        // layout are adjusted once to the screen width.
        scaler.scaleTree(view);

        // find views by id
        percentText = (TextView)view.findViewById(R.id.text_progress);
        pieView = (PieView)view.findViewById(R.id.progress_dialog);
        closeButton = (ImageView)view.findViewById(R.id.img_close_dialog);

        // set pie view and text
        pieView.setPercentageBackgroundColor(context.getResources().getColor(R.color.dw_progress_dialog_percentage));
        // The label is shown by percentText, so the pie's own percentage text is set to size 0.
        pieView.setPercentageTextSize(0);
        pieView.setPercentage(0);
        pieView.setMaxPercentage(100);
        percentText.setText("0%");

        // close button action
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);

        dialog = builder.show();
        // builder.show creates and shows the dialog, so the window background can only be made
        // transparent after this call.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        return this;
    }

    public void cancel() {
        resetProgress();
    }
}
