package com.velsania.ptxdiscovery.handlers;

// This is helper class used to interface between EMV AsyncTasks Progress handler
// and EMV Transaction Result presentation UI elements
class EMVExchangeParams {
	/**
	 * A null field means "no change": no step update, border reset instead of color, or no log
	 * line.
	 */
	public Integer StepNumber;
	public Integer StepColor;
	public String LogEntry;
}
