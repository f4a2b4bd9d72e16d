package oracle.spatial.elocation.dispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import oracle.spatial.util.Logger;

/**
 * Sends plain-text alert mails to the administrator through an SMTP server (RFC 5321), over a
 * plain socket: HELO, MAIL FROM, RCPT TO, DATA, QUIT.
 */
public class JavaMailer {
  private static Logger log = Logger.getLogger("oracle.lbs.dispatcher.JavaMailer");

  String from;
  String to;
  String smtpHost;
  int smtpPort = 25;

  /**
   * @param smtpHost the SMTP server, "host" or "host:port" (port 25 by default)
   */
  public JavaMailer(String from, String to, String smtpHost) {
    this.from = from;
    this.to = to;
    this.smtpHost = smtpHost;
    int colon = smtpHost.lastIndexOf(':');
    if (colon > 0) {
      this.smtpPort = Integer.parseInt(smtpHost.substring(colon + 1).trim());
      this.smtpHost = smtpHost.substring(0, colon).trim();
    }
  }

  /**
   * Sends one mail. A failure is logged, not thrown: the caller is a watchdog that goes on.
   */
  public synchronized void send(String subject, String body) {
    try (Socket s = new Socket(smtpHost, smtpPort)) {
      s.setSoTimeout(30000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
      Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
      reply(in, 220);
      command(out, in, "HELO localhost", 250);
      command(out, in, "MAIL FROM:<" + from + ">", 250);
      command(out, in, "RCPT TO:<" + to + ">", 250);
      command(out, in, "DATA", 354);
      StringBuffer msg = new StringBuffer();
      msg.append("From: ").append(from).append("\r\n")
         .append("To: ").append(to).append("\r\n")
         .append("Subject: ").append(subject).append("\r\n")
         .append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
      // a line that starts with a dot gets a second one, so it does not end the data
      String[] lines = body.split("\r?\n", -1);
      for (int i = 0; i < lines.length; i++) {
        if (lines[i].startsWith("."))
          msg.append('.');
        msg.append(lines[i]).append("\r\n");
      }
      msg.append(".");
      command(out, in, msg.toString(), 250);
      command(out, in, "QUIT", 221);
    } catch (IOException e) {
      log.error("could not mail \"" + subject + "\" to " + to + " through " + smtpHost + ":" + smtpPort + ": " + e);
    }
  }

  private static void command(Writer out, BufferedReader in, String line, int expected)
    throws IOException {
    out.write(line + "\r\n");
    out.flush();
    reply(in, expected);
  }

  /**
   * Reads one reply (its last line has a space after the code) and checks its code.
   */
  private static void reply(BufferedReader in, int expected) throws IOException {
    String line;
    do {
      line = in.readLine();
      if (line == null)
        throw new IOException("SMTP server closed the connection");
    } while (line.length() > 3 && line.charAt(3) == '-');
    if (!line.startsWith(String.valueOf(expected)))
      throw new IOException("SMTP server answered: " + line);
  }
}
