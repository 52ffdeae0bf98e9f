/*
 * Shows a swipeable carousel of tutorial slides, picking one of three slide sets by the
 * TUTORIAL_TYPE string extra. onCreate copies the chosen set's parallel arrays (image, title, text
 * and two button labels) into the active fields and sets the slide count. It logs an analytics
 * event named "tutorial_" plus the type, then gives the carousel a listener that builds each page
 * from those arrays by position. The carousel is configured only when a known type was given.
 */
package com.miredor.clipboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

public class TutorialActivity extends AppCompatActivity {
    CarouselView carouselView;
    /**
     * Active slide arrays, filled by onCreate from one of the sets below; every one must have at
     * least tutorialSlide entries, since the carousel indexes them by page position.
     */
    String[] tutorialButton;
    String[] tutorialButtonSecondary = new String[]{"", "", ""};
    String[] tutorialText;
    String[] tutorialTitle;
    int[] tutorialImage;
    /**
     * Page count for the carousel; it stays 0 for an unrecognised type, and then no carousel is
     * set up.
     */
    int tutorialSlide = 0;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Intent extra key that callers use to choose a slide set; its value must be mainTutorial,
     * dragAndDropTutorial or syncTutorial.
     */
    static final String tutorialType = "TUTORIAL_TYPE";
    static final String mainTutorial = "MAIN_TUTORIAL";

    int[] mainTutorialImage = new int[]{R.drawable.step1, R.drawable.step2, R.drawable.multiple_step3, R.drawable.step4};
    String[] mainTutorialTitle = new String[]{"Copy", "Paste", "Multiple Images", "Don't"};
    /**
     * An empty label hides that slide's button; every label in all three sets is empty, so no
     * buttons are shown.
     */
    String[] mainTutorialButton = new String[]{"", "", "", ""};
    String[] mainTutorialButtonSecondary = new String[]{"", "", "", ""};
    String[] mainTutorialText = new String[]{
            "Use share feature to copy the image to clipboard",
            "To paste it, use your Google Keyboard clipboard function",
            "Popup will show up, tap on the image and the image will copy to the latest clipboard, and paste it with Google Keyboard",
            "Don't use the default paste function, it will not work on picture"
    };

    static final String dragAndDropTutorial = "DRAG_DROP_TUTORIAL";
    int[] dragDropTutorialImage = new int[]{R.drawable.step1, R.drawable.drag_step2, R.drawable.drag_step3};
    String[] dragDropTutorialTitle = new String[]{"Copy", "Drag & Drop", "It might not work"};
    String[] dragDropTutorialButton = new String[]{"", "", ""};
    String[] dragDropTutorialButtonSecondary = new String[]{"", "", ""};
    String[] dragDropTutorialText = new String[]{
            "Use share feature to copy the file to clipboard",
            "Drag from the popup image to the app that you want to attach the file",
            "Please note that not all apps supporting drag and drop"
    };

    static final String syncTutorial = "SYNC_TUTORIAL";
    int[] syncTutorialImage = new int[]{
            R.drawable.sync_step0, R.drawable.sync_step1, R.drawable.sync_step2};
    String[] syncTutorialTitle = new String[]{"Multi Devices Clipboard", "Sign In", "Sync Clipboard"};
    String[] syncTutorialButton = new String[]{"", "", ""};
    String[] syncTutorialButtonSecondary = new String[]{"", "", ""};
    String[] syncTutorialText = new String[]{
            "Enable clipboard sync between multiple devices",
            "Sign in with your Google account to enable clipboard sync feature",
            "Long press the app icon, select show clipboard menu to sync latest clipboard to your device"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(TutorialActivity.this);
        Intent intent = getIntent();
        // The extra is required: equals is called on it directly.
        String tutorialString = intent.getStringExtra(TutorialActivity.tutorialType);
        if (tutorialString.equals(TutorialActivity.mainTutorial)) {
            // Four pages, one for each entry in the main arrays; the other two sets have three
            // entries each.
            tutorialSlide = 4;
            tutorialImage = mainTutorialImage;
            tutorialTitle = mainTutorialTitle;
            tutorialButton = mainTutorialButton;
            tutorialButtonSecondary = mainTutorialButtonSecondary;
            tutorialText = mainTutorialText;
        } else if (tutorialString.equals(TutorialActivity.dragAndDropTutorial)) {
            tutorialSlide = 3;
            tutorialImage = dragDropTutorialImage;
            tutorialTitle = dragDropTutorialTitle;
            tutorialButton = dragDropTutorialButton;
            tutorialButtonSecondary = dragDropTutorialButtonSecondary;
            tutorialText = dragDropTutorialText;
        } else if (tutorialString.equals(TutorialActivity.syncTutorial)) {
            tutorialSlide = 3;
            tutorialImage = syncTutorialImage;
            tutorialTitle = syncTutorialTitle;
            tutorialButton = syncTutorialButton;
            tutorialButtonSecondary = syncTutorialButtonSecondary;
            tutorialText = syncTutorialText;
        }
        Bundle bundle = new Bundle();
        // Logged before the type is validated, so an unknown type still produces an event with its
        // own name.
        mFirebaseAnalytics.logEvent("tutorial_" + tutorialString, bundle);
        if (tutorialSlide > 0) {
            carouselView = findViewById(R.id.carouselView);
            carouselView.setPageCount(tutorialSlide);
            // The listener reads the active arrays each time a page is built, so they must stay
            // assigned while the carousel is shown.
            carouselView.setViewListener(new ViewListener() {
                @Override
                public View setViewForPosition(int position) {
                    // Inflated with a null parent; the carousel attaches the returned view itself.
                    View customView = getLayoutInflater().inflate(R.layout.view_tutorial, null);
                    //set view attributes here
                    TextView textView = customView.findViewById(R.id.tutorialText);
                    TextView titleView = customView.findViewById(R.id.tutorialTitle);
                    ImageView imageView = customView.findViewById(R.id.tutorialImage);
                    Button actionButton = customView.findViewById(R.id.actionButton);
                    Button actionButtonSecondary = customView.findViewById(R.id.actionButtonSecondary);
                    // For example, position 2 of the sync set shows "Sync Clipboard" with
                    // sync_step2.
                    titleView.setText(tutorialTitle[position]);
                    textView.setText(tutorialText[position]);
                    imageView.setImageResource(tutorialImage[position]);

                    // A non-empty label is shown on the button; an empty one removes the button
                    // from the layout with GONE.
                    if (tutorialButton[position].length() > 0) {
                        actionButton.setText(tutorialButton[position]);
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                    // Same rule for the secondary button, using its own label array.
                    if (tutorialButtonSecondary[position].length() > 0) {
                        actionButtonSecondary.setText(tutorialButtonSecondary[position]);
                    } else {
                        actionButtonSecondary.setVisibility(View.GONE);
                    }
                    return customView;
                }
            });
        }
    }


}
