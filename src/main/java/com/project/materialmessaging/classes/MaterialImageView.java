/*
 * An image view that plays an animated GIF from a Uri. setGif reads and decodes it on a shared
 * background executor and scales each frame to the view's size. It then hands the frames and
 * delays to the main thread, where a self-reposting runnable shows one frame per tick.
 * currentlyDisplayedUri ties these steps together: each posted result is dropped once it no longer
 * matches. Playback starts on attach and stops on detach.
 */
package com.project.materialmessaging.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.google.common.io.ByteStreams;
import com.makeramen.RoundedImageView;
import com.project.materialmessaging.R;
import com.project.materialmessaging.gif.GifDecoder;
import com.project.materialmessaging.managers.ExecutorManager;
import com.project.materialmessaging.managers.SquareManager;
import com.project.materialmessaging.utils.ViewUtils;

import java.io.InputStream;

public class MaterialImageView extends RoundedImageView {

    /**
     * Frames and their delays, replaced together on the main thread; the player reads
     * delays[index] only when both arrays have the same length.
     */
    Bitmap[] bitmaps = new Bitmap[0];
    int[] delays = new int[0];

    int index = 0;
    boolean playing = false;
    boolean attached = false;
    Uri currentlyDisplayedUri = Uri.EMPTY;
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True by default, so layout requests, such as those a new frame image may trigger, are
     * dropped.
     */
    public boolean lockLayout = true;

    public MaterialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Frame player, reposted on the main handler
    private Runnable gifPlayer = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;

            if (bitmaps.length != 0) {
                // The counter grows after each frame and is wrapped back into range here, which
                // also covers a swap to a shorter frame array.
                index %= bitmaps.length;
            }

            // Generate the needed delay
            int delay;
            // With no frames the tick waits 20, and with mismatched arrays 1000 / 60 = 16.
            // Otherwise a delay above 1 is used as is, while 0 or 1 is multiplied by ten, so 1
            // becomes 10 and 0 stays 0.
            if(delays == null || bitmaps.length == 0) {
                delay = 20;
            } else
            if (delays.length != bitmaps.length) // This should never happen, but just in case...
                delay = 1000 / 60;
            else
                delay = delays[index] > 1 ? delays[index] : delays[index] * 10;


            // Draw the current frame (for some reason it has to test if it's still good)
            if(bitmaps.length != 0 && index < bitmaps.length && bitmaps[index] != null) {
                MaterialImageView.this.setImageBitmap(bitmaps[index]);
            }

            // Sleep the needed amount
            mHandler.postDelayed(gifPlayer, delay);

            // Increment the counter or restart it
            index ++;
        }
    };

    /**
     * Removing the pending callback, not only clearing the flag, keeps startPlaying from leaving
     * two player loops queued.
     */
    private void stopPlaying() {
        playing = false;
        mHandler.removeCallbacks(gifPlayer);
    }

    public void clearGif() {
        stopPlaying();
        bitmaps=new Bitmap[0];
        delays=new int[0];
        currentlyDisplayedUri = Uri.EMPTY;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        startPlaying();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        stopPlaying();
    }

    @Override
    public void requestLayout() {
        if (!lockLayout) {
            super.requestLayout();
        }

    }

    public void setGif(final Uri uri, final int attempts) {
        // The same Uri only restarts playback of the frames already held, without decoding again.
        if(currentlyDisplayedUri.compareTo(uri) == 0) {
            startPlaying();
        } else {
            clearGif();
            setImageResource(R.drawable.gif_loading);
            // Set before decoding, so a setGif call with the same Uri during decoding only
            // restarts playback, and a decode that a newer Uri has replaced shows nothing.
            currentlyDisplayedUri = uri;
            ExecutorManager.mExecutor.execute(new Runnable() { public void run() {
                try {
                    // Read the uri to a byte[]
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    byte[] ba;
                    try {
                        ba = ByteStreams.toByteArray(in);
                    } finally {
                        in.close();
                    }

                    // Read the byte[] in GifDecoder
                    final GifDecoder decoder = new GifDecoder(ba, 0, ba.length, new GifDecoder.BitmapProvider() {
                        @Override
                        public Bitmap obtain(int width, int height, Bitmap.Config config) {
                            return Bitmap.createBitmap(width, height, config);
                        }

                        @Override
                        public void release(Bitmap bitmap) {
                            bitmap.recycle();
                        }
                    });

                    // Do GifDecoder's work
                    decoder.run();

                    // Fill "frames" and "frameDelays" with bitmaps and relative delays
                    final Bitmap[] frames = new Bitmap[decoder.getFrameCount()];
                    final int[] frameDelays = decoder.getDelays();

                    for (int i = 0; i < decoder.getFrameCount(); i++) {
                        frames[i] = null;
                        // Reads the view's size every 10 ms, for at most 50 checks, until either
                        // dimension is positive; the size is read again for each frame.
                        int h = -1; int w =-1; int checks = 0;

                        // Wait until the view has been measured
                        while((w <= 0 && h <= 0 )) {
                            checks ++;
                            w = getWidth();
                            h = getHeight();
                            SystemClock.sleep(10);
                            if (checks >= 50) break;
                        }

                        // On OutOfMemoryError the target size is halved and the frame tried again,
                        // up to three times: 400 × 300 becomes 200 × 150, then 100 × 75. A frame
                        // still null afterwards is skipped by the player.
                        int errors = 0;
                        while (frames[i] == null && errors < 3) {
                            try {
                                frames[i] = ViewUtils.getResizedBitmap(decoder.getFrameImage(i), w, h);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                e.printStackTrace();
                                w = w/2;
                                h = h/2;
                                errors ++;
                            }
                        }
                    }

                    // Do late cleaning
                    decoder.free();

                    // Results are published on the main thread, where the player reads them, and
                    // are dropped if setGif has since moved to another Uri.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!uri.equals(currentlyDisplayedUri)) return;
                            bitmaps = frames;
                            delays = frameDelays;
                            startPlaying();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    // While the Uri is still the one to show, posts setGif again with attempts + 1
                    // (clearing the Uri, so it decodes again) while attempts is below 5. From 5 on,
                    // it loads a fixed resource instead.
                    if (attempts < 5) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!uri.equals(currentlyDisplayedUri)) return;
                                currentlyDisplayedUri = Uri.EMPTY;
                                setGif(uri, attempts + 1);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!uri.equals(currentlyDisplayedUri)) return;
                                SquareManager.sInstance.loadResIdIntoImage(R.drawable.gif_failed, MaterialImageView.this, false);
                                }
                        });
                    }
                }
            }});
        }
    }

    /**
     * Cancels any queued tick so only one player runnable runs, then resumes at the current index
     * immediately.
     */
    public void startPlaying() {
        stopPlaying();
        playing = true;
        mHandler.post(gifPlayer);
    }

}
