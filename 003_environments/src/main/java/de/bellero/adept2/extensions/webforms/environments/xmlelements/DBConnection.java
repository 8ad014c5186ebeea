package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverNotFoundException;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBConnection {

  // Regular expression for $ref$ tags (a ${...} variable is none)
  private static final Pattern REF_PATTERN = Pattern.compile("\\$(?!\\{)(.*?)\\$");

  // Regular expression for a $ref$ tag that is a whole string literal (group 1) or any other one (group 2)
  private static final Pattern LITERAL_REF_PATTERN =
      Pattern.compile("'\\$(?!\\{)([^$']*)\\$'|" + REF_PATTERN.pattern());

  // The end of the query text before a typed literal such as DATE '...', which takes no parameter for its string
  private static final Pattern TYPED_LITERAL_PATTERN = Pattern.compile("(?i)\\b(DATE|TIME|TIMESTAMP|INTERVAL)\\s*$");

  private String id;
  private String name;
  private String database;
  private String type;
  private String server;
  private String password;
  private String username;

  private Connection con;

  final RuntimeContext rc;

  DBConnection(String id, String name, Element connectionElement, RuntimeContext rc) {
    this.rc = rc;
    this.id = id;
    this.name = name;

    // Try reading connection data from configuration
    ActivityData activityData = rc.getActivityData();
    String prefix = "DataSource." + name + ".";
    type = activityData.getConfString(prefix + "ServerType");
    server = activityData.getConfString(prefix + "Server");
    database = activityData.getConfString(prefix + "Database");
    username = activityData.getConfString(prefix + "UserName");
    password = activityData.getConfString(prefix + "Password");

    // Keep connection properties if we cannot read configuration
    if (type == null) type = connectionElement.getAttribute("type");
    if (server == null) server = connectionElement.getAttribute("server");
    if (database == null) database = connectionElement.getAttribute("database");
    if (username == null) username = connectionElement.getAttribute("username");
    if (password == null) password = connectionElement.getAttribute("password");

    // Decode password
    if (password != null) {
      try {
        password = ConfigurationTools.parsePassword(password);
      } catch (GeneralSecurityException e) {
        // keep the password as it is
      }
    }

    NodeList queryNodes = connectionElement.getElementsByTagName("Query");
    DataManager dm = rc.getDataManager();

    for (int i = 0; i < queryNodes.getLength(); i++) {

      Element queryElement = (Element) queryNodes.item(i);
      String queryID = queryElement.getAttribute("id");
      String queryName = queryElement.getAttribute("name");
      String queryCommandText = queryElement.getAttribute("commandtext");

      Query query = new Query(queryID, queryName, queryCommandText);
      dm.addQuery(query);
      NodeList mappingNodes = queryElement.getElementsByTagName("Mapping");

      // Map query to involved controls and columns
      for (int j = 0; j < mappingNodes.getLength(); j++) {
        Element mappingElement = (Element) mappingNodes.item(j);
        String controlName = mappingElement.getAttribute("control");
        String columnName = mappingElement.getAttribute("column");
        dm.addControlQueryMapping(controlName, query);
        if (!columnName.equals("")) {
          dm.addControlColumnMapping(controlName, columnName);
        }
      }
    }

    String url = "<n/a>"; // initial value on error
    try {
      DriverManager driverManager =
          rc.getSessionContext().getRuntimeEnvironment().getDriverManager();
      if (type.equalsIgnoreCase("MSSQL")) {
        url = "jdbc:sqlserver://" + server + ";databaseName=" + database;
        driverManager.loadDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("MySQL")) {
        url = "jdbc:mysql://" + server + "/" + database;
        driverManager.loadDriver("com.mysql.jdbc.Driver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("Oracle")) {
        url = "jdbc:oracle:thin:@//" + server + "/" + database;
        driverManager.loadDriver("oracle.jdbc.OracleDriver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("DB2")) {
        url = "jdbc:db2://" + server + "/" + database;
        driverManager.loadDriver("com.ibm.db2.jcc.DB2Driver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("DB2_SystemI")) {
        url = "jdbc:as400://" + server + "/" + database;
        driverManager.loadDriver("com.ibm.as400.access.AS400JDBCDriver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("PostgreSQL")) {
        url = "jdbc:postgresql://" + server + "/" + database;
        driverManager.loadDriver("org.postgresql.Driver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("Derby")) {
        if (server.length() > 0) {
          url = "jdbc:derby://" + server + "/" + database;
          driverManager.loadDriver("org.apache.derby.jdbc.ClientDriver");
        } else {
          url = "jdbc:derby:" + database;
          driverManager.loadDriver("org.apache.derby.jdbc.EmbeddedDriver");
        }
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("H2")) {
        url = "jdbc:h2:tcp://" + server + "/" + database;
        driverManager.loadDriver("org.h2.Driver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("Caché") || type.equalsIgnoreCase("Cache")) {
        url = "jdbc:Cache://" + server + "/" + database;
        driverManager.loadDriver("com.intersys.jdbc.CacheDriver");
        con = driverManager.getConnection(url, username, password);
      } else if (type.equalsIgnoreCase("DataSource")) {
        // the server is the logical JNDI name of the data source
        Context ctx = new InitialContext();
        Object object = ctx.lookup(server);
        if (object instanceof DataSource == false) {
          String msg =
              "The object referenced by the logical name '%s' is no javax.sql.DataSource: %s";
          msg = String.format(msg, server, object == null ? null : object.getClass().getName());
          throw new ApplicationEnvironmentException(msg, 0L);
        }
        DataSource dataSource = (DataSource) object;
        con = dataSource.getConnection();
      } else {
        throw new ApplicationFailedException("Unknown database type: " + type, "", 0L);
      }
    } catch (DriverNotFoundException ex) {
      String conInfo =
          "Could not connect to the database [ConnectionURL='%s'; UserName='%s']. The driver was not found.";
      conInfo = String.format(conInfo, url, username);
      throw new ApplicationFailedException(conInfo, "", 0L, ex);
    } catch (SQLException ex) {
      String conInfo = "Could not connect to the database [ConnectionURL='%s'; UserName='%s'].";
      conInfo = String.format(conInfo, url, username);
      throw new ApplicationFailedException(conInfo, "", 0L, ex);
    } catch (NamingException ex) {
      String msg =
          "Could not connect to the database. Failed to retrieve the DataSource by its logical name '%s'.";
      msg = String.format(msg, server);
      throw new ApplicationEnvironmentException(msg, 0L, ex);
    } catch (ApplicationFailedException | ApplicationEnvironmentException ex) {
      // the unknown type and a JNDI object that is no data source keep their own message
      throw ex;
    } catch (Exception ex) {
      String conInfo =
          "Could not connect to the database [ConnectionURL='%s'; UserName='%s']. The driver was not found.";
      conInfo = String.format(conInfo, url, username);
      throw new ApplicationFailedException(conInfo, "", 0L, ex);
    }
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  void close() throws SQLException {
    con.close();
  }

  public class Query {
    private String id;
    private String name;
    private String commandText;
    private CachedQueryResult result;

    Query(String id, String name, String commandtext) {
      this.id = id;
      this.name = name;

      // Adapt references to table controls
      Matcher matcher = REF_PATTERN.matcher(commandtext);
      StringBuffer s = new StringBuffer();
      ControlManager cm = rc.getControlManager();

      while (matcher.find()) {
        String refControl = matcher.group(1);

        String subtableView = cm.getSubtableViewForControl(refControl);
        if (subtableView != null && refControl.charAt(subtableView.length()) == '_') {
          refControl = "$" + refControl.substring(0, subtableView.length()) + ":"
              + refControl.substring(subtableView.length() + 1) + "$";
          matcher.appendReplacement(s, Matcher.quoteReplacement(refControl));
        }
      }
      matcher.appendTail(s);

      this.commandText = s.toString();
    }

    /**
     * @return the id
     */
    public String getID() {
      return id;
    }

    /**
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * @return the command text
     */
    public String getCommandText() {
      return commandText;
    }

    /**
     * @param commandText The command text of the query.
     */
    public void setCommandText(String commandText) {
      this.commandText = commandText;
    }

    private String replaceCommandText(Map<String, String> controls, String subtableView, int row,
        List<Object> values) throws SQLException {
      rc.getLogger().info("replaceable fields: " + controls.toString());
      Matcher matcher = LITERAL_REF_PATTERN.matcher(commandText);
      StringBuffer s = new StringBuffer();
      while (matcher.find()) {
        boolean wholeLiteral = matcher.group(1) != null;
        String fieldToReplace = wholeLiteral ? matcher.group(1) : matcher.group(2);
        String fieldToReplaceElement = fieldToReplace;

        if (subtableView != null && fieldToReplace.startsWith(subtableView + ":")) {
          fieldToReplaceElement = fieldToReplace + ':' + row;
        }
        if (!controls.containsKey(fieldToReplaceElement)) {
          String msg = "Could not replace '%s' in query.";
          msg = String.format(msg, fieldToReplaceElement);
          throw new SQLException(msg);
        }
        String replacedValue = controls.get(fieldToReplaceElement);
        rc.getLogger().info("Replaced Value: " + replacedValue);
        // The value is a parameter in place of a whole string literal with its quotes and in place of a bare
        // reference. Within a longer or a typed literal it is written into the literal with its quotes doubled.
        String before = commandText.substring(0, matcher.start());
        if (wholeLiteral ? TYPED_LITERAL_PATTERN.matcher(before).find()
            : before.chars().filter(c -> c == '\'').count() % 2 == 1) {
          String literal = replacedValue.replace("'", "''");
          matcher.appendReplacement(s, Matcher.quoteReplacement(wholeLiteral ? "'" + literal + "'" : literal));
        } else {
          values.add(wholeLiteral ? replacedValue : bareValue(replacedValue));
          matcher.appendReplacement(s, "?");
        }
      }
      matcher.appendTail(s);

      String sql = s.toString();

      // Replace variables if needed
      sql = new VariableReplacer(rc).replaceVariables(sql);

      return sql;
    }

    /**
     * @return A list with the IDs of the controls whose values are substituted in the query
     *         statement.
     */
    public List<String> getReferencedControls() {
      List<String> controls = new ArrayList<String>();
      Matcher matcher = REF_PATTERN.matcher(commandText);
      while (matcher.find()) {
        controls.add(matcher.group(1));
      }
      return controls;
    }

    /**
     * Executes a query on the data source.
     *
     * @param fields The replacement fields for the command text
     * @param subtableView The ID of the subtable view.
     * @param row The row index.
     * @return The query result cached in memory.
     */
    public CachedQueryResult execute(Map<String, String> fields, String subtableView, int row) {
      PreparedStatement stmt = null;

      Level logLevel = Level.WARNING;
      try {
        if (con == null)
          return result = new CachedQueryResult();
        if (logAsInfo(fields, subtableView, row))
          logLevel = Level.INFO;
        List<Object> values = new ArrayList<>();
        String replacedQuery = replaceCommandText(fields, subtableView, row, values);
        rc.getLogger().info("replaced query: " + replacedQuery);
        stmt = con.prepareStatement(replacedQuery);
        // PostgreSQL types a string of unspecified type as it would the literal; other databases convert a string
        int stringType = "PostgreSQL".equals(con.getMetaData().getDatabaseProductName()) ? Types.OTHER : Types.VARCHAR;
        for (int i = 0; i < values.size(); i++) {
          if (values.get(i) instanceof String) {
            stmt.setObject(i + 1, values.get(i), stringType);
          } else {
            stmt.setObject(i + 1, values.get(i));
          }
        }
        ResultSet rs = stmt.executeQuery();
        result = new CachedQueryResult(rs);
        rs.close();
        stmt.close();
        stmt = null;
      } catch (SQLException e) {
        result = new CachedQueryResult();
        String msg = "Could not execute query.";
        rc.getLogger().log(logLevel, msg, e);
      } finally {
        if (stmt != null) {
          try {
            stmt.close();
          } catch (SQLException e) {}
        }
      }
      return result;
    }

    /**
     * @return The query result.
     */
    public CachedQueryResult getQueryResult() {
      return result;
    }

    // A bare whole number stands for an integer, as the number written into the query would.
    private Object bareValue(String value) {
      try {
        long number = Long.parseLong(value.trim());
        return number == (int) number ? (Object) (int) number : (Object) number;
      } catch (NumberFormatException e) {
        return value;
      }
    }

    private boolean logAsInfo(Map<String, String> fields, String subtableView, int row) {
      // check if at least one field to replace reference is empty or whether all references are
      // found
      boolean emptyValueFound = false;

      Matcher matcher = REF_PATTERN.matcher(commandText);
      while (matcher.find()) {
        String fieldToReplace = matcher.group(1);

        String fieldToReplaceElement = fieldToReplace;
        boolean controlExists = rc.getControlManager().controlExists(fieldToReplaceElement);

        if (subtableView != null && fieldToReplace.startsWith(subtableView + ":")) {
          fieldToReplaceElement = fieldToReplace + ':' + row;
        }

        // if controls does not exist then it is a input or activity parameter
        if (!controlExists)
          return false;

        String value = fields.get(fieldToReplaceElement);

        if (value == null || value.isEmpty())
          emptyValueFound = true;
      }

      return emptyValueFound;
    }

  }

}
