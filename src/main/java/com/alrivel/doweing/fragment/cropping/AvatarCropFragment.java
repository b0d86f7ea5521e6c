/*
 * Shows a picture in a clipping layout, lets the user cut out an avatar, writes the cut as a JPEG
 * under the app's external cache folder and hands the path back to the fragment that opened this
 * one. showForResult sets the target and image path. onCreateView reads the EXIF rotation, decodes
 * a downsampled copy and loads it. The choose button runs clipping and saving on a worker thread,
 * then returns to the main thread to deliver the path or show an error dialog. Cancel, success and
 * decode failure all end in finish, which reports to the target.
 */
package com.alrivel.doweing.fragment.cropping;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.LoadingDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture into an avatar and returns the saved file's path to the target fragment.
 */
public class AvatarCropFragment extends BaseFragment {

    /**
     * Source picture path; set by showForResult before the fragment is shown, and restored in
     * onCreate from the saved state after the fragment is rebuilt.
     */
    private String imagePath;
    private Button cancelButton, chooseButton;
    private ClipImageLayout clipLayout;
    private LoadingDialog loadingDialog;
    private ResponsiveScaler screenFitter;

    private Intent resultIntent;


    /**
     * The full save path is this prefix plus a timestamp and .jpg, e.g.
     * .../cache/avatar_clip_<yyyy-MM-dd HH:mm:ss>.jpg; the prefix is computed once when the class
     * loads.
     */
    private static final String avatarCachePrefix =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/"
                    + MyApplication.getAppContext().getPackageName()
                    + "/cache/avatar_clip_";

    /**
     * Shared by both buttons and dispatched on view id: cancel reports a cancel to the target, and
     * choose starts the background crop.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tracker.start();
            int id = v.getId();
            switch (id) {
                case R.id.btn_cancel:
                    finish();
                    break;
                case R.id.btn_choose:
                    cropAndSave();
                    break;
            }
        }
    };

    /**
     * Returns a new bitmap rotated clockwise by angle degrees; for 90 or 270 the width and height
     * swap, e.g. 400x300 becomes 300x400.
     */
    private Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Writes bitmap as a JPEG at quality 80, replacing any existing file and creating missing
     * parent folders. Returns null if the delete, folder creation, file creation or write fails.
     * The bitmap is recycled once compressed, so the caller must not draw it afterwards.
     */
    private File saveBitmap(Bitmap bitmap, String imagePath) {
        Tracker.stop();
        File file = new File(imagePath);
        File dir = file.getParentFile();
        if (file.exists()) {
            if (!file.delete()) {
                return null;
            }
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        FileOutputStream out = null;
        try {
            // False here means the file reappeared after the delete above, which is treated as a
            // failure.
            if (!file.createNewFile()) return null;
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            bitmap.recycle();
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }


    private void returnResult(String absolutePath) {
        Tracker.start();
        // The host activity's own intent carries the result, so the path is added as an extra on
        // it rather than on a fresh intent.
        Intent result = requireActivity().getIntent();
        result.putExtra("EXTRA_MEDIA_PATH", absolutePath);
        // Storing the intent before finish is what makes finish report RESULT_OK; while
        // resultIntent is null the target gets RESULT_CANCELED.
        this.resultIntent = result;
        finish();
    }

    /**
     * targetFragment is required because the result goes back to it with targetRequestCode; the
     * path is assigned to the field before the navigator shows the fragment.
     */
    public static void showForResult(String cropImagePath, BaseFragment targetFragment, int targetRequestCode) {
        if (targetFragment == null) {
            throw new IllegalArgumentException("targetFragment == null");
        }
        AvatarCropFragment fragment = new AvatarCropFragment();
        fragment.setTargetFragment(targetFragment, targetRequestCode);
        fragment.imagePath = cropImagePath;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * Decodes at a quarter of the width and height in RGB_565 (2 bytes per pixel), e.g. a
     * 4000x3000 photo becomes 1000x750, about 1.5 MB. Returns null for a null path, a read error
     * or content the decoder rejects; the stream is closed in every case.
     */
    private Bitmap decodeBitmap(String cropImagePath) {

        if (cropImagePath == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = 4;//图片宽高都为原来的四分之一，即图片为原来的十六分之一
        options.inJustDecodeBounds = false;//为true的时候不会真正加载图片，而是得到图片的宽高信息。
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        FileInputStream fileInputStream = null;
        Bitmap bitmap = null;
        try {
            fileInputStream = new FileInputStream(cropImagePath);
            bitmap = BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; normal, missing, mirrored or unreadable
     * values all yield 0.
     */
    private int readOrientation(String imagePath) {
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (tag) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * The loading dialog is shown first on the calling thread, then clipping and file writing run
     * on a new thread; the result handling is posted back to the main thread because dialogs and
     * finish need it.
     */
    private void cropAndSave() {
        Tracker.start();
        showProgress();

        new Thread(new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = clipLayout.clip();
                // The timestamp has one-second resolution, so two saves in the same second target
                // the same path, and saveBitmap deletes the earlier file first.
                final String cropImagePath = avatarCachePrefix
                        + TimeFormatter.formatNow("yyyy-MM-dd HH:mm:ss") + ".jpg";

                final File file = saveBitmap(bitmap, cropImagePath);

                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // A null file means saveBitmap failed; the fragment stays open so the user
                        // can try again.
                        if (file != null) {
                            returnResult(file.getAbsolutePath());
                        } else {
                            AlertDialogs.showTextDialog(requireContext(),
                                    getString(R.string.title_create_avatar),
                                    getString(R.string.msg_create_avatar_failed));
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * At most one dialog at a time: a call while one is showing does nothing, and hideProgress
     * clears the field so the next call creates a new one.
     */
    private void showProgress() {
        Tracker.start();
        if (loadingDialog == null) {
            LoadingDialog dialog = new LoadingDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    private void hideProgress() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void finish() {
        Tracker.start();
        // Without a BaseFragment target no result is dispatched, but the fragment still closes.
        if (getTargetFragment() instanceof BaseFragment) {
            if (resultIntent != null) {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
            } else {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }
        super.finish();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the path so onCreate can restore it when the fragment is rebuilt.
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills imagePath when it is still null, so a value set by showForResult takes
        // precedence over the saved one.
        if (savedInstanceState != null && imagePath == null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        // Scaler for a 1080x1920 design size; onCreateView uses it to resize the inflated layout
        // tree.
        screenFitter = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // While cropping, the screen is held in portrait, the drawer is locked closed and the
        // action bar is hidden.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getActionBar().hide();
        View view = inflater.inflate(R.layout.fragment_cropping, container, false);

        screenFitter.scaleTree(view);

        clipLayout = view.findViewById(R.id.cl_avatar);
        cancelButton = view.findViewById(R.id.btn_cancel);
        chooseButton = view.findViewById(R.id.btn_choose);
        cancelButton.setOnClickListener(clickListener);
        chooseButton.setOnClickListener(clickListener);

        // Orientation is read from the original file because the decoded bitmap carries no EXIF
        // data; rotating it makes the clip area show the picture upright.
        int angle = readOrientation(imagePath);
        Bitmap bitmap = decodeBitmap(imagePath);

        if (bitmap != null) {
            if (angle == 0) {
                clipLayout.setImageBitmap(bitmap);
            } else {
                clipLayout.setImageBitmap(rotateBitmap(angle, bitmap));
            }
        } else {
            // On decode failure the user sees a toast and finish sends RESULT_CANCELED to the
            // target, since resultIntent is still null; the view is still returned.
            ToastHelper.showToast(requireContext(),
                    getString(R.string.msg_create_avatar_failed),
                    Toast.LENGTH_SHORT).show();
            this.finish();
        }

        return view;
    }

}
