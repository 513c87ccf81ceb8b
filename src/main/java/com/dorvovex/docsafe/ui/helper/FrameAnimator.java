package com.dorvovex.docsafe.ui.helper;

import android.widget.ImageView;

public final class FrameAnimator
{
    private final ImageView imageView;
    private final int[] frames;
    // Number of loops before stopping; -1 loops forever
    private final int loopCount;
    private final long frameDelayMs;
    private boolean finished;
    private Runnable pendingFrame;

    public FrameAnimator(ImageView imageView, int[] frames, long frameDelayMs)
    {
        this.imageView = imageView;
        this.frames = frames;
        loopCount = -1;
        this.frameDelayMs = frameDelayMs;
    }

    private void showFrame(final int frameIndex)
    {
        // Stops after loopCount full passes. Example: 3 frames and a loopCount of 2 stop at
        // index 6. With -1, the animation never stops by itself.
        if (loopCount != -1 && frameIndex == loopCount * frames.length)
        {
            finished = true;
        }
        if (!finished)
        {
            // Each frame schedules the next; stop() removes the one already posted.
            imageView.postDelayed(pendingFrame = new Runnable()
            {
                @Override
                public final void run()
                {
                    // The modulo wraps the ever-growing index back into the frame array.
                    imageView.setImageResource(frames[frameIndex % frames.length]);
                    showFrame(frameIndex + 1);
                }
            }, frameDelayMs);
        }
    }

    public final void stop()
    {
        finished = true;
        imageView.removeCallbacks(pendingFrame);
    }

    public final void start()
    {
        finished = false;
        showFrame(0);
    }
}
