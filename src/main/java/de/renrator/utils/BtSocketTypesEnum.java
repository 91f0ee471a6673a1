package de.renrator.utils;

/**
 * Socket types for the Bluetooth connection
 * 
 */
public enum BtSocketTypesEnum
{
	/**
	 * Constant order fixes each ordinal value, so append new types rather than reorder.
	 */
	AUTO,
	
	/**
	 * Secure socket created via the API
	 */
	APIsec,
	
	/**
	 * Insecure socket created via the API
	 */
	APIinsec,
	
	/**
	 * Reflection secure connection
	 */
	ReflSec,
	
	/**
	 * Reflection insecure connection
	 */
	ReflInsec
}
