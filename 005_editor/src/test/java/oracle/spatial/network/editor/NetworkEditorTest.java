/*
 * Tests the editor frame itself: a separately started frame reads its command-line options, and
 * the shared frame handles closing, drawing, viewport changes and mouse picking. Viewport checks
 * compare the world rectangle from viewport.toMBH2D before and after each button or mouse gesture,
 * so each expected value is derived from the fitted view of the grid. drawnPixels counts
 * non-background pixels in the canvas buffer, and FileMenuTest also uses it to confirm that a load
 * drew something.
 */
package oracle.spatial.network.editor;

import static oracle.spatial.network.editor.EditorFixture.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Test;

/**
 * The frame: start with its arguments, drawing, zoom and pan, picking, and closing.
 */
public class NetworkEditorTest
{
  /**
   * Closes a confirmation dialog left open by a failing test.
   */
  @After
  public void closeLeftDialogs() throws Exception
  {
    closeDialogs();
  }

  @Test
  public void startTakesArgumentsAndDrawsNoNetwork() throws Exception
  {
    // start builds a second frame beside the shared one, so its options can be checked without
    // affecting other tests; the finally block disposes it.
    NetworkEditor frame = start("-ratio", "1.2", "-host", "h", "-sid", "s");
    try
    {
      assertEquals(1161, frame.getWidth());
      assertEquals(921, frame.getHeight());
      assertEquals("h", frame.getHost());
      assertEquals("s", frame.getSID());
      assertEquals("No network loaded.", frame.messageLabel.getText());
      assertTrue(frame.logo.getIconWidth() > 0);
    }
    finally
    {
      onEdt(frame::dispose);
    }
  }

  @Test
  public void closingAnsweredNoKeepsTheWindow() throws Exception
  {
    NetworkEditor frame = editor();
    // Posted with invokeLater because the exit confirmation is modal, and dispatching the event
    // directly would block until it is answered.
    java.awt.EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    press(dialog("Exit Confirmation"), "No");
    assertTrue(frame.isShowing());
  }

  @Test
  public void loadedNetworkIsDrawnZoomedAndPanned() throws Exception
  {
    NetworkEditor frame = editor();
    show(grid());
    CanvasPanel canvas = frame.canvasPanel;
    assertEquals("GRID", frame.networkNameLabel.getText());
    // Seven nodes plus eight links make the 15 features; the grid's path is not among them.
    assertEquals(15, canvas.displayableFeatures.size());
    assertTrue(drawnPixels(canvas) > 0);

    MBH2D fit = canvas.viewport.toMBH2D();
    // The fitted view extends beyond the grid's extent, x 0 to 30 and y 0 to 12, where the top
    // comes from link 7's interior vertex.
    assertTrue(fit.getMinX() < 0 && fit.getMaxX() > 30 && fit.getMinY() < 0 && fit.getMaxY() > 12);
    onEdt(() -> frame.zoomInButton.doClick());
    // Zoom in halves the world width exactly.
    assertEquals(fit.getWidth() / 2, canvas.viewport.toMBH2D().getWidth(), 1e-9);
    onEdt(() -> frame.panRightButton.doClick());
    MBH2D panned = canvas.viewport.toMBH2D();
    assertTrue(panned.getMinX() > fit.getMinX());
    onEdt(() -> frame.zoomFitButton.doClick());
    // Zoom fit restores the first view's left edge, so the mouse checks below start from the
    // fitted viewport.
    assertEquals(fit.getMinX(), canvas.viewport.toMBH2D().getMinX(), 1e-9);

    // The expected world x is computed before the move, so the text field can be compared with its
    // exact String.valueOf form.
    double x = canvas.viewport.deviceXToWorldX(110);
    onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 110, 60, 0, false)));
    assertEquals(String.valueOf(x), frame.mousePanel.xTextField.getText());
    onEdt(() -> {
      // A right-button drag from device (10, 10) to (110, 60) zooms to that box; its left edge
      // becomes fit.minX plus 10 pixels of world width, at fit.width / canvas width per pixel.
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_MASK, 10, 10, 1, false, MouseEvent.BUTTON3));
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON3_MASK, 110, 60, 1, false, MouseEvent.BUTTON3));
    });
    MBH2D zoomed = canvas.viewport.toMBH2D();
    assertEquals(fit.getMinX() + fit.getWidth() * 10 / canvas.getWidth(), zoomed.getMinX(), 1e-6);
    // The 100-pixel-wide box is under half the fitted width only if the canvas is wider than 200
    // pixels, which this check assumes.
    assertTrue(zoomed.getWidth() < fit.getWidth() / 2);
  }

  @Test
  public void clickIdentifiesAndDoubleClickModifies() throws Exception
  {
    NetworkEditor frame = editor();
    show(grid());
    CanvasPanel canvas = frame.canvasPanel;
    // Node 3 sits at world (20, 0); converting through the viewport places the click on it
    // whatever the current zoom.
    int x = canvas.viewport.worldXToDeviceX(20), y = canvas.viewport.worldYToDeviceY(0);
    onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_MASK,
                                                    x, y, 1, false, MouseEvent.BUTTON1)));
    assertTrue(frame.getCurrentInformationPanel() instanceof NodePanel);
    assertEquals(3, ((NodePanel)frame.getCurrentInformationPanel()).getNode().getID());
    onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_MASK,
                                                    x, y, 2, false, MouseEvent.BUTTON1)));
    // A click count of 2 on the same node opens its modify panel.
    assertTrue(frame.currentEditingPanel instanceof ModifySDONodePanel);
  }

  /**
   * Pixels of the canvas buffer that are not its background.
   */
  static int drawnPixels(CanvasPanel canvas)
  {
    // Compares each pixel's packed RGB value with the symbology background, so any pixel in
    // another colour counts.
    int background = canvas.symbology.backgroundColor.getRGB(), count = 0;
    for (int x = 0; x < canvas.bi.getWidth(); x++)
      for (int y = 0; y < canvas.bi.getHeight(); y++)
        if (canvas.bi.getRGB(x, y) != background)
          count++;
    return count;
  }
}
