package game.render;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.ShanghaiChessLite.ShanghaiChessLite;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import engine.Bitmap;
import engine.Canvas;
import engine.FrameTimer;
import engine.Painter;

public final class GameRenderer implements GLSurfaceView.Renderer
{
  public ProgressDialog progressDialog;
  public static int virtualWidth;
  public static int virtualHeight;
  public ShanghaiChessLite activity;
  public static Canvas canvas = new Canvas();
  public static SpriteCache spriteCache = new SpriteCache();
  public GameHelper helper;
  public static Painter painter = new Painter(canvas);
  public static int resultValue = 0;
  
  // Source column and row (in 10px cells) of the three glyphs drawn per entry
  public static byte[][] glyphColumns = { 
		  {0xa, 0x0, 0x6}, {0xa, 0x0, 0x6}, 
		  {0xa, 0x0, 0x6}, {0xa, 0x0, 0x6}, 
		  {0xa, 0x0, 0x6}
  };
  public static byte[][] glyphRows = { 
		  {0x1, 0x0, 0x0}, {0x1, 0x0, 0x0},
		  {0x1, 0x0, 0x0}, {0x1, 0x0, 0x0}, 
		  {0x1, 0x0, 0x0}
  };
  
  public int startMode = 1;
  public boolean timerStarted = false;
  public byte difficulty = 3;
  public int selection = -1;
  public int frame = 0;
  public boolean paused = false;
  public int touchX = 0;
  public int touchY = 0;
  public int lastTouchX = 0;
  public int lastTouchY = 0;
  public float[] scale = { 1.0F, 1.0F };
  public int scrollX = 0;
  public int scrollY = 0;
  public int moveCount = 0;
  public int cooldown = 0;
  public float zoom = 1.0F;
  public int dragX = 0;
  public int dragY = 0;
  public Random random = new Random();
  public int turn = 0;
  public byte[] options = { 1, 0, 3, 0, 0 };
  public GameView board = new GameView();
  public boolean gameOver = false;
  public boolean soundEnabled = true;
  public boolean hintShown = false;
  public int[] dirX = { 0, 0, -1, 1 };
  public int[] dirs = {-1, 1, 0, 0};
  
  public final byte[] offsetTable = {-6, -4, -3, -1, 1, 3, 6, 9, 
		  -12, -9, -8, -4, 5, 8, 11, 16,
		  -20, -15, -12, -6, 4, 10, 15, 21,
		  -29, -23, -17, -6, 3, 13, 23, 31
  };
  public final byte[] baseTable = { -4, -4, -4, -4, -4, -4,
		  -4, -4, 0x2, 0x2, 0x2, 0x2, 
		  0x2, 0x2, 0x2, 0x2, 0x5, 0x5, 
		  0x5, 0x5, 0x5, 0x5, 0x5, 0x5, 
		  0x6, 0x6, 0x6, 0x6, 0x6, 0x6, 
		  0x6, 0x6
  };
  public int animationStep = 0;
  public final short[] sequence;
  public int screenState;
  public int selectedEntry;
  public byte cursorColumn;
  public byte cursorRow;
  public int letterIndex;
  public int storedValue;
  public int savedState;
  public byte[] data;
  public byte dataFlag;
  public byte dataMode;
  public int resumeMode;
  
  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height)
  {
    activity.surfaceWidth = width;
    activity.surfaceHeight = height;
    Canvas.realWidth = width;
    Canvas.realHeight = height;
    Canvas.fullHeight = height;
    // Everything is laid out in a fixed 480x320 design space and the viewport stretches it to the
    // real surface.
    Canvas.setupViewport(gl, activity.surfaceWidth, activity.surfaceHeight, 480, 320);
    Canvas.originX = 0;
    Canvas.originY = 0;
    Canvas.viewWidth = 480;
    Canvas.viewHeight = 320;
    // Real pixels are converted to design units, e.g. a 960-wide surface gives scaleX = 480 / 960
    // = 0.5.
    Canvas.scaleX = (float) 480 / Canvas.realWidth;
    Canvas.scaleY = (float) 320 / Canvas.realHeight;
    virtualWidth = 480;
    virtualHeight = 320;
    try {
      if (helper != null) {
        canvas.setMode(0);
        GameHelper gameHelper = helper;
        // A saved mode is resumed only when all four flags allow it and at least one attempt is
        // recorded. Three or more attempts reset the helper and fall back to mode 0.
        boolean canResume = (gameHelper.enabled) && (gameHelper.ready) && (gameHelper.attempts != 0) && (gameHelper.visible);
        if (canResume) {
          if (gameHelper.attempts < 3) {
            canvas.setMode(resumeMode);
          } else {
            gameHelper.reset();
            canvas.setMode(0);
          }
        } else {
          canvas.setMode(0); }
      }
    }
    catch (Exception ignored) {}
  }


	@Override
	  public final void onSurfaceCreated(GL10 gl, EGLConfig eglconfig)
	  {
	    // The size is read from the activity here, but onSurfaceChanged sets it afterwards.
	    int width = activity.surfaceWidth;
	    int height = activity.surfaceHeight;
	    canvas.gl = gl;
	    canvas.painter = painter;
	    Canvas.textPaint = null;
	    (Canvas.textPaint = new Paint()).setTextSize(20);
	    Canvas.textPaint.setAntiAlias(true);
	    Canvas.textPaint.setTextAlign(Paint.Align.LEFT);
	    Canvas.textPaint.setStyle(Paint.Style.FILL);
	    canvas.textBounds = null;
	    canvas.textBounds = new Rect();
	    new Rect();
	    new RectF();
	    Canvas.bitmapPaint = null;
	    (Canvas.bitmapPaint = new Paint()).setARGB(255, 255, 255, 255);
	    Canvas.bitmapPaint.setAntiAlias(true);
	    Canvas.bitmapPaint.setFilterBitmap(true);
	    Canvas.textColor = -16777216;
	    Canvas.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
	    Canvas.textPaint.getTextBounds("\u6e2c", 0, 1, canvas.textBounds);
	    Canvas.originX = 0;
	    Canvas.originY = 0;
	    Canvas.originZ = 0;
	    Canvas.clipping = false;
	    Canvas.realWidth = width;
	    Canvas.realHeight = height;
	    Canvas.fullHeight = height;
	    Log.d("", "480,320real wh:" + Canvas.realWidth + "," + Canvas.realHeight);
	    Canvas.designWidth = 480;
	    Canvas.designHeight = 320;
	    Canvas.viewWidth = 480;
	    Canvas.viewHeight = 320;
	    Canvas.filterEnabled = true;
	    Canvas.blendEnabled = true;
	    canvas.gl.glHint(3152, 4353);
	    canvas.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
	    canvas.gl.glShadeModel(7425);
	    canvas.gl.glDisable(2929);
	    canvas.gl.glDisable(3024);
	    canvas.gl.glDisable(2896);
	    canvas.gl.glEnable(3553);
	    canvas.gl.glDisable(3042);
	    canvas.gl.glClear(16384);
	    canvas.gl.glBlendFunc(770, 771);
	    canvas.gl.glEnableClientState(32884);
	    canvas.gl.glEnableClientState(32888);
	    canvas.gl.glGetString(7938);
	    if (canvas.gl.glGetString(7939).contains("GL_OES_vertex_buffer_object")) {
	      Log.d("", "SupportVBO");
	    }
	    // Direct float buffers for vertex and texture coordinates
	    (canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.vertices.length * 4)).order(ByteOrder.nativeOrder());
	    canvas.vertexBuffer = canvas.byteBuffer.asFloatBuffer();
	    (canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.texCoords.length * 4)).order(ByteOrder.nativeOrder());
	    FloatBuffer texCoordBuffer = canvas.texCoordBuffer = canvas.byteBuffer.asFloatBuffer();
	    canvas.currentVertexBuffer = canvas.vertexBuffer;
	    canvas.currentTexCoordBuffer = texCoordBuffer;
	    // The real size is forced to the design size here, so scale stays 1.0 until
	    // onSurfaceChanged supplies the actual surface size.
	    Canvas.realWidth = 480;
	    Canvas.realHeight = 320;
	    Canvas.fullHeight = 320;
	    Canvas.setupViewport(canvas.gl, 480, 320, 480, 320);
	    Canvas.originX = 0;
	    Canvas.originY = 0;
	    Canvas.viewWidth = 480;
	    Canvas.viewHeight = 320;
	    Canvas.scaleX = (float) 480 / Canvas.realWidth;
	    Canvas.scaleY = (float) 320 / Canvas.realHeight;
	    virtualWidth = 480;
	    virtualHeight = 320;
	    if (startMode == 1)
	    {
	      setScreenState(2);
	      // Surface creation can repeat, and this flag keeps it to a single timer. At a 34 ms
	      // period that is about 29 ticks per second.
	      if (!timerStarted) {
	        timerStarted = true;
	        new Timer().schedule(new RenderTask(this), 0L, 34L);
	      }
	    }
	  }
  
  public final void drawRecordScreens()
  {
    int state = this.screenState;
    int index = 0;
    if ((state == 3) || (state == 4) || (state == 5) || (state == 6) || (state == 7))
    {
    	canvas.fillRect(0, 0, Canvas.viewWidth, Canvas.viewHeight, 0);
    	
    	// Draw the frame boxes
    	int boxX = Canvas.viewWidth - 156 >> 1;
    	drawFrameBox(60, boxX, 0, 13, 4);
    	drawFrameBox(60, boxX, 48, 13, 10);
    	
    	Bitmap image = SpriteCache.loadImage(127);
    	int imageX = Canvas.viewWidth - image.getWidth() >> 1;
    	// The image is centered vertically inside a 120 px band that starts at y 48.
    	int imageY = 48 + (120 - image.getHeight() >> 1);
    	canvas.drawImage(image, imageX, imageY);
    	
    	// The cursor frame grows on alternate blink phases
    	int grow;
    	int shift;
    	// Bit 2 of the tick flips every 4 ticks. On the grown phase the frame widens by 2 and
    	// moves up and left by 1, so it stays centered on the cell.
    	if ((FrameTimer.tick & 0x4) != 0)
    	{
    		grow = 2;
    		shift = 1;
    	}
    	else
    	{
    		shift = 0;
    		grow = 0;
    	}
    	
    	// Only the cell at column 6, row 3 is wider than the standard 11 px.
    	int cursorWidth = this.cursorColumn == 6 ? (this.cursorRow == 3 ? 15 : 11) : 11;
    	int frameY = this.cursorRow * 10 + (imageY - 1 - shift);
    	int frameWidth = cursorWidth + grow;
    	int frameHeight = grow + 11;
    	int frameX = this.cursorColumn * 10 + (imageX - 1 - shift) + Canvas.originX;
    	frameY = frameY + Canvas.originY;
    	if (frameWidth > Canvas.viewWidth) {
    		frameWidth = Canvas.viewWidth;
    	}
    	if (frameHeight > Canvas.viewHeight) {
    		frameHeight = Canvas.viewHeight;
    	}
    	if (frameX < 0) {
    		frameX = 0;
    	}
    	if (frameY < 0) {
    		frameY = 0;
    	}
    	if (frameWidth > 0 && frameHeight > 0) {
    		// The fill uses the shared canvas color, so the previous color is restored for later
    		// draws.
    		int savedColor = canvas.color;
    		canvas.color = -65536;
    		canvas.fillArea(frameX, frameY, frameWidth + frameX, frameHeight + frameY);
    		canvas.color = savedColor;
    	}
    	
    	// Draw the number centered by its digit count
    	int remaining = resultValue;
    	int value = remaining;
    	int digits = 0;
    	// Zero still counts as one digit. Ten passes cover every int, and division truncates
    	// toward zero, so negative values count the same way. For example, 1234 gives 4 digits, 36
    	// px, and x = (480 - 36) >> 1 = 222.
    	for (int k1 = 0; k1 < 10; k1++)
    	{
    		remaining /= 10;
    		digits++;
    		if (remaining == 0)
    			break;
    	}
    	
    	int numberX = (Canvas.viewWidth - digits * 9 >> 1);
    	board.drawNumber(numberX, 15, value, 1);
    	int rowX = (Canvas.viewWidth - 36 >> 1);
    	if (this.screenState == 5) {
    		canvas.drawBar(rowX + this.letterIndex * 10, 38, 10, 3, 16711680);
    	}
    	// selectedEntry indexes the glyph tables, so it must stay within 0..4 here.
    	for (int slot = index; slot < 3; slot++)
    	{
    		if ((this.letterIndex == slot) && (this.screenState == 5))
    		{
    			// The letter being edited blinks on bit 0 of the tick, which means it is drawn on
    			// every other tick.
    			if ((FrameTimer.tick & 0x1) != 0) {
    				canvas.drawRegion(image, glyphColumns[this.selectedEntry][slot] * 10, glyphRows[this.selectedEntry][slot] * 10, 10, 10, slot * 10 + rowX, 28);
    			}
    		}
    		else {
    			canvas.drawRegion(image, glyphColumns[this.selectedEntry][slot] * 10, glyphRows[this.selectedEntry][slot] * 10, 10, 10, slot * 10 + rowX, 28);
    		}
    	}	
    }
      
    /*
     * Draw the five list rows; on screen 16 the selected row blinks
     */
    else if ((state == 11) || (state == 12) || (state == 16))
    {
    	canvas.fillRect(0, 0, Canvas.viewWidth, Canvas.viewHeight, 0);
    	
    	Bitmap footer = SpriteCache.loadImage(56);
    	// A missing image is skipped rather than drawn.
    	if (footer != null) {
    		canvas.drawImage(footer, 0, Canvas.viewHeight - footer.getHeight());
    	}
    	
    	Bitmap title = SpriteCache.loadImage(68);
    	if (title != null) {
    		canvas.drawImage(title, 0 + ((Canvas.viewWidth - 0) - title.getWidth() >> 1), 10);
    	}
    	for (int row = index; row < 5; row++) {
    		// With selectedEntry at -1, no row blinks and all five rows are drawn every frame.
    		if ((this.selectedEntry >= 0) && (this.screenState == 16))
    		{
    			if (this.selectedEntry == row) {
    				if ((FrameTimer.tick & 0x4) != 0) {
    					drawPlayerRow(row);
    				}
    			} else
    				drawPlayerRow(row);
    		}
    		else
    			drawPlayerRow(row);
    	}
    }
  }

}
