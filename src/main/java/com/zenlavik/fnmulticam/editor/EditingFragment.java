/*
 * Runs the video and photo editing screen: clips are held in static lists, shown in a player or
 * photo view with an overlay layer, and can be trimmed, overlaid with text, images, freehand lines
 * and audio, and then exported. Control follows the status value. User actions set status and
 * selectedIndex and call refreshView, which can rebuild the player and overlays from allItems and
 * then runs the setup method for that status. Edits first go into a set of pending fields, loaded
 * by applyEditState and changed by the listeners, with dirty set. They are copied onto the
 * selected clip only when the action bar confirm button is pressed, while cancel refreshes and
 * reloads them. editType and status are set only in openEditor, before onCreate builds the
 * adapters. Export runs FNEditingManager on a worker thread and reports back through a main-looper
 * Handler.
 */
package com.zenlavik.fnmulticam.editor;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DimenRes;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.fragment.editing.function.FNFunction;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.function.HorizontalRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.HorizontalRangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.function.ThumbItem;
import com.zenlavik.fnmulticam.fragment.editing.player.FNVideoView;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNCircleProgress;
import com.zenlavik.fnmulticam.fragment.editing.view.FNDrawView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNPhotoView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;
import com.zenlavik.fnmulticam.editing.adapter.ClipListAdapter;
import com.zenlavik.fnmulticam.editing.adapter.FileListAdapter;
import com.zenlavik.fnmulticam.editing.adapter.FileListAdapter2;
import com.zenlavik.fnmulticam.editing.adapter.ModeFileListAdapter;
import com.zenlavik.fnmulticam.editing.adapter.VideoFileListAdapter;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.alrivel.fnediting.EditingProcessListener;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.FNEditingManager;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.DrawClip;
import com.alrivel.fnediting.clip.ImageClip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.TextClip;
import com.alrivel.fnediting.clip.TrimmedVideo;
import com.alrivel.fnediting.clip.VideoClip;
import com.alrivel.fnediting.util.TimeFormatUtils;

import app.device.net.Logger;
import app.device.net.ViewScaler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class EditingFragment extends PageFragment {

    /**
     * Clip lists are static, so they are shared by every instance and outlive the fragment;
     * openEditor appends to them and only showDiscardDialog clears them. allItems holds every clip
     * in the order it was added and is what relayout, overlay rebuilding and export read, while
     * the per-type lists hold the same objects and supply the indexes used by the adapters,
     * selectedIndex and drawView.
     */
    public static ArrayList<VideoClip> videoItems = new ArrayList<>();
    /**
     * Base photos for photo projects; layoutPhotoItems passes each one found in allItems to
     * photoView.
     */
    public static ArrayList<ImageSource> photoItems = new ArrayList<>();
    public static ArrayList<TextClip> textItems = new ArrayList<>();
    public static ArrayList<ImageClip> imageItems = new ArrayList<>();
    public static ArrayList<DrawClip> drawLineItems = new ArrayList<>();
    /**
     * Audio tracks are kept as TrimmedVideo clips; layoutVideoItems and setupAudioMode load them
     * into videoView as audio.
     */
    public static ArrayList<TrimmedVideo> audioItems = new ArrayList<>();
    public static ArrayList<Clip> allItems = new ArrayList<>();

    /**
     * True while a pending edit has been neither confirmed nor cancelled. It decides whether
     * refreshActionBar shows cancel and confirm, and while it is set the adapters ignore item
     * clicks, so another clip cannot be selected over unsaved changes.
     */
    public boolean dirty = false;

    /**
     * Sum of getOriginalDuration over the video clips, recomputed by layoutVideoItems; it bounds
     * the timeline for overlays, and trims do not shorten it.
     */
    private float totalDuration;
    private FNEditingManager editingManager;
    /**
     * Path returned by FNEditingManager.startEditing on the export thread; showShareDialog reads
     * it.
     */
    private String exportPath;
    private EditingType editType;
    /**
     * Current mode; refreshView, refreshActionBar, both action bar buttons and most listeners
     * branch on it.
     */
    private EditingStatus status;
    private ViewScaler previewRenderer;

    private FNCircleProgress exportProgressView;
    private FNVideoView videoView;
    private FNPhotoView photoView;
    private FNDrawView drawView;
    private FNFunction functionPanel;

    private ImageView playPauseButton;
    private FNRangeSeekBar playBar;
    private HorizontalRangeSeekBar rangeSeekBar;
    private FNHeaderGridView functionGrid;

    private FNThicknessPreView thicknessPreview;
    private SeekBar thicknessSeekBar;
    private LinearLayout colorBarLayout;
    private ColorBarPreview colorBarPreview;
    private ColorBar colorBar;
    private FNTypefacePicker typefacePicker;
    private ImageView maskImage;

    private ClipListAdapter videoAdapter;
    private FileListAdapter2 textAdapter;
    private VideoFileListAdapter imageAdapter;
    private ModeFileListAdapter drawLineAdapter;
    private FileListAdapter audioAdapter;

    private RelativeLayout infoControlLayout;
    private RelativeLayout functionControlLayout;
    private LinearLayout previewLayout;
    private LinearLayout videoEditLayout;
    private LinearLayout photoEditLayout;
    private LinearLayout textLayout;
    private LinearLayout drawLineLayout;

    /**
     * Index of the selected item in the list that matches status (videoItems, textItems,
     * imageItems, drawLineItems or audioItems), or -1 for none. With -1 the setup methods show
     * playBar over the whole timeline; otherwise they show rangeSeekBar for the selected clip.
     */
    public int selectedIndex;
    /**
     * Set from selectedIndex by the setup method of its mode, or null with no selection; the
     * confirm button writes the pending fields into it.
     */
    private VideoClip selectedVideo;
    private TextClip selectedText;
    private ImageClip selectedImage;
    private DrawClip selectedDrawLine;
    private TrimmedVideo selectedAudio;

    /**
     * Pending edit fields. applyEditState loads them from the selected clip, or from defaults,
     * each time a mode is set up; the listeners overwrite them as the user drags, types or picks;
     * and the confirm button copies them onto the selected clip.
     */
    private int startTime;
    private int endTime;
    private int layer;
    /**
     * Boxed Boolean; applyEditState stores a primitive into it and the mute button flips it.
     */
    private Boolean muted;
    private float offsetX;
    private float offsetY;
    private float rotation;
    private float scale;
    private String textContent;
    private Typeface textTypeface;
    private int textColor;
    private int lineColor;
    private int lineThickness;

    /**
     * Written by exportListener on the editing thread just before message 1 is posted, then read
     * by exportHandler on the main thread.
     */
    private float exportProgress;
    /**
     * True between export messages 0 and 2 or 3; the save button does nothing while it is set.
     */
    private boolean exporting = false;
    /**
     * True only between the thickness bar's start and stop tracking, so progress set from code
     * never reaches a line.
     */
    private boolean thicknessDragging = false;
    /**
     * True after the draw-line add button creates a line that is not yet in the lists; confirm
     * stores it if it holds a drawing and cancel drops it.
     */
    private boolean drawingNewLine = false;
    /**
     * Choice in the save dialog's resolution list, passed to startEditing; it is kept for the
     * fragment's lifetime, so the dialog reopens on the last choice.
     */
    private int resolutionIndex = 0;
    /**
     * Parallel to typefaces: typefacePicker shows these names and its value indexes both arrays,
     * so an entry must be added or removed in both at the same position.
     */
    private String[] typefaceNames = new String[]{"SERIF", "SANS_SERIF", "MONOSPACE", "ORANGE", "HELVETICAMAZING"};
    /**
     * The two font files are loaded from AppContext.fontDir while the fragment object is
     * constructed, before onCreate runs.
     */
    private Typeface[] typefaces = new Typeface[]{Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE,
            Typeface.createFromFile(AppContext.fontDir + "orange.ttf"), Typeface.createFromFile(AppContext.fontDir + "Helveticamazing.ttf")};

    /**
     * Keeps the screen in step with videoView: the play/pause icon and rangeSeekBar status follow
     * the player, the track marker follows playback, overlays are shown or hidden by time, and the
     * overlay layer is resized to the rendered video.
     */
    private FNVideoView.VideoViewListener videoViewListener = new FNVideoView.VideoViewListener() {
        @Override
        public void onPlaybackCompleted() {
            // The play icon shows whenever playback is not running: after completion, stop, pause
            // or error.
            playPauseButton.setImageResource(DrawableIds.mc_editing_play);
            // Completion and error pass false to rangeSeekBar.setStatus, while stop, start and
            // pause pass true.
            rangeSeekBar.setStatus(false);
        }

        @Override
        public void onStop() {
            playPauseButton.setImageResource(DrawableIds.mc_editing_play);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onStarted() {
            playPauseButton.setImageResource(DrawableIds.mc_editing_pause);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onPositionChanged(int progress) {
            // With no selection playBar is the visible bar, otherwise rangeSeekBar, so only the
            // visible one is moved.
            if (selectedIndex == -1) {
                playBar.setTrackTime(progress);
            } else {
                rangeSeekBar.setTrackTime(progress);
            }

            // In video-trim and audio modes the setup method emptied drawView, so there are no
            // overlays to toggle.
            if(status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                // An overlay is shown only while progress lies within its start and end, both
                // inclusive: a text from 2000 to 5000 shows at 2000 and 5000 and hides at 5001.
                // indexOf turns the clip into the per-type index drawView uses, which relies on
                // drawView holding each type in the same order as textItems, imageItems and
                // drawLineItems.
                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(progress >= allItems.get(index).getStartTime() && progress <= allItems.get(index).getEndTime(), textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(progress >= allItems.get(index).getStartTime() && progress <= allItems.get(index).getEndTime(), imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(progress >= allItems.get(index).getStartTime() && progress <= allItems.get(index).getEndTime(), drawLineItems.indexOf(allItems.get(index)));
                    }
                }
                // After the time pass the item being edited is forced visible, so it can still be
                // moved or changed while the marker is outside its range.
                if(status == EditingStatus.STATUS_TEXT && selectedIndex != -1) {
                    drawView.setTextVisible(true, selectedIndex);
                } else if(status == EditingStatus.STATUS_IMAGE && selectedIndex != -1) {
                    drawView.setImageVisible(true, selectedIndex);
                } else if(status == EditingStatus.STATUS_DRAW_LINE && selectedIndex != -1) {
                    drawView.setShapeVisible(true, selectedIndex);
                }
            }
        }

        @Override
        public void onPause() {
            playPauseButton.setImageResource(DrawableIds.mc_editing_play);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onError() {
            playPauseButton.setImageResource(DrawableIds.mc_editing_play);
            rangeSeekBar.setStatus(false);
        }

        @Override
        public void onProgress(int videoWidth, int videoHeight) {
            // Runs only for video projects in the overlay modes, when the player reports the size
            // the video is drawn at; the overlay layer is resized to match so overlay coordinates
            // line up with the picture.
            if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                Logger.debug("EditingFragment", "onVideoLayoutChange width : " + videoWidth);
                Logger.debug("EditingFragment", "onVideoLayoutChange height : " + videoHeight);

                ViewGroup.LayoutParams layoutParams = drawView.getLayoutParams();

                layoutParams.width = videoWidth;
                layoutParams.height = videoHeight;
                drawView.setLayoutParams(layoutParams);

                // Every overlay view is dropped and re-added below, because the clips' stored
                // sizes and positions change and drawView must rebuild from them.
                drawView.removeAllViews();
                drawView.clearAll();

                // The ratio of the new preview width to the previous one is used to rescale every
                // overlay. For example, going from 540 to 1080 doubles sizes and positions.
                // Because the result is saved into AppContext.defaultWidth below, each later call
                // scales relative to the most recent layout.
                float scaleValue = (float) videoWidth / AppContext.defaultWidth;

                // Image clips get size and position scaled, text gets font size and position
                // scaled, and draw clips only width and height, with position left as is. The int
                // casts truncate, so a width of 101 scaled by 0.5 becomes 50.
                for(int index = 0; index < allItems.size(); index++) {
                    if(allItems.get(index) instanceof ImageClip) {
                        ImageClip tmpImage = (ImageClip) allItems.get(index);
                        tmpImage.setWidth((int) (tmpImage.getWidth() * scaleValue));
                        tmpImage.setHeight((int) (tmpImage.getHeight() * scaleValue));
                        tmpImage.setPositionX(tmpImage.getPositionX() * scaleValue);
                        tmpImage.setPositionY(tmpImage.getPositionY() * scaleValue);
                        drawView.addImageAndRefresh(tmpImage);
                    } else if(allItems.get(index) instanceof TextClip) {
                        TextClip tmpText = (TextClip) allItems.get(index);
                        tmpText.setTextSize((int) (tmpText.getTextSize() * scaleValue));
                        tmpText.setPositionX(tmpText.getPositionX() * scaleValue);
                        tmpText.setPositionY(tmpText.getPositionY() * scaleValue);
                        drawView.addTextAndRefresh(tmpText);
                    } else if(allItems.get(index) instanceof DrawClip) {
                        DrawClip tmpDraw = (DrawClip) allItems.get(index);
                        tmpDraw.setWidth((int) (tmpDraw.getWidth() * scaleValue));
                        tmpDraw.setHeight((int) (tmpDraw.getHeight() * scaleValue));
                        drawView.addShape(tmpDraw);
                    }
                }

                // The saved size is also what new DrawClips are created with and what startEditing
                // receives at export.
                AppContext.defaultWidth = videoWidth;
                AppContext.defaultHeight = videoHeight;

                // refreshView(false) reruns the mode setup without relayout, which reapplies
                // selection and visibility to the rebuilt overlays.
                refreshView(false);
            }
        }
    };

    /**
     * Photo counterpart of onProgress: when photoView reports the size the photo is fitted to, the
     * overlay layer is resized and every overlay rescaled by the ratio of new to previous width.
     */
    private FNPhotoView.OnFitSizeListener photoViewListener = new FNPhotoView.OnFitSizeListener() {
        @Override
        public void onFitSizeChanged(int photoWidth, int photoHeight) {
            // Only photo projects react. Because the new size is saved into AppContext afterwards,
            // repeated fits scale from the last one: going from 1080 to 720 wide multiplies sizes
            // and positions by about 0.667.
            if(editType == EditingType.PHOTO_EDITING) {
                Logger.debug("EditingFragment", "onPhotoLayoutChange width : " + photoWidth);
                Logger.debug("EditingFragment", "onPhotoLayoutChange height : " + photoHeight);

                ViewGroup.LayoutParams layoutParams = drawView.getLayoutParams();

                layoutParams.width = photoWidth;
                layoutParams.height = photoHeight;
                drawView.setLayoutParams(layoutParams);

                drawView.removeAllViews();
                drawView.clearAll();

                float scaleValue = (float) photoWidth / AppContext.defaultWidth;

                for(int index = 0; index < allItems.size(); index++) {
                    if(allItems.get(index) instanceof ImageClip) {
                        ImageClip tmpImage = (ImageClip) allItems.get(index);
                        tmpImage.setWidth((int) (tmpImage.getWidth() * scaleValue));
                        tmpImage.setHeight((int) (tmpImage.getHeight() * scaleValue));
                        tmpImage.setPositionX(tmpImage.getPositionX() * scaleValue);
                        tmpImage.setPositionY(tmpImage.getPositionY() * scaleValue);
                        drawView.addImageAndRefresh(tmpImage);
                    } else if(allItems.get(index) instanceof TextClip) {
                        TextClip tmpText = (TextClip) allItems.get(index);
                        tmpText.setTextSize((int) (tmpText.getTextSize() * scaleValue));
                        tmpText.setPositionX(tmpText.getPositionX() * scaleValue);
                        tmpText.setPositionY(tmpText.getPositionY() * scaleValue);
                        drawView.addTextAndRefresh(tmpText);
                    } else if(allItems.get(index) instanceof DrawClip) {
                        DrawClip tmpDraw = (DrawClip) allItems.get(index);
                        tmpDraw.setWidth((int) (tmpDraw.getWidth() * scaleValue));
                        tmpDraw.setHeight((int) (tmpDraw.getHeight() * scaleValue));
                        drawView.addShape(tmpDraw);
                    }
                }

                AppContext.defaultWidth = photoWidth;
                AppContext.defaultHeight = photoHeight;

                refreshView(false);
            }
        }
    };

    /**
     * Gestures on the selected overlay only update the pending fields and mark the edit dirty; the
     * clip itself changes when confirm is pressed.
     */
    private FNDrawView.OnDrawViewListener drawViewListener = new FNDrawView.OnDrawViewListener() {
        @Override
        public void onRotationChanged(float rotation) {
            EditingFragment.this.rotation = rotation;
            dirty = true;
            // Each gesture rebuilds the action bar, so cancel and confirm appear as soon as dirty
            // turns true.
            refreshActionBar();
        }

        @Override
        public void onTranslationChanged(float translationX, float translationY) {
            offsetX = translationX;
            offsetY = translationY;
            dirty = true;
            refreshActionBar();
        }

        @Override
        public void onScaleChanged(float scale) {
            EditingFragment.this.scale = scale;
            dirty = true;
            refreshActionBar();
        }

        @Override
        public void onItemDoubleTapped(int index) {
            // Opens the text dialog in edit mode with the pending text, so it shows any
            // unconfirmed change rather than the clip's stored text.
            showTextEditDialog(textContent ,false);
        }

        @Override
        public void onItemRemoved(int item) {
            // The removed item is taken to be the one selected in the current mode; the reported
            // index is not used. Removal clears dirty and the selection, drops the clip from its
            // type list and allItems, and refreshes without relayout. Other modes ignore the
            // callback.
            switch (status) {
                case STATUS_TEXT:
                    dirty = false;
                    selectedIndex = -1;
                    textItems.remove(selectedText);
                    allItems.remove(selectedText);
                    refreshView(false);
                    break;
                case STATUS_IMAGE:
                    dirty = false;
                    selectedIndex = -1;
                    imageItems.remove(selectedImage);
                    allItems.remove(selectedImage);
                    refreshView(false);
                    break;
                case STATUS_DRAW_LINE:
                    dirty = false;
                    selectedIndex = -1;
                    drawLineItems.remove(selectedDrawLine);
                    allItems.remove(selectedDrawLine);
                    refreshView(false);
                    break;
            }
        }
    };

    /**
     * Handles playBar, the whole-timeline bar shown with no selection. The thumb index says which
     * handle moved: 0 sets the trim start, 1 the trim end, and any other index is a plain seek.
     */
    private FNRangeSeekBarListener playBarListener = new FNRangeSeekBarListener() {
        @Override
        public void onProgressChanged(FNRangeSeekBar seekBar, int index, float
                progress) {
            // progress is a percentage of playBar's duration: 25 on a duration of 12000 gives
            // 3000, which is then passed through divideWithScale with 1000 and scale 1 and
            // multiplied by 1000 to form currentTime.
            float progressPercent = progress / 100f;
            float currentTime = (TimeFormatUtils.divideWithScale(progressPercent * playBar.getDuration(), 1000f, 1) * 1000f);
            // Same value before the multiply by 1000; it only feeds the debug log.
            float currentTime2 = TimeFormatUtils.divideWithScale(progressPercent * playBar.getDuration(), 1000f, 1);
            Logger.debug("EditingFragment", "seekTime : " + currentTime2);
            Logger.debug("EditingFragment", "seekTime : " + currentTime);

            switch (index) {
                case 0:
                    // Moving a trim handle pauses playback and puts the marker on the new edge, so
                    // the preview shows the frame at that boundary.
                    startTime = (int) currentTime;
                    dirty = true;
                    refreshActionBar();
                    videoView.pause();
                    videoView.setTrimStart(startTime);
                    playBar.setTrackPosition(startTime);

                    // In video overlay modes visibility is recomputed for the new time; an item
                    // stays visible when it is the one being edited, even outside its range.
                    if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                        for(int index2 = 0; index2 < allItems.size(); index2++) {
                            if (allItems.get(index2) instanceof TextClip) {
                                drawView.setTextVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(allItems.get(index2)), textItems.indexOf(allItems.get(index2)));
                            } else if (allItems.get(index2) instanceof ImageClip) {
                                drawView.setImageVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(allItems.get(index2)), imageItems.indexOf(allItems.get(index2)));
                            } else if (allItems.get(index2) instanceof DrawClip) {
                                drawView.setShapeVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(allItems.get(index2)), drawLineItems.indexOf(allItems.get(index2)));
                            }
                        }
                    }

                    break;
                case 1:
                    endTime = (int) currentTime;
                    dirty = true;
                    refreshActionBar();
                    videoView.pause();
                    videoView.setTrimEnd(endTime);
                    // The end handle mirrors the start handle, moving the player's trim end and
                    // the marker to the new end.
                    playBar.setTrackPosition(endTime);

                    if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                        for(int index2 = 0; index2 < allItems.size(); index2++) {
                            if (allItems.get(index2) instanceof TextClip) {
                                drawView.setTextVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(allItems.get(index2)), textItems.indexOf(allItems.get(index2)));
                            } else if (allItems.get(index2) instanceof ImageClip) {
                                drawView.setImageVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(allItems.get(index2)), imageItems.indexOf(allItems.get(index2)));
                            } else if (allItems.get(index2) instanceof DrawClip) {
                                drawView.setShapeVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(allItems.get(index2)), drawLineItems.indexOf(allItems.get(index2)));
                            }
                        }
                    }

                    break;
                // Dragging the track only pauses and seeks; start, end and dirty are left
                // unchanged.
                default:
                    videoView.pause();
                    videoView.seekTo((int) currentTime);

                    if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                        for(int index2 = 0; index2 < allItems.size(); index2++) {
                            if (allItems.get(index2) instanceof TextClip) {
                                drawView.setTextVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(allItems.get(index2)), textItems.indexOf(allItems.get(index2)));
                            } else if (allItems.get(index2) instanceof ImageClip) {
                                drawView.setImageVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(allItems.get(index2)), imageItems.indexOf(allItems.get(index2)));
                            } else if (allItems.get(index2) instanceof DrawClip) {
                                drawView.setShapeVisible(currentTime >= allItems.get(index2).getStartTime() && currentTime <= allItems.get(index2).getEndTime() ||
                                        status == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(allItems.get(index2)), drawLineItems.indexOf(allItems.get(index2)));
                            }
                        }
                    }

                    break;
            }
        }

        @Override
        public void onReset() {

        }
    };

    /**
     * Handles rangeSeekBar, the bar for the selected clip. onRangeSet fills its thumbnail strip;
     * the other callbacks turn handle moves into pending startTime, endTime and layer, followed by
     * the same visibility pass as playBar.
     */
    private HorizontalRangeSeekBarListener rangeSeekListener = new HorizontalRangeSeekBarListener() {
        @Override
        public void onRangeSet(HorizontalRangeSeekBar seekBar, int totalLatticeCount, int latticeTimeSize) {
            Logger.debug("EditingFragment", "totalLatticeCount : " + totalLatticeCount);
            Logger.debug("EditingFragment", "latticePerSecond : " + latticeTimeSize);

            // Audio has no frames, so each lattice cell gets a thumb with a time label and no
            // bitmap. audioItems must not be empty here, as get(0) on an empty list throws
            // IndexOutOfBoundsException.
            if(status == EditingStatus.STATUS_AUDIO) {
                TrimmedVideo sourceAudio = audioItems.get(0);
                if (sourceAudio != null) {
                    for (int i = 0; i < totalLatticeCount; i++) {
                        // The label is the cell's start in seconds, rounded: with latticeTimeSize
                        // 2000, cell 3 is labelled 6.
                        int timeLimit = Math.round((i * latticeTimeSize) / 1000f);

                        final ThumbItem item = new ThumbItem(null, String.valueOf(timeLimit));
                        // setSourceThumb is called through runOnMainThread because the bar is a
                        // view and this code may run off the main thread.
                        AppContext.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                seekBar.setSourceThumb(item);
                            }
                        });
                    }
                }
            } else {
                // Thumbnails come from the first video clip. Decoding runs on a new thread because
                // each frame grab blocks, and each finished cell is posted to the main thread on
                // its own.
                final VideoClip sourceVideo = videoItems.get(0);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (sourceVideo != null) {
                            // In trim mode the strip starts at the start of the source; in overlay
                            // modes it starts at the clip's trimmed start.
                            int initialTime = (status == EditingStatus.STATUS_VIDEO_EDITING ? 0 : (sourceVideo.getStartTime()));

                            FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                            // The source is opened once and the same retriever serves every cell.
                            mmr.setDataSource(sourceVideo.getPath());

                            // Absent or non-numeric "rotate" metadata falls back to no rotation.
                            int rotateValue = 0;
                            try {
                                rotateValue = Integer.parseInt(mmr.extractMetadata("rotate"));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Frames are turned by the container's rotation value so they appear
                            // upright; one matrix serves every frame.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotateValue);

                            // One cache folder per source path; for /sdcard/a.mp4 the name part
                            // becomes _sdcard_a_mp4.
                            File editingCacheDir = getEditingCacheDir(sourceVideo.getPath());

                            // Despite its name this holds the latest frame that decoded, and it
                            // stands in for any later frame that fails, so the strip has no gaps
                            // after the first success. Cells before the first success get a null
                            // bitmap.
                            Bitmap firstBitmap = null;
                            // Example: cell 3 with latticeTimeSize 2000 and initialTime 1500 grabs
                            // (6000 + 1500) / 1000 = 7, so 7000000 microseconds, yet its label is
                            // still 3 × 2000 = 6 seconds, since labels ignore initialTime.
                            for (int i = 0; i < totalLatticeCount; i++) {
                                // frame time in microseconds, truncated to whole seconds
                                int frameTime = (i * latticeTimeSize + initialTime) / 1000 * 1000000;
                                // When the cache folder exists or can be created, each frame is
                                // looked up in the cache first; otherwise frames are decoded every
                                // time and nothing is written.
                                if (editingCacheDir.exists() || editingCacheDir.mkdirs()) {
                                    File to = getThumbnailFile(sourceVideo.getPath(), frameTime);
                                    // On a miss the file is created empty first; couldCache
                                    // records whether that worked, and only then is the PNG
                                    // written into it.
                                    if (!to.exists()) {
                                        boolean couldCache;
                                        try {
                                            couldCache = to.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            couldCache = false;
                                        }

                                        Bitmap bitmap = mmr.getScaledFrameAtTime(frameTime, 2, 96, 96);
                                        Bitmap rotatedBitmap = null;

                                        if (bitmap != null) {
                                            // createBitmap with the matrix yields the rotated
                                            // copy, and filter true smooths it.
                                            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                            firstBitmap = rotatedBitmap;
                                        } else if (firstBitmap != null) {
                                            rotatedBitmap = firstBitmap;
                                        }

                                        // Both a freshly decoded frame and a reused one are
                                        // written, so a failed decode is cached as a copy of the
                                        // previous frame.
                                        if (couldCache && rotatedBitmap != null) {
                                            try {
                                                FileOutputStream outputStream = new FileOutputStream(to);
                                                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // rotatedBitmap is null when no frame has decoded yet; the
                                        // thumb is still posted, carrying only its label.
                                        final ThumbItem item = new ThumbItem(rotatedBitmap, String.valueOf(Math.round((i * latticeTimeSize) / 1000f)));
                                        AppContext.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                seekBar.setSourceThumb(item);
                                            }
                                        });
                                    } else {
                                        // On a hit the stored PNG is decoded instead of grabbing a
                                        // frame. The key is the frame time truncated to whole
                                        // seconds, so cells falling in the same second share one
                                        // file.
                                        Bitmap cached = BitmapFactory.decodeFile(to.getAbsolutePath());
                                        final ThumbItem item = new ThumbItem(cached, String.valueOf(Math.round((i * latticeTimeSize) / 1000f)));
                                        AppContext.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                seekBar.setSourceThumb(item);
                                            }
                                        });
                                    }
                                } else {
                                    // Same decode and fallback as above, with nothing cached.
                                    Bitmap bitmap = mmr.getScaledFrameAtTime(frameTime, 2, 96, 96);
                                    Bitmap rotatedBitmap = null;

                                    if (bitmap != null) {
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        firstBitmap = rotatedBitmap;
                                    } else if (firstBitmap != null) {
                                        rotatedBitmap = firstBitmap;
                                    }

                                    final ThumbItem item = new ThumbItem(rotatedBitmap, String.valueOf(Math.round((i * latticeTimeSize) / 1000f)));
                                    AppContext.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            seekBar.setSourceThumb(item);
                                        }
                                    });
                                }
                            }
                        }
                    }
                })).start();
            }
        }

        @Override
        public void onStartTrackingThumb(HorizontalRangeSeekBar seekBar, float
                currentSeconds) {
            // onStartTrackingThumb updates the end boundary and onStopTrackingThumb the start
            // boundary; each pauses playback and moves the player's trim edge. currentSeconds is
            // multiplied by 1000, passed through divideWithScale with 1000 and scale 1, and
            // truncated to int.
            endTime = (int) TimeFormatUtils.divideWithScale((currentSeconds * 1000f), 1000f, 1);
            dirty = true;
            refreshActionBar();
            videoView.pause();
            videoView.setTrimEnd(endTime);

            // Visibility is tested against the new endTime, and the item being edited is kept
            // visible.
            if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                for(int index2 = 0; index2 < allItems.size(); index2++) {
                    if (allItems.get(index2) instanceof TextClip) {
                        drawView.setTextVisible(endTime >= allItems.get(index2).getStartTime() && endTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(allItems.get(index2)), textItems.indexOf(allItems.get(index2)));
                    } else if (allItems.get(index2) instanceof ImageClip) {
                        drawView.setImageVisible(endTime >= allItems.get(index2).getStartTime() && endTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(allItems.get(index2)), imageItems.indexOf(allItems.get(index2)));
                    } else if (allItems.get(index2) instanceof DrawClip) {
                        drawView.setShapeVisible(endTime >= allItems.get(index2).getStartTime() && endTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(allItems.get(index2)), drawLineItems.indexOf(allItems.get(index2)));
                    }
                }
            }
        }

        @Override
        public void onStopTrackingThumb(HorizontalRangeSeekBar seekBar, float
                currentSeconds) {
            // Mirror of onStartTrackingThumb for the start boundary; visibility below is tested at
            // startTime.
            startTime = (int) TimeFormatUtils.divideWithScale((currentSeconds * 1000f), 1000f, 1);
            dirty = true;
            refreshActionBar();
            videoView.pause();
            videoView.setTrimStart(startTime);

            if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                for(int index2 = 0; index2 < allItems.size(); index2++) {
                    if (allItems.get(index2) instanceof TextClip) {
                        drawView.setTextVisible(startTime >= allItems.get(index2).getStartTime() && startTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(allItems.get(index2)), textItems.indexOf(allItems.get(index2)));
                    } else if (allItems.get(index2) instanceof ImageClip) {
                        drawView.setImageVisible(startTime >= allItems.get(index2).getStartTime() && startTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(allItems.get(index2)), imageItems.indexOf(allItems.get(index2)));
                    } else if (allItems.get(index2) instanceof DrawClip) {
                        drawView.setShapeVisible(startTime >= allItems.get(index2).getStartTime() && startTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(allItems.get(index2)), drawLineItems.indexOf(allItems.get(index2)));
                    }
                }
            }
        }

        @Override
        public void onRangeChanged(HorizontalRangeSeekBar seekBar,int layer,float startSeconds, float endSeconds) {
            // Moving the whole range sets both boundaries and the layer reported by the bar, then
            // seeks the player to the new start.
            startTime = (int) TimeFormatUtils.divideWithScale((startSeconds * 1000f), 1000f, 1);
            endTime = (int) TimeFormatUtils.divideWithScale((endSeconds * 1000f), 1000f, 1);
            EditingFragment.this.layer = layer;
            dirty = true;
            refreshActionBar();
            videoView.pause();
            videoView.seekTo(startTime);

            if(editType == EditingType.VIDEO_EDITING && status != EditingStatus.STATUS_VIDEO_EDITING && status != EditingStatus.STATUS_AUDIO) {
                for(int index2 = 0; index2 < allItems.size(); index2++) {
                    if (allItems.get(index2) instanceof TextClip) {
                        drawView.setTextVisible(startTime >= allItems.get(index2).getStartTime() && startTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(allItems.get(index2)), textItems.indexOf(allItems.get(index2)));
                    } else if (allItems.get(index2) instanceof ImageClip) {
                        drawView.setImageVisible(startTime >= allItems.get(index2).getStartTime() && startTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(allItems.get(index2)), imageItems.indexOf(allItems.get(index2)));
                    } else if (allItems.get(index2) instanceof DrawClip) {
                        drawView.setShapeVisible(startTime >= allItems.get(index2).getStartTime() && startTime <= allItems.get(index2).getEndTime() ||
                                status == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(allItems.get(index2)), drawLineItems.indexOf(allItems.get(index2)));
                    }
                }
            }
        }
    };

    /**
     * Live thickness for the selected line: each change while dragging goes straight to
     * selectedDrawLine and to lineThickness, which confirm writes again. selectedDrawLine must be
     * set whenever this bar can be dragged.
     */
    private SeekBar.OnSeekBarChangeListener thicknessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (thicknessDragging) {
                selectedDrawLine.setDrawLineThickness(progress);
                lineThickness = progress;
                thicknessPreview.setThickness(selectedDrawLine.getDrawLineThickness());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            thicknessDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            thicknessDragging = false;
        }
    };

    private ColorBar.OnColorChangeListener colorListener = new ColorBar.OnColorChangeListener() {
        @Override
        public void onColorChanged(int newColor) {
            // The colour is stored in textColor, and in lineColor in draw-line mode, which
            // confirming writes to the line.
            textColor = newColor;

            // Modes other than text and draw-line only record the colour.
            switch(status)
            {
                case STATUS_TEXT:
                    // In text mode the colour is shown live through drawView; selectedText
                    // receives textColor only on confirm.
                    drawView.setTextColor(newColor);
                    break;
                case STATUS_DRAW_LINE:
                    // In draw-line mode the line itself changes at once, along with both previews.
                    selectedDrawLine.setDrawLineColor(textColor);
                    lineColor = textColor;
                    thicknessPreview.setColor(textColor);
                    colorBarPreview.setImageBackgroundColor(textColor);
                    break;
            }

            dirty = true;
            refreshActionBar();
        }
    };

    private NumberPicker.OnValueChangeListener typefaceListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            // newVal indexes typefaces, which must stay aligned with typefaceNames. The picker's range
            // is 0 to typefaceNames.length-1.
            textTypeface = typefaces[newVal];
            // The typeface is shown live through drawView; selectedText receives textTypeface on
            // confirm.
            drawView.setTextTypeface(textTypeface);
            dirty = true;
            refreshActionBar();
        }
    };

    /**
     * All five adapter listeners follow one rule: onItemClick selects only when no edit is
     * pending, and the selection takes effect through refreshView(false) and the current mode's
     * setup method.
     */
    private ClipListAdapter.OnClipActionListener videoAdapterListener = new ClipListAdapter.OnClipActionListener() {
        @Override
        public void onItemClick(int index) {
            if(!dirty){
                selectedIndex = index;
                refreshView(false);
            }
        }

        @Override
        public void onItemDelete(int index) {
            // The last video cannot be deleted; a warning shows instead. Deletion removes
            // selectedVideo rather than the clip at index, then checks overlays against the
            // remaining videos with removeExpiredItems.
            if(videoItems.size() != 1) {
                dirty = false;
                videoItems.remove(selectedVideo);
                allItems.remove(selectedVideo);
                selectedIndex = -1;
                removeExpiredItems();
                refreshView(false);
            } else {
                showDeleteVideoWarning();
            }
        }

        @Override
        public void onAddClick(int index) {
            // Opens the local folder browser at AppContext.dcimDir, passing editType and status
            // along.
            FolderFragment.newInstance(getContext(), FolderFragment.SourceType.TYPE_LOCAL, AppContext.dcimDir, null, null, editType, status, false);
        }
    };

    private FileListAdapter2.OnFileActionListener textAdapterListener = new FileListAdapter2.OnFileActionListener() {
        @Override
        public void onItemClick(int index) {
            if(!dirty){
                selectedIndex = index;
                refreshView(false);
            }
        }

        @Override
        public void onItemDelete(int index) {
            // Only asks drawView to remove the text at index; textItems and allItems are updated
            // in drawViewListener.onItemRemoved, not here.
            drawView.removeText(index);
        }

        @Override
        public void onAddClick(int index) {
            // A new text cannot be started over a pending edit.
            if(!dirty) {
                showTextEditDialog(null, true);
            }
        }
    };

    private VideoFileListAdapter.VideoFileActionListener imageAdapterListener = new VideoFileListAdapter.VideoFileActionListener() {
        @Override
        public void onItemClick(int index) {
            if(!dirty){
                selectedIndex = index;
                refreshView(false);
            }
        }

        @Override
        public void onDeleteClick(int index) {
            // As with text, the image lists are updated in onItemRemoved.
            drawView.removeImage(index);
        }

        @Override
        public void onAddClick(int index) {
            // New images span 0 to the shorter of totalDuration and the bar's scrollable time:
            // 45000 and 30000 give 30000.
            int duration = (int) (totalDuration <= rangeSeekBar.getScrollableTime() ? totalDuration : rangeSeekBar.getScrollableTime());
            ChooseImageFragment.show(editType, status, duration, false);
        }
    };

    private ModeFileListAdapter.ModeFileActionListener drawLineAdapterListener = new ModeFileListAdapter.ModeFileActionListener() {
        @Override
        public void onItemClick(int index) {
            if(!dirty){
                selectedIndex = index;
                refreshView(false);
            }
        }

        @Override
        public void onDeleteClick(int index) {
            // Lines are removed the same way, through drawView and onItemRemoved.
            drawView.removeShape(index);
        }

        @Override
        public void onAddClick(int index) {
            // Starts a new freehand line. dirty and drawingNewLine are set first, then
            // refreshView(false) with no selection resets the panels, and only then are the paint
            // tools shown; in the other order the reset would hide the thickness and colour
            // controls again.
            dirty = true;
            drawingNewLine = true;
            selectedIndex = -1;
            refreshView(false);
            functionGrid.setVisibility(View.GONE);
            thicknessPreview.setVisibility(View.VISIBLE);
            thicknessSeekBar.setVisibility(View.VISIBLE);
            colorBarLayout.setVisibility(View.VISIBLE);
            colorBarPreview.setVisibility(View.VISIBLE);
            colorBar.setVisibility(View.VISIBLE);
            drawLineLayout.setVisibility(View.VISIBLE);
            // The icons show paint as the active tool.
            functionPanel.findItemView(IdRes.mc_function_draw_line_paint).setImgRes(DrawableIds.mc_editing_function_draw_line_paint_pressed);
            functionPanel.findItemView(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableIds.mc_editing_function_draw_line_eraser);
            functionPanel.findItemView(IdRes.mc_function_draw_line_clear).setImgRes(DrawableIds.mc_editing_function_draw_line_clear);
            colorBarPreview.setImageBackgroundColor(colorBar.getCurrentColor());
            thicknessPreview.setThickness(thicknessSeekBar.getProgress());
            thicknessPreview.setColor(colorBar.getCurrentColor());

            // The new line spans 0 to the shorter of totalDuration and the scrollable time and
            // takes the current overlay size. Its view enters drawView at once, but it joins
            // drawLineItems and allItems only on confirm, and only if it holds a drawing.
            int duration = (int) (totalDuration <= rangeSeekBar.getScrollableTime() ? totalDuration : rangeSeekBar.getScrollableTime());
            selectedDrawLine = new DrawClip(0, duration, colorBar.getCurrentColor(), thicknessSeekBar.getProgress(), AppContext.defaultWidth, AppContext.defaultHeight);
            drawView.addView(selectedDrawLine.createView(getContext()));

            // Seeds the pending fields from the new line, with rotation and scale 0, so confirm
            // writes back the same colour, thickness and range unless the user changes them.
            applyEditState(false, null, 0, null, selectedDrawLine.getDrawLineColor(), selectedDrawLine.getDrawLineThickness(), selectedDrawLine.getStartTime(), selectedDrawLine.getEndTime(), selectedDrawLine.getLayer(), selectedDrawLine.getPositionX(), selectedDrawLine.getPositionY(), 0, 0);
        }
    };

    private FileListAdapter.FileActionListener audioAdapterListener = new FileListAdapter.FileActionListener() {
        @Override
        public void onItemClick(int index) {
            if(!dirty){
                selectedIndex = index;
                refreshView(false);
            }
        }

        @Override
        public void onDeleteClick(int index) {
            // Removes selectedAudio whatever the index and clears the selection.
            dirty = false;
            audioItems.remove(selectedAudio);
            allItems.remove(selectedAudio);
            selectedIndex = -1;
            refreshView(false);
        }

        @Override
        public void onAddClick(int index) {
            FolderFragment.newInstance(getContext(), FolderFragment.SourceType.TYPE_LOCAL, AppContext.dcimDir, null, null, editType, status, false);
        }
    };

    /**
     * Routes the function buttons and play/pause by view id. Mode buttons set status and selection
     * and call refreshView(true), so the player and overlays are rebuilt for the new mode; tool
     * buttons only switch panels and icons within the current mode.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == IdRes.mc_function_editing) {
                status = EditingStatus.STATUS_VIDEO_EDITING;
                // Trim mode opens on the first video, falling back to -1 only when there are no
                // videos.
                selectedIndex = videoItems.isEmpty() ? -1 : 0;
                refreshView(true);
            } else if (v.getId() == IdRes.mc_function_text || v.getId() == IdRes.mc_function_photo_text) {
                status = EditingStatus.STATUS_TEXT;
                selectedIndex = -1;
                refreshView(true);
            } else if (v.getId() == IdRes.mc_function_image || v.getId() == IdRes.mc_function_photo_image) {
                status = EditingStatus.STATUS_IMAGE;
                selectedIndex = -1;
                refreshView(true);
            } else if (v.getId() == IdRes.mc_function_draw_line || v.getId() == IdRes.mc_function_photo_draw_line) {
                // Entering draw-line mode clears any leftover new-line flag.
                drawingNewLine = false;
                status = EditingStatus.STATUS_DRAW_LINE;
                selectedIndex = -1;
                refreshView(true);
            } else if (v.getId() == IdRes.mc_function_music) {
                status = EditingStatus.STATUS_AUDIO;
                selectedIndex = -1;
                refreshView(true);
            } else if (v.getId() == IdRes.mc_function_mute) {
                // Mute flips the pending value and applies it to the player at once; selectedVideo
                // receives it on confirm.
                dirty = true;
                muted = !muted;
                functionPanel.findItemView(IdRes.mc_function_mute).setImgRes(muted ? DrawableIds.mc_editing_mute : DrawableIds.mc_editing_unmute);
                videoView.setMute(muted);
                refreshActionBar();
            } else if (v.getId() == IdRes.mc_function_text_color) {
                // The colour and typeface tools swap the grid for their picker and mark the edit
                // dirty straight away, so cancel and confirm appear before any value is chosen.
                dirty = true;
                functionGrid.setVisibility(View.GONE);
                colorBar.setVisibility(View.VISIBLE);
                typefacePicker.setVisibility(View.GONE);
                functionPanel.findItemView(v.getId()).setImgRes(DrawableIds.mc_editing_function_text_color_pressed);
                functionPanel.findItemView(IdRes.mc_function_text_typeface).setImgRes(DrawableIds.mc_editing_function_text_typeface);
                refreshActionBar();
            } else if (v.getId() == IdRes.mc_function_text_typeface) {
                dirty = true;
                functionGrid.setVisibility(View.GONE);
                colorBar.setVisibility(View.GONE);
                typefacePicker.setVisibility(View.VISIBLE);
                functionPanel.findItemView(v.getId()).setImgRes(DrawableIds.mc_editing_function_text_typeface_pressed);
                functionPanel.findItemView(IdRes.mc_function_text_color).setImgRes(DrawableIds.mc_editing_function_text_color);
                refreshActionBar();
            } else if (v.getId() == IdRes.mc_function_draw_line_paint) {
                // Pen and eraser switch the selected line's mode, and the mask image shows only
                // for the eraser; both need selectedDrawLine to be set.
                maskImage.setVisibility(View.GONE);
                functionPanel.findItemView(IdRes.mc_function_draw_line_paint).setImgRes(DrawableIds.mc_editing_function_draw_line_paint_pressed);
                functionPanel.findItemView(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableIds.mc_editing_function_draw_line_eraser);
                functionPanel.findItemView(IdRes.mc_function_draw_line_clear).setImgRes(DrawableIds.mc_editing_function_draw_line_clear);
                selectedDrawLine.setPenMode();
            } else if (v.getId() == IdRes.mc_function_draw_line_eraser) {
                maskImage.setVisibility(View.VISIBLE);
                functionPanel.findItemView(IdRes.mc_function_draw_line_paint).setImgRes(DrawableIds.mc_editing_function_draw_line_paint);
                functionPanel.findItemView(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableIds.mc_editing_function_draw_line_eraser_pressed);
                functionPanel.findItemView(IdRes.mc_function_draw_line_clear).setImgRes(DrawableIds.mc_editing_function_draw_line_clear);
                selectedDrawLine.setEraserMode();
            } else if (v.getId() == IdRes.mc_function_draw_line_clear) {
                functionPanel.findItemView(IdRes.mc_function_draw_line_paint).setImgRes(DrawableIds.mc_editing_function_draw_line_paint);
                functionPanel.findItemView(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableIds.mc_editing_function_draw_line_eraser);
                functionPanel.findItemView(IdRes.mc_function_draw_line_clear).setImgRes(DrawableIds.mc_editing_function_draw_line_clear_pressed);
                // Clear only highlights its icon here; the drawing is cleared by the dialog's
                // positive button.
                showClearDrawLineDialog();
            } else if (v.getId() == IdRes.function_information_img_play_pause) {
                // In trim mode play needs a selected video and in audio mode a selected audio; in
                // other modes it toggles on the video playing state of whatever is loaded.
                if(status == EditingStatus.STATUS_VIDEO_EDITING) {
                    if(selectedVideo!=null) {
                        if (!videoView.isVideoPlaying())
                            videoView.play();
                        else
                            videoView.pause();
                    }
                } else if(status == EditingStatus.STATUS_AUDIO) {
                    if(selectedAudio!=null)
                    {
                        if (!videoView.isAudioPlaying())
                            videoView.play();
                        else
                            videoView.pause();
                    }
                } else {
                    if (!videoView.isVideoPlaying())
                        videoView.play();
                    else
                        videoView.pause();
                }
            }
        }
    };

    /**
     * Main-looper handler carrying export callbacks to the UI thread. Messages: 0 start, 1
     * progress read from exportProgress, 2 failure, 3 finished.
     */
    private Handler exportHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Start resets the progress ring to 0 and shows it.
                    exporting = true;
                    exportProgressView.setProgress(0);
                    exportProgressView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    exportProgressView.setProgress((int) exportProgress);
                    break;
                case 2:
                    // Failure clears exporting and shows a message dialog.
                    exporting = false;
                    showMessageDialog(getString(StringRes.dialog_title), "Editing Fail");
                    break;
                case 3:
                    // Finish hides the progress ring and offers to share the file at exportPath.
                    exporting = false;
                    exportProgressView.setVisibility(View.GONE);
                    showShareDialog();
                    break;
            }
        }
    };

    /**
     * Invoked by FNEditingManager while startEditing runs on the thread started in showSaveDialog;
     * each callback only posts a message, so no view is touched off the main thread.
     */
    private EditingProcessListener
            exportListener = new EditingProcessListener() {
        @Override
        public void onStart() {
            exportHandler.sendEmptyMessage(0);
        }

        @Override
        public void onProgress(float progress) {
            exportProgress = progress;
            exportHandler.sendEmptyMessage(1);
        }

        @Override
        public void onError() {
            exportHandler.sendEmptyMessage(2);
        }

        @Override
        public void onFinish() {
            exportHandler.sendEmptyMessage(3);
        }
    };

    /**
     * Cache folder for one source's thumbnails: AppContext.cacheDir, then editing_cache, then the
     * path with each / and . replaced by _.
     */
    private File getEditingCacheDir(String source) {
        return new File(AppContext.cacheDir + "editing_cache" + File.separator + source.replace("/", "_").replace(".", "_") + File.separator);
    }

    /**
     * File for one thumbnail in that folder, named ThumbNail plus the value passed in; onRangeSet
     * passes the frame time in microseconds, giving names such as ThumbNail7000000.
     */
    private File getThumbnailFile(String source, int timeLimit) {
        return new File(AppContext.cacheDir + "editing_cache" + File.separator + source.replace("/", "_").replace(".", "_") + File.separator + "ThumbNail" + timeLimit);
    }

    /**
     * Creates the scaler, the editing manager with its export listener, and one adapter per list.
     * The adapters receive the static lists and editType, so editType must already be set, which
     * openEditor does before the fragment is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewRenderer = new ViewScaler(getActivity(), 1080, 1920, 0);
        editingManager = new FNEditingManager();
        editingManager.setOnEditingProcessListener(exportListener);
        videoAdapter = new ClipListAdapter(getActivity(), videoItems);
        textAdapter = new FileListAdapter2(getActivity(), textItems, editType);
        imageAdapter = new VideoFileListAdapter(getActivity(), imageItems, editType);
        drawLineAdapter = new ModeFileListAdapter(getActivity(), drawLineItems, editType);
        audioAdapter = new FileListAdapter(getActivity(), audioItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The layout is scaled through previewRenderer before any view is looked up.
        View root = inflater.inflate(LayoutRes.mc_fragment_editing, container, false);
        previewRenderer.scaleViewTree(root);

        exportProgressView = (FNCircleProgress) root.findViewById(IdRes.edit_fragment_progress);
        videoView = (FNVideoView) root.findViewById(IdRes.edit_fragment_fnvv);
        photoView = (FNPhotoView) root.findViewById(IdRes.edit_fragment_fnpv);
        drawView = (FNDrawView) root.findViewById(IdRes.edit_fragment_draw_view);

        // FNFunction supplies the panel's views from root; each field below is read from it once
        // here.
        functionPanel = FNFunction.getInstance(root);
        functionPanel.getFunctionLl();
        functionPanel.getFunctionInformationPlayerControlLl();

        infoControlLayout = functionPanel.getFunctionInformationControlLl();
        playPauseButton = functionPanel.getFunctionInformationImgPlayPause();
        playBar = functionPanel.getFunctionInformationPlayBar();
        rangeSeekBar = functionPanel.getFunctionInformationRangeSeekBar();
        functionGrid = functionPanel.getFunctionInformationGridview();
        thicknessPreview = functionPanel.getFunctionInformationThicknessPreview();
        thicknessSeekBar = functionPanel.getFunctionInformationThickness();
        colorBarLayout = functionPanel.getFunctionInformationColorBarBorderLl();
        colorBarPreview = functionPanel.getFunctionInformationColorBarPreview();
        colorBar = functionPanel.getFunctionInformationColorBar();
        typefacePicker = functionPanel.getFunctionInformationTypefacePicker();
        maskImage = functionPanel.getFunctionInformationMask();

        functionControlLayout = functionPanel.getFunctionControlLl();
        previewLayout = functionPanel.getFunctionControlHsPreviewLl();
        videoEditLayout = functionPanel.getFunctionControlHsVideoEditingLl();
        photoEditLayout = functionPanel.getFunctionControlHsPhotoEditingLl();
        textLayout = functionPanel.getFunctionControlHsTextLl();
        drawLineLayout = functionPanel.getFunctionControlHsDrawLineLl();

        // Five grid columns in landscape, four otherwise.
        functionGrid.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 4);
        // Picker range 0 to typefaceNames.length - 1, which typefaceListener uses to index
        // typefaces.
        typefacePicker.setMinValue(0);
        typefacePicker.setMaxValue(typefaceNames.length - 1);
        typefacePicker.setItemTextSize(50);
        typefacePicker.setItemTextColor(0xffffff00);
        typefacePicker.setSelection(0);
        typefacePicker.setDisplayedValues(typefaceNames);

        // Listeners are attached before the first refreshView so the views report to this fragment
        // from the start.
        videoView.setOnVideoViewListener(videoViewListener);
        photoView.setOnPhotoViewListener(photoViewListener);
        drawView.setOnDrawViewListener(drawViewListener);
        playPauseButton.setOnClickListener(clickListener);
        playBar.setOnRangeSeekBarListener(playBarListener);
        rangeSeekBar.setOnHorizontalRangeSeekBarListener(rangeSeekListener);
        thicknessSeekBar.setOnSeekBarChangeListener(thicknessListener);
        colorBar.setOnColorChangeListener(colorListener);
        typefacePicker.setOnValueChangedListener(typefaceListener);
        videoAdapter.setOnItemActionListener(videoAdapterListener);
        textAdapter.setOnItemActionListener(textAdapterListener);
        imageAdapter.setListener(imageAdapterListener);
        drawLineAdapter.setListener(drawLineAdapterListener);
        audioAdapter.setListener(audioAdapterListener);

        // The same clickListener serves panel items and play/pause.
        functionPanel.setOnClickListener(clickListener);

        // Builds the player and overlays from the static lists for the status openEditor set.
        refreshView(true);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops playback when the fragment leaves the foreground; the clips stay loaded.
        if (videoView != null)
            videoView.pause();
    }

    @Override
    public void onDestroyView() {
        if (functionGrid != null)
            functionGrid.setAdapter(null);
        // The adapter is detached before the view is destroyed, so the grid holds no reference to
        // it. The clips' players are released with the view.
        if (videoView != null)
            videoView.clear();
        super.onDestroyView();
    }

    /**
     * Rebuilds the whole action bar: left goes back, the middle button cancels the pending edit,
     * and the right one confirms it or, in preview and photo modes, saves. refreshActionBar passes
     * 0 and null for a button when there is nothing to cancel or confirm.
     */
    private void setupActionBar(String title, int left, int middle, int right, String middleString, String rightString) {
        getActionBar().hideAllItems();
        getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().show();
        getActionBar().setTitleAndMsg(title, null);
        // The left button calls goBack in every mode.
        getActionBar().setLeftIcon(left, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        getActionBar().setIcon2(middle, middleString, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears dirty and calls refreshView(false); the mode's setup method then
                // reloads the pending fields from the selected clip, which drops the unconfirmed
                // values.
                switch(status)
                {
                    case STATUS_TEXT:
                    case STATUS_IMAGE:
                    case STATUS_VIDEO_EDITING:
                    case STATUS_AUDIO:
                        dirty = false;
                        refreshView(false);
                        break;
                    case STATUS_DRAW_LINE:
                        dirty = false;

                        // Cancelling a new line rebuilds drawView from allItems, which does not
                        // yet hold that line, so its view is dropped; the selection then moves to
                        // the last stored line, or -1 when there are none.
                        if(drawingNewLine) {
                            drawView.removeAllViews();
                            drawView.clearAll();

                            for(int i=0; i<allItems.size();i++) {
                                Clip tmpClip = allItems.get(i);
                                if(tmpClip != null) {
                                    if(tmpClip instanceof TextClip) {
                                        drawView.addTextAndRefresh((TextClip) tmpClip);
                                    } else if(tmpClip instanceof ImageClip) {
                                        drawView.addImageAndRefresh((ImageClip) tmpClip);
                                    } else if(tmpClip instanceof DrawClip) {
                                        drawView.addShape((DrawClip) tmpClip);
                                    }
                                }
                            }

                            selectedIndex = drawLineItems.size() - 1;
                        }

                        drawingNewLine = false;
                        refreshView(false);
                        break;
                }
            }
        });
        getActionBar().setIcon1(right, rightString, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm copies the pending fields onto the clip selected for the mode, clears
                // dirty, refreshes and shows a short toast. Preview and photo modes open the save
                // dialog instead, unless an export is running.
                switch (status) {
                    case STATUS_PREVIEW:
                        if(!exporting)
                            showSaveDialog();
                        break;
                    case STATUS_VIDEO_EDITING:
                        dirty = false;
                        selectedVideo.setStartTime(startTime);
                        selectedVideo.setEndTime(endTime);
                        selectedVideo.setLayer(layer);
                        selectedVideo.setMute(muted);
                        // removeExpiredItems rechecks overlays against the summed original
                        // durations of videoItems.
                        removeExpiredItems();
                        refreshView(false);
                        ToastHelper.showToast(getContext(), getString(StringRes.fn_toast_editing_video), 1000).show();
                        break;
                    case STATUS_TEXT:
                        dirty = false;
                        // Every pending value, including position, rotation and scale from
                        // drawView gestures, is written to the text clip.
                        selectedText.setText(textContent);
                        selectedText.setTextColor(textColor);
                        selectedText.setTypeface(textTypeface);
                        selectedText.setStartTime(startTime);
                        selectedText.setEndTime(endTime);
                        selectedText.setLayer(layer);
                        selectedText.setPositionX(offsetX);
                        selectedText.setPositionY(offsetY);
                        selectedText.setRotate(rotation);
                        selectedText.setScale(scale);
                        refreshView(false);
                        ToastHelper.showToast(getContext(), getString(StringRes.fn_toast_text), 1000).show();
                        break;
                    case STATUS_IMAGE:
                        dirty = false;
                        selectedImage.setStartTime(startTime);
                        selectedImage.setEndTime(endTime);
                        selectedImage.setLayer(layer);
                        selectedImage.setPositionX(offsetX);
                        selectedImage.setPositionY(offsetY);
                        selectedImage.setRotate(rotation);
                        selectedImage.setScale(scale);
                        refreshView(false);
                        ToastHelper.showToast(getContext(), getString(StringRes.fn_toast_image), 1000).show();
                        break;
                    case STATUS_PHOTO_EDITING:
                        if(!exporting)
                            showSaveDialog();
                        break;
                    case STATUS_DRAW_LINE:
                        dirty = false;
                        selectedDrawLine.setStartTime(startTime);
                        selectedDrawLine.setEndTime(endTime);
                        selectedDrawLine.setLayer(layer);
                        selectedDrawLine.setPositionX(offsetX);
                        // Lines take range, layer, position, colour and thickness; rotation and
                        // scale are not written.
                        selectedDrawLine.setPositionY(offsetY);
                        // lineColor and lineThickness come from applyEditState and the colour
                        // and thickness bars.
                        selectedDrawLine.setDrawLineColor(lineColor);
                        selectedDrawLine.setDrawLineThickness(lineThickness);

                        // A new line is stored only if something was drawn. Either way drawView is
                        // rebuilt from allItems, which drops the view of an empty new line, and
                        // the selection moves to the last line in drawLineItems.
                        if(drawingNewLine) {
                            if(selectedDrawLine.hasDrawing()) {
                                drawLineItems.add(selectedDrawLine);
                                allItems.add(selectedDrawLine);
                            }

                            drawView.removeAllViews();
                            drawView.clearAll();

                            for(int i=0; i<allItems.size();i++) {
                                Clip tmpClip = allItems.get(i);
                                if(tmpClip != null) {
                                    if(tmpClip instanceof TextClip) {
                                        drawView.addTextAndRefresh((TextClip) tmpClip);
                                    } else if(tmpClip instanceof ImageClip) {
                                        drawView.addImageAndRefresh((ImageClip) tmpClip);
                                    } else if(tmpClip instanceof DrawClip) {
                                        drawView.addShape((DrawClip) tmpClip);
                                    }
                                }
                            }

                            selectedIndex = drawLineItems.size() - 1;
                        }

                        drawingNewLine = false;
                        refreshView(false);
                        ToastHelper.showToast(getContext(), getString(StringRes.fn_toast_draw_line), 1000).show();
                        break;
                    case STATUS_AUDIO:
                        dirty = false;
                        selectedAudio.setStartTime(startTime);
                        selectedAudio.setEndTime(endTime);
                        selectedAudio.setLayer(layer);
                        refreshView(false);
                        ToastHelper.showToast(getContext(), getString(StringRes.fn_toast_music), 1000).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void goBack() {
        // Back from a top-level mode, preview for video or photo editing for photo, asks to
        // discard the project. From a sub-mode it returns to the top-level mode and rebuilds the
        // layout. With any other editType back does nothing.
        if (editType == EditingType.VIDEO_EDITING && status == EditingStatus.STATUS_PREVIEW) {
            showDiscardDialog();
        } else if (editType == EditingType.PHOTO_EDITING && status == EditingStatus.STATUS_PHOTO_EDITING) {
            showDiscardDialog();
        } else {
            if(editType == EditingType.VIDEO_EDITING) {
                status = EditingStatus.STATUS_PREVIEW;
            } else if(editType == EditingType.PHOTO_EDITING) {
                status = EditingStatus.STATUS_PHOTO_EDITING;
            } else {
                return;
            }

            // Leaving a sub-mode drops any pending edit: dirty is cleared and the fields are not
            // written anywhere.
            dirty = false;
            selectedIndex = -1;
            refreshView(true);
        }
    }

    /**
     * One-button dialog that cannot be cancelled; used for the export failure message.
     */
    private void showMessageDialog(String title, String positiveMessage) {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(positiveMessage);
        dialog.setCancelable(false);
        dialog.setNeutralButton(getString(StringRes.fn_dialog_save_btn_ok), null, true);
        dialog.show();
    }

    /**
     * isNewText true creates a new text clip from the entry; false only changes the pending
     * textContent for the selected clip.
     */
    private void showTextEditDialog(String textString, boolean isNewText) {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(isNewText ? StringRes.fn_dialog_text_add_title : StringRes.fn_dialog_text_change_title));
        dialog.setCancelable(false);

        View content = LayoutInflater.from(getActivity()).inflate(LayoutRes.mc_dialog_editing_text, null);
        final EditText editText = (EditText) content.findViewById(IdRes.ed_text);
        // Edit mode pre-fills the entry with textString; a new text starts empty.
        editText.setText(isNewText ? null : textString);
        dialog.setView(content);

        dialog.setPositiveButton(getString(StringRes.fn_dialog_text_add_change_btn_ok), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                if(isNewText) {
                    // A blank or whitespace-only entry becomes the default text string; otherwise
                    // the entry is kept untrimmed. The clip spans 0 to the shorter of
                    // totalDuration and the scrollable time and starts yellow and monospace.
                    TextClip newText = new TextClip((editText.getText().toString().trim().equals("") ? getString(StringRes.fn_dialog_text_default) : editText.getText().toString()),
                            0, (int) (totalDuration <= rangeSeekBar.getScrollableTime() ? totalDuration : rangeSeekBar.getScrollableTime()), getContext().getResources().getDimensionPixelOffset(DimenRes.mc_editing_add_text),
                            Color.YELLOW,
                            Typeface.MONOSPACE, 200, 200);
                    textItems.add(newText);
                    allItems.add(newText);
                    drawView.addTextAndRefresh(newText);
                    // The new text enters both lists and drawView and becomes the selection, so
                    // the text panel opens on it.
                    selectedIndex = textItems.size() - 1;
                    refreshView(false);
                } else {
                    // Only a real change updates the pending text and marks the edit dirty;
                    // confirm writes it to selectedText.
                    if(!textContent.equals(editText.getText().toString())) {
                        textContent = editText.getText().toString();
                        drawView.setText(textContent);
                        dirty = true;
                        refreshActionBar();
                    }
                }
            }
        }, true);
        dialog.setNegativeButton(getString(StringRes.fn_dialog_text_add_change_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Creates the editor, sets editType and status, and appends the source clips to the static
     * lists, which keep whatever they already held. VideoClip, ImageSource, ImageClip and
     * TrimmedVideo items go to their type list and to allItems; null items and other types are
     * skipped.
     */
    public static void openEditor(ArrayList<Clip> source, EditingType editType, EditingStatus status, boolean addToStack) {
        EditingFragment fragment = new EditingFragment();
        fragment.editType = editType;
        fragment.status = status;

        if(source != null) {
            for(int i=0; i<source.size(); i++) {
                Clip tmp = source.get(i);
                if(tmp != null) {
                    if(tmp instanceof VideoClip) {
                        videoItems.add((VideoClip) tmp);
                        allItems.add(tmp);
                    } else if(tmp instanceof ImageSource) {
                        photoItems.add((ImageSource) tmp);
                        allItems.add(tmp);
                    } else if(tmp instanceof ImageClip) {
                        imageItems.add((ImageClip) tmp);
                        allItems.add(tmp);
                    } else if(tmp instanceof TrimmedVideo) {
                        audioItems.add((TrimmedVideo) tmp);
                        allItems.add(tmp);
                    }
                }
            }

            // Sub-modes select the last item of their list, the one appended last; top-level modes
            // start at -1. When source is null, or the mode has no rule here, selectedIndex keeps
            // its default of 0.
            if(fragment.editType == EditingType.VIDEO_EDITING) {
                if(fragment.status != EditingStatus.STATUS_PREVIEW) {
                    if (fragment.status == EditingStatus.STATUS_VIDEO_EDITING)
                        fragment.selectedIndex = videoItems.size() - 1;
                    else if (fragment.status == EditingStatus.STATUS_IMAGE)
                        fragment.selectedIndex = imageItems.size() - 1;
                    else if (fragment.status == EditingStatus.STATUS_AUDIO)
                        fragment.selectedIndex = audioItems.size() - 1;
                } else {
                    fragment.selectedIndex = -1;
                }
            } else if(fragment.editType == EditingType.PHOTO_EDITING) {
                if(fragment.status != EditingStatus.STATUS_PHOTO_EDITING) {
                    if(fragment.status == EditingStatus.STATUS_IMAGE)
                        fragment.selectedIndex = imageItems.size() - 1;
                } else {
                    fragment.selectedIndex = -1;
                }
            }
        }

        // FragmentNavigator.replace shows the fragment, with addToStack passed through.
        FragmentNavigator.replace(fragment, addToStack);
    }

    /**
     * Sets every pending field at once, so each setup method fully replaces the previous values.
     * Callers pass 0 for unused colour and thickness, and scale 1 when nothing is selected.
     */
    private void applyEditState(boolean muted, String textContent, int textColor, Typeface textTypeface, int lineColor, int lineThickness, int startTime, int endTime, int layer, float offsetX, float offsetY, float rotation, float scale) {
        this.muted = muted;
        this.textContent = textContent;
        this.textColor = textColor;
        this.textTypeface = textTypeface;
        this.lineColor = lineColor;
        this.lineThickness = lineThickness;
        this.startTime = startTime;
        this.endTime = endTime;
        this.layer = layer;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotation = rotation;
        this.scale = scale;
    }

    /**
     * newLayout true rebuilds the player or photo view and the overlays from allItems before the
     * mode setup; false keeps the loaded views and only reapplies panels, selection and pending
     * values.
     */
    private void refreshView(boolean newLayout) {
        if(newLayout && editType == EditingType.VIDEO_EDITING) {
            layoutVideoItems();
        } else if(newLayout && editType == EditingType.PHOTO_EDITING) {
            layoutPhotoItems();
        }

        switch (status) {
            case STATUS_PREVIEW:
                setupPreviewMode();
                break;
            case STATUS_VIDEO_EDITING:
                setupVideoMode();
                break;
            case STATUS_TEXT:
                setupTextMode();
                break;
            case STATUS_IMAGE:
                setupImageMode();
                break;
            case STATUS_PHOTO_EDITING:
                setupPhotoMode();
                break;
            case STATUS_DRAW_LINE:
                setupDrawLineMode();
                break;
            case STATUS_AUDIO:
                setupAudioMode();
                break;
            default:
                break;
        }
    }

    /**
     * Maps resolution keys to display strings: high, medium and low get localized names and any
     * other key leaves its slot null. A null list returns null.
     */
    private String[] getResolutionNames(ArrayList<String> resolutions) {
        String[] names = null;

        if(resolutions != null) {
            names = new String[resolutions.size()];

            for(int index = 0; index < resolutions.size(); index++)
            {
                String getResolution = resolutions.get(index);
                if(getResolution.equals("high")) {
                    names[index] = this.getContext().getString(StringRes.fn_editing_item_resolution_high);
                } else if(getResolution.equals("medium")) {
                    names[index] = this.getContext().getString(StringRes.fn_editing_item_resolution_medium);
                } else if(getResolution.equals("low")) {
                    names[index] = this.getContext().getString(StringRes.fn_editing_item_resolution_low);
                }
            }
        }

        return names;
    }

    /**
     * Action bar per mode. With no pending edit the sub-modes show only back; with one they add
     * cancel and confirm. Photo editing shows save when clean, and preview always shows save.
     */
    private void refreshActionBar() {
        switch (status) {
            case STATUS_PREVIEW:
                setupActionBar(getString(StringRes.fn_action_bar_preview_title), DrawableIds.mc_editing_btn_actionbar_back, 0, DrawableIds.mc_editing_btn_actionbar_save, null, getString(StringRes.fn_action_bar_save));
                break;
            case STATUS_VIDEO_EDITING:
                setupActionBar(getString(StringRes.fn_action_bar_video_editing_title), DrawableIds.mc_editing_btn_actionbar_back, dirty ? DrawableIds.mc_editing_btn_actionbar_cancel : 0, dirty ? DrawableIds.mc_editing_btn_actionbar_determine : 0, dirty ? getString(StringRes.fn_action_bar_cancel) : null, dirty ? getString(StringRes.fn_action_bar_success) : null);
                break;
            case STATUS_TEXT:
                setupActionBar(getString(StringRes.fn_action_bar_text_title), DrawableIds.mc_editing_btn_actionbar_back, dirty ? DrawableIds.mc_editing_btn_actionbar_cancel : 0, dirty ? DrawableIds.mc_editing_btn_actionbar_determine : 0, dirty ? getString(StringRes.fn_action_bar_cancel) : null, dirty ? getString(StringRes.fn_action_bar_success) : null);
                break;
            case STATUS_IMAGE:
                setupActionBar(getString(StringRes.fn_action_bar_image_title), DrawableIds.mc_editing_btn_actionbar_back, dirty ? DrawableIds.mc_editing_btn_actionbar_cancel : 0, dirty ? DrawableIds.mc_editing_btn_actionbar_determine : 0, dirty ? getString(StringRes.fn_action_bar_cancel) : null, dirty ? getString(StringRes.fn_action_bar_success) : null);
                break;
            case STATUS_PHOTO_EDITING:
                setupActionBar(getString(StringRes.fn_action_bar_photo_editing_title), DrawableIds.mc_editing_btn_actionbar_back, dirty ? DrawableIds.mc_editing_btn_actionbar_cancel : 0, dirty ? DrawableIds.mc_editing_btn_actionbar_determine : DrawableIds.mc_editing_btn_actionbar_save, dirty ? getString(StringRes.fn_action_bar_cancel) : null, dirty ? getString(StringRes.fn_action_bar_success) : getString(StringRes.fn_action_bar_save));
                break;
            case STATUS_DRAW_LINE:
                setupActionBar(getString(StringRes.fn_action_bar_draw_line_title), DrawableIds.mc_editing_btn_actionbar_back, dirty ? DrawableIds.mc_editing_btn_actionbar_cancel : 0, dirty ? DrawableIds.mc_editing_btn_actionbar_determine : 0, dirty ? getString(StringRes.fn_action_bar_cancel) : null, dirty ? getString(StringRes.fn_action_bar_success) : null);
                break;
            case STATUS_AUDIO:
                setupActionBar(getString(StringRes.fn_action_bar_music_title), DrawableIds.mc_editing_btn_actionbar_back, dirty ? DrawableIds.mc_editing_btn_actionbar_cancel : 0, dirty ? DrawableIds.mc_editing_btn_actionbar_determine : 0, dirty ? getString(StringRes.fn_action_bar_cancel) : null, dirty ? getString(StringRes.fn_action_bar_success) : null);
                break;
            default:
                break;
        }
    }

    /**
     * Clamps overlays to the summed original duration of all videos. With videos of 10000 and 8000
     * (total 18000), a text from 20000 to 25000 is removed, and an image from 15000 to 22000
     * becomes 15000 to 18000 on layer 0.
     */
    private void removeExpiredItems() {
        int duration = 0;

        for (int i = 0; i < videoItems.size(); i++) {
            duration += videoItems.get(i).getOriginalDuration();
        }

        // After a removal i is decremented, because the next item shifts into the current slot and
        // would otherwise be skipped.
        for(int i=0; i<allItems.size(); i++) {
            if (allItems.get(i) instanceof TextClip) {
                if (allItems.get(i).getStartTime() > duration) {
                    textItems.remove(allItems.get(i));
                    allItems.remove(allItems.get(i));
                    i--;
                } else if (allItems.get(i).getEndTime() > duration) {
                    // A clip running past the total keeps its start, ends at the total and moves
                    // to layer 0.
                    allItems.get(i).setLayer(0);
                    allItems.get(i).setEndTime(duration);
                }
            } else if (allItems.get(i) instanceof ImageClip) {
                if (allItems.get(i).getStartTime() > duration) {
                    imageItems.remove(allItems.get(i));
                    allItems.remove(allItems.get(i));
                    i--;
                } else if (allItems.get(i).getEndTime() > duration) {
                    allItems.get(i).setLayer(0);
                    allItems.get(i).setEndTime(duration);
                }
            } else if (allItems.get(i) instanceof DrawClip) {
                if (allItems.get(i).getStartTime() > duration) {
                    drawLineItems.remove(allItems.get(i));
                    allItems.remove(allItems.get(i));
                    i--;
                } else if (allItems.get(i).getEndTime() > duration) {
                    allItems.get(i).setLayer(0);
                    allItems.get(i).setEndTime(duration);
                }
            }
        }
    }

    /**
     * Both buttons return to pen mode and hide the eraser mask; only the positive one clears the
     * selected line's drawing.
     */
    private void showClearDrawLineDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_draw_line_clear_title));
        dialog.setMessage(getString(StringRes.fn_dialog_draw_line_clear_message));
        dialog.setPositiveButton(getString(StringRes.fn_dialog_draw_line_clear_btn_clear), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                selectedDrawLine.clearDrawing();
                functionPanel.findItemView(IdRes.mc_function_draw_line_paint).setImgRes(DrawableIds.mc_editing_function_draw_line_paint_pressed);
                functionPanel.findItemView(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableIds.mc_editing_function_draw_line_eraser);
                functionPanel.findItemView(IdRes.mc_function_draw_line_clear).setImgRes(DrawableIds.mc_editing_function_draw_line_clear);
                maskImage.setVisibility(View.GONE);
                selectedDrawLine.setPenMode();
            }
        }, true);
        dialog.setNegativeButton(getString(StringRes.fn_dialog_draw_line_clear_btn_cancel), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                functionPanel.findItemView(IdRes.mc_function_draw_line_paint).setImgRes(DrawableIds.mc_editing_function_draw_line_paint_pressed);
                functionPanel.findItemView(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableIds.mc_editing_function_draw_line_eraser);
                functionPanel.findItemView(IdRes.mc_function_draw_line_clear).setImgRes(DrawableIds.mc_editing_function_draw_line_clear);
                maskImage.setVisibility(View.GONE);
                selectedDrawLine.setPenMode();
            }
        }, true);
        dialog.show();
    }

    /**
     * Discard empties every static list, ending the project, then opens FolderLaunchFragment.
     */
    private void showDiscardDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_give_up_operation_title));
        dialog.setMessage(getString(StringRes.fn_dialog_give_up_operation_message));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(StringRes.fn_dialog_give_up_operation_btn_ok), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                videoItems.clear();
                photoItems.clear();
                textItems.clear();
                imageItems.clear();
                drawLineItems.clear();
                audioItems.clear();
                allItems.clear();
                FolderLaunchFragment.open(getContext(), false, true);
            }
        }, true);
        dialog.setNegativeButton(getString(StringRes.fn_dialog_give_up_operation_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Each pick in the resolution list updates resolutionIndex; the positive button starts the
     * export on a new thread with allItems and the current overlay size, and progress then arrives
     * through exportListener.
     */
    private void showSaveDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_save_title));
        dialog.setCancelable(false);
        dialog.setSingleChoice(getResolutionNames(editingManager.getResolutionSupportList()), resolutionIndex, new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                resolutionIndex = which;
            }
        }, false);
        dialog.setPositiveButton(getString(StringRes.fn_dialog_save_btn_ok), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // exportPath is assigned on this thread when startEditing returns.
                        exportPath = editingManager.startEditing(editType, allItems, resolutionIndex, AppContext.editingDir, AppContext.defaultWidth, AppContext.defaultHeight);
                    }
                })).start();
            }
        }, true);
        dialog.setNegativeButton(getString(StringRes.fn_dialog_save_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Share reads exportPath, which is set when startEditing returns.
     */
    private void showShareDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_share_title));
        dialog.setMessage(getString(StringRes.fn_dialog_share_message));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(StringRes.fn_dialog_share_btn_share), new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog dlg, int which) {
                // Shares the exported file through FileManager.
                FileInfo shareInfo = new FileInfo(new File(exportPath));
                FileManager.getInstance().shareFiles(getActivity(), shareInfo);
            }
        }, true);
        dialog.setNegativeButton(getString(StringRes.fn_dialog_share_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Shown when the user tries to delete the only video; it has a single OK button.
     */
    private void showDeleteVideoWarning() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(StringRes.fn_dialog_delete_video_warning_title);
        dialog.setMessage(StringRes.fn_dialog_delete_video_warning_message);
        dialog.setNeutralButton(getString(StringRes.fn_dialog_delete_video_warning_btn_ok), null, true);
        dialog.show();
    }

    /**
     * Photo relayout: clears the photo and overlay views, resets dirty, then adds items in
     * allItems order.
     */
    private void layoutPhotoItems() {
        photoView.removeAllViews();
        drawView.removeAllViews();
        drawView.clearAll();
        dirty = false;

        for(int i=0; i<allItems.size(); i++) {
            // ImageSource items go to photoView as the base photo; overlays go to drawView.
            if(allItems.get(i) instanceof ImageSource) {
                photoView.setPhoto((ImageSource) allItems.get(i));
            } else if (allItems.get(i) instanceof TextClip) {
                drawView.addTextAndRefresh((TextClip) allItems.get(i));
            } else if (allItems.get(i) instanceof ImageClip) {
                drawView.addImageAndRefresh((ImageClip) allItems.get(i));
            } else if (allItems.get(i) instanceof DrawClip) {
                drawView.addShape((DrawClip) allItems.get(i));
            }
        }
    }

    /**
     * Video relayout: clears the player and overlays, re-adds every clip in allItems order and
     * recomputes totalDuration from getOriginalDuration, so clips of 10000 and 8000 give 18000
     * whatever their trims.
     */
    private void layoutVideoItems() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clear();
        drawView.clearAll();
        dirty = false;
        totalDuration = 0;

        for(int i=0; i<allItems.size(); i++) {
            if(allItems.get(i) instanceof VideoClip) {
                videoView.addVideoClip((VideoClip) allItems.get(i));
                totalDuration += ((VideoClip) allItems.get(i)).getOriginalDuration();
            } else if (allItems.get(i) instanceof TextClip) {
                drawView.addTextAndRefresh((TextClip) allItems.get(i));
            } else if (allItems.get(i) instanceof ImageClip) {
                drawView.addImageAndRefresh((ImageClip) allItems.get(i));
            } else if (allItems.get(i) instanceof DrawClip) {
                drawView.addShape((DrawClip) allItems.get(i));
            } else if (allItems.get(i) instanceof TrimmedVideo) {
                // Audio tracks are loaded into the player alongside the videos.
                videoView.addAudioClip((TrimmedVideo) allItems.get(i));
            }
        }
    }

    /**
     * Audio mode shows the audio list. The player and overlay layer are emptied; with a selection
     * only that audio is loaded, and rangeSeekBar covers its full original length from 0. Leaving
     * needs refreshView(true) to restore video and overlays, which the mode buttons and goBack
     * use.
     */
    private void setupAudioMode() {
        refreshActionBar();
        playPauseButton.setVisibility(View.VISIBLE);
        // playBar shows only with no selection and rangeSeekBar only with one; every timed mode
        // uses this pairing.
        playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
        rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        infoControlLayout.setVisibility(View.VISIBLE);
        functionGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditLayout.setVisibility(View.GONE);
        photoEditLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        functionGrid.setAdapter(audioAdapter);

        videoView.removeAllViews();
        videoView.clear();
        drawView.removeAllViews();
        drawView.clearAll();

        // With nothing selected no audio is loaded, so playBar gets -1 values and the pending
        // fields get defaults.
        if (selectedIndex == -1) {
            // Clearing selectedAudio makes play/pause do nothing in audio mode until a track is
            // chosen.
            selectedAudio = null;
            audioAdapter.setSelectedIndex(selectedIndex);
            playBar.setDuration(-1);
            playBar.setStartTime(-1);
            playBar.setEndTime(-1);
            playBar.setTrackPosition(-1);
            playBar.configureThumbs(true,false);

            applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        } else {
            selectedAudio = audioItems.get(selectedIndex);
            videoView.addAudioClip(selectedAudio);
            videoView.setEditingStatus(status);
            videoView.setTrimEnd(selectedAudio.getEndTime());
            videoView.setTrimStart(selectedAudio.getStartTime());
            audioAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setDuration(selectedAudio.getOriginalDuration());
            rangeSeekBar.setMinTimeLimit(0f);
            rangeSeekBar.setMaxTimeLimit(selectedAudio.getOriginalDuration());
            rangeSeekBar.setStartTime(selectedAudio.getStartTime());
            rangeSeekBar.setEndTime(selectedAudio.getEndTime());
            rangeSeekBar.setXPosition(selectedAudio.getLayer());
            rangeSeekBar.setStatus(false);

            applyEditState(false, null, 0, null, 0, 0, selectedAudio.getStartTime(), selectedAudio.getEndTime(), selectedAudio.getLayer(), 0, 0, 0, 1);
        }
    }

    /**
     * Draw-line mode. For video, no selection shows the whole timeline on playBar at position 0,
     * and a selection trims the player to the line's range and puts rangeSeekBar on it. Photo
     * projects have no timeline, so only the selection and pending fields change.
     */
    private void setupDrawLineMode() {
        refreshActionBar();

        if(editType == EditingType.VIDEO_EDITING) {
            playPauseButton.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            functionGrid.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskImage.setVisibility(View.GONE);
            functionControlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditLayout.setVisibility(View.GONE);
            photoEditLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            functionGrid.setAdapter(drawLineAdapter);

            if (selectedIndex == -1) {
                selectedDrawLine = null;
                // The player is paused and opened to the full timeline so any part can be
                // previewed before a line is chosen.
                videoView.setEditingStatus(status);
                videoView.pause();
                videoView.setTrimEnd((int) totalDuration);
                videoView.setTrimStart(0);
                drawView.selectImage(selectedIndex);
                drawView.selectText(selectedIndex);
                drawLineAdapter.setSelectedIndex(selectedIndex);
                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.configureThumbs(false, true);

                applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);

                // Visibility is set for time 0: only overlays whose start is 0 are shown.
                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
                    }
                }
            } else {
                // selectedIndex must be a valid index into drawLineItems here; an out-of-range
                // value throws IndexOutOfBoundsException.
                selectedDrawLine = drawLineItems.get(selectedIndex);
                videoView.setEditingStatus(status);
                videoView.pause();
                videoView.setTrimEnd(selectedDrawLine.getEndTime());
                videoView.setTrimStart(selectedDrawLine.getStartTime());
                drawView.selectImage(-1);
                drawView.selectText(-1);
                drawLineAdapter.setSelectedIndex(selectedIndex);
                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0f);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedDrawLine.getStartTime());
                rangeSeekBar.setEndTime(selectedDrawLine.getEndTime());
                rangeSeekBar.setXPosition(selectedDrawLine.getLayer());
                rangeSeekBar.setStatus(false);

                // Pending values come from the line, with rotation and scale passed as 0.
                applyEditState(false, null, 0, null, selectedDrawLine.getDrawLineColor(), selectedDrawLine.getDrawLineThickness(), selectedDrawLine.getStartTime(), selectedDrawLine.getEndTime(), selectedDrawLine.getLayer(), selectedDrawLine.getPositionX(), selectedDrawLine.getPositionY(), 0, 0);

                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
                    }
                }

                // The selected line is forced visible after the time-0 pass.
                drawView.setShapeVisible(true, selectedIndex);
            }
        } else if(editType == EditingType.PHOTO_EDITING) {
            playPauseButton.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            functionGrid.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskImage.setVisibility(View.GONE);
            functionControlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditLayout.setVisibility(View.GONE);
            photoEditLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            functionGrid.setAdapter(drawLineAdapter);

            if(selectedIndex == -1) {
                selectedDrawLine = null;
                drawView.selectImage(selectedIndex);
                drawView.selectText(selectedIndex);
                drawLineAdapter.setSelectedIndex(selectedIndex);

                // Photo projects keep no time range, so the pending times are 0.
                applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
            } else {
                selectedDrawLine = drawLineItems.get(selectedIndex);
                drawView.selectImage(-1);
                drawView.selectText(-1);
                drawLineAdapter.setSelectedIndex(selectedIndex);

                applyEditState(false, null, 0, null, selectedDrawLine.getDrawLineColor(), selectedDrawLine.getDrawLineThickness(), selectedDrawLine.getStartTime(), selectedDrawLine.getEndTime(), selectedDrawLine.getLayer(), selectedDrawLine.getPositionX(), selectedDrawLine.getPositionY(), 0, 0);
            }
        }
    }

    /**
     * Image mode follows the draw-line pattern with imageAdapter and imageItems, and also passes
     * the selected image to drawView.updateImageAndRefresh.
     */
    private void setupImageMode() {
        refreshActionBar();

        if(editType == EditingType.VIDEO_EDITING) {
            playPauseButton.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            functionGrid.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskImage.setVisibility(View.GONE);
            functionControlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditLayout.setVisibility(View.GONE);
            photoEditLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            functionGrid.setAdapter(imageAdapter);

            if (selectedIndex == -1) {
                selectedImage = null;
                videoView.setEditingStatus(status);
                videoView.pause();
                videoView.setTrimEnd((int) totalDuration);
                videoView.setTrimStart(0);
                drawView.selectImage(selectedIndex);
                imageAdapter.setSelectedIndex(selectedIndex);
                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.configureThumbs(false, true);

                applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);

                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
                    }
                }
            } else {
                // selectedIndex must be a valid index into imageItems here.
                selectedImage = imageItems.get(selectedIndex);
                videoView.setEditingStatus(status);
                videoView.pause();
                videoView.setTrimEnd(selectedImage.getEndTime());
                videoView.setTrimStart(selectedImage.getStartTime());
                drawView.selectImage(selectedIndex);
                drawView.updateImageAndRefresh(selectedImage);
                imageAdapter.setSelectedIndex(selectedIndex);
                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0f);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedImage.getStartTime());
                rangeSeekBar.setEndTime(selectedImage.getEndTime());
                rangeSeekBar.setXPosition(selectedImage.getLayer());
                rangeSeekBar.setStatus(false);

                applyEditState(false, null, 0, null, 0, 0, selectedImage.getStartTime(), selectedImage.getEndTime(), selectedImage.getLayer(), selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());

                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
                    }
                }

                drawView.setImageVisible(true, selectedIndex);
            }
        } else if(editType == EditingType.PHOTO_EDITING) {
            playPauseButton.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            functionGrid.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskImage.setVisibility(View.GONE);
            functionControlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditLayout.setVisibility(View.GONE);
            photoEditLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);
            functionGrid.setAdapter(imageAdapter);

            if(selectedIndex == -1) {
                selectedImage = null;
                drawView.selectImage(selectedIndex);
                imageAdapter.setSelectedIndex(selectedIndex);

                applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
            } else {
                selectedImage = imageItems.get(selectedIndex);
                drawView.selectImage(selectedIndex);
                drawView.updateImageAndRefresh(selectedImage);
                imageAdapter.setSelectedIndex(selectedIndex);

                applyEditState(false, null, 0, null, 0, 0, selectedImage.getStartTime(), selectedImage.getEndTime(), selectedImage.getLayer(), selectedImage.getPositionX(), selectedImage.getPositionY(), selectedImage.getRotate(), selectedImage.getScale());
            }
        }
    }

    /**
     * Top-level photo mode: only the photo editing panel shows and no overlay is selected; the
     * pending fields are not reset here.
     */
    private void setupPhotoMode(){
        refreshActionBar();
        playPauseButton.setVisibility(View.GONE);
        playBar.setVisibility(View.GONE);
        rangeSeekBar.setVisibility(View.GONE);
        infoControlLayout.setVisibility(View.GONE);
        functionGrid.setVisibility(View.GONE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditLayout.setVisibility(View.GONE);
        photoEditLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        drawView.selectImage(-1);
        drawView.selectText(-1);
    }

    /**
     * Top-level video mode: playBar spans the whole timeline with playback paused and no overlay
     * selected.
     */
    private void setupPreviewMode() {
        refreshActionBar();
        playPauseButton.setVisibility(View.VISIBLE);
        playBar.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.GONE);
        infoControlLayout.setVisibility(View.GONE);
        functionGrid.setVisibility(View.GONE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
        videoEditLayout.setVisibility(View.GONE);
        photoEditLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        // The player is given the status, paused and trimmed to the whole timeline, so preview
        // plays every clip from 0.
        videoView.setEditingStatus(status);
        videoView.pause();
        videoView.setTrimEnd((int) totalDuration);
        videoView.setTrimStart(0);
        drawView.selectImage(-1);
        drawView.selectText(-1);
        playBar.setDuration(totalDuration);
        playBar.setStartTime(0);
        playBar.setEndTime(totalDuration);
        playBar.setTrackPosition(0);
        playBar.configureThumbs(false, true);

        // The pending fields span the full timeline; nothing is confirmed from this mode.
        applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);

        // Visibility is set for time 0: only overlays starting at 0 are shown.
        for(int index = 0; index < allItems.size(); index++) {
            if (allItems.get(index) instanceof TextClip) {
                drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
            } else if (allItems.get(index) instanceof ImageClip) {
                drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
            } else if (allItems.get(index) instanceof DrawClip) {
                drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
            }
        }
    }

    /**
     * Text mode follows the image pattern with textAdapter and textItems, and also shows the style
     * panel and resets the colour and typeface icons while a text is selected.
     */
    private void setupTextMode() {
        refreshActionBar();

        if(editType == EditingType.VIDEO_EDITING) {
            playPauseButton.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            functionGrid.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskImage.setVisibility(View.GONE);
            functionControlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditLayout.setVisibility(View.GONE);
            photoEditLayout.setVisibility(View.GONE);
            // The text style panel appears only while a text is selected.
            textLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            drawLineLayout.setVisibility(View.GONE);
            functionGrid.setAdapter(textAdapter);

            if (selectedIndex == -1) {
                selectedText = null;
                videoView.setEditingStatus(status);
                videoView.pause();
                videoView.setTrimEnd((int) totalDuration);
                videoView.setTrimStart(0);
                drawView.selectText(selectedIndex);
                textAdapter.setSelectedPosition(selectedIndex);
                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.configureThumbs(false, true);

                applyEditState(false, null, 0, null, 0, 0, 0, (int) totalDuration, 0, 0, 0, 0, 1);

                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
                    }
                }
            } else {
                selectedText = textItems.get(selectedIndex);
                videoView.setEditingStatus(status);
                videoView.pause();
                videoView.setTrimEnd(selectedText.getEndTime());
                videoView.setTrimStart(selectedText.getStartTime());
                drawView.selectText(selectedIndex);
                drawView.updateTextAndRefresh(selectedText);
                textAdapter.setSelectedPosition(selectedIndex);
                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0f);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedText.getStartTime());
                rangeSeekBar.setEndTime(selectedText.getEndTime());
                rangeSeekBar.setXPosition(selectedText.getLayer());
                rangeSeekBar.setStatus(false);
                // The pending text, colour and typeface come from the clip, so the pickers edit
                // from its current style.
                applyEditState(false, selectedText.getText(), selectedText.getTextColor(), selectedText.getTypeface(), 0, 0, selectedText.getStartTime(), selectedText.getEndTime(), selectedText.getLayer(), selectedText.getPositionX(), selectedText.getPositionY(), selectedText.getRotate(), selectedText.getScale());
                functionPanel.findItemView(IdRes.mc_function_text_color).setImgRes(DrawableIds.mc_editing_function_text_color);
                functionPanel.findItemView(IdRes.mc_function_text_typeface).setImgRes(DrawableIds.mc_editing_function_text_typeface);

                for(int index = 0; index < allItems.size(); index++) {
                    if (allItems.get(index) instanceof TextClip) {
                        drawView.setTextVisible(allItems.get(index).getStartTime() == 0, textItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof ImageClip) {
                        drawView.setImageVisible(allItems.get(index).getStartTime() == 0, imageItems.indexOf(allItems.get(index)));
                    } else if (allItems.get(index) instanceof DrawClip) {
                        drawView.setShapeVisible(allItems.get(index).getStartTime() == 0, drawLineItems.indexOf(allItems.get(index)));
                    }
                }

                drawView.setTextVisible(true, selectedIndex);
            }
        } else if(editType == EditingType.PHOTO_EDITING) {
            playPauseButton.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            functionGrid.setVisibility(View.VISIBLE);
            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskImage.setVisibility(View.GONE);
            functionControlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditLayout.setVisibility(View.GONE);
            photoEditLayout.setVisibility(View.GONE);
            textLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            drawLineLayout.setVisibility(View.GONE);
            functionGrid.setAdapter(textAdapter);

            if(selectedIndex == -1) {
                selectedText = null;
                drawView.selectText(selectedIndex);
                textAdapter.setSelectedPosition(selectedIndex);

                applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
            } else {
                selectedText = textItems.get(selectedIndex);
                drawView.selectText(selectedIndex);
                drawView.updateTextAndRefresh(selectedText);
                textAdapter.setSelectedPosition(selectedIndex);

                applyEditState(false, selectedText.getText(), selectedText.getTextColor(), selectedText.getTypeface(), 0, 0, selectedText.getStartTime(), selectedText.getEndTime(), selectedText.getLayer(), selectedText.getPositionX(), selectedText.getPositionY(), selectedText.getRotate(), selectedText.getScale());

                functionPanel.findItemView(IdRes.mc_function_text_color).setImgRes(DrawableIds.mc_editing_function_text_color);
                functionPanel.findItemView(IdRes.mc_function_text_typeface).setImgRes(DrawableIds.mc_editing_function_text_typeface);
            }
        }
    }

    /**
     * Video trim mode: the player holds only the selected clip and the overlay layer is empty.
     * rangeSeekBar spans the clip's original duration with its time limits set to 5000 and 30000,
     * and the mute icon and pending mute follow the clip.
     */
    private void setupVideoMode() {
        refreshActionBar();
        playPauseButton.setVisibility(View.VISIBLE);
        playBar.setVisibility(selectedIndex == -1? View.VISIBLE : View.GONE);
        rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        infoControlLayout.setVisibility(View.VISIBLE);
        functionGrid.setVisibility(View.VISIBLE);
        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskImage.setVisibility(View.GONE);
        functionControlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        photoEditLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);
        functionGrid.setAdapter(videoAdapter);

        // Trim mode previews one clip at a time, so everything loaded is cleared first.
        videoView.removeAllViews();
        videoView.clear();
        drawView.removeAllViews();
        drawView.clearAll();

        if (selectedIndex == -1) {
            // Clearing selectedVideo makes play/pause do nothing in trim mode until a clip is
            // chosen.
            selectedVideo = null;
            videoAdapter.setSelectedPosition(selectedIndex);
            playBar.setDuration(-1);
            playBar.setStartTime(-1);
            playBar.setEndTime(-1);
            playBar.setTrackPosition(-1);
            playBar.configureThumbs(true, false);

            applyEditState(false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        } else {
            selectedVideo = videoItems.get(selectedIndex);
            videoView.addVideoClip(selectedVideo);
            videoView.setEditingStatus(status);
            videoView.setTrimEnd(selectedVideo.getEndTime());
            videoView.setTrimStart(selectedVideo.getStartTime());
            videoView.setMute(selectedVideo.isMute());
            videoAdapter.setSelectedPosition(selectedIndex);
            rangeSeekBar.setDuration(selectedVideo.getOriginalDuration());
            rangeSeekBar.setMinTimeLimit(5000f);
            rangeSeekBar.setMaxTimeLimit(30000f);
            rangeSeekBar.setStartTime(selectedVideo.getStartTime());
            rangeSeekBar.setEndTime(selectedVideo.getEndTime());
            rangeSeekBar.setXPosition(selectedVideo.getLayer());
            rangeSeekBar.setStatus(false);
            // The mute icon follows the clip's stored state, not the pending one.
            functionPanel.findItemView(IdRes.mc_function_mute).setImgRes(selectedVideo.isMute() ? DrawableIds.mc_editing_mute : DrawableIds.mc_editing_unmute);

            applyEditState(selectedVideo.isMute(), null, 0, null, 0, 0, selectedVideo.getStartTime(), selectedVideo.getEndTime(), selectedVideo.getLayer(), 0, 0, 0, 1);
        }
    }

    /**
     * Editor modes. Preview and photo editing are the top-level modes for video and photo
     * projects; the rest are sub-modes reached from the function panel.
     */
    public enum EditingStatus {
        STATUS_PREVIEW,
        STATUS_VIDEO_EDITING,
        STATUS_PHOTO_EDITING,
        STATUS_TEXT,
        STATUS_IMAGE,
        STATUS_DRAW_LINE,
        STATUS_AUDIO
    }
}
