// Stand-in for the alarm server that loads this plug-in: one kind of setting.
package server.guielements;

public class Password extends GUIElement {

	public Password(String label, String description, int position) {
		super(label, description, position);
	}
}
