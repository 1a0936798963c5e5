// Stand-in for the alarm server that loads this plug-in: a setting that the host shows and the user fills in.
package server.guielements;

public abstract class GUIElement {

	private Object value;

	public GUIElement(String label, String description, int position) {
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
