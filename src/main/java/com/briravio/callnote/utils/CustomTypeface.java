/*
 * Calls Typeface.createFromAsset on every call to load the Roboto regular font file from the app's
 * assets.
 */
package com.briravio.callnote.utils;

import android.content.Context;
import android.graphics.Typeface;

public class CustomTypeface {

    public Typeface getRegularTypeface(Context context){
        return Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
    }
}
