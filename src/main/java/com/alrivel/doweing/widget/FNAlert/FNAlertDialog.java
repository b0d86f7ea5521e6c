/*
 * Each setter calls the SweetAlertDialog version and returns this, so chains keep the subclass
 * type. The click setters wrap the caller's listener, so it receives this dialog rather than the
 * base type. Auto-link and the confirm-enabled flag are kept in fields and applied both at once
 * and again in onStart, so a setting made before the dialog's views exist still takes effect when
 * it is shown.
 */
package com.alrivel.doweing.widget.FNAlert;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The app's alert dialog: a SweetAlertDialog (types 0 normal, 1 error, 2 success, 3 warning) whose
 * setters chain as FNAlertDialog and whose click listeners receive the FNAlertDialog itself. It adds
 * a linkified content text and a confirm button that can be disabled.
 */
public class FNAlertDialog extends SweetAlertDialog {

    /**
     * The same shape as the library's listener, typed to this class so callers need no cast.
     */
    public interface OnSweetClickListener {
        void onClick(FNAlertDialog sweetAlertDialog);
    }

    /**
     * Both flags remember settings made before show, so onStart can apply them to the real views.
     */
    private boolean contentAutoLink = false;
    private boolean confirmEnabled = true;

    public FNAlertDialog(Context context) {
        super(context);
    }

    public FNAlertDialog(Context context, int alertType) {
        super(context, alertType);
    }

    @Override
    public FNAlertDialog setTitleText(String text) {
        super.setTitleText(text);
        return this;
    }

    @Override
    public FNAlertDialog setContentText(String text) {
        super.setContentText(text);
        return this;
    }

    @Override
    public FNAlertDialog setConfirmText(String text) {
        super.setConfirmText(text);
        return this;
    }

    @Override
    public FNAlertDialog setCancelText(String text) {
        super.setCancelText(text);
        return this;
    }

    @Override
    public FNAlertDialog showCancelButton(boolean isShow) {
        super.showCancelButton(isShow);
        return this;
    }

    public FNAlertDialog showConfirmButton(boolean isShow) {
        // Only hides the button; passing true leaves it as it was.
        if (!isShow)
            hideConfirmButton();
        return this;
    }

    public FNAlertDialog setConfirmClickListener(final OnSweetClickListener listener) {
        // A null listener passes through as null, so the library's default confirm behaviour
        // applies.
        super.setConfirmClickListener(listener == null ? null : new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                listener.onClick(FNAlertDialog.this);
            }
        });
        return this;
    }

    public FNAlertDialog setCancelClickListener(final OnSweetClickListener listener) {
        super.setCancelClickListener(listener == null ? null : new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                listener.onClick(FNAlertDialog.this);
            }
        });
        return this;
    }

    /** Makes links in the content text (web, mail) clickable. */
    public FNAlertDialog setContentAutoLink(boolean autoLink) {
        contentAutoLink = autoLink;
        applyContentAutoLink();
        return this;
    }

    public FNAlertDialog setConfirmButtonEnable(boolean enable) {
        confirmEnabled = enable;
        Button button = getButton(BUTTON_CONFIRM);
        // Before the button exists the flag is only stored, and onStart applies it.
        if (button != null)
            button.setEnabled(enable);
        return this;
    }

    /**
     * Shows the items as a single-choice list under the content; a pick tells the listener its
     * index and, if dismissOnSelect, closes the dialog.
     */
    public FNAlertDialog setSingleChoiceItems(String[] items, int checkedItem,
                                              final DialogInterface.OnClickListener listener, final boolean dismissOnSelect) {
        // A new list replaces any earlier custom view on each call. The item index is given to the
        // listener as the "which" argument, with this dialog as the DialogInterface.
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
        // A negative index leaves every item unchecked.
        if (checkedItem >= 0)
            list.setItemChecked(checkedItem, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onClick(FNAlertDialog.this, position);
                if (dismissOnSelect)
                    dismiss();
            }
        });
        setCustomView(list);
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyContentAutoLink();
        // Runs after the library's own onStart, so the content view and buttons are in place when
        // the stored settings are applied.
        setConfirmButtonEnable(confirmEnabled);
    }

    /**
     * Does nothing until the content view exists, and leaves links off once enabled: setting false
     * later does not remove the mask.
     */
    private void applyContentAutoLink() {
        View view = findViewById(cn.pedant.SweetAlert.R.id.content_text);
        if (contentAutoLink && view instanceof TextView) {
            ((TextView) view).setAutoLinkMask(Linkify.ALL);
            ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) view).setText(getContentText());
        }
    }
}
