/*
 * A dialog whose only content is a bare ProgressBar; its look comes from the theme resource id the
 * caller passes.
 */
package com.brinevik.activity;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 等待loading框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
    }
}
