package jalrovo.musicFolderPlayer.framework.event;

/**
 * Listener for sensor value changes and for shakes.
 */
public interface sensorEvents {
	
	public void onSensorChanged(final float x1,final float x2,final float x3,final float x4);
	
	public void onShake();
}
