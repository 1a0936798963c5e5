// Stand-in for the alarm server that loads this plug-in: one kind of setting.
package server.guielements;

public class Checkbox extends GUIElement {

	public Checkbox(String label, String description, int position) {
		super(label, description, position);
	}
}
