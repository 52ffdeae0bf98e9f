/* Part of the CarouselView replacement (see CarouselView): builds the view of one page. */
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {
    View setViewForPosition(int position);
}
