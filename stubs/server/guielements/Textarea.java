// Stand-in for the alarm server that loads this plug-in: one kind of setting.
package server.guielements;

public class Textarea extends GUIElement {

	public Textarea(String label, String description, int position) {
		super(label, description, position);
	}
}
