/*
 * Turns a list of URI strings into list rows that each hold one image view. For each row, the
 * content resolver looks up the URI's MIME type: images are loaded straight from the URI, and
 * every other type is drawn as a video thumbnail from FloatingViewService.getThumbVideo.
 */
package com.miredor.clipboard;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class ImageArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<String> values;
    private FirebaseAnalytics mFirebaseAnalytics;

    public ImageArrayAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.image_list, values);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused, so each row costs
        // a full inflation.
        View rowView = inflater.inflate(R.layout.image_list, parent, false);
        ImageView imageView = rowView.findViewById(R.id.copied_image);
        // The position indexes the same list that was handed to the superclass, so both see
        // identical entries.
        Uri imageUri = Uri.parse(values.get(position));
        ContentResolver cr = context.getContentResolver();
        Log.i("*************",values.get(position));
        // Null here means the resolver does not know the type.
        String mType = cr.getType(imageUri);
        // Images are shown directly; anything else is treated as a video and gets a thumbnail
        if(mType != null && mType.startsWith("image/")){
            Log.i("*************",values.get(position));
            imageView.setImageURI(imageUri);
        }else {
            imageView.setImageBitmap(FloatingViewService.getThumbVideo(context, imageUri));
        }
        Log.i("*************",values.get(position));
        // Clips the picture to the view's outline, so any shape set by its background also trims
        // the image.
        imageView.setClipToOutline(true);

        return rowView;
    }
}
