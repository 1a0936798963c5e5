/*
 * Manual check against a mail server on localhost: two clients check their inboxes, red sends blue
 * a message, and after five seconds blue checks again.
 */
package mailInput;

public class MailTest {
	public static void main(String arg[])throws Exception {
		MailClient redClient = new MailClient("test", "test", "localhost");
		MailClient blueClient = new MailClient("blue", "test", "localhost");

		redClient.checkInbox(2);
		blueClient.checkInbox(2);

		Thread.sleep(500);
		redClient.sendMessage("blue@localhost", "Testing blue from red", "This is a test message");

		Thread.sleep(5000);
		blueClient.checkInbox(3);
	}
}
