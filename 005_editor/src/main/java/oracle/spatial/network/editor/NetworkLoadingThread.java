/*
 * Loads a network on a background thread and allows only one load at a time through the static
 * currentThread reference. createAndStartNetworkLoadingThread refuses with an error dialog while a
 * load is running; otherwise it starts a new thread. run signals the start to the editor and loads
 * through the NetworkLoadingMethod. It then passes back the network, the elapsed time and SQL
 * filters 1 to 3. Any failure shows a dialog and signals the failure.
 */
package oracle.spatial.network.editor;

import javax.swing.JOptionPane;

import oracle.spatial.network.Network;

public class NetworkLoadingThread extends Thread
{
  /**
   * This is non-null while a load is under way, and both exit paths of run reset it to null.
   */
  private static NetworkLoadingThread currentThread = null;

  public static boolean currentlyLoadingANetwork()
  {
    return (currentThread != null);
  }

  public static void createAndStartNetworkLoadingThread(NetworkEditor frame,
                                                        NetworkLoadingMethod loadingMethod)
  {
    if (currentThread != null)
    {
      JOptionPane.showMessageDialog(frame,
                                    "Network loading is already in progress!",
                                    "Cannot load another network",
                                    JOptionPane.ERROR_MESSAGE);
    }
    else
    {
      currentThread = new NetworkLoadingThread(frame, loadingMethod);
      currentThread.start();
    }
  }

  private NetworkEditor rootFrame;
  private NetworkLoadingMethod loadingMethod;

  private NetworkLoadingThread(NetworkEditor frame,
                               NetworkLoadingMethod loadingMethod)
  {
    super();
    this.rootFrame = frame;
    this.loadingMethod = loadingMethod;
  }

  public void run()
  {
    try
    {
      Network network;
      long startTime, endTime;
      String primaryFilter, secondaryFilter, tertiaryFilter;

      network = null;

      // The timer starts before the begin signal, so the elapsed time covers that call as well as
      // loadNetwork.
      startTime = System.currentTimeMillis();
      rootFrame.signalLoadNetworkIsBeginning(loadingMethod.getNetworkName());
      network = loadingMethod.loadNetwork();

      endTime = System.currentTimeMillis();

      primaryFilter = loadingMethod.getSQLFilter(1);
      secondaryFilter = loadingMethod.getSQLFilter(2);
      tertiaryFilter = loadingMethod.getSQLFilter(3);
      rootFrame.signalLoadNetworkIsFinished(network,
                                            endTime-startTime,
                                            primaryFilter,
                                            secondaryFilter,
                                            tertiaryFilter);
      // It is cleared only after the finish signal returns, so no second load can start before the
      // editor has received this network.
      currentThread = null;
    }
    catch (Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
                                    e.toString() + ":\n" + e.getMessage(),
                                    "Error attempting to load network",
                                    JOptionPane.ERROR_MESSAGE);

      rootFrame.signalLoadNetworkHasFailed(loadingMethod.getNetworkName());
      // Clearing here as well lets the user start another load after a failed one.
      currentThread = null;
    }

  }
}
