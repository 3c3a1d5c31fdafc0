package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cc.diffusion.progression.android.activity.DirtyAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The class provides a drawing "panel" widget where the user can draw using
 * his/her finger.
 * <p/>
 * Existing content can be loaded by calling drawVectors().
 * <p/>
 * The state of the widget (its "paths") can be retrieved through getVectors().
 */
public class DrawingPanel extends SurfaceView implements SurfaceHolder.Callback, DirtyAware {

  private static final Logger log = Logger.getLogger(DrawingPanel.class);

  /**
   * While false, onDraw() renders nothing. clear() sets it, and the next touch turns it back on.
   */
  private boolean allowDraw;

  private List<Path> paths;
  private Path path;
  private Paint paint;
  private boolean drawing;
  private boolean dirty;


  // Internal vectors stream holding everything drawn or loaded so far,
  // returned by getVectors().
  private ByteArrayOutputStream vectorsStream;
  private DataOutput vectorsOutput;

  private int lastX = -1; // -1 means invalid
  private int lastY = -1; // -1 means invalid

  private DrawingThread _thread;

  public DrawingPanel(Context context) {
    super(context);
    initPanel();
  }

  public DrawingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPanel();
  }

  public DrawingPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPanel();
  }

  private void initPanel() {
    allowDraw = true;
    vectorsStream = new ByteArrayOutputStream();
    // Everything written through vectorsOutput ends up in vectorsStream, which getVectors()
    // returns.
    vectorsOutput = new DataOutputStream(vectorsStream);

    getHolder().addCallback(this);
    _thread = new DrawingThread(getHolder(), this);

    paint = new Paint();
    paint.setDither(true);
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(2);

    paths = new ArrayList<Path>();
  }

  public List<Path> getPaths() {
    return paths;
  }

  public void setPaths(List<Path> paths) {
    this.paths = paths;
  }

  public boolean isDrawing() {
    return drawing;
  }

  public void setDrawing(boolean b) {
    drawing = b;
  }

  /**
   * Draws the given vectors on the panel and appends them to the internal
   * vectors stream.
   * <p/>
   * Each stroke starts with an absolute coordinate written as two ints (X,Y).
   * It is followed by coordinates written as two shorts (Xdiff,Ydiff), where
   * "Xdiff" is the coordinate of the current point minus the coordinate of the
   * previous point (ex: if previous X is 1 and current X is 5, then Xdiff is
   * 5-1 = 4).
   * <p/>
   * A single short of value -32768 lifts the pen; the next values then start
   * a new stroke with an absolute coordinate. At startup, the pen is
   * considered to be in "up" position.
   * <p/>
   * For example:
   * <p/>
   * (0,0), (50,50), -32768, (100,100), (5,5), -32768, (200,200), (10,10)
   * <p/>
   * This vector array represents:
   * <ol>
   * <li>Draw from (0,0) to (50,50).
   * <li>Lift pen.
   * <li>Draw from (100, 100) to (105,105).
   * <li>Lift pen.
   * <li>Draw from (200,200) to (210,210).
   * </ol>
   *
   * @param vectors
   * @throws java.io.IOException
   */
  public void drawVectors(byte[] vectors) throws IOException {
    // Loaded strokes are added after any existing paths and stream content; nothing is replaced.
    int cx = -1;
    int cy = -1;
    boolean penDown = false;
    // The raw bytes are stored before parsing, so a malformed array is still kept even when a
    // RuntimeException is thrown below.
    vectorsOutput.write(vectors); // store the vectors in our internal stream.
    DataInputStream vectorsBytesStream = new DataInputStream(
      new ByteArrayInputStream(vectors));
    while (vectorsBytesStream.available() > 0) {
      if (!penDown) {
        if (vectorsBytesStream.available() < 4) {
          throw new RuntimeException(
            "Invalid vectorsBytesStream, protocol error: should be an int.");
        }
        cx = vectorsBytesStream.readInt();
        if (vectorsBytesStream.available() < 4) {
          throw new RuntimeException(
            "Invalid vectorsBytesStream, protocol error: should be an int.");
        }
        cy = vectorsBytesStream.readInt();
        penDown = true;
        path = new Path();
        path.moveTo(cx, cy);
        // A zero-length segment gives a stroke that has no further points something to draw.
        path.lineTo(cx, cy);
        synchronized (paths) {
          paths.add(path);
        }
      }
      // An absolute coordinate must be followed by at least one short, either a diff or the pen-up
      // marker.
      if (vectorsBytesStream.available() < 2) {
        throw new RuntimeException(
          "Invalid vectorsBytesStream, protocol error: should be a short.");
      }
      // readShort() sign-extends. For example, a previous point (100,100) and shorts (5,-3) give
      // the point (105,97).
      int xdiff = vectorsBytesStream.readShort();
      if (xdiff == Short.MIN_VALUE) {
        penDown = false;
        cx = -1;
        cy = -1;
      } else {
        if (vectorsBytesStream.available() < 2) {
          throw new RuntimeException(
            "Invalid vectorsBytesStream, protocol error: should be a short.");
        }
        int ydiff = vectorsBytesStream.readShort();
        path.lineTo((cx + xdiff), (cy + ydiff));
        synchronized (paths) {
          // Stores the same Path object again, so the last entry stays the stroke in progress.
          paths.set(paths.size() - 1, path);
        }
        cx += xdiff;
        cy += ydiff;
      }
    }
    invalidate();
  }

  /**
   * This methods resets the state of the panel, removing all paths previously
   * drawn and resetting the internal vectors stream buffer.
   */
  public void clear() {
    vectorsStream.reset();

    // The redraw loop keeps running; it renders nothing until the next touch turns allowDraw on.
    allowDraw = false;

    synchronized (paths) {
      paths.clear();
    }

    invalidate();
  }

  public void setAllowDraw(boolean b) {
    allowDraw = b;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The stream stores truncated int coordinates while the path uses float values, so a reloaded
    // drawing can be off by less than one pixel.
    int tx = (int) event.getX();
    int ty = (int) event.getY();
    allowDraw = true;
    // The drawing thread holds this same lock while it draws a frame, so touch updates and frames
    // do not interleave.
    synchronized (_thread.getSurfaceHolder()) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        path = new Path();
        path.moveTo(event.getX(), event.getY());
        path.lineTo(event.getX(), event.getY());
        synchronized (paths) {
          paths.add(path);
        }

        // Keep track of the drawn events.
        try {
          vectorsOutput.writeInt(tx);
          vectorsOutput.writeInt(ty);
        } catch (IOException ex) {
          log.error("SignatureField error", ex);
        }

        lastX = tx;
        lastY = ty;
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        // Only movement marks the panel dirty; a tap alone does not, even though it writes a
        // coordinate.
        setDirty();
        path.lineTo(event.getX(), event.getY());

        // The diffs are taken from the last recorded point, matching what drawVectors() adds back
        // on load.
        int xdiff = tx - lastX;
        int ydiff = ty - lastY;

        // Keep track of the drawn events.
        try {
          vectorsOutput.writeShort(xdiff);
          vectorsOutput.writeShort(ydiff);
        } catch (IOException ex) {
          log.error("SignatureField error " + ex);
        }

        lastX = tx;
        lastY = ty;

        synchronized (paths) {
          paths.set(paths.size() - 1, path);
        }
        invalidate();
      } else if (event.getAction() == MotionEvent.ACTION_UP
        || event.getAction() == MotionEvent.ACTION_CANCEL) {
        path.lineTo(event.getX(), event.getY());
        synchronized (paths) {
          paths.set(paths.size() - 1, path);
        }

        // Keep track of the drawn events. Reset "pen" tracking.
        try {
          // After the pen-up marker, the next ACTION_DOWN starts a new stroke with an absolute int
          // pair.
          vectorsOutput.writeShort(Short.MIN_VALUE);
        } catch (IOException ex) {
          log.error("SignatureField error " + ex);
        }

        lastX = -1;
        lastY = -1;
        invalidate();
      }
    }
    return true;
  }

  /**
   * Returns a byte array of the vectors that have been drawn by the user.
   * <p/>
   * For details on how vectors are managed, see drawVectors().
   *
   * @return a byte array which represents the path drawn on screen.
   */
  public byte[] getVectors() {
    return vectorsStream.toByteArray();
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Called from both the drawing thread and the view system, so the path list is read under its
    // lock.
    synchronized (paths) {
      drawing = true;
      for (Path p : paths) {
        if (!allowDraw) {
          drawing = false;
          return;
        }
        canvas.drawPath(p, paint);
      }
      drawing = false;
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (_thread.getState() == Thread.State.TERMINATED) {
      _thread = new DrawingThread(getHolder(), this);
    }
    _thread.setRunning(true);
    try {
      // A Thread can only be started once; if it is already started,
      // IllegalThreadStateException is thrown here, which is ignored.
      _thread.start();
    } catch (IllegalThreadStateException itse) {
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    boolean retry = true;
    _thread.setRunning(false);
    // Keeps retrying the join after interrupts, so the thread never draws once this method has
    // returned.
    while (retry) {
      try {
        _thread.join();
        retry = false;
      } catch (InterruptedException e) {
      }
    }
  }

  class DrawingThread extends Thread {
    private volatile boolean _run = false;
    private final SurfaceHolder _surfaceHolder;
    private DrawingPanel _panel;

    public DrawingThread(SurfaceHolder surfaceHolder, DrawingPanel panel) {
      _surfaceHolder = surfaceHolder;
      _panel = panel;
    }

    public void setRunning(boolean run) {
      _run = run;
    }

    boolean isRunning() {
      return _run;
    }

    public SurfaceHolder getSurfaceHolder() {
      return _surfaceHolder;
    }

    @Override
    public void run() {
      Canvas c;
      while (_run) {
        c = null;
        try {
          c = _surfaceHolder.lockCanvas(null);
          synchronized (_surfaceHolder) {
            // If lockCanvas() returns null, onDraw() receives null; the resulting
            // NullPointerException is logged and the loop carries on.
            if (_panel != null) _panel.onDraw(c);
          }
        } catch (NullPointerException ex) {
          log.error("lockCanvas == null", ex);
        } finally {
          if (c != null) {
            _surfaceHolder.unlockCanvasAndPost(c);
          }
        }
      }
    }
  }

  @Override
  public void setDirty() {
    setDirty(true);
  }

  @Override
  public void setDirty(boolean b) {
    dirty = b;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

}
