/*
 * Sends plain-text mail over SMTP and reads the INBOX over IMAP, both on one host. The constructor
 * builds the single Session that both methods share, and points both protocols at that host on
 * their default ports. sendMessage takes its sender address from the user and host. checkInbox
 * logs in with the stored user and password, then prints and/or flags each message according to
 * the bits of mode. Messages flagged for deletion are expunged only when the folder is closed.
 */
package mailInput;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Konto user@host auf einem lokalen Mailserver: sendet per SMTP und liest den Posteingang per IMAP, ohne SSL. */
public class MailClient {

	private String user;
	private String password;
	private String host;
	private Session session;

	public MailClient(String user, String password, String host) {
		this.user = user;
		this.password = password;
		this.host = host;
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.imap.host", host);
		// The Session gets no Authenticator and no mail.smtp.auth, so Transport.send in
		// sendMessage opens an unauthenticated connection; the password is used only by
		// checkInbox.
		session = Session.getInstance(props);
	}

	public void sendMessage(String to, String subject, String text) throws MessagingException {
		MimeMessage message = new MimeMessage(session);
		// With user "test" and host "localhost" the sender is test@localhost, which MailClientTest
		// looks for in the printed From line.
		message.setFrom(new InternetAddress(user + "@" + host));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject(subject);
		message.setText(text);
		Transport.send(message);
	}

	/** mode als Flags: 1 gibt jede Nachricht aus, 2 löscht sie, 3 tut beides. */
	public void checkInbox(int mode) throws Exception {
		Store store = session.getStore("imap");
		// Each call opens its own IMAP connection, and the same call closes it again at its end.
		store.connect(host, user, password);
		Folder inbox = store.getFolder("INBOX");
		// READ_WRITE is required so that setFlag(DELETED) below can be stored on the server.
		inbox.open(Folder.READ_WRITE);
		for (Message message : inbox.getMessages()) {
			// Mode 0 matches neither bit, so the call only connects, opens and closes without any
			// visible effect.
			if ((mode & 1) != 0) {
				System.out.println("Von: " + message.getFrom()[0]);
				System.out.println("Betreff: " + message.getSubject());
				// For a message built with setText this is the String body.
				System.out.println("Text: " + message.getContent());
			}
			if ((mode & 2) != 0) {
				message.setFlag(Flags.Flag.DELETED, true);
			}
		}
		// Passing true expunges every message flagged DELETED, so mode 2 removes messages only at
		// this step.
		inbox.close(true);
		store.close();
	}
}
