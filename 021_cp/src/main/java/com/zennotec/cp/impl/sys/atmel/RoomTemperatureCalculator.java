/*
 * Turns two raw sensor readings into a corrected temperature. Each reading is linearly
 * interpolated over its own x table against the shared y table, and then the results are combined.
 */
package com.zennotec.cp.impl.sys.atmel;

public class RoomTemperatureCalculator {
  
    static double sUMAPx1[] = { 0, 8, 11, 15, 19, 25, 31, 40, 49, 60, 73, 87, 107, 128, 152, 180, 211, 245, 284, 322, 370, 418, 469};
    static double sUMAPx2[] = { 0, 54, 72, 96, 129, 168, 214, 270, 331, 403, 490, 575, 673, 774, 880, 980, 1023, 1023, 1023, 1023, 1023, 1023, 1023};
    static double sUMAPy[] = {-2600, -2470, -2010, -1560, -1000, -500, 0, 510, 980, 1470,2010, 2490, 2980, 3480, 3980, 4480, 5010, 5460, 5990, 6450, 6950, 7440, 7940};
    
    // Linear interpolation of a raw value over the mapping table
    static double mapTemperature(double[] array, double usValue) {
        int ucCounter = 1;  
        
        // Index stays within 1..22, so values below the second entry use the first segment.
        // Example: sUMAPx1 with 10 stops at 2, then 460/3*2 - 2470 + 160 = -2003.3, so the result
        // is -20.03.
        while (usValue > array[ucCounter] && ucCounter < 22)
          ucCounter++;

        double dx = (array[ucCounter] - array[ucCounter - 1]);
        double dy = (sUMAPy[ucCounter] - sUMAPy[ucCounter - 1]);
        double cf = usValue - array[ucCounter - 1];
        double s = (dy / dx) * cf + sUMAPy[ucCounter - 1] + 160.0;
        
        return s / 100.0;
      
    }
    
    public static double calculateRealTemperature (double temp1, double temp2)
    {
        double inTemp, outTemp;
        double correctTemp;
                
        inTemp = mapTemperature(sUMAPx1, temp1);
        outTemp = mapTemperature(sUMAPx2, temp2);
        double K1 = 0.13D;
        double K2 = 2.7D;
        
        // Example: in=25, out=22 gives 22 - 0.13*3 - 2.7 = 18.91.
        correctTemp = outTemp - K1 * (inTemp - outTemp) - K2;
 
        return correctTemp;
    }
   
}
