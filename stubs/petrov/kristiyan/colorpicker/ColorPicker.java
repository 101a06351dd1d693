// Stand-in for the colour picker library petrov.kristiyan.colorpicker, which no registry here serves:
// a small working colour picker dialog written from CallNoteSetting's calls, with only the members it calls.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A dialog with one button per colour, in rows of the given number of columns. Tapping a button picks
 * its colour; OK hands the picked position and colour to the listener, or -1 and 0 when none is picked.
 */
public class ColorPicker {

    private static final String TICK = "\u2713";

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity mActivity;
    private final ArrayList<Integer> mColors = new ArrayList<>();
    private int mDefaultColor;
    private int mButtonWidth = 40, mButtonHeight = 40;
    private int mColumns = 5;
    private int mTickColor = Color.WHITE;
    private boolean mRoundButton;
    private OnChooseColorListener mListener;
    private int mPickedPosition = -1;

    public ColorPicker(Activity activity) {
        this.mActivity = activity;
    }

    public ColorPicker setColors(ArrayList<String> colors) {
        mColors.clear();
        for (String color : colors) {
            mColors.add(Color.parseColor(color));
        }
        return this;
    }

    public ColorPicker setDefaultColorButton(int color) {
        mDefaultColor = color;
        return this;
    }

    public ColorPicker setColorButtonSize(int width, int height) {
        mButtonWidth = width;
        mButtonHeight = height;
        return this;
    }

    public ColorPicker setColumns(int columns) {
        mColumns = columns;
        return this;
    }

    public ColorPicker setColorButtonTickColor(int color) {
        mTickColor = color;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        mListener = listener;
        return this;
    }

    public ColorPicker setRoundColorButton(boolean roundButton) {
        mRoundButton = roundButton;
        return this;
    }

    public void show() {
        mPickedPosition = -1;
        float density = mActivity.getResources().getDisplayMetrics().density;
        final ArrayList<Button> buttons = new ArrayList<>();
        LinearLayout grid = new LinearLayout(mActivity);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < mColors.size(); i++) {
            if (i % mColumns == 0) {
                row = new LinearLayout(mActivity);
                grid.addView(row);
            }
            final int position = i;
            GradientDrawable background = new GradientDrawable();
            background.setShape(mRoundButton ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            background.setColor(mColors.get(i));
            Button button = new Button(mActivity);
            button.setBackground(background);
            button.setTextColor(mTickColor);
            button.setText(mColors.get(i) == mDefaultColor ? TICK : "");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Button other : buttons) {
                        other.setText("");
                    }
                    ((Button) v).setText(TICK);
                    mPickedPosition = position;
                }
            });
            row.addView(button, new LinearLayout.LayoutParams((int) (mButtonWidth * density), (int) (mButtonHeight * density)));
            buttons.add(button);
        }
        new AlertDialog.Builder(mActivity)
                .setView(grid)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color = mPickedPosition < 0 ? 0 : mColors.get(mPickedPosition);
                        mListener.onChooseColor(mPickedPosition, color);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCancel();
                    }
                })
                .show();
    }
}
