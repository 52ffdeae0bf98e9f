/*
 * Robolectric tests of the FloatingViewService overlay and of ImageArrayAdapter's rows. Each test
 * starts the service with an intent holding the items as imageUrl strings and an isNew flag. It
 * then finds the overlay among the windows recorded by the shadow window manager and works it
 * through touches, clicks and further start commands. The assertions read slot visibility, the
 * window's layout position, the clipboard, whether the service stopped itself, and the drawables
 * shown.
 */
package com.miredor.clipboard;

import static com.miredor.clipboard.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Native graphics, so that ImageView.setImageURI decodes the shared PNG pictures.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingViewServiceTest {

    /**
     * Items travel as URI strings, not Uri objects, in the imageUrl list.
     */
    private static Intent start(List<Uri> uris, boolean isNew) {
        ArrayList<String> items = new ArrayList<>();
        for (Uri uri : uris) {
            items.add(uri.toString());
        }
        return new Intent(app(), FloatingViewService.class).putStringArrayListExtra("imageUrl", items)
                .putExtra("isNew", isNew);
    }

    /**
     * The views added to the window manager, as recorded by Robolectric's shadow; the overlay is
     * the first.
     */
    private static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * obtain sets both the raw and the local x to rawX; setLocation below then moves only the
     * local point, so the service sees the finger's screen position in rawX.
     */
    private static void touch(View view, int action, float rawX) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, 10, 0);
        // The window follows the finger, so the point within the icon stays where it was.
        event.setLocation(10, 10);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void overlayAddsItsWindowOnceAndShowsOneSlotPerItem() throws Exception {
        // The first start sends two items with isNew true; the second start below sends seven with
        // isNew false to the same service.
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class,
                start(Fixtures.sharedFiles(2), true)).create().startCommand(0, 1);
        service.withIntent(start(Fixtures.sharedFiles(7), false)).startCommand(0, 2);

        // Two start commands still give a single overlay window.
        assertEquals(1, windows().size());
        View overlay = windows().get(0);
        int[] slots = {R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5};
        for (int slot : slots) {
            // Visibility is read on each slot's parent; with seven items, all five slots are
            // shown.
            assertEquals(View.VISIBLE, ((View) overlay.findViewById(slot).getParent()).getVisibility());
        }
        service.withIntent(start(Fixtures.sharedFiles(3), false)).startCommand(0, 3);
        // Three items after seven: the fourth slot's container is hidden again.
        assertEquals(View.GONE, ((View) overlay.findViewById(R.id.image4).getParent()).getVisibility());
    }

    @Test
    public void tapsOpenThePanelCopyAnItemShowAFileNameAndClose() throws Exception {
        Uri image = Fixtures.sharedFile("photo.png");
        Uri file = Fixtures.sharedFile("notes.txt");
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class,
                start(List.of(image, file), true)).create().startCommand(0, 1);
        View overlay = windows().get(0);

        View collapsed = overlay.findViewById(R.id.layoutCollapsed);
        // A down and an up at the same raw x count as a tap, which opens the panel.
        touch(collapsed, MotionEvent.ACTION_DOWN, 10);
        touch(collapsed, MotionEvent.ACTION_UP, 10);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.layoutExpanded).getVisibility());

        // Clicking the first slot copies its item's URI to the clipboard.
        overlay.findViewById(R.id.image1).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getUri());
        // The second item, a .txt, is labelled with its file name in the second slot's text.
        assertEquals("notes.txt", ((TextView) overlay.findViewById(R.id.imageText2)).getText().toString());

        // A long press starts the drag into another app, which closes the panel.
        overlay.findViewById(R.id.image1).performLongClick();
        // Runs the main looper one second ahead before the panel is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay.findViewById(R.id.layoutExpanded).getVisibility());

        overlay.findViewById(R.id.buttonClose).performClick();
        // The close button makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void draggingTheIconMovesTheOverlayWithoutOpeningThePanel() throws Exception {
        Robolectric.buildService(FloatingViewService.class, start(Fixtures.sharedFiles(1), true))
                .create().startCommand(0, 1);
        View overlay = windows().get(0);
        int startX = ((WindowManager.LayoutParams) overlay.getLayoutParams()).x;

        View collapsed = overlay.findViewById(R.id.layoutCollapsed);
        touch(collapsed, MotionEvent.ACTION_DOWN, 10);
        // rawX 10 to 130 is a 120-pixel drag, so the window's x grows by 120 and the panel stays
        // closed.
        touch(collapsed, MotionEvent.ACTION_MOVE, 130);
        touch(collapsed, MotionEvent.ACTION_UP, 130);
        assertEquals(startX + 120, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
        assertEquals(View.GONE, overlay.findViewById(R.id.layoutExpanded).getVisibility());
    }

    @Test
    public void restartWithoutAnIntentStopsTheService() {
        FloatingViewService service = Robolectric.buildService(FloatingViewService.class).create().get();
        // A null intent, as the system delivers when it restarts a sticky service, must make the
        // service stop itself.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFileUriThatTheResolverCannotTypeGetsTheFileIcon() {
        Robolectric.buildService(FloatingViewService.class,
                start(List.of(Uri.parse("file:///sdcard/Download/report.pdf")), true)).create().startCommand(0, 1);
        View slot = windows().get(0).findViewById(R.id.image1);
        assertEquals(View.VISIBLE, ((View) slot.getParent()).getVisibility());
        // A file URI with no type from the resolver still fills the first slot, with the ic_file
        // drawable.
        assertEquals(R.drawable.ic_file, shadowOf(((ImageView) slot).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void imageRowsShowTheImageOrTheVideoFrame() throws Exception {
        Uri image = Fixtures.sharedFile("photo.png");
        Uri video = Fixtures.sharedFile("clip.mp4");
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Registers an 8x8 red frame at time 0 for the video's data source, so the retriever's
        // frame lookup returns it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app(), video), 0, frame);

        ArrayList<String> rows = new ArrayList<>(List.of(image.toString(), video.toString()));
        // The adapter is built straight from URI strings, without the service.
        ImageArrayAdapter adapter = new ImageArrayAdapter(app(), rows);
        FrameLayout parent = new FrameLayout(app());
        ImageView imageRow = adapter.getView(0, null, parent).findViewById(R.id.copied_image);
        assertNotNull(imageRow.getDrawable());
        ImageView videoRow = adapter.getView(1, null, parent).findViewById(R.id.copied_image);
        // The video row must show a bitmap with the same size and pixels as the registered frame.
        assertTrue(frame.sameAs(((BitmapDrawable) videoRow.getDrawable()).getBitmap()));
    }
}
