package com.alrivel.doweing.detector.form.row;

/**
 * Just a marker class for the following various editor modes for fields
 */
public abstract class FormRowData { }
