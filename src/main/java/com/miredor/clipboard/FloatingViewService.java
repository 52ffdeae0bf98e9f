/*
 * Runs a floating window over other apps that holds a round launcher bubble and a panel of up to
 * five shared items. onCreate inflates the layout once. Each start reads the item list, adds the
 * window with its touch and close handlers only when isNew is true, and refills the panel slots.
 * Tapping the bubble without moving it toggles the panel, and dragging it moves the window. Each
 * item copies its URI to the clipboard on tap or starts a cross-app drag on long press, which also
 * closes the panel; onDestroy removes the added window.
 */
package com.miredor.clipboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.DragStartHelper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class FloatingViewService extends Service {
    private WindowManager mWindowManager;
    private View mFloatingView;
    /**
     * Last raw touch position, compared on each move to tell a drag of the bubble from a tap.
     */
    private int mLastTouchX;
    private int mLastTouchY;
    /**
     * Whether the expanded panel is shown; flipped on each call to showHideExpendedView.
     */
    private Boolean show = false;
    private RelativeLayout expandedView;

    private ArrayList<String> imageUrlList;
    private View collapsedView;
    private ImageView imageView;
    private Uri path;
    private DisplayMetrics displayMetrics;
    private DragStartHelper helper;
    /**
     * True when the starting intent asks for a new window; setupCollapseView adds the window only
     * then.
     */
    private Boolean isNew;
    private String packageName;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Every start refreshes the items, but the window is added only when isNew is true, so
     * repeated starts reuse one overlay. A sticky restart brings no intent and no items, so the
     * service stops, and the next share starts it anew with its window.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        imageUrlList = intent.getStringArrayListExtra("imageUrl");
        isNew = intent.getBooleanExtra("isNew", false);

        setupCollapseView();
        setupExpendedView();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The package name is cached for the permission grant in the item click handler.
        packageName = getPackageName();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Inflated with no parent because the view is attached later as its own window through
        // WindowManager.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
        collapsedView = mFloatingView.findViewById(R.id.layoutCollapsed);
        expandedView = mFloatingView.findViewById(R.id.layoutExpanded);
        // Clipping is turned off so item views may draw past the panel's bounds.
        expandedView.setClipChildren(false);
        expandedView.setClipToPadding(false);
    }

    /**
     * All five slot rows and name labels are hidden first, so items from an earlier share do not
     * linger. The first items then fill the slots in order; for example, three items show slots 1
     * to 3 and leave 4 and 5 hidden, and items past the fifth are dropped.
     */
    private void setupExpendedView() {
        int[] imageViewIds = {R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5};
        int[] imageTextId  = {R.id.imageText1, R.id.imageText2, R.id.imageText3, R.id.imageText4, R.id.imageText5};
        int lim = imageViewIds.length;

        for(int i=0; i < lim; i++){
           LinearLayout parent = (LinearLayout) mFloatingView.findViewById(imageViewIds[i]).getParent();
           parent.setVisibility(View.GONE);
           TextView textview = mFloatingView.findViewById(imageTextId[i]);
           textview.setVisibility(View.GONE);
        }

        for (int i=0; i < imageUrlList.size() && i < lim; i++) {
            Uri uri = Uri.parse(imageUrlList.get(i));
            setupImage(imageViewIds[i], imageTextId[i], uri);
        }
    }

    /**
     * Shows one slot for the given URI, picks its preview and wires its tap and long-press
     * handlers.
     */
    private void setupImage(int imageId, int textViewId,  final Uri uri) {
        final ImageView img = mFloatingView.findViewById(imageId);
        final LinearLayout parent = (LinearLayout) img.getParent();
        parent.setVisibility(View.VISIBLE);
        // Padding is reset because a file item in this slot from an earlier start may have set it
        // to 50.
        img.setPadding(0,0,0,0);
        DragStartHelper.OnDragStartListener listener = new DragStartHelper.OnDragStartListener() {
            @Override
            public boolean onDragStart(View v, DragStartHelper helper) {
                // Creates a new ClipData.Item with the Uri contained in a ClipData object
                // that can be interpreted by MIME type.
                ClipData.Item item = new ClipData.Item(uri);
                // The description holds a single free-text string rather than a MIME type;
                // receivers get the URI from the item.
                ClipData dragData = new ClipData(
                        "Drag & Drop",
                        new String[] {"Drag and Drop started"},
                        item
                );

                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("drag_n_drop",bundle);
                // DRAG_FLAG_GLOBAL lets the drop land in other apps, and DRAG_FLAG_GLOBAL_URI_READ
                // gives the receiver read access to the URI. The panel is then toggled, which
                // closes it because the drag began from a visible item.
                boolean result = v.startDragAndDrop(dragData, myShadow, null,
                        View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
                showHideExpendedView();

                return result;
            }
        };
        // DragStartHelper calls the listener above when the long click is forwarded to it below.
        DragStartHelper helper = new DragStartHelper(img, listener);
        ContentResolver cR = getContentResolver();
        // The preview depends on MIME type. Images are shown directly and videos show their first
        // sync frame. Anything else, or an item with no type, such as a file URI, gets a generic
        // icon plus its display name when the provider gives one.
        String type = cR.getType(uri);
        if (type != null && type.startsWith("image/"))
            img.setImageURI(uri);
        else if (type != null && type.startsWith("video/"))
            img.setImageBitmap(getThumbVideo(this, uri));
        else {
            img.setImageResource(R.drawable.ic_file);
            img.setPadding(50,50,50,50);
            // try-with-resources accepts a null cursor and skips closing it; a non-null cursor is
            // closed either way.
            try (Cursor returnCursor =
                    cR.query(uri, null, null, null, null)) {
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    TextView textView = parent.findViewById(textViewId);
                    textView.setText(returnCursor.getString(nameIndex));
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
        img.setClipToOutline(true);
        // The long click is forwarded to the helper, whose return value follows the drag
        // listener's result.
        img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return helper.onLongClick(view);
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read access is granted to this app's own package before the URI is set as the
                // new primary clip.
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData data = ClipData.newUri(getContentResolver(), "URI", uri);
                cm.setPrimaryClip(data);
            }
        });
    }

    /**
     * The window is added only on a new start; later starts only reset the collapsed icon.
     */
    private void setupCollapseView() {
        if (isNew) {
            int LAYOUT_FLAG;
            // Android 8 and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
            // older versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

            mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

            displayMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // The initial offsets are minus half the screen width and minus a third of its height;
            // on a 1080 by 2400 screen, x is -540 and y is -800. FLAG_NOT_FOCUSABLE leaves key
            // input to the app below.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    -displayMetrics.widthPixels / 2,
                    -displayMetrics.heightPixels / 3,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            mWindowManager.addView(mFloatingView, params);

            mFloatingView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping the service triggers onDestroy, which removes this window.
                    stopSelf();
                }
            });

            mFloatingView.findViewById(R.id.layoutCollapsed).setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private boolean isMoved = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Raw screen coordinates decide tap versus drag and give the position, because
                    // local ones stay put while the window follows the finger.
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isMoved = false;

                            // The window position and the raw touch point at press time are the
                            // origin for the move offsets.
                            initialX = params.x;
                            initialY = params.y;

                            mLastTouchX = x;
                            mLastTouchY = y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;

                        // A release with no movement counts as a tap and toggles the panel; after
                        // a drag it does nothing.
                        case MotionEvent.ACTION_UP:
                            if (!isMoved)
                                showHideExpendedView();
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Once any move changes the raw position, isMoved stays true until the
                            // next press.
                            isMoved = isMoved || !(mLastTouchX == x && mLastTouchY == y);

                            mLastTouchX = x;
                            mLastTouchY = y;

                            // The window follows the finger by the total offset from the press.
                            // Pressing at (100, 200) with the window at (-540, -800) and moving to
                            // (130, 260) puts it at (-510, -740).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);

                            mWindowManager.updateViewLayout(mFloatingView, params);
                            return true;
                    }
                    // Other actions, such as cancel, are not consumed.
                    return false;
                }
            });
        }

        imageView = mFloatingView.findViewById(R.id.collapsed_iv);
        imageView.setClipToOutline(true);
        imageView.setImageResource(R.mipmap.ic_launcher_round);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWindowManager is set only where the window is added, so a service that never had a new
        // start has nothing to remove.
        if (mFloatingView != null && mWindowManager != null)
            mWindowManager.removeView(mFloatingView);
    }

    private void showHideExpendedView() {
        show = !show;
        if (show) {
            // The panel starts transparent and 50 pixels up, then slides down while fading in.
            expandedView.setAlpha(0f);
            expandedView.setTranslationY(-50f);
            expandedView.setVisibility(View.VISIBLE);
            // Clearing the listener keeps the hide listener set below from running at the end of
            // this show animation and hiding the panel.
            expandedView.animate().translationY(0f).alpha(1.0f).setListener(null);
        } else {
            expandedView.animate().translationY(-50f).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The view becomes GONE only once the fade-out ends, so it stops
                            // taking touches after the animation.
                            expandedView.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Returns null when the source cannot be read or no frame is found, and setImageBitmap then
     * shows no image. The retriever is released in finally, and errors from the release are
     * ignored.
     */
    public static Bitmap getThumbVideo(Context context, Uri uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            // first sync frame of the video
            bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mediaMetadataRetriever != null)
                try { mediaMetadataRetriever.release(); } catch (Exception ignored) { }
        }
        return bitmap;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name among the services the system reports; on newer platform versions
        // only the caller's own services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
