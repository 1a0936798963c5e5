// Stand-in for the alarm server: a short example host that does its part for the mail-input plug-in and no more.
// Usage: AlarmServer SETTINGS, a properties file with the keys that MailInput.buildGUI names.
package server;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

import mailInput.MailInput;

public class AlarmServer {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		BasicConfigurator.configure();
		MailInput input = new MailInput(alarm -> System.out.println("Alarm für " + alarm.getData().get("address")
				+ " um " + alarm.getDate() + ":\n" + alarm.getData().get("message")));
		input.buildGUI();
		for (String key : settings.stringPropertyNames()) {
			String value = settings.getProperty(key);
			input.getInputData().get(key).setValue(key.equals("activ") ? Boolean.valueOf(value) : value);
		}
		input.setNewParameters();
		input.start();
		input.join();
	}
}
