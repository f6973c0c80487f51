/*
 * Plays a GIF resource in an ImageView for a given number of loops on the main thread, then calls
 * GifListener. A Movie decodes the resource, and each frame is drawn into one shared bitmap that
 * the ImageView shows. If the resource can't be decoded as an animation, it is set as a still
 * image and completion is posted at once.
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

public class GifLoadOneTimeGif {

    public interface GifListener {
        void gifPlayComplete();
    }

    // isSuccess only tells which status picture is shown; playback is the same for both.
    public static void loadOneTimeGif(Context context, int res, ImageView imageView, boolean isSuccess,
                                      int times, GifListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        Movie movie = Movie.decodeStream(context.getResources().openRawResource(res));
        if (movie == null || movie.duration() <= 0) {
            imageView.setImageResource(res);
            handler.post(listener::gifPlayComplete);
            return;
        }
        int duration = movie.duration();
        // This is the whole play time: a 1200 ms GIF with times 3 runs for 3600 ms. The long
        // multiplication keeps a large product from overflowing int.
        long total = (long) duration * times;
        long start = SystemClock.uptimeMillis();
        Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        imageView.setImageBitmap(bitmap);
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                boolean done = elapsed >= total;
                // Past the end, the last frame is drawn and kept. Before that, elapsed modulo
                // duration picks the frame: 2500 ms into a 1200 ms GIF shows the frame at 100 ms.
                movie.setTime(done ? duration : (int) (elapsed % duration));
                // The bitmap is cleared first so that transparent parts of a frame don't show the
                // previous frame underneath.
                bitmap.eraseColor(Color.TRANSPARENT);
                movie.draw(canvas, 0, 0);
                imageView.invalidate();
                if (done) {
                    listener.gifPlayComplete();
                } else {
                    // Redraws about every 16 ms, which is roughly 60 frames a second, until the
                    // total time has passed.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
