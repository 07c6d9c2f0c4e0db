package com.vallanex.motioneffectinphoto;
import android.graphics.Bitmap;
import com.vallanex.motioneffectinphoto.drawingMaze.AnimMaze;
import com.vallanex.motioneffectinphoto.extrasMaze.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfTest {
  @Test public void perf() {
    Bitmap b = Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888);
    extra3Maze p = new extra3Maze("x", b, b);
    for (int i = 0; i < 10; i++) { extra2Maze s = new extra2Maze(50*i, 40*i, false); s.extendTo(50*i+30, 40*i+10); p.getStrokes().add(s);} 
    p.getStrokes().add(new extra2Maze(300, 200, true));
    p.setBitmap(Bitmap.createBitmap(300, 225, Bitmap.Config.ARGB_8888));
    AnimMaze a = AnimMaze.create(p);
    for (int k = 0; k < 3; k++) {
      long t0 = System.nanoTime(); a.renderFrame(k == 0 ? 0 : 7, 600, 450); System.out.println("first " + (System.nanoTime()-t0)/1e6);
      t0 = System.nanoTime(); for (int i = 1; i < 11; i++) a.renderFrame(i, 600, 450); System.out.println("avg " + (System.nanoTime()-t0)/1e7);
    }
  }
}
