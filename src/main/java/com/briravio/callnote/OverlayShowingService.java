/*
 * Shows a draggable floating window over other apps for a caller number from the start intent,
 * offering to add a note for it. The popup is built inside a Runnable posted to the main looper,
 * so it appears after onStartCommand has returned. The caller's contact name and photo come from
 * ContactDetails, with the number and a default image as fallbacks, and the background colour
 * comes from a stored preference. Tapping the prompt text opens CreateNotes with the number and
 * name, the close icon just stops the service, and onDestroy removes the popup together with a
 * zero-sized reference view that onTouch uses to turn drags into centre-relative window offsets.
 */
package com.briravio.callnote;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.briravio.callnote.utils.Constants;
import com.briravio.callnote.utils.ContactDetails;
import com.briravio.callnote.utils.CustomSharedPreference;
import com.briravio.callnote.utils.ImageConverter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OverlayShowingService extends Service implements View.OnTouchListener, View.OnClickListener {
    private WindowManager wm;
    /**
     * name is filled by the contact lookup and may stay null; onClick passes it to CreateNotes as
     * is.
     */
    private String name, number;
    private View popup;
    private View topLeftView;
    private float offsetX;
    private float offsetY;
    private int originalXPos;
    private int originalYPos;
    /**
     * True once the current gesture has moved the popup; reset at each touch-down.
     */
    private boolean moving;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the windows here is what makes stopSelf from onClick take the popup off the
        // screen.
        removeWindows();
    }

    // Removes the popup and its reference view, if they are showing
    private void removeWindows() {
        if (popup != null) {
            // The popup and reference view are always added as a pair, so they are removed and
            // cleared together.
            wm.removeView(popup);
            wm.removeView(topLeftView);
            popup = null;
            topLeftView = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getRawX();
            float y = event.getRawY();

            moving = false;

            int[] location = new int[2];
            // If a touch arrives while no popup is attached, the drag origin and offsets keep
            // their earlier values.
            if (location != null && popup != null) {
                popup.getLocationOnScreen(location);

                originalXPos = location[0];
                originalYPos = location[1];

                // Offset of the popup's top-left from the finger at touch-down, e.g. popup at
                // (100, 400) and finger at (300, 500) give (-200, -100).
                offsetX = originalXPos - x;
                offsetY = originalYPos - y;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] topLeftLocationOnScreen = new int[2];
            topLeftView.getLocationOnScreen(topLeftLocationOnScreen);

            System.out.println("topLeftY=" + topLeftLocationOnScreen[1]);
            System.out.println("originalY=" + originalYPos);

            float x = event.getRawX();
            float y = event.getRawY();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();

            int newX = (int) (offsetX + x);
            int newY = (int) (offsetY + y);

            // The drag begins only after the popup would move at least one pixel; until then the
            // event is passed on.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                return false;
            }

            // With CENTER gravity the offsets are measured from the reference view at the screen
            // centre; adding half the popup's size converts the wanted top-left into a centre
            // offset, e.g. top-left 110 with centre 540 and width 400 gives 110 - 540 + 200 =
            // -230.
            params.x = newX - (topLeftLocationOnScreen[0]) + popup.getWidth() / 2;
            params.y = newY - (topLeftLocationOnScreen[1]) + popup.getHeight() / 2;

            wm.updateViewLayout(popup, params);
            moving = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Consuming the release after a drag stops it from counting as a tap on the popup.
            if (moving) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Only imvClose and tvText have this listener, so any other id here is a tap on the prompt
        // text.
        if (v.getId() == R.id.imvClose) {
            stopSelf();
        } else {
            Intent addNotesIntent = new Intent(getApplicationContext(), CreateNotes.class);
            addNotesIntent.putExtra("number", number);
            addNotesIntent.putExtra("name", name);
            // NEW_TASK is required to start an activity from a service context.
            addNotesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(addNotesIntent);
            // Stopping after the launch takes the popup down through onDestroy.
            stopSelf();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, in which case nothing is shown.
        if (intent != null && intent.getExtras() != null) {

            Handler handler = new Handler(Looper.getMainLooper());
            // All window work runs inside this Runnable on the main looper, which also keeps later
            // touch and click callbacks on the same thread as the fields they read.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    number = intent.getExtras().getString("caller_number");

                    wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    // Clears any popup from an earlier start command before a new one is inflated.
                    removeWindows();
                    popup = View.inflate(OverlayShowingService.this, R.layout.overlay_add_notes, null);

                    TextView mTvPersonName = (TextView) popup.findViewById(R.id.tvName);
                    TextView tvText = (TextView) popup.findViewById(R.id.tvText);
                    tvText.setText("Tap here to add notes");
                    ImageView imvClose = (ImageView) popup.findViewById(R.id.imvClose);
                    ImageView imvPersonImage = (ImageView) popup.findViewById(R.id.icon);
                    RelativeLayout mRelativeLayout = (RelativeLayout) popup.findViewById(R.id.rl_custom_layout);

                    ArrayList<String> colors = new ArrayList<>();
                    // Must stay in the same order as the list in OverlayShowNotesService so one
                    // stored index gives the same colour in both popups; valid indexes are 0 to
                    // 43.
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

                    CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(OverlayShowingService.this);
                    // Passing 0 as the fallback index selects the first entry; an index past the
                    // end would make ArrayList.get throw.
                    mRelativeLayout.setBackgroundColor(Color.parseColor(colors.get(objCustomSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0))));


                    ContactDetails objContactDetails = new ContactDetails();
                    // When the lookup yields null, the number is shown in place of a name.
                    name = objContactDetails.getContactName(OverlayShowingService.this, number);

                    try {
                        if (name != null) {
                            mTvPersonName.setText(name);
                        } else {
                            mTvPersonName.setText(number);
                        }

                        InputStream iStream = objContactDetails.getContactPhoto(OverlayShowingService.this, number);

                        // The default image is used when the contact has no photo stream or the
                        // stream cannot be decoded into a bitmap.
                        if (iStream != null) {
                            BufferedInputStream buf = new BufferedInputStream(iStream);
                            Bitmap bmp = BitmapFactory.decodeStream(buf);

                            if (bmp != null) {
                                // The decoded photo goes through ImageConverter's rounded-corner
                                // helper before it is shown, as does the default image.
                                Bitmap mIcon = ImageConverter.getRoundedCornerBitmap(bmp, 1000);
                                imvPersonImage.setImageBitmap(mIcon);
                            } else {
                                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_image);
                                Bitmap mIcon = ImageConverter.getRoundedCornerBitmap(icon, 1000);
                                imvPersonImage.setImageBitmap(mIcon);
                            }
                            buf.close();
                        } else {
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_image);
                            Bitmap mIcon = ImageConverter.getRoundedCornerBitmap(icon, 1000);
                            imvPersonImage.setImageBitmap(mIcon);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrash.logcat(Log.ERROR, "OverlayShowingService", "openPopup() MainActivity");
                        FirebaseCrash.report(e);
                    }

                    // The service itself handles dragging for the whole popup and clicks for the
                    // close icon and the prompt text.
                    popup.setOnTouchListener(OverlayShowingService.this);
                    imvClose.setOnClickListener(OverlayShowingService.this);
                    tvText.setOnClickListener(OverlayShowingService.this);

                    // TYPE_SYSTEM_ALERT draws above other apps; NOT_FOCUSABLE leaves key input
                    // with the app underneath, and NOT_TOUCH_MODAL passes outside touches to the
                    // windows behind.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    // The popup starts centred, the point that onTouch measures its offsets from.
                    params.gravity = Gravity.CENTER;
                    params.x = 0;
                    params.y = 0;

                    wm.addView(popup, params);

                    // Zero-sized reference view used to translate screen coordinates into window offsets while dragging
                    topLeftView = new View(OverlayShowingService.this);

                    WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    // Matching the popup's CENTER gravity with zero size puts this invisible view
                    // exactly at the origin of params.x and params.y.
                    topLeftParams.gravity = Gravity.CENTER;
                    topLeftParams.x = 0;
                    topLeftParams.y = 0;
                    topLeftParams.width = 0;
                    topLeftParams.height = 0;

                    wm.addView(topLeftView, topLeftParams);
                }
            });
        }
        return START_STICKY;
    }

}
