/*
 * Contract for a metric source: configured once through init, then polled through getValue.
 */
package com.lanvebex.probes;

interface IValueGetter
{
	public void init(String pParams);
	
	public float getValue();
}
