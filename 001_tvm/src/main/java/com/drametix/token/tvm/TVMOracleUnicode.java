/*
 * Unicode round-trip test run from main. It calls setCredentials, then connect, which opens the
 * JDBC connection _conn and the TokenService _ts. Next it calls process, which reads UNICODE_DATA
 * in ID order and tokenizes each INPUT through _ts. It then detokenizes that token and prints id,
 * input, token and recovered value on one line. finish closes both handles and runs even when
 * connect or process throws.
 */
package com.drametix.token.tvm;

import com.drametix.token.TokenException;
import com.drametix.token.TokenService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleDriver;

public class TVMOracleUnicode extends TVMOracle 
{
  Connection   _conn   = null;
  TokenService _ts     = null;

  // Constructor
  public TVMOracleUnicode(String host, String port, String database, String username, String password)
  {
	  // The username argument is not forwarded; the user comes from setCredentials, which main
	  // calls before connect.
	  super(host, port, database, null, password);
    this._module = "TVMOracleSSL";
  }

  private void connect() throws IOException, SQLException, TokenException
  {
    String connStr = null;
    String uid     = null;
    String pwd     = null;
    Connection conn = null;
    HashMap connProps = null;

    // Create a DriverManager instance that is ORACLE based
    DriverManager.registerDriver(new OracleDriver());
    connProps = new HashMap();

    // Get the host name string
    connStr = this.getConnectionString();
    this.getConnectionProperties(connProps);
    this.getProperties(connProps);

    System.out.println(connStr);

    // Create the connection
    System.out.println("Connecting...");
    // The driver gets _user and _password directly; connProps, filled above, is not passed to
    // getConnection.
    _conn = DriverManager.getConnection(connStr, _user, _password);
    System.out.println("Connected.");

    // Create the shared TokenService connection
    System.out.println("Creating service...");
    // One TokenService is created per run and kept in _ts; every tokenize and detokenize call
    // reuses it until finish closes it.
    _ts = new TokenService("tokenuser", "PASSWORD_PLACEHOLDER".toCharArray(), "tmowner", "OWNER_PASSWORD_PLACEHOLDER".toCharArray());
    System.out.println("Service created.");
  }

  private String tokenize(String value) throws TokenException
  {
    // The input is passed as both of the first two arguments of insert into vault TV_BULK; the
    // returned string is the token.
    return _ts.insert(value, value, "TV_BULK", 13, false);
  }

  private String detokenize(String token, String value) throws TokenException
  {
    return _ts.get(token, "TV_BULK", 0);
  }

  private String[] detokenize(String[] tokens, String[] values) throws TokenException
  {
    return _ts.get(tokens, "TV_BULK", 0);
  }

  private String codePoints(String str)
  {
    int i;
    int t;
    byte b;
    byte [] h = null;
    String rvStr = new String();

    // Each character index is hex-encoded via TVMUtilities.byteArray2Hex and the pieces are
    // appended in order.
    for (i=0; i<str.length(); i++)
    {
      t = str.codePointAt(i);
      // Code points above 255 take two bytes, high byte first: 0x03A9 gives 0x03, 0xA9. Smaller
      // ones take one byte: 'A' gives 0x41.
      if (t > 255)
      {
        b = (byte)(t & 0x00FF);
        h = new byte[2];
        h[0] = (byte)((t & 0xFF00) >> 8);
        h[1] = b;
        rvStr += TVMUtilities.byteArray2Hex(h);
      }
      else
      {
        b  = (byte)t;
        h = new byte[1];
        h[0] = b;
        rvStr += TVMUtilities.byteArray2Hex(h);
      }
    }
    return rvStr;
  }

  public void process() throws Exception, SQLException, TokenException
  {
    int id = 0;
    String  input   = null;
    String  token   = null;
    String  output  = null;
    String  codes   = null;
    PreparedStatement ps = null;
    ResultSet rs    = null;

    // Query the data
    try
    {
    // ORDER BY ID keeps the printed output in a stable row order.
    ps  = _conn.prepareStatement("SELECT ID, INPUT FROM UNICODE_DATA ORDER BY ID");
    rs  = ps.executeQuery();

    // Tokenize and detokenize each row
    while (rs.next())
    {
      // Get the id and value
      id    = rs.getInt(1);
      input = rs.getString(2);

      System.out.print("ID=" + id + " INPUT=[" + input + "]");

      // Tokenize the value
      token = tokenize(input);
      System.out.print(" TOKEN=[" + token + "]");

      // Detokenize the value again
      output = detokenize(token, input);
      System.out.println(" VALUE=[" + output + "]");
    }
    }
    finally
    {
      // The result set is closed before its statement, also when tokenize or detokenize throws
      // mid-loop.
      if (rs != null)
      {
        rs.close();
      }
      if (ps != null)
      {
        ps.close();
      }
    }
  }
  
  public void finish() throws SQLException, TokenException
  {
    // Each handle is null-checked, so finish also works after a connect that failed before _conn
    // or _ts was set.
    if (_conn != null)
    {
      _conn.close();
    }
    if (_ts != null)
    {
      _ts.closeService();
    }
  }

  public static void main(String[] args) throws Exception, SQLException, TokenException
  {
    TVMOracleUnicode t = new TVMOracleUnicode("172.17.17.207", "1521", "tmperf112w", null, "60");
    t.setCredentials("test", "PASSWORD_PLACEHOLDER");

    // Jdbc connection
    System.out.println("UNICODE TEST: " + t._user + "/" + t._password + "@" + t._database);
    // Because finish sits in finally, a connection opened before a later failure is still closed.
    try
    {
      t.connect();
      t.process();
    }
    finally
    {
      t.finish();
    }
    return;
  }
}
