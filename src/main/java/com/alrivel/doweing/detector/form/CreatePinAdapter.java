/*
 * Shows a form made of FormItem rows in a RecyclerView and turns user edits back into those rows.
 * getItemViewType gives each item's enum ordinal as its view type, and onCreateViewHolder inflates
 * and scales the matching layout. onBindViewHolder copies each row's data into its views through
 * one bind method per type. The view holders attach their listeners once; at event time each
 * listener finds its row through getAdapterPosition(), writes the change into that row's data
 * object and reports it to CreatePinListener. The date rows fill the adapter-level fields
 * selectedTimeField and picked* in order: the click, then the date dialog, then the time dialog.
 */
package com.alrivel.doweing.detector.form;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Path;
import android.print.PrintAttributes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.detector.form.row.ClickedInputRow;
import com.alrivel.doweing.detector.form.row.DateRow;
import com.alrivel.doweing.detector.form.row.DropdownRow;
import com.alrivel.doweing.detector.form.row.FormRowData;
import com.alrivel.doweing.detector.form.row.InputParams;
import com.alrivel.doweing.detector.form.row.TitleRow;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNBarChartView;
import com.alrivel.doweing.widget.FNCropRelativeLayout;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The three add-media types share one layout, and their icon and label are set only at creation.
 * This works because RecyclerView reuses a holder only for the same view type.
 */
public class CreatePinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ResponsiveScaler styler;
    /**
     * The loader instance is taken once, when the adapter is built, and is used for every media
     * thumbnail.
     */
    private ImageLoaderManager thumbnailLoader = ImageLoaderManager.getInstance();

    /**
     * The adapter stores this list by reference. Holders write edits straight into its elements,
     * so the caller's list always holds the current form values. Its size is the row count.
     */
    private ArrayList<FormItem> items;

    /**
     * May be null. Every callback site checks it first, so a null listener only drops events; the
     * row data is still updated.
     */
    private CreatePinListener listener;

    /**
     * 0 means the start field and 1 the end field. It is set when a date text is clicked and read
     * later in onTimeSet. It is an adapter field, so all date rows share it.
     */
    private int selectedTimeField;
    /**
     * Set to true on a touch-up on any spinner, and cleared after one selection is handled. It
     * lets onItemSelected tell user choices from selections the code makes.
     */
    private boolean spinnerTouched = false;

    /**
     * These fields hold the date from the date dialog until the time dialog returns, and then the
     * two are combined into one Date.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private int pickedHour;
    private int pickedMinute;

    /**
     * The references are stored as they are. The list is not copied, so later changes to the
     * caller's list must be followed by the usual notify calls.
     */
    public CreatePinAdapter(Context context, ArrayList<FormItem> items, ResponsiveScaler styler, CreatePinListener listener) {
        this.context = context;
        this.items = items;
        this.styler = styler;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The enum ordinal is used as the view type so that onCreateViewHolder can recover the
     * constant with values()[viewType]. Both sides use the same enum, so the mapping stays
     * consistent.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.ordinal();
    }

    /**
     * Every layout is inflated with attachToRoot false, because RecyclerView attaches the row
     * itself. scaleTree is applied to the whole row before the holder looks up its child views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FormItem.ItemType type = FormItem.ItemType.values()[viewType];
        View rowView;

        switch (type) {
            case TYPE_TITLE: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_title, parent, false);

                styler.scaleTree(rowView);
                return new TitleViewHolder(rowView);
            }
            case TYPE_INPUT: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_input, parent, false);

                styler.scaleTree(rowView);
                return new InputViewHolder(rowView);
            }
            case TYPE_CLICKED_INPUT: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_clicked_input, parent, false);

                styler.scaleTree(rowView);
                return new ClickedInputViewHolder(rowView);
            }
            case TYPE_DROPDOWN: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_dropdown, parent, false);

                styler.scaleTree(rowView);
                return new DropdownViewHolder(rowView);
            }
            case TYPE_VOICE: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_voice, parent, false);

                styler.scaleTree(rowView);
                return new VoiceViewHolder(rowView);
            }
            case TYPE_DATE: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_date, parent, false);

                styler.scaleTree(rowView);
                return new DateViewHolder(rowView);
            }
            case TYPE_ADD_VIDEO: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_add_media, parent, false);

                styler.scaleTree(rowView);
                AddMediaViewHolder addVideoViewHolder = new AddMediaViewHolder(rowView);
                // The icon and label are fixed here rather than at bind time. A holder of this
                // view type is never rebound to another type.
                addVideoViewHolder.icon.setImageResource(R.drawable.icon_video);
                addVideoViewHolder.label.setText(context.getString(R.string.title_create_group_pin_add_video));

                return addVideoViewHolder;
            }
            case TYPE_ADD_AUDIO: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_add_media, parent, false);

                styler.scaleTree(rowView);
                AddMediaViewHolder addVideoViewHolder = new AddMediaViewHolder(rowView);
                addVideoViewHolder.icon.setImageResource(R.drawable.icon_video);
                addVideoViewHolder.label.setText(R.string.title_create_group_pin_add_audio);

                return addVideoViewHolder;
            }
            case TYPE_ADD_IMAGE: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_add_media, parent, false);

                styler.scaleTree(rowView);
                AddMediaViewHolder addImageViewHolder = new AddMediaViewHolder(rowView);
                addImageViewHolder.icon.setImageResource(R.drawable.icon_photo);
                addImageViewHolder.label.setText(context.getString(R.string.title_create_group_pin_add_photo));

                return addImageViewHolder;
            }
            case TYPE_MEDIA: {
                rowView = LayoutInflater.from(context).inflate(R.layout.adapter_create_pin_media, parent, false);

                styler.scaleTree(rowView);
                return new MediaViewHolder(rowView);
            }
        }

        // Reached only for a type that has no case above.
        return null;
    }

    /**
     * Each case casts the holder to the class made for the same type in onCreateViewHolder. A
     * mismatch between the two switches would throw ClassCastException. The title type needs no
     * listeners; the others attach fresh ones here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FormItem formItem = items.get(position);
        int viewType = formItem.type.ordinal();
        FormItem.ItemType type = FormItem.ItemType.values()[viewType];

        switch (type) {
            case TYPE_INPUT:
                onBindInputItemViewHolder((InputViewHolder) holder, formItem);
                break;
            case TYPE_CLICKED_INPUT:
                onBindClickInputItemViewHolder((ClickedInputViewHolder) holder, formItem);
                break;
            case TYPE_TITLE:
                onBindTitleItemViewHolder((TitleViewHolder) holder, formItem);
                break;
            case TYPE_DROPDOWN:
                onBindDropdownItemViewHolder((DropdownViewHolder) holder, formItem);
                break;
            case TYPE_DATE:
                onBindDateItemViewHolder((DateViewHolder) holder, formItem);
                break;
            case TYPE_VOICE:
                onBindVoiceViewHolder((VoiceViewHolder) holder, formItem);
                break;
            case TYPE_ADD_VIDEO:
                ((AddMediaViewHolder) holder).root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onAddVideo();
                    }
                });
                break;
            case TYPE_ADD_AUDIO:
                ((AddMediaViewHolder) holder).root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onAddAudio();
                    }
                });
                break;
            case TYPE_ADD_IMAGE:
                ((AddMediaViewHolder) holder).root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onAddImage();
                    }
                });
                break;
            case TYPE_MEDIA:
                // Captured as final so that the delete and click listeners below report the file
                // bound in this call.
                final CachedFile file = formItem.media;
                MediaViewHolder mediaHolder = (MediaViewHolder) holder;

                // When displayImage returns false the bitmap is cleared, so a recycled row does
                // not keep the thumbnail of the item it showed before.
                if (!thumbnailLoader.displayImage(file, mediaHolder.thumbnail)) {
                    mediaHolder.thumbnail.setImageBitmap(null);
                }

                // 顯示影片時長
                if (file instanceof VideoItem) {
                    // The value from getCategoryId is passed to formatDuration. If it is null, the
                    // duration badge is hidden.
                    Integer duration = ((VideoItem) file).getCategoryId();
                    if (duration != null) {
                        mediaHolder.durationText.setText(TimeFormatter.formatDuration(duration));
                        // Both branches set visibility explicitly, because the holder may come
                        // from a video row or from a non-video row.
                        mediaHolder.durationLayout.setVisibility(View.VISIBLE);
                    } else {
                        mediaHolder.durationLayout.setVisibility(View.GONE);
                    }
                } else {
                    mediaHolder.durationLayout.setVisibility(View.GONE);
                }

                // 刪除多媒體
                mediaHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onMediaDelete(file);
                    }
                });

                // 點擊多媒體
                mediaHolder.root.setVisibility(View.VISIBLE);
                mediaHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onMediaClick(file);
                    }
                });

                break;
        }
    }

    /**
     * A null title or subtitle becomes an empty string, so a recycled row never shows stale text.
     * The hint view is hidden whatever the subtitle holds.
     */
    private void onBindTitleItemViewHolder(TitleViewHolder holder, FormItem formItem) {
        applyMargins(holder.container, formItem.margins);
        TitleRow titleRow = (TitleRow) formItem.data;

        holder.titleText.setText(titleRow.title == null ? "" : titleRow.title);
        holder.hintText.setText(titleRow.subtitle == null ? "" : titleRow.subtitle);
        holder.hintText.setVisibility(View.GONE);
    }

    /**
     * setText here also runs the holder's TextWatcher. Binding therefore writes the same text back
     * into the row and calls onInputChanged with it.
     */
    private void onBindInputItemViewHolder(InputViewHolder holder, FormItem formItem) {
        applyMargins(holder.container, formItem.margins);
        InputParams inputParams = (InputParams) formItem.data;

        holder.editText.setText(inputParams.text == null ? "" : inputParams.text);
        holder.editText.setHint(inputParams.hint == null ? "" : inputParams.hint);
        // Tall inputs get a minimum height of 288 px. Other inputs are reset to 0, so a recycled
        // tall row shrinks back.
        holder.editText.setMinHeight(inputParams.tall ? 288 : 0);

        // 字數限制
        holder.lengthText.setVisibility(inputParams.maxLength < 0 ? View.GONE : View.VISIBLE);
        if (inputParams.maxLength > 0) {
            String formatted = String.format(Locale.getDefault(), "%d/%d",
                    inputParams.text.length(), inputParams.maxLength);
            holder.lengthText.setText(formatted);
        }

        // The bottom padding leaves space under the text for the overlaid controls: 100 px for the
        // TTS bar, 80 px for the length counter, and 29 px on each side otherwise.
        if (inputParams.ttsEnabled) {
            holder.editText.setPadding(29, 29, 29, 100);

            holder.ttsContainer.setVisibility(View.VISIBLE);

            // ttsPlaying chooses the stop label and icon while playback runs, and the play label
            // and icon otherwise.
            if (inputParams.ttsPlaying) {
                holder.ttsPlayText.setText(R.string.confirm_stop);
                holder.ttsIcon.setImageResource(R.drawable.ic_basic_media_stop_normal);
            } else {
                holder.ttsPlayText.setText(R.string.confirm_play);
                holder.ttsIcon.setImageResource(R.drawable.ic_basic_play_normal);
            }
        } else {
            if (inputParams.maxLength > 0) {
                holder.editText.setPadding(29, 29, 29, 80);
            } else {
                holder.editText.setPadding(29, 29, 29, 29);
            }

            holder.ttsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With useResId the end icon is shown with the labelRes image and the status text is left as
     * it was. Otherwise the icon is hidden, and the value text is shown with valueRes passed to
     * setTextColor.
     */
    private void onBindClickInputItemViewHolder(ClickedInputViewHolder holder, FormItem formItem) {
        applyMargins(holder.container, formItem.margins);
        ClickedInputRow inputParams = (ClickedInputRow) formItem.data;

        holder.titleText.setText(inputParams.label);

        if (inputParams.useResId) {
            holder.statusText.setTextColor(8);
            holder.endIcon.setVisibility(View.VISIBLE);
            holder.endIcon.setImageResource(inputParams.labelRes);
        } else {
            holder.statusText.setTextColor(0);
            holder.endIcon.setVisibility(View.GONE);
            holder.statusText.setText(inputParams.value);
            holder.statusText.setTextColor(inputParams.valueRes);
        }
    }

    private void onBindVoiceViewHolder(VoiceViewHolder holder, FormItem formItem) {
        // The row data is cast without a type check, so a VoiceRow is required here.
        VoiceRow ViewParams = (VoiceRow) formItem.data;

        applyMargins(holder.container, formItem.margins);

        bindVoice(holder, ViewParams);
    }

    /**
     * setSelection restores the saved index. Any onItemSelected it fires is ignored unless a
     * touch-up has set spinnerTouched, so a rebind does not report a selection the user did not
     * make.
     */
    private void onBindDropdownItemViewHolder(DropdownViewHolder holder, FormItem formItem) {
        applyMargins(holder.container, formItem.margins);
        DropdownRow dropdownParams = (DropdownRow) formItem.data;

        holder.spinner.setAdapter(dropdownParams.adapter);
        holder.spinner.setSelection(dropdownParams.selected);
    }

    /**
     * Both dates are shown with the pattern "yyyy-MM-dd HH:mm". A null date leaves its text view
     * as it was.
     */
    private void onBindDateItemViewHolder(DateViewHolder holder, FormItem formItem) {
        applyMargins(holder.container, formItem.margins);
        DateRow dateParams = (DateRow) formItem.data;

        if (dateParams.startDate != null)
            holder.startTimeText.setText(TimeFormatter.formatMillis(dateParams.startDate.getTime(), "yyyy-MM-dd HH:mm"));
        if (dateParams.endDate != null)
            holder.endTimeText.setText(TimeFormatter.formatMillis(dateParams.endDate.getTime(), "yyyy-MM-dd HH:mm"));
    }

    /**
     * The flag is shared by all dropdown rows, so this changes whether the next selection on any
     * spinner is reported.
     */
    public void setSpinnerTouched(boolean touched) {
        spinnerTouched = touched;
    }

    /**
     * This picks one of four states. Without media: a muted row shows the close icon, the done
     * text and end; any other row shows the microphone and start. With media: a looping row shows
     * the close icon and end with no delete button; any other row shows the play icon, the delete
     * button and start. Both start and end are multiplied by 1000 before formatting, so 12 becomes
     * formatDuration(12000).
     */
    private void bindVoice(VoiceViewHolder holder, VoiceRow row) {
        if (row.media == null) {
            if (row.muted) {
                holder.actionButton.setImageResource(R.drawable.btn_nav_x_close_black);
                holder.doneText.setVisibility(View.VISIBLE);
                holder.durationText.setText(TimeFormatter.formatDuration(row.end * 1000));
            } else {
                holder.actionButton.setImageResource(R.drawable.btn_com_microphone);
                holder.doneText.setVisibility(View.GONE);
                holder.durationText.setText(TimeFormatter.formatDuration(row.start * 1000));
            }
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            if (row.looping) {
                holder.actionButton.setImageResource(R.drawable.btn_nav_x_close_black);
                holder.deleteButton.setVisibility(View.GONE);
                holder.durationText.setText(TimeFormatter.formatDuration(row.end * 1000));
            } else {
                holder.actionButton.setImageResource(R.drawable.btn_com_play_voice_black);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.durationText.setText(TimeFormatter.formatDuration(row.start * 1000));
            }
            holder.doneText.setVisibility(View.GONE);
        }
        // The click handlers disable actionButton before onVoicePlay and onVoiceDone. Rebinding
        // this row is the only thing that enables it again.
        holder.actionButton.setEnabled(true);
        holder.doneText.setEnabled(true);

        // The bar runs while the row is muted or looping. isAnimating is checked first, so a
        // rebind does not restart an animation already running or stop one already stopped.
        if (row.muted || row.looping) {
            holder.playingBar.setVisibility(View.VISIBLE);
            if (!holder.playingBar.isAnimating())
                holder.playingBar.startAnimation();
        } else {
            if (holder.playingBar.isAnimating())
                holder.playingBar.stopAnimation();
            holder.playingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null margins object gives all zeros, which clears the margins a recycled row had. The mils
     * values are applied directly as layout margins. The cast requires the container's parent to
     * be a LinearLayout; otherwise it throws ClassCastException.
     */
    private void applyMargins(View layout, PrintAttributes.Margins margins) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        if (margins != null) {
            left = margins.getLeftMils();
            top = margins.getTopMils();
            right = margins.getRightMils();
            bottom = margins.getBottomMils();
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        // The params are set again so that the view requests a new layout with the changed
        // margins.
        layout.setLayoutParams(params);
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleText;
        TextView hintText;

        TitleViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.layout_container);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            hintText = (TextView) itemView.findViewById(R.id.tv_hint);
        }
    }

    /**
     * Java runs the field initializers below before the constructor body, so textWatcher and
     * clickListener already exist when they are registered. One listener set serves every row the
     * holder is bound to later.
     */
    private class InputViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        LinearLayout ttsContainer;
        LinearLayout ttsPlayButton;
        LinearLayout clearButton;
        EditText editText;
        TextView lengthText;
        TextView ttsPlayText;
        ImageView ttsIcon;

        InputViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.layout_container);
            ttsContainer = (LinearLayout) itemView.findViewById(R.id.ll_tts_function);
            ttsPlayButton = (LinearLayout) itemView.findViewById(R.id.ll_tts_play);
            clearButton = (LinearLayout) itemView.findViewById(R.id.ll_text_clear);
            editText = (EditText) itemView.findViewById(R.id.et_title);
            lengthText = (TextView) itemView.findViewById(R.id.tv_length);
            ttsPlayText = (TextView) itemView.findViewById(R.id.tv_tts_play);
            ttsIcon = (ImageView) itemView.findViewById(R.id.iv_tts_play);

            editText.addTextChangedListener(textWatcher);
            ttsPlayButton.setOnClickListener(clickListener);
            clearButton.setOnClickListener(clickListener);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Tracker.start();
                // The row is looked up when the text changes, not captured at bind time. Row data
                // that is not InputParams throws IllegalArgumentException.
                FormRowData rowData = items.get(getAdapterPosition()).data;
                if (!(rowData instanceof InputParams))
                    throw new IllegalArgumentException("ViewParams is not ViewInputParams");
                InputParams tmpParams = (InputParams) rowData;
                // The typed text is stored before the counter and the listener read it. For
                // example, typing "abc" with maxLength 10 shows "3/10" and reports "abc".
                tmpParams.text = s.toString();
                if (tmpParams.maxLength > 0) {
                    String formatted = String.format(Locale.getDefault(), "%d/%d",
                            tmpParams.text.length(), tmpParams.maxLength);
                    lengthText.setText(formatted);
                }

                if (listener != null)
                    listener.onInputChanged(tmpParams, tmpParams.text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons share this listener and are told apart by identity. The TTS button
                // sends the EditText's current text through onInputDone. The text is not taken
                // from InputParams.
                if (view.equals(ttsPlayButton)) {
                    if (listener != null) {
                        FormRowData rowData = items.get(getAdapterPosition()).data;
                        if (!(rowData instanceof InputParams))
                            throw new IllegalArgumentException("ViewParams is not ViewInputParams");
                        InputParams params = (InputParams) rowData;
                        listener.onInputDone(params, editText.getText().toString());
                    }
                } else if (view.equals(clearButton)) {
                    // Clearing the Editable runs the TextWatcher, so the row text becomes "" and
                    // onInputChanged is reported.
                    editText.getText().clear();
                }
            }
        };
    }

    private class ClickedInputViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleText;
        TextView statusText;
        ImageView endIcon;

        /**
         * The type check runs before the branch, even when the listener is null. Clicking the row
         * calls onClickedInputClick, and clicking the end icon calls onClickedInputIconClick.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.start();
                FormItem item = items.get(getAdapterPosition());

                if (!(item.data instanceof ClickedInputRow))
                    throw new IllegalArgumentException("ViewParams is not ViewClickInputParams");

                if (view.equals(container)) {
                    if (listener != null)
                        listener.onClickedInputClick((ClickedInputRow) item.data);
                } else if (view.equals(endIcon)) {
                    if (listener != null)
                        listener.onClickedInputIconClick((ClickedInputRow) item.data);
                }
            }
        };

        ClickedInputViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.layout_container);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            endIcon = (ImageView) itemView.findViewById(R.id.iv_end_icon);

            container.setOnClickListener(clickListener);
            endIcon.setOnClickListener(clickListener);
        }
    }

    private class VoiceViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView actionButton;
        TextView durationText;
        FNBarChartView playingBar;
        TextView doneText;
        ImageView deleteButton;

        /**
         * The click is dispatched by view id. The action and done clicks disable actionButton
         * before notifying; it stays disabled until bindVoice runs again for this row.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.img_voice_msg_action:
                        // Playback starts only when the listener reports canPlayVoice(). Otherwise
                        // the click does nothing and the button stays enabled.
                        if (listener != null && listener.canPlayVoice()) {
                            actionButton.setEnabled(false);
                            listener.onVoicePlay();
                        }
                        break;
                    case R.id.img_voice_msg_delete:
                        if (listener != null)
                            listener.onVoiceDelete();
                        break;
                    case R.id.txt_voice_msg_done:
                        if (listener != null) {
                            actionButton.setEnabled(false);
                            listener.onVoiceDone();
                        }
                        break;
                }
            }
        };

        VoiceViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.layout_container);
            actionButton = (ImageView) itemView.findViewById(R.id.img_voice_msg_action);
            durationText = (TextView) itemView.findViewById(R.id.txt_voice_msg_duration);
            playingBar = (FNBarChartView) itemView.findViewById(R.id.bar_voice_msg_playing);
            doneText = (TextView) itemView.findViewById(R.id.txt_voice_msg_done);
            deleteButton = (ImageView) itemView.findViewById(R.id.img_voice_msg_delete);

            actionButton.setOnClickListener(clickListener);
            deleteButton.setOnClickListener(clickListener);
            doneText.setOnClickListener(clickListener);
        }
    }

    private class DropdownViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        Spinner spinner;

        DropdownViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.layout_container);
            spinner = (Spinner) itemView.findViewById(R.id.sp_items);

            spinner.setOnTouchListener(touchListener);
            spinner.setOnItemSelectedListener(itemSelectedListener);
        }

        // 只處理使用者觸控後的選擇
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    spinnerTouched = true;

                return false;
            }
        };

        private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Tracker.start();
                // Selections without a preceding touch-up are dropped, including those from
                // setSelection during bind. The flag is cleared after a handled selection, so only
                // one selection is reported per touch.
                if (!spinnerTouched)
                    return;

                FormItem formItem = items.get(getAdapterPosition());
                FormRowData params = formItem.data;

                if (!(params instanceof DropdownRow))
                    throw new IllegalArgumentException("ViewParams is not ViewDropdownParams");

                DropdownRow dropdownParams = (DropdownRow) params;
                // The index is saved into the row so that onBindDropdownItemViewHolder restores it
                // when the row is rebound.
                dropdownParams.selected = position;

                if (listener != null)
                    listener.onDropdownSelected(dropdownParams, position);

                spinnerTouched = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Tracker.start();
                spinnerTouched = false;
            }
        };
    }

    /**
     * Each holder builds its own dialogs, started at the date and time when it was created. The
     * false argument makes the time picker use a 12-hour display.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView startTimeText;
        TextView endTimeText;
        TextView clearText;

        DatePickerDialog datePicker;
        TimePickerDialog timePicker;


        DateViewHolder(View itemView) {
            super(itemView);

            GregorianCalendar calendar = new GregorianCalendar();
            Context context = itemView.getContext();

            datePicker = new DatePickerDialog(context, dateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            timePicker = new TimePickerDialog(context, timeSetListener,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), false);

            container = (LinearLayout) itemView.findViewById(R.id.layout_container);
            startTimeText = (TextView) itemView.findViewById(R.id.text_start_time);
            endTimeText = (TextView) itemView.findViewById(R.id.text_end_time);
            clearText = (TextView) itemView.findViewById(R.id.text_clear);

            startTimeText.setOnClickListener(clickListener);
            endTimeText.setOnClickListener(clickListener);
            clearText.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                // Clearing blanks both text views, sets both dates to null and reports two
                // onDateSet calls: type 0 and then type 1, each with a null date.
                if (id == R.id.text_clear) {
                    startTimeText.setText("");
                    endTimeText.setText("");
                    FormRowData params = items.get(getAdapterPosition()).data;
                    if (!(params instanceof DateRow))
                        throw new IllegalArgumentException("ViewParams is not ViewDateParams");
                    DateRow dateParams = (DateRow) params;

                    dateParams.startDate = null;
                    dateParams.endDate = null;

                    if (listener != null) {
                        listener.onDateSet(dateParams, 0, null);
                        listener.onDateSet(dateParams, 1, null);
                    }
                } else {
                    // Any other id returns without opening a dialog. For the two date texts the
                    // chosen field is recorded, and the date dialog opens; its callback then opens
                    // the time dialog.
                    if (id == R.id.text_start_time) {
                        // 0 selects the start field and 1 the end field. The same values go to
                        // listener.onDateSet as its type argument.
                        selectedTimeField = 0;
                    } else if (id == R.id.text_end_time) {
                        selectedTimeField = 1;
                    } else {
                        return;
                    }

                    datePicker.show();
                }
            }
        };

        /**
         * The date is only stored in the picked fields here. The row is not updated until the time
         * dialog is confirmed, so cancelling the time dialog leaves the row unchanged.
         */
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Tracker.start();
                pickedYear = year;
                pickedMonth = month;
                pickedDay = dayOfMonth;

                timePicker.show();
            }
        };

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Tracker.start();
                pickedHour = hourOfDay;
                pickedMinute = minute;

                // The new calendar starts at the current instant. set replaces year, month, day,
                // hour and minute, but seconds and milliseconds keep their current values. The
                // month is zero-based in both DatePicker and Calendar, so it passes through
                // unchanged.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute);

                FormRowData formParams = items.get(getAdapterPosition()).data;
                if (!(formParams instanceof DateRow))
                    throw new IllegalArgumentException("ViewParams is not ViewDateParams");
                DateRow dateParams = (DateRow) formParams;
                Date picked = null;

                // For field 0 the start date is stored and shown, and for field 1 the end date.
                // picked stays null for any other value, and the listener is still called.
                if (selectedTimeField == 0) {
                    picked = calendar.getTime();
                    dateParams.startDate = picked;
                    startTimeText.setText(TimeFormatter.formatMillis(dateParams.startDate.getTime(), "yyyy-MM-dd HH:mm"));
                } else if (selectedTimeField == 1) {
                    picked = calendar.getTime();
                    dateParams.endDate = picked;
                    endTimeText.setText(TimeFormatter.formatMillis(dateParams.endDate.getTime(), "yyyy-MM-dd HH:mm"));
                }

                if (listener != null)
                    listener.onDateSet(dateParams, selectedTimeField, picked);
            }
        };
    }

    /**
     * The add-media tile gets the same setRoundRectCrop call as media tiles, so both kinds of tile
     * look alike in the list.
     */
    private class AddMediaViewHolder extends RecyclerView.ViewHolder {
        FNCropRelativeLayout root;
        ImageView icon;
        TextView label;

        AddMediaViewHolder(View itemView) {
            super(itemView);
            root = (FNCropRelativeLayout) itemView.findViewById(R.id.rl_item);
            icon = (ImageView) itemView.findViewById(R.id.img_add_media);
            label = (TextView) itemView.findViewById(R.id.txt_add_media);

            root.setRoundRectCrop(0, 0, 1, 1, 0.05f, 0.05f, Path.Direction.CW);
        }
    }

    /**
     * durationLayout holds the video duration badge that onBindViewHolder shows or hides for each
     * file.
     */
    private class MediaViewHolder extends RecyclerView.ViewHolder {
        FNCropRelativeLayout root;
        ImageView thumbnail;
        ImageView deleteButton;
        LinearLayout durationLayout;
        TextView durationText;

        MediaViewHolder(View itemView) {
            super(itemView);
            root = (FNCropRelativeLayout) itemView.findViewById(R.id.rl_item);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumb);
            deleteButton = (ImageView) itemView.findViewById(R.id.img_delete);
            durationLayout = (LinearLayout) itemView.findViewById(R.id.ll_video_duration);
            durationText = (TextView) itemView.findViewById(R.id.txt_video_duration);

            root.setRoundRectCrop(0, 0, 1, 1, 0.05f, 0.05f, Path.Direction.CW);
        }
    }

    /**
     * Receives every edit and action from the form rows. In onDateSet, type is 0 for the start
     * field and 1 for the end field, and date is null when the row is cleared. The adapter calls
     * onVoicePlay only after canPlayVoice returns true.
     */
    public interface CreatePinListener {
        void onDropdownSelected(DropdownRow dropdown, int index);
        void onDateSet(DateRow dateParams, int type, Date date);
        void onInputChanged(InputParams edit, String text);
        void onClickedInputClick(ClickedInputRow dropdown);
        void onClickedInputIconClick(ClickedInputRow dropdown);
        void onAddImage();
        void onAddVideo();
        void onAddAudio();
        void onMediaDelete(CachedFile file);
        void onMediaClick(CachedFile file);
        void onVoiceDone();
        void onInputDone(InputParams params, String text);
        void onVoicePlay();
        boolean canPlayVoice();
        void onVoiceDelete();
    }
}
