/*
 * Smooths the magnitude of three-axis sensor samples with an exponential moving average and blanks
 * samples whose smoothed magnitude has settled. process(MadSensorEvent) updates filteredVector,
 * which starts at zero. It writes zeros into the event when that value moved by 0.0006 or less.
 * Static getMin and getMax scan arrays, and findmax tracks a running maximum.
 */
package com.belviza.smartglass.otg.sensor;

import com.felhr.sensors.MadSensorEvent;

public class HPFilter {

    
    /**
     * Weight kept from the previous filtered value; the new magnitude contributes 0.15.
     */
    private static final float highPassFilterAmount = 0.85f;


    private float lastx, lasty, lastz;
    private float last_acc[] = new float[3];
    private float acc[] = new float[3];

    
    
    public HPFilter(float x, float y, float z) {
        vector = Math.sqrt(x*x + y*y + z*z);
        lastx=x;
        lasty=y;
        lastz=z;
        times = 0;
    }
    private double lastVector;	//previously returned value (needed for recursive filtering)
    private double vector;
    private double filteredVector;
    private double accVector;
    public boolean isStill = false;
    public int times = 0;
    final float movementThreshold = 0.02f;
    public double dd2;
    /**
     * Needs a non-empty array; an empty one throws ArrayIndexOutOfBoundsException.
     */
    public static double getMin(double[] inputArray){ 
        double minValue = inputArray[0]; 
        for(int i=1;i<inputArray.length;i++){ 
          if(inputArray[i] < minValue){ 
            minValue = inputArray[i]; 
          } 
        } 
        return minValue; 
      }
    /**
     * Returns the largest element that is positive and below 5, or 0 if there is none.
     */
    public static double getMax(double[] inputArray){ 
        double maxValue = 0; 
        for(int i=0;i<inputArray.length;i++){ 
          if(inputArray[i] > maxValue&&inputArray[i]<5){ 
            maxValue = inputArray[i]; 
          } 
        } 
        return maxValue; 
      }
    
    
    double maxFound = 0;
    float ddx, ddy;
    /**
     * Zero counts as unset, so the first call stores its value.
     */
    public void findmax(double value) {
    	if (maxFound==0)maxFound = value;
    	if (maxFound<value)maxFound = value;
    }
    
    float ddz = 0;
    float calx, caly;
    float calz = 0;
    int no = 0;
    
    public void process(MadSensorEvent event) {
        vector = Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1] + event.values[2]*event.values[2]);

        lastVector = filteredVector;
        // Example: a filtered value of 0 and a magnitude of 9.8 give 1.47, a change well above
        // 0.0006, so the sample is kept.
        filteredVector = highPassFilterAmount*filteredVector + (1-highPassFilterAmount) * vector;
        // zero the sample when the filtered magnitude barely changes
        if(!(Math.abs(filteredVector - lastVector) > 0.0006f)) {
        	event.values[0] = event.values[1] = event.values[2] = 0;
        }
    }
    
    public void process(float x, float y, float z) {
    	if(isStill){
    	}
    }
}
