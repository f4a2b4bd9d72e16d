/*
 * Declares a geocode server's calls as an RMI remote interface: ping, status, reset and reload,
 * reading or replacing its XML configuration, and geocoding one address or a batch.
 */
package oracle.spatial.geocoder.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import oracle.spatial.elocation.common.LBSException;
import oracle.xml.parser.v2.XMLDocument;

/**
 * The geocode server's administration and geocoding calls, as a remote interface.
 */
public interface LBServer extends Remote
{
  String ping() throws RemoteException;
  boolean reset() throws RemoteException, LBSException;
  boolean reload() throws RemoteException, LBSException;
  boolean resetDB() throws RemoteException, LBSException;
  ServerStatus getStatus() throws RemoteException;
  XMLDocument getConfigXML() throws RemoteException;
  String getConfig() throws RemoteException;
  void setConfig(String xmlString) throws RemoteException, LBSException;
  /**
   * Results come as raw ArrayLists; XMLHelper4Geocoder.reverse writes a flat list of
   * GeocoderAddress as one geocode element and a list of such lists as one per input.
   */
  ArrayList geocode(GeocoderAddress address) throws RemoteException, LBSException;
  ArrayList batchGeocode(ArrayList addresses) throws RemoteException, LBSException;
}
