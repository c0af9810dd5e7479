/*
 * Listener callbacks for a sensor change, passing x, y, z and a g-force value, and for a shake.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface sensorEvents {
	
	public void onSensorChanged(final float x,final float y,final float z,final float gForce);
	
	public void onShake();
}
