/*
 * Settings screen that loads call-note options from CustomSharedPreference into switches, a
 * four-way text-size selector and a colour swatch, then writes each user change back. onCreate
 * reads the stored values and sets the widgets before attaching their listeners, so those initial
 * setChecked calls write nothing. The master notes switch enables or disables the dependent
 * headset, add-notes and background rows. Turning on add notes on Android M and later may route
 * through the overlay-permission screen, whose result arrives in onActivityResult with request
 * code 13 and settles both the stored flag and the switch.
 */
package com.briravio.callnote.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.briravio.callnote.R;
import com.briravio.callnote.utils.Constants;
import com.briravio.callnote.utils.CustomSharedPreference;
import com.briravio.callnote.utils.CustomTypeface;

import java.util.ArrayList;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Handles clicks for the four text-size labels through onClick; every other listener is an
 * anonymous class set up in onCreate.
 */
public class CallNoteSetting extends AppCompatActivity implements View.OnClickListener{

    /**
     * Kept as fields because onClick and the selection helpers restyle all four size labels
     * together.
     */
    private TextView m_tvMicro, m_tvSmall, m_tvMedium, m_tvLarge;
    /**
     * A field so that onActivityResult can update the add-notes switch after the permission screen
     * returns.
     */
    private Switch swtShowAddNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_note_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose tap is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView tvShowNotes = findViewById(R.id.tvShowNotesTitle);
        TextView tvShowNotesDesc = findViewById(R.id.tvNotesDesc);


        TextView tvShowNotesHP = findViewById(R.id.tvShowNotesHeadSetTitle);
        TextView tvShowNotesDescHP = findViewById(R.id.tvNotesHeadSetDesc);

        TextView tvShowAddNotes = findViewById(R.id.tvShowAddNotesTitle);
        TextView tvShowAddNotesDesc = findViewById(R.id.tvShowAddNotesDesc);

        TextView tvNotesBGTitle = findViewById(R.id.tvNotesBgTitle);
        TextView tvNotesBGDesc = findViewById(R.id.tvCallNotesBgDesc);
        TextView tvColorChooser = findViewById(R.id.tvColorChooser);

        Switch swtShowNotes = findViewById(R.id.swtEnableNotes);
        swtShowAddNotes = findViewById(R.id.swtEnableAddNotes);
        Switch swtShowNotesHP = findViewById(R.id.swtEnableHeadset);

        m_tvMicro = findViewById(R.id.tvMicro);
        m_tvSmall = findViewById(R.id.tvSmall);
        m_tvMedium = findViewById(R.id.tvMedium);
        m_tvLarge = findViewById(R.id.tvLarge);

        m_tvMicro.setOnClickListener(this);
        m_tvSmall.setOnClickListener(this);
        m_tvMedium.setOnClickListener(this);
        m_tvLarge.setOnClickListener(this);

        // Final so the anonymous listeners below can share this one preference helper.
        final CustomSharedPreference customSharedPreference = new CustomSharedPreference(this);

        CustomTypeface objCustomTypeface = new CustomTypeface();
        tvShowNotes.setTypeface(objCustomTypeface.getRegularTypeface(this));
        tvShowNotesDesc.setTypeface(objCustomTypeface.getRegularTypeface(this));

        tvShowAddNotes.setTypeface(objCustomTypeface.getRegularTypeface(this));
        tvShowAddNotesDesc.setTypeface(objCustomTypeface.getRegularTypeface(this));

        tvShowNotesHP.setTypeface(objCustomTypeface.getRegularTypeface(this));
        tvShowNotesDescHP.setTypeface(objCustomTypeface.getRegularTypeface(this));

        m_tvMicro.setTypeface(objCustomTypeface.getRegularTypeface(this));
        m_tvSmall.setTypeface(objCustomTypeface.getRegularTypeface(this));
        m_tvMedium.setTypeface(objCustomTypeface.getRegularTypeface(this));
        m_tvLarge.setTypeface(objCustomTypeface.getRegularTypeface(this));

        // Stored sizes run from 8 to 11, the same values written in onClick; the default 10
        // highlights Medium on first launch. A value outside 8 to 11 highlights no label, and only
        // the matching label is restyled here, so the other three keep their layout styling.
        int textSize = customSharedPreference.getIntFromPreference(Constants.PREFS_NOTES_TEXTSIZE, 10);
        if(textSize == 8){
            setSelectedTextView(m_tvMicro);
        } else if(textSize == 9){
            setSelectedTextView(m_tvSmall);
        } else if(textSize == 10){
            setSelectedTextView(m_tvMedium);
        } else if(textSize == 11){
            setSelectedTextView(m_tvLarge);
        }

        // Defaults to true, so on first launch notes are on and all dependent rows start enabled.
        boolean isShowNotes = customSharedPreference.getBooleanFromPreference(Constants.PREFS_IS_NOTES_SHOWN, true);
        if(isShowNotes){
            swtShowNotes.setChecked(true);
            tvNotesBGDesc.setEnabled(true);
            tvNotesBGTitle.setEnabled(true);
            tvColorChooser.setEnabled(true);
            tvShowNotesHP.setEnabled(true);
            tvShowNotesDescHP.setEnabled(true);
            swtShowNotesHP.setEnabled(true);
            // This check is overwritten further down by the stored headphone preference; no
            // listeners are attached yet, so none of these setChecked calls writes a preference.
            swtShowNotesHP.setChecked(true);

            tvShowAddNotes.setEnabled(true);
            tvShowAddNotesDesc.setEnabled(true);
            // Also overwritten further down by the overlay-permission block.
            swtShowAddNotes.setChecked(true);

        } else {
            swtShowNotes.setChecked(false);
            tvNotesBGDesc.setEnabled(false);
            tvNotesBGTitle.setEnabled(false);
            tvColorChooser.setEnabled(false);
            tvShowNotesHP.setEnabled(false);
            tvShowNotesDescHP.setEnabled(false);
            swtShowNotesHP.setEnabled(false);
            swtShowNotesHP.setChecked(false);

            tvShowAddNotes.setEnabled(false);
            tvShowAddNotesDesc.setEnabled(false);
            swtShowAddNotes.setChecked(false);
        }

        // Runs only on user toggles after setup. Turning on re-enables the dependent rows but
        // leaves the headset switch unchecked if it was cleared; turning off also forces the
        // headphone preference to false.
        swtShowNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    customSharedPreference.storeBooleanPreference(Constants.PREFS_IS_NOTES_SHOWN, true);
                    tvNotesBGDesc.setEnabled(true);
                    tvNotesBGTitle.setEnabled(true);
                    tvColorChooser.setEnabled(true);
                    tvShowNotesHP.setEnabled(true);
                    tvShowNotesDescHP.setEnabled(true);
                    swtShowNotesHP.setEnabled(true);
                    tvShowAddNotes.setEnabled(true);
                    tvShowAddNotesDesc.setEnabled(true);
                } else {
                    customSharedPreference.storeBooleanPreference(Constants.PREFS_IS_NOTES_SHOWN, false);
                    // Stored here directly and again by the headset switch's own listener, which
                    // setChecked(false) below fires when that switch was checked.
                    customSharedPreference.storeBooleanPreference(Constants.PREFS_NOTES_ON_HEADPHONE, false);

                    tvNotesBGDesc.setEnabled(false);
                    tvNotesBGTitle.setEnabled(false);
                    tvColorChooser.setEnabled(false);
                    tvShowNotesHP.setEnabled(false);
                    tvShowNotesDescHP.setEnabled(false);
                    swtShowNotesHP.setEnabled(false);
                    swtShowNotesHP.setChecked(false);
                }
            }
        });

        tvNotesBGTitle.setTypeface(objCustomTypeface.getRegularTypeface(this));
        tvNotesBGDesc.setTypeface(objCustomTypeface.getRegularTypeface(this));

        // Palette offered by the picker. The stored background value is an index into this list of
        // 44 entries, with index 0 the default colour, so reordering or removing entries changes
        // which colour a saved index points to.
        final ArrayList<String> colors = new ArrayList<>();
        colors.add(Constants.DEFAULT_BG_COLOR_NOTES);
        colors.add("#FA5858");
        colors.add("#FF0000");
        colors.add("#DF3A01");
        colors.add("#FF4000");
        colors.add("#FE642E");
        colors.add("#F79F81");
        colors.add("#B40404");
        colors.add("#8A0808");
        colors.add("#688A08");
        colors.add("#A5DF00");
        colors.add("#C8FE2E");
        colors.add("#298A08");
        colors.add("#3ADF00");
        colors.add("#40FF00");
        colors.add("#82FA58");
        colors.add("#01DF3A");
        colors.add("#04B431");
        colors.add("#088A85");
        colors.add("#04B4AE");
        colors.add("#00FFFF");
        colors.add("#58FAF4");
        colors.add("#0B4C5F");
        colors.add("#0489B1");
        colors.add("#00BFFF");
        colors.add("#0B2161");
        colors.add("#0431B4");
        colors.add("#013ADF");
        colors.add("#2E64FE");
        colors.add("#0000FF");
        colors.add("#0404B4");
        colors.add("#9F81F7");
        colors.add("#642EFE");
        colors.add("#3A01DF");
        colors.add("#6A0888");
        colors.add("#A901DB");
        colors.add("#CC2EFA");
        colors.add("#DA81F5");
        colors.add("#8A0886");
        colors.add("#DF01D7");
        colors.add("#F781F3");
        colors.add("#8A0868");
        colors.add("#DF01A5");
        colors.add("#FE2EC8");

        // The background colour is stored as an index into the colors list
        int position = customSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0);
        // The cast requires the swatch background to be a GradientDrawable; setColor tints it with
        // the saved colour, for example a stored 2 gives #FF0000.
        GradientDrawable drawable = (GradientDrawable) tvColorChooser.getBackground();
        drawable.setColor(Color.parseColor(colors.get(position)));

        tvColorChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPicker colorPicker = new ColorPicker(CallNoteSetting.this);
                // The preselected button is read from the preference on each open, so it reflects
                // the latest saved choice.
                colorPicker.setColors(colors)
                        .setDefaultColorButton(Color.parseColor(colors.get(customSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0))))
                        .setColorButtonSize(35, 35)
                        .setColumns(6)
                        .setColorButtonTickColor(ContextCompat.getColor(CallNoteSetting.this, R.color.white))
                        .setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                            @Override
                            public void onChooseColor(int position,int color) {
                                Log.d("position", position+"  Color : "+color);
                                // A colour of 0 is treated as no choice: the swatch is repainted
                                // from the stored index and nothing is saved.
                                if(color == 0){
                                    int selectedColor = customSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0);
                                    GradientDrawable drawable = (GradientDrawable) tvColorChooser.getBackground();
                                    drawable.setColor(Color.parseColor(colors.get(selectedColor)));
                                } else {
                                    // Saves the list index, not the colour value; picking #0000FF
                                    // saves 29.
                                    customSharedPreference.storeIntegerPreference(Constants.NOTES_BACKGROUND_COLOR, position);
                                    GradientDrawable drawable = (GradientDrawable) tvColorChooser.getBackground();
                                    drawable.setColor(color);
                                }
                            }
                            @Override
                            public void onCancel(){
                                // Cancelling repaints the swatch from the stored index and leaves
                                // the preference unchanged.
                                int selectedColor = customSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0);
                                GradientDrawable drawable = (GradientDrawable) tvColorChooser.getBackground();
                                drawable.setColor(Color.parseColor(colors.get(selectedColor)));
                            }
                        })
                        .setRoundColorButton(true)
                        .setColorButtonTickColor(ContextCompat.getColor(CallNoteSetting.this, R.color.white))
                        .show();
            }
        });

        // Defaults to false. This runs after the master block and before the headset listener is
        // attached, so it overrides the earlier check and writes nothing.
        boolean isShowNotesHP = customSharedPreference.getBooleanFromPreference(Constants.PREFS_NOTES_ON_HEADPHONE, false);
        if(isShowNotesHP){
            swtShowNotesHP.setChecked(true);
        } else {
            swtShowNotesHP.setChecked(false);
        }

        swtShowNotesHP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    customSharedPreference.storeBooleanPreference(Constants.PREFS_NOTES_ON_HEADPHONE, true);
                } else {
                    customSharedPreference.storeBooleanPreference(Constants.PREFS_NOTES_ON_HEADPHONE, false);
                }
            }
        });


        // The overlay permission check exists only from Android M; below that the switch is just
        // shown checked and the stored flag is neither read nor written here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                boolean isShowAddNotes = customSharedPreference.getBooleanFromPreference(Constants.PREFS_SHOW_ADD_NOTES, true);
                if(isShowAddNotes){
                    swtShowAddNotes.setChecked(true);
                } else {
                    swtShowAddNotes.setChecked(false);
                }
            } else {
                // Without the permission the stored flag is forced to false so it matches the
                // unchecked switch.
                customSharedPreference.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, false);
                swtShowAddNotes.setChecked(false);
            }
        } else {
            swtShowAddNotes.setChecked(true);
        }

        swtShowAddNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // While the permission is missing the preference is not written yet; the
                        // switch stays checked until the dialog or the permission result decides.
                        if (!Settings.canDrawOverlays(CallNoteSetting.this)) {
                            AlertDialog.Builder drawAlert = new AlertDialog.Builder(CallNoteSetting.this);
                            drawAlert.setMessage("Please enable draw over other apps. This is required because app need to show popup over call, otherwise some or all popups will not work");
                            drawAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    // Request code 13 is what onActivityResult matches to recheck
                                    // the permission.
                                    startActivityForResult(intent, 13);
                                }
                            });
                            drawAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking here fires this same listener's else branch,
                                    // which stores false.
                                    swtShowAddNotes.setChecked(false);
                                }
                            });
                            drawAlert.create().show();
                        } else {
                            customSharedPreference.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, true);
                        }
                    } else {
                        customSharedPreference.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, true);
                        // The switch is already checked here, so this call does not fire the
                        // listener again.
                        swtShowAddNotes.setChecked(true);
                    }
                } else {
                    customSharedPreference.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, false);
                    // The switch is already unchecked here, so this call does not fire the
                    // listener again.
                    swtShowAddNotes.setChecked(false);
                }
            }
        });
    }

    // Request code 13 comes back from the overlay permission screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In this class request code 13 is only started from the dialog's Yes button, which runs
        // only on Android M and later, so canDrawOverlays is available here.
        if (requestCode == 13) {
            if (Settings.canDrawOverlays(this)) {
                CustomSharedPreference customSharedPreference = new CustomSharedPreference(this);
                customSharedPreference.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, true);
                // If the switch is still checked this setChecked does not fire the listener, which
                // is why the preference is stored directly first.
                swtShowAddNotes.setChecked(true);
            } else {
                CustomSharedPreference customSharedPreference = new CustomSharedPreference(this);
                customSharedPreference.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, false);
                // Unchecking a checked switch fires the add-notes listener, which stores false
                // once more.
                swtShowAddNotes.setChecked(false);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like Back; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each case highlights the tapped label, clears the other three and stores its size, from
        // 8 for Micro to 11 for Large, the same values onCreate maps back to labels.
        CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(this);
        switch (v.getId()) {
            case R.id.tvMicro:
                setSelectedTextView(m_tvMicro);
                setUnSelectedTextView(m_tvSmall);
                setUnSelectedTextView(m_tvMedium);
                setUnSelectedTextView(m_tvLarge);
                objCustomSharedPreference.storeIntegerPreference(Constants.PREFS_NOTES_TEXTSIZE, 8);
                break;
            case R.id.tvSmall:
                setSelectedTextView(m_tvSmall);
                setUnSelectedTextView(m_tvMicro);
                setUnSelectedTextView(m_tvMedium);
                setUnSelectedTextView(m_tvLarge);
                objCustomSharedPreference.storeIntegerPreference(Constants.PREFS_NOTES_TEXTSIZE, 9);
                break;
            case R.id.tvMedium:
                setUnSelectedTextView(m_tvMicro);
                setSelectedTextView(m_tvMedium);
                setUnSelectedTextView(m_tvSmall);
                setUnSelectedTextView(m_tvLarge);
                objCustomSharedPreference.storeIntegerPreference(Constants.PREFS_NOTES_TEXTSIZE, 10);
                break;
            case R.id.tvLarge:
                setUnSelectedTextView(m_tvMicro);
                setUnSelectedTextView(m_tvSmall);
                setSelectedTextView(m_tvLarge);
                setUnSelectedTextView(m_tvMedium);
                objCustomSharedPreference.storeIntegerPreference(Constants.PREFS_NOTES_TEXTSIZE, 11);
                break;
        }
    }

    /**
     * Unselected style: white background with black text.
     */
    private void setUnSelectedTextView(TextView textView) {
        textView.setBackground(ContextCompat.getDrawable(this, R.drawable.white_background_for_days));
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
    }

    /**
     * Selected style: blue background with white text.
     */
    private void setSelectedTextView(TextView textView) {
        textView.setBackground(ContextCompat.getDrawable(this, R.drawable.blue_background_for_days));
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }
}
