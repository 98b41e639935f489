/*
 * Holds a position, a current frame and a variant for one graphic on a ChunkReader sheet, and
 * draws it there. Width, height and frame count come from the sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
   protected ChunkReader sheet;
   protected int variant = 0;
   public int width;
   public int height;
   public int x;
   public int y;
   
   public int frame = 0;
   public int frameCount;
   private boolean visible = true;
   
   public Sprite() {}

   public Sprite(ChunkReader chunkReader) {
     this.sheet = chunkReader;
     this.width = chunkReader.bounds[2];
     this.height = chunkReader.bounds[3];
     this.frameCount = chunkReader.frameCount;
   }
   
   public final void setPosition(int x, int y) {
     this.x = x;
     this.y = y;
   }
   
   public final void paint(Graphics gfx) {
     if (!this.visible) {
       return;
     } 
     // The sheet's frame numbers are offset by one from frame, so frame 0 draws sheet frame 1.
     this.sheet.drawFrame(gfx, this.x, this.y, this.frame + 1, this.variant);
   }
}
