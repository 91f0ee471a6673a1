/*
 * Names three power states, SUSPEND, SLEEP and IDLE, plus UNKNOWN.
 */
package de.renrator.utils;

public enum PowerStateEnum 
{
	SUSPEND,
	
	SLEEP,
	
	IDLE,
	
	UNKNOWN;
}
