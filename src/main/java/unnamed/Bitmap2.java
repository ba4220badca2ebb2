/*
 * Loads an image from a path and plays it back. A path containing a GIF or MNG extension is loaded
 * as a list of frames, and any other path as a single Bitmap. The constructor runs load first,
 * which fills frame, frames and the size fields and may rescale them through resize. Only then
 * does it run preload, which reads those fields. update adds up elapsed time against the current
 * frame's frameDelay and steps frames through setFrameIndex, which clamps the index and reports it
 * to the listener. dispose releases the resource and every loaded bitmap.
 */
package unnamed;

public final class Bitmap2 {
   public boolean mirrored;
   public boolean looping;
   public boolean animated;
   public int width;
   public int height;
   public int sourceWidth;
   public int sourceHeight;
   public int widthShift;
   public int heightShift;
   /**
    * Stays 1 for a single image; load replaces it with the number of decoded frames.
    */
   public int frameCount = 1;
   public int playbackRate = 1;
   public Bitmap frame;
   /**
    * Allocated only when there is more than one frame; otherwise it stays null and frame is the
    * only image, which is why the methods branch on frameCount.
    */
   public Bitmap[] frames;
   public CharBuffer resource = CharBuffer.create();
   public boolean enabled = true;
   public boolean lazy;
   private int frameIndex;
   public int index;
   /**
    * Time added up since the last frame step, in the units of update's delta.
    */
   private float elapsed;
   public RowListener listener;
   public int filter = 0;
   public boolean frameToggle;
   public boolean reserved;

   public Bitmap2() {
   }

   public Bitmap2(String path, boolean lazy) {
      this(path, lazy, false);
   }

   public Bitmap2(String path, boolean lazy, boolean singleFrame) {
      // The lazy flag is passed to load as its powerOfTwo argument, so a lazy bitmap is the one
      // that gets rescaled, and the flag also suppresses preload below.
      this.lazy = lazy;
      this.resource.setPath(path);
      this.load(path, lazy, singleFrame);
      if (Bitmap.keepSource && !this.lazy) {
         this.preload();
      }

   }

   private void load(String path, boolean powerOfTwo, boolean singleFrame) {
      Bitmap first;
      // The extension test is a plain substring match in all-lowercase or all-uppercase only, so
      // "x.Gif" is loaded as a single image while "x.gif.png" is split into frames.
      if (!singleFrame && (path.indexOf(".gif") != -1 || path.indexOf(".GIF") != -1 || path.indexOf(".mng") != -1 || path.indexOf(".MNG") != -1)) {
         Bitmap[] loaded = Bitmap.loadFrames(path);
         this.frameCount = loaded.length;
         first = loaded[0];
         // A one-frame animation leaves frames null and keeps only its first bitmap.
         if (this.frameCount > 1) {
            this.frames = new Bitmap[this.frameCount];

            for(int i = 0; i < this.frameCount; ++i) {
               this.frames[i] = loaded[i];
            }
         }
      } else {
         first = Bitmap.loadImage(path);
         this.frameCount = 1;
      }

      this.frame = first;
      // sourceWidth and sourceHeight keep the decoded size, while width and height follow any
      // later resize.
      this.sourceWidth = first.width;
      this.sourceHeight = first.height;
      this.width = this.frame.width;
      this.height = this.frame.height;
      this.animated = this.frameCount > 1;
      this.looping = this.frameCount > 1;
      if (powerOfTwo) {
         this.widthShift = MathUtils.nearestLog2(this.sourceWidth);
         this.heightShift = MathUtils.nearestLog2(this.sourceHeight);
         // Each side becomes 1 << shift, so a shift of 7 gives 128; resize runs only when either
         // side differs from its target.
         int targetWidth = 1 << this.widthShift;
         int targetHeight = 1 << this.heightShift;
         if (this.sourceWidth != targetWidth || this.sourceHeight != targetHeight) {
            this.resize(targetWidth, targetHeight);
         }
      }

   }

   public final void dispose() {
      if (this.resource != null) {
         this.resource.release();
         this.resource = null;
      }

      // In the multi-frame case frame is frames[0], so disposing each array entry also disposes
      // frame. A second dispose call finds both fields null and does nothing.
      if (this.frame != null) {
         if (this.frameCount == 1) {
            this.frame.dispose();
         } else {
            for(int i = 0; i < this.frameCount; ++i) {
               this.frames[i].dispose();
            }

            this.frames = null;
         }

         this.frame = null;
      }
   }

   public final void resize(int newWidth, int newHeight) {
      // Resizing to the current size does nothing. Each new Bitmap is built from the old one
      // before the old one is disposed, and frame is pointed at the new frames[0] so it never
      // refers to a disposed bitmap.
      if (this.width != newWidth || this.height != newHeight) {
         Bitmap old;
         if (this.frameCount > 1) {
            for(int i = 0; i < this.frameCount; ++i) {
               old = this.frames[i];
               this.frames[i] = new Bitmap(old, newWidth, newHeight);
               old.dispose();
            }

            this.frame = this.frames[0];
         } else {
            old = this.frame;
            this.frame = new Bitmap(old, newWidth, newHeight);
            old.dispose();
         }

         this.width = this.frame.width;
         this.height = this.frame.height;
      }
   }

   private void preload() {
      if (this.frameCount > 1) {
         for(int i = 0; i < this.frameCount; ++i) {
            Bitmap current = this.frames[i];
            current.ensureImage();
         }
      } else {
         Bitmap single = this.frame;
         single.ensureImage();
      }

   }

   private void setFrameIndex(int newIndex) {
      if (this.frameCount > 1) {
         // With five frames, 9 becomes 4 and -2 becomes 0. The listener is told of every call,
         // even when the index does not change, but never for single-frame bitmaps.
         this.frameIndex = MathUtils.clamp(newIndex, 0, this.frameCount - 1);
         if (this.listener != null) {
            this.listener.onRow(this, this.frameIndex);
         }
      } else {
         this.frameIndex = 0;
      }

   }

   public final int getFrameIndex() {
      return this.frameIndex;
   }

   public final Bitmap getFrame() {
      return this.frameCount > 1 ? this.frames[this.frameIndex] : this.frame;
   }

   public final Bitmap getBitmap() {
      return getFrame();
   }

   public final Bitmap getImage() {
      return getFrame();
   }

   public final void gotoFrame(int newIndex) {
      this.setFrameIndex(newIndex);
   }

   public final void update(float delta) {
      // Negative deltas and single images are ignored.
      if (this.frameCount != 1 && !(delta < 0.0F)) {
         this.elapsed += delta;
         float frameDelay = this.frameCount > 1 && this.frameIndex < this.frameCount ? this.frames[this.frameIndex].frameDelay : 0.0F;
         // At most one frame is stepped per call and the surplus time is dropped. With a delay of
         // 0.1, two calls of 0.06 reach 0.12, step one frame and restart from 0.
         if (this.elapsed > frameDelay) {
            this.elapsed = 0.0F;
            int next = this.frameIndex + 1;
            if (next >= this.frameCount) {
               // Without looping the last frame stays shown; elapsed was already reset, so each
               // later update past the delay returns here again.
               if (!this.looping) {
                  return;
               }

               next = 0;
            }

            this.setFrameIndex(next);
         }

      }
   }
}
