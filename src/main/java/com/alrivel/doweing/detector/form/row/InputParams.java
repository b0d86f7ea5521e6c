/*
 * Plain mutable holder whose public fields the row reads and writes directly; the constructor
 * leaves ttsPlaying false, so a new row starts as not speaking.
 */
package com.alrivel.doweing.detector.form.row;

/**
 * A text input row: the current text (written back as the user types), its hint, a maximum
 * length (-1 for none), whether the box is tall (multi-line), and whether it offers text-to-speech
 * and is speaking now.
 */
public class InputParams extends FormRowData {
    public String text;
    public String hint;
    public int maxLength;
    public boolean tall;
    public boolean ttsEnabled;
    public boolean ttsPlaying;

    public InputParams(String text, String hint, int maxLength, boolean tall, boolean ttsEnabled) {
        this.text = text;
        this.hint = hint;
        this.maxLength = maxLength;
        this.tall = tall;
        this.ttsEnabled = ttsEnabled;
    }
}
