/*
 * Hands out a shuffled permutation of 0..limit-1, one value per call, and reshuffles after each
 * full pass, so each value appears once per pass.
 */
package com.zennotec.cp.sys.utils;

import java.util.Random;
import java.util.Vector;

public class FakeRandom {

	private int limit = 100;

	private int current = 0;
	private int[] array;
	private Random random = new Random();
	
	public FakeRandom(int limit) {
		this.limit = limit;
		array = new int[limit];
		initializeArray();
	}

	private void initializeArray(){		
		Vector temp = new Vector(limit);
		for (int i = 0; i < limit; i++) {
			temp.add(new Integer(i));
		}
		int rand   = 0;
		int length = limit;
		for (int i = 0; i < limit; i++) {
			// length-- keeps the bound equal to temp's remaining size, so remove(rand) stays in
			// range.
			rand = random.nextInt(length--);
			array[i] = ((Integer)temp.remove(rand)).intValue();
		}
	}
	
	public int getNextInt() {
			
		if(current == limit) {
			current = 0;
			// Make sure that the last number of loop is different than the first
			int last = array[limit - 1];
			initializeArray();
			// Swapping keeps the array a permutation; with limit 1 both slots are one, so the
			// repeat remains.
			if(last == array[0]) {
				array[0] = array[limit - 1];
				array[limit - 1] = last;
			}
		}
			
		return array[current++];
	}

}
