/*
 * Runs MailClient against an in-process GreenMail SMTP/IMAP server that is created fresh for each
 * test. Two accounts are set up. One client mails the other and waits for delivery, then reads the
 * receiving inbox twice. The first read prints and deletes; the second only prints and must no
 * longer show the mail. printed output is captured by swapping System.out.
 */
package mailInput;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailClientTest {

	private GreenMail greenMail;

	@Before
	public void startServer() {
		// These are GreenMail's setups on the standard ports, which MailClient depends on because
		// it sets no port.
		greenMail = new GreenMail(new ServerSetup[] { ServerSetup.SMTP, ServerSetup.IMAP });
		// The login name and password here must match the user and password passed to MailClient,
		// and the email must match user@host.
		greenMail.setUser("test@localhost", "test", "test");
		greenMail.setUser("blue@localhost", "blue", "test");
		greenMail.start();
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	/**
	 * Collects everything checkInbox prints and returns it as a String.
	 */
	private String checkInbox(MailClient client, int mode) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The finally block restores the real System.out even if checkInbox throws, so later
		// output is not swallowed.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			client.checkInbox(mode);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	@Test
	public void sentMailShowsInOtherInboxAndIsDeleted() throws Exception {
		MailClient red = new MailClient("test", "test", "localhost");
		MailClient blue = new MailClient("blue", "test", "localhost");
		red.sendMessage("blue@localhost", "Testing blue from red", "This is a test message");
		// Delivery is asynchronous, so the test waits up to 5000 ms for one message before reading
		// the inbox.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));

		// Mode 3 sets both bits, so the mail is printed and also flagged deleted.
		String shown = checkInbox(blue, 3);
		// The captured output is used as the assertion message, so a failure shows what was
		// printed.
		assertTrue(shown, shown.contains("test@localhost"));
		assertTrue(shown, shown.contains("Testing blue from red"));
		assertTrue(shown, shown.contains("This is a test message"));
		// Mode 1 only prints, and the mail must be absent because the previous call's close(true)
		// expunged it.
		assertFalse(checkInbox(blue, 1).contains("Testing blue from red"));
	}
}
