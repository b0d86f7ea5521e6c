/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees. start()
 * launches a HandlerThread whose looper registers this listener for both sensors, so readings are
 * delivered on that thread. onSensorChanged keeps the latest reading of each sensor and, once both
 * exist, derives the azimuth into heading, which getHeading() returns. stop() unregisters and
 * quits the thread, and setLandscape adds a 90 degree offset to later results.
 */
package app.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class CompassSensor implements SensorEventListener{
	private SensorManager sensorManager;
	
	private Sensor accelSensor, magSensor;
	
	private HandlerThread headingThread;
	
	private double heading;
	
	private boolean running;
	
	private boolean landscape;
	
	/**
	 * Hold the last event arrays from each sensor; a heading is computed only once both are
	 * non-null, and they stay set across stop() and start().
	 */
	float[] accelValues;
	float[] magValues;
	
	public CompassSensor(Context context){
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		heading = 0;
		running = false;
		landscape = false;
	}
	
	public double getHeading(){
		return heading;
	}
	
	public void setLandscape(boolean b){
		landscape = b;
	}
	
	public boolean isRunning(){
		return running;
	}
	
	//开始监听
	public void start(){
		if(!running){
			headingThread = new HandlerThread("heading sensor"){

				@Override
				protected void onLooperPrepared() {
					// The handler is bound to the new thread's looper, so registering inside
					// onLooperPrepared guarantees that looper exists before any event arrives.
					Handler mainHandler = new Handler(headingThread.getLooper());
					sensorManager.registerListener(CompassSensor.this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL , mainHandler);
					sensorManager.registerListener(CompassSensor.this, magSensor, SensorManager.SENSOR_DELAY_NORMAL, mainHandler);	
				}
			};
			headingThread.start();
			running = true;
		}
	}
	
	public void stop(){
		if(running){
			sensorManager.unregisterListener(this);
			headingThread.quit();
			running = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int rotation = landscape ? 90 : 0;
		
		switch(event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER: 
			accelValues = event.values;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magValues = event.values;
			break;
		}
		
		if(accelValues != null && magValues != null){
			float[] rotateMat = new float[9];
			// getRotationMatrix returns false when the two readings cannot yield a matrix, and
			// heading then keeps its previous value; the inclination matrix is discarded.
			if(SensorManager.getRotationMatrix(rotateMat, new float[9], accelValues, magValues)){
				float[] values = new float[3];
				SensorManager.getOrientation(rotateMat, values);
				// Azimuth converts to -180..180 degrees, and adding 360 before % 360 keeps the
				// result in 0..360: -30 in portrait gives 330, and in landscape 420 % 360 = 60.
				heading = ( Math.toDegrees(values[0]) + 360 + rotation) % 360;
			}
		}
	}

	
	
}
