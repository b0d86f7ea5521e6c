/*
 * Describes one row of a form list by pairing an ItemType with whatever that row needs. Instances
 * are immutable and come only from the static factories, each of which fixes a type. Editor rows
 * carry a FormRowData subclass plus margins. A media row carries only a CachedFile, and the
 * add-image row carries nothing.
 */
package com.alrivel.doweing.detector.form;

import android.print.PrintAttributes;

import com.alrivel.doweing.detector.form.row.ClickedInputRow;
import com.alrivel.doweing.detector.form.row.DateRow;
import com.alrivel.doweing.detector.form.row.DropdownRow;
import com.alrivel.doweing.detector.form.row.FormRowData;
import com.alrivel.doweing.detector.form.row.InputParams;
import com.alrivel.doweing.detector.form.row.TitleRow;
import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.model2.CachedFile;

public class FormItem {
    /**
     * The constructor is private, so a FormItem gets its type only through a factory below.
     */
    public enum ItemType {
        TYPE_TITLE,
        TYPE_INPUT,
        TYPE_CLICKED_INPUT,
        TYPE_DROPDOWN,
        TYPE_VOICE,
        TYPE_DATE,
        TYPE_ADD_VIDEO,
        TYPE_ADD_AUDIO,
        TYPE_ADD_IMAGE,
        TYPE_MEDIA,
    }

    public final ItemType type;

    /**
     * Null for media and add-image rows; otherwise the row's FormRowData.
     */
    public final FormRowData data;
    public final PrintAttributes.Margins margins;
    /**
     * Set only by ofMedia; null for every other factory.
     */
    public final CachedFile media;

    private FormItem(ItemType type, FormRowData data, PrintAttributes.Margins margins, CachedFile media) {
        this.type = type;
        this.data = data;
        this.margins = margins;
        this.media = media;
    }

    public static FormItem ofClickedInput(ClickedInputRow row, PrintAttributes.Margins margins) {
        return new FormItem(ItemType.TYPE_CLICKED_INPUT, row, margins, null);
    }

    /**
     * InputParams is stored as the data field, so it must be a FormRowData subclass.
     */
    public static FormItem ofInput(InputParams param, PrintAttributes.Margins margins) {
        return new FormItem(ItemType.TYPE_INPUT, param, margins, null);
    }

    public static FormItem ofVoice(VoiceRow row, PrintAttributes.Margins margins) {
        return new FormItem(ItemType.TYPE_VOICE, row, margins, null);
    }

    public static FormItem ofDate(DateRow row, PrintAttributes.Margins margins) {
        return new FormItem(ItemType.TYPE_DATE, row, margins, null);
    }

    /**
     * Media rows have neither data nor margins, so callers should check type before reading them.
     */
    public static FormItem ofMedia(CachedFile file) {
        return new FormItem(ItemType.TYPE_MEDIA, null, null, file);
    }

    public static FormItem ofTitle(TitleRow row, PrintAttributes.Margins margins) {
        return new FormItem(ItemType.TYPE_TITLE, row, margins, null);
    }

    public static FormItem ofDropdown(DropdownRow adapter, PrintAttributes.Margins margins) {
        return new FormItem(ItemType.TYPE_DROPDOWN, adapter, margins, null);
    }

    public static FormItem ofAddImage() {
        return new FormItem(ItemType.TYPE_ADD_IMAGE, null, null, null);
    }
}
