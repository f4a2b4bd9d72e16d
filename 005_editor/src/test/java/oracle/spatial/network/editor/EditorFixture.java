package oracle.spatial.network.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

import org.junit.Assume;

/**
 * Drives the editor's real frame as a user would: menu items are clicked on the event thread,
 * dialogs are found among the showing windows and answered through their own buttons.
 */
final class EditorFixture
{
  private static NetworkEditor editor;

  interface Action
  {
    void run() throws Exception;
  }

  /**
   * The editor all tests share, started once by its main.
   */
  static synchronized NetworkEditor editor() throws Exception
  {
    Assume.assumeFalse("the editor needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    if (editor == null)
      editor = start();
    return editor;
  }

  /**
   * Starts an editor with the arguments and returns its frame.
   */
  static NetworkEditor start(String... args) throws Exception
  {
    Assume.assumeFalse("the editor needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    List<Frame> before = Arrays.asList(Frame.getFrames());
    NetworkEditor.main(args);
    flush();
    for (Frame frame : Frame.getFrames())
      if (frame instanceof NetworkEditor && !before.contains(frame))
        return (NetworkEditor)frame;
    throw new AssertionError("no editor frame");
  }

  /**
   * Lets the event thread run what is queued (renders queue further work, so a few rounds).
   */
  static void flush() throws Exception
  {
    for (int i = 0; i < 4; i++)
      SwingUtilities.invokeAndWait(() -> { });
  }

  static void onEdt(Action action) throws Exception
  {
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        action.run();
      }
      catch (Exception e)
      {
        failure[0] = e;
      }
    });
    if (failure[0] != null)
      throw failure[0];
    flush();
  }

  /**
   * Clicks the item later on the event thread, so a modal dialog it opens does not block the test.
   */
  static void click(JMenuItem item)
  {
    SwingUtilities.invokeLater(item::doClick);
  }

  static void clickAndWait(JMenuItem item) throws Exception
  {
    onEdt(item::doClick);
  }

  /**
   * The showing dialog of the title, waited for up to ten seconds.
   */
  static JDialog dialog(String title) throws Exception
  {
    for (int i = 0; i < 200; i++)
    {
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog)window).getTitle()))
          return (JDialog)window;
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  static <T extends Component> List<T> find(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for (Component c : container.getComponents())
    {
      if (type.isInstance(c))
        found.add(type.cast(c));
      if (c instanceof Container)
        found.addAll(find((Container)c, type));
    }
    return found;
  }

  /**
   * Types the texts into the dialog's text fields, in their order, then presses its button.
   */
  static void answer(String title, String button, String... texts) throws Exception
  {
    JDialog dialog = dialog(title);
    onEdt(() -> {
      List<JTextField> fields = find(dialog, JTextField.class);
      for (int i = 0; i < texts.length; i++)
        fields.get(i).setText(texts[i]);
    });
    press(dialog, button);
  }

  /**
   * Presses the button later on the event thread and waits until the event thread is idle again
   * (a modal dialog the press opens keeps the event thread running).
   */
  static void press(Container container, String text) throws Exception
  {
    for (AbstractButton button : find(container, AbstractButton.class))
      if (text.equals(button.getText()))
      {
        SwingUtilities.invokeLater(button::doClick);
        flush();
        return;
      }
    throw new AssertionError("no button " + text);
  }

  /**
   * Closes the dialogs a failed test left open, so the next test finds the frame free.
   */
  static void closeDialogs() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isShowing())
          window.dispose();
    });
  }

  /**
   * Shows the network as loaded.
   */
  static void show(Network network) throws Exception
  {
    NetworkEditor frame = editor();
    onEdt(() -> frame.signalLoadNetworkIsFinished(network));
  }

  /**
   * Waits until the status line reads the text.
   */
  static void awaitStatus(String text) throws Exception
  {
    NetworkEditor frame = editor();
    for (int i = 0; i < 200 && !text.equals(frame.messageLabel.getText()); i++)
      Thread.sleep(50);
    flush();
    if (!text.equals(frame.messageLabel.getText()))
      throw new AssertionError("status " + frame.messageLabel.getText() + ", expected " + text);
  }

  /**
   * A directed test network: nodes 1-6 on a 3 x 2 grid, 10 apart, and node 7 alone; links 1-8
   * (link 7 with an interior vertex, link 8 back from 6 to 3); path 1 over links 1 and 2.
   */
  static Network grid() throws Exception
  {
    Network network = NetworkFactory.createSDONetwork("GRID", 1, true, 0, 2);
    double[][] xy = {{0, 0}, {10, 0}, {20, 0}, {0, 10}, {10, 10}, {20, 10}, {30, 5}};
    Node[] nodes = new Node[xy.length];
    for (int i = 0; i < xy.length; i++)
    {
      nodes[i] = NetworkFactory.createSDONode(i + 1, "N" + (i + 1), xy[i][0], xy[i][1]);
      network.addNode(nodes[i]);
    }
    int[][] ends = {{1, 2}, {2, 3}, {1, 4}, {2, 5}, {3, 6}, {4, 5}, {5, 6}, {6, 3}};
    double[] costs = {1, 1, 2, 2, 2, 1, 1, 3};
    for (int i = 0; i < ends.length; i++)
    {
      JGeometry shape = (i == 6) ? JGeometry.createLinearLineString(new double[] {10, 10, 15, 12, 20, 10}, 2, 0) : null;
      network.addLink(NetworkFactory.createSDOLink(i + 1, "L" + (i + 1), nodes[ends[i][0] - 1],
                                                   nodes[ends[i][1] - 1], costs[i], shape));
    }
    Path path = NetworkFactory.createPath(nodes[0], nodes[2], new Link[] {network.getLink(1), network.getLink(2)});
    path.setID(1);
    network.addPath(path);
    return network;
  }
}
