package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class DBConnectionManager {

  public Map<String, DBConnection> connections;
  private final RuntimeContext rc;

  public DBConnectionManager(RuntimeContext rc) {
    this.rc = rc;
    connections = new HashMap<String, DBConnection>();
  }

  /**
   * @param id The ID of the connection
   * @param name The name of the connection
   * @param connectionElement The XML element describing the connection
   */
  public void createConnection(String id, String name, Element connectionElement) {
    if (!connections.containsKey(id)) {
      DBConnection newConnection = new DBConnection(id, name, connectionElement, rc);
      connections.put(id, newConnection);
    }
  }

  /**
   * @param id The ID of the connection.
   * @return The connection.
   */
  public DBConnection getConnection(String id) {
    return connections.get(id);
  }

  /**
   * Closes all connections.
   */
  public void closeAll() {
    for (DBConnection con : connections.values()) {
      try {
        con.close();
      } catch (SQLException ex) {
        String msg = "Could not close connection '%s'.";
        msg = String.format(msg, con.getName());
        rc.getLogger().log(Level.WARNING, msg, ex);
      }
    }
  }

}
