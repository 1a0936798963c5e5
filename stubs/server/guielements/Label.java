// Stand-in for the alarm server that loads this plug-in: one kind of setting.
package server.guielements;

public class Label extends GUIElement {

	public Label(String label, String description, int position) {
		super(label, description, position);
	}
}
