// Stand-in for PhotoView 2.x's PhotoViewAttacher, which no registry here serves. It hands on to the
// served PhotoView 1.2.4 (uk.co.senab.photoview), which does the same zoom work; update() is its own.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {
    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}
