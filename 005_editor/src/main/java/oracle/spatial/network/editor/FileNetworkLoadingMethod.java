package oracle.spatial.network.editor;

import java.io.File;
import java.io.FileReader;

import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkManager;

/** Loading a network from a file using Java File interface.  */
class FileNetworkLoadingMethod implements NetworkLoadingMethod
{
    /** the file to load from */
    File file;
    /** the main frame, for communication */
    NetworkEditor rootFrame;
    /** partition ID, -1 if not loading a partition */
    int partitionID = -1; 

    /** Constructor */
    public FileNetworkLoadingMethod(File file, NetworkEditor rootFrame)
    {
	this.file = file;
	this.rootFrame = rootFrame;
    }

    /** load network */
    public Network loadNetwork() throws Exception
    {
        FileReader fr = null;
	try
	{
	    // The timing covers opening the file as well as parsing the XML. The elapsed milliseconds
	    // are handed to the editor.
	    long start = System.currentTimeMillis();
	    fr = new FileReader(file);
	    
	    // Populate network information using XML reader
	    Network network =
		NetworkManager.readNetworkFromXML(fr);

	    long end = System.currentTimeMillis();
	    // This is reached only when parsing succeeds. On failure the exception propagates, the
	    // editor is never signalled, and the reader is still closed below.
	    rootFrame.signalLoadNetworkIsFinished(network, end - start);

	    return network;
	}
	finally
	{
            // fr stays null when the FileReader constructor throws, for example on a missing file,
            // so there is nothing to close.
            if (fr != null)
                fr.close();
	}
    }

    /** not used: return null */
    public String getNetworkName()
    {
	return null;
    }

    /** return partition ID if necessary */
    public int getPartitionID()
    {
	return partitionID;
    }

    /** are we loading a partition? */
    public boolean isPartition()
    {
	// -1 is the sentinel meaning "no partition". Any other value, including 0 or negatives, counts
	// as a partition.
	return partitionID != -1;
    }

    public void setPartitionID(int id)
    {
        partitionID = id;
    }

    /* when creating a network from a file, all links must be within the node set */
    public boolean linksWithinNodeSet()
    {
	return true;
    }

    /** not used: return null */
    public String getSQLFilter(int partitionID)
    {
	return null;
    }
}
