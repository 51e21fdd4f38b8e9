/*
 * Static, process-wide holders for waiting calls: a first-in first-out queue of strings and a map
 * from strings to integers.
 */
package com.quaririo.status;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class WaitingStatus {
	public static Queue<String> callWaitQueue = new LinkedList<String>();
	public static Map<String, Integer> waitCallMap = new HashMap<String, Integer>();
}
