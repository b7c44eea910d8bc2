package ctrl.remotecs3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener 
{
    // Time when the first movement of the current shake occurred
    private long shakeStartTime = 0;

    // How many movements are detected?
    private int shakeCount = 0;

    // When did the last movement occur?
    private long lastShakeTime;

    private float lastX = 0.0f;

    private float lastY = 0.0f;

    private float lastZ = 0.0f;
    
    private OnShakeListener listener;

    public interface OnShakeListener 
    {
        public void onShake();
    }

    private void reset() 
    {
        shakeStartTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastX = 0.0f;
        lastY = 0.0f;
        lastZ = 0.0f;
    }

    public void setOnShakeListener(OnShakeListener listener) 
    {
        this.listener = listener;
    }

	@Override
	public void onSensorChanged(SensorEvent event)
	{        
		// A shake needs three movements, each within 200 ms of the previous one and all within 400
		// ms of the first.
		long deltaT = 200;
		float deltaX = 10.0f;
        int goalNumMovements = 3;

        long now = System.currentTimeMillis();
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // deltaX = Impact of each movement
        float totalMovement = Math.abs(x + y + z - this.lastX - this.lastY - this.lastZ);
        
        // Movement is the change of the summed axes against the last accepted reading, not against
        // the previous event. After reset, that reading is zero.
        if (totalMovement > deltaX) 
        {
            // Do we have to init the previous shake time?
            if (shakeStartTime == 0) 
            {
                // The first movement sets both times to now, so it always passes the 200 ms check
                // below.
                this.shakeStartTime = now;
                this.lastShakeTime = now;
            }

            // Is this movement in the expected timeframe?
            if ((now - this.lastShakeTime) < deltaT) 
            {
                // Ok, remember this movement
                this.lastShakeTime = now;
                this.shakeCount++;
                this.lastX = x;
                this.lastY = y;
                this.lastZ = z;

                // Is the minimum number of movement reached?
                if (this.shakeCount >= goalNumMovements) 
                {
                    // Still in the expected timerange?
                    if ((now - this.shakeStartTime) < (deltaT * 2)) 
                    {
                            listener.onShake();                     
                            // Resetting after firing makes the next shake count from zero again.
                            this.reset();
                    }
                }
            } 
            else 
            {
                // Nope, too slow movement. Start again.
                this.reset();
            }
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
